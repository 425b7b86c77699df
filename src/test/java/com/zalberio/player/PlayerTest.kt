/*
 * Plays the example media through the player method channel and records every map event sent on
 * the player's videoEvents channel. make swaps in a fresh player and event log, and waitFor
 * advances the clock until a condition holds. The tests cover status order and ID3 on network HLS,
 * AES HLS that plays only with the key loader, file and asset sources, the error status of a
 * missing stream, and track, position and size queries together with seek, volume, speed and limit
 * controls.
 */
package com.zalberio.player

import com.zalberio.start.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val host = AndroidHost(File("example/media")).start()
    private val events = mutableListOf<Map<*, *>>()
    /**
     * The id of the last make, sent as texture_id with every call.
     */
    private var id = 0L

    @After
    fun tearDown() = host.close()

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        host.dart.invokeMethod("com.wrestle-universe.player", method, mapOf("texture_id" to id, *args))!!

    private fun make(vararg args: Pair<String, Any?>) {
        // Settling before clearing keeps late events of the last player out of the new log.
        host.settle()
        events.clear()
        // Mixing is off by default; a test can override it because arguments given later win in
        // the map.
        id = call("make", "should_mix_with_others" to false, *args).value as Long
        // Only map events are kept; any other value is skipped.
        host.dart.listen("com.wrestle-universe.player/videoEvents/$id", null) { (it.value as? Map<*, *>)?.let(events::add) }
    }

    /**
     * Statuses in the order they arrived, repeats included.
     */
    private fun statuses() = events.filter { it["type"] == "update_status" }.map { it["status"] }

    private fun waitFor(condition: () -> Boolean) {
        // Checks up to 151 times, 100 ms apart, and fails listing the events seen.
        for (i in 0..150) if (condition()) return else host.advance(100)
        throw AssertionError("timed out; events: $events")
    }

    /**
     * Waits for ready before play, then waits for playing.
     */
    private fun makeAndPlay(vararg args: Pair<String, Any?>) {
        make(*args)
        waitFor { "ready_to_play" in statuses() }
        call("play")
        waitFor { "playing" in statuses() }
    }

    @Test
    fun networkHlsSendsStatusesInOrderAndId3() {
        makeAndPlay("source_type" to "network", "uri" to host.baseUrl + "hls/master.m3u8")
        waitFor { "ended" in statuses() }
        // The distinct statuses in first-seen order must run from buffering to ended with nothing
        // else.
        assertEquals(listOf("buffering", "ready_to_play", "playing", "ended"), statuses().distinct())
        assertEquals("ended", statuses().last())
        // The segment carries an ID3 TIT2 frame, which is forwarded as its own event.
        assertTrue(events.any { it["type"] == "id3_text_metadata_output" && it["id"] == "TIT2" && it["value"] == "Segment 1" })
    }

    @Test
    fun encryptedHlsPlaysOnlyWithAssetLoader() {
        val uri = host.baseUrl + "hls-aes/master.m3u8"
        // The loader hands over a 16-byte key and the URI scheme that the key requests use.
        val loader = mapOf("encryption_key" to ByteArray(16) { it.toByte() }, "scheme" to "wrestlekey")
        makeAndPlay("source_type" to "network", "uri" to uri, "asset_loader" to loader)
        waitFor { "ended" in statuses() }
        call("destroy")
        // Without the loader the same stream ends in an error status.
        make("source_type" to "network", "uri" to uri)
        waitFor { "error" in statuses() }
    }

    @Test
    fun fileAndAssetSourcesPlay() {
        makeAndPlay("source_type" to "file", "uri" to File("example/media/progressive.mp4").absolutePath)
        call("destroy")
        // An asset source names its file with the asset key instead of uri.
        makeAndPlay("source_type" to "asset", "asset" to "assets/sample.mp4")
    }

    @Test
    fun brokenStreamSendsErrorStatus() {
        make("source_type" to "network", "uri" to host.baseUrl + "missing.m3u8")
        waitFor { "error" in statuses() }
        val error = events.last { it["status"] == "error" }
        // An error status carries the code "failed" and a message string.
        assertEquals("failed", error["error"])
        assertTrue(error["message"] is String)
    }

    @Test
    fun playingSessionAnswersQueriesAndTakesControls() {
        make("source_type" to "network", "uri" to host.baseUrl + "hls/master.m3u8", "title" to "T")
        waitFor { "ready_to_play" in statuses() }
        // Reads the is_selected flag of each track of the given type, in list order.
        fun selected(type: String) = (call("get_${type}_tracks").value as List<Map<*, *>>).map { it["is_selected"] }
        // Two audio tracks with the first selected, and one text track left off.
        assertEquals(listOf(true, false), selected("audio"))
        assertEquals(listOf(false), selected("text"))
        // renderer_index picks the track by its position in the list.
        call("set_audio_track", "renderer_index" to 1)
        call("set_text_track", "renderer_index" to 0)
        call("play")
        // Playback goes on until the selected text track delivers its cue.
        waitFor { events.any { it["type"] == "subtitle_output" && it["text"] == "Hello from the example stream" } }
        assertEquals(listOf(false, true), selected("audio"))
        assertEquals(listOf(true), selected("text"))
        assertEquals(true, call("is_playing").value)
        val reply = call("get_position").value as Map<*, *>
        val position = reply["position"] as Double
        // The position and the 4000 ms duration are returned as Doubles.
        assertTrue(position > 0 && reply["duration"] == 4000.0)
        // The last event's first time range starts at the reported position, to the exact double.
        assertEquals(position, (events.last()["time_ranges"] as List<List<Double>>)[0][0], 0.0)
        // The current date is a fixed offset plus the position in milliseconds.
        assertEquals(1767225600000 + position.toLong(), call("get_current_date").value)
        assertEquals(mapOf("width" to 160, "height" to 90), call("get_presentation_size").value)
        // Without renderer_index these calls go back to the default selection, as the asserts
        // below show.
        call("set_audio_track")
        call("set_text_track")
        call("seek_to", "position" to 3000.0)
        call("set_volume", "volume" to 0.5)
        call("set_playback_speed", "speed" to 1.5)
        call("set_max_bitrate", "bitrate" to 100000)
        call("set_max_resolution", "width" to 320, "height" to 180)
        // Lets the player apply the changes before they are read.
        host.advance(100)
        // The service's player is read directly to check what the calls set.
        val player = host.serviceController!!.get().sessions.first().player
        assertEquals(listOf(true, false), selected("audio"))
        assertEquals(listOf(false), selected("text"))
        assertTrue(player.currentPosition >= 3000)
        assertEquals(0.5f, player.volume)
        assertEquals(1.5f, player.playbackParameters.speed)
        val limits = player.trackSelectionParameters
        assertEquals(listOf(100000, 320, 180), listOf(limits.maxVideoBitrate, limits.maxVideoWidth, limits.maxVideoHeight))
        // Called without arguments, these lift the limits to Int.MAX_VALUE.
        call("set_max_bitrate")
        call("set_max_resolution")
        // Resuming live moves the position back below the 3000 ms seek, as checked below.
        call("resume_live")
        call("pause")
        // Pausing brings the status back to ready_to_play.
        waitFor { statuses().last() == "ready_to_play" }
        val lifted = player.trackSelectionParameters
        assertEquals(listOf(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE), listOf(lifted.maxVideoBitrate, lifted.maxVideoWidth, lifted.maxVideoHeight))
        assertTrue(player.currentPosition < 3000)
        assertEquals(false, call("is_playing").value)
        call("destroy")
        // After destroy the id no longer finds a player.
        assertEquals("textureNotFound", call("is_playing").code)
    }
}
