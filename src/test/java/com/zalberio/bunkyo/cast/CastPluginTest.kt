package com.zalberio.bunkyo.cast

import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteControllerDialog
import com.google.android.gms.cast.framework.CastReceiverStandIn as Receiver
import com.zalberio.start.AndroidHost
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CastPluginTest {
    private val host = AndroidHost().start()
    private val events = mutableListOf<String>()
    private val ns = CustomMessageChannelHandler.NAMESPACE

    @After
    fun tearDown() = host.close()

    private fun send(type: String, json: String? = "{}") =
        JSONObject(host.dart.sendMessage("com.wrestle-universe.CastMessageChannel.$type", json))

    private fun call(type: String, json: String = "{}") = send(type, json).getString("result")

    /** Each event as its type and state, player state or item title; errors as code and message. */
    private fun listen() = host.dart.listen("com.wrestle-universe/cast/castEvent", null) { r: Reply ->
        events += (r.value as? Map<*, *>)?.let {
            "${it["type"]}${it["state"] ?: it["playerState"] ?: (it["queueItem"] as? Map<*, *>)?.get("title") ?: ""}"
        } ?: "${r.code} ${r.message}"
    }

    private fun drain() = events.toList().also { events.clear() }

    private fun item(url: String, streamType: Int, customData: String) =
        """{"contentUrl":"$url","contentType":"video/mp4","streamType":$streamType,"title":"T $url","subTitle":null,"imageUrl":"http://i/$url.png","customData":"${customData.replace("\"", "\\\"")}"}"""

    private fun load(start: Int = 1) = call(
        "queueLoad",
        """{"queue":[${item("a", 1, "{}")},${item("b", 2, """{"id":2}""")}],"startIndex":$start,"playPosition":5000,"customData":"{\"q\":1}"}"""
    )

    @Test
    fun answersWithoutSession() {
        assertEquals("""{"state":1}""", call("getCastDeviceState"))
        Receiver.setDeviceAvailable("Chromecast", "Living Room")
        assertEquals("""{"state":2}""", call("getCastDeviceState"))
        assertEquals("""{"modelName":null,"friendlyName":null}""", call("getCastDevice"))
        assertEquals(0, JSONObject(call("getMediaSessionInfo")).getInt("sessionState"))
        assertEquals("""{"position":0.0,"duration":0.0}""", call("getPosition"))
    }

    @Test
    fun drivesReceiverInSession() {
        Receiver.setDeviceAvailable("Chromecast", "Living Room")
        Receiver.startSession("s1")
        listen()
        assertEquals("""{"modelName":"Chromecast","friendlyName":"Living Room"}""", call("getCastDevice"))
        load()
        assertEquals(listOf("a", "b"), Receiver.loadedQueue().map { it.media.contentUrl })
        assertEquals("""{"q":1}""", Receiver.loadedCustomData().toString())
        assertEquals("""{"sessionState":1,"playerState":2,"queueItem":${item("b", 2, """{"id":2}""")}}""", call("getMediaSessionInfo"))
        Receiver.setLiveSeekableRange(60000, 3660000)
        assertEquals("""{"position":5000.0,"duration":3600000.0}""", call("getPosition"))
        drain()
        call("play")
        call("pause")
        call("pause")
        call("play")
        assertEquals(listOf("playerStateChanged3", "playerStateChanged2"), drain())
        call("seek", """{"position":1500.9,"duration":null}""")
        assertEquals(1500.0, JSONObject(call("getPosition")).getDouble("position"), 0.0)
        call("setPlaybackSpeed", """{"playbackSpeed":1.5}""")
        assertEquals(1.5, Receiver.playbackRate(), 0.0)
        Receiver.sendMessage(ns, """{"type":"LOADED","audioTrackLanguages":["en","ja"],"activeAudioTrackLanguage":"en"}""")
        Receiver.sendMessage(ns, """{"type":"AUDIO_TRACK_CHANGED","language":"ja"}""")
        assertEquals("""{"languages":["en","ja"],"activeLanguage":"ja"}""", call("getAudioLanguages"))
        call("setAudioLanguage", """{"language":"en"}""")
        call("setAudioLanguage", """{"language":" "}""")
        assertEquals(listOf("""{"type":"AUDIO_TRACK_CHANGE","language":"en"}"""), Receiver.sentMessages(ns))
        call("stopCasting")
        assertEquals("""{"languages":[],"activeLanguage":null}""", call("getAudioLanguages"))
        assertTrue(drain().contains("sessionStateChanged4"))
    }

    @Test
    fun showsDialogForSessionState() {
        call("showCastDialog")
        assertTrue(ShadowDialog.getLatestDialog().let { it is MediaRouteChooserDialog && it.isShowing })
        Receiver.startSession("s1")
        call("showCastDialog")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is MediaRouteControllerDialog && dialog.isShowing)
        host.setPictureInPicture(true)
        call("showCastDialog")
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun streamsCastEvents() {
        Receiver.setDeviceAvailable("Chromecast", "Living Room")
        listen()
        assertEquals(listOf("deviceStateChanged2"), drain())
        Receiver.startSession("s1")
        Receiver.suspendSession(1)
        Receiver.resumeSession()
        load(0)
        Receiver.sendMessage(ns, """{"type":"MAYBE_EMERGENCY_STOPPED"}""")
        Receiver.sendMediaError("ERROR", 104)
        Receiver.failNextLoad("LOAD_FAILED", 321)
        load()
        Receiver.endSession(0)
        Receiver.failSessionStart(7)
        Receiver.startSession("s2")
        Receiver.failSessionResume(8)
        assertEquals(
            listOf(
                "deviceStateChanged3", "deviceStateChanged4", "sessionStateChanged1",
                "deviceStateChanged3", "sessionStateChanged3", "deviceStateChanged4", "sessionStateChanged2",
                "playerStateChanged2", "mediaQueueItemChangedT a", "emergencyStopped", "mediaError error=ERROR",
                "playerStateChanged1", "mediaError error=LOAD_FAILED",
                "deviceStateChanged2", "sessionStateChanged4",
                "deviceStateChanged3", "deviceStateChanged2", "sessionStartFailed error=7",
                "deviceStateChanged3", "deviceStateChanged4", "sessionStateChanged1",
                "deviceStateChanged2", "sessionResumeFailed error=8",
            ),
            drain()
        )
    }

    @Test
    fun relaysResumedSessionAfterRestart() {
        Receiver.setDeviceAvailable("Chromecast", "Living Room")
        Receiver.startSession("s1")
        host.activityController.recreate()
        Receiver.resumeSession()
        listen()
        load()
        Receiver.sendMessage(ns, """{"type":"LOADED","audioTrackLanguages":["en"],"activeAudioTrackLanguage":"en"}""")
        assertEquals("""{"languages":["en"],"activeLanguage":"en"}""", call("getAudioLanguages"))
        assertEquals(listOf("sessionStateChanged2", "playerStateChanged2", "mediaQueueItemChangedT b"), drain())
    }

    @Test
    fun repliesWithErrors() {
        assertEquals("channel-error", send("play", null).getJSONObject("error")["code"])
        Receiver.startSession("s1")
        assertEquals("IllegalArgumentException", send("setPlaybackSpeed", """{"playbackSpeed":3.0}""").getJSONObject("error")["code"])
    }
}
