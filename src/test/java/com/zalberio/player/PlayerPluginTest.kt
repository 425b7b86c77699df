/*
 * Drives the player plugin's method channel through a Robolectric host that serves the example
 * media over HTTP. Each test gets its own host, built in a field and closed after the test. It
 * checks that init drops existing players, how make rejects bad arguments, destroy and its end of
 * stream, the activity event channel, and picture-in-picture support, entry and leaving.
 */
package com.zalberio.player

import android.content.pm.PackageManager
import com.zalberio.start.AndroidHost
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerPluginTest {
    private val host = AndroidHost(File("example/media")).start()
    /**
     * These are the base arguments for make, a network HLS source without audio mixing; tests add
     * or remove keys from them.
     */
    private val hls = mapOf("source_type" to "network", "uri" to host.baseUrl + "hls/master.m3u8", "should_mix_with_others" to false)

    @After
    fun close() = host.close()

    /**
     * The reply carries a kind, and a value on success or an error code on failure.
     */
    private fun call(method: String, args: Any?) = host.dart.invokeMethod("com.wrestle-universe.player", method, args)
    /**
     * Per-player methods find their player by the texture_id key.
     */
    private fun on(method: String, id: Any?, vararg args: Pair<String, Any?>) = call(method, mapOf("texture_id" to id, *args))

    @Test
    fun initReleasesEveryPlayer() {
        // A successful make answers with the new player's texture id.
        val id = call("make", hls).value
        assertEquals(Reply.Kind.SUCCESS, call("init", null).kind)
        // After init, the id made before is no longer known.
        assertEquals("textureNotFound", on("is_playing", id).code)
    }

    @Test
    fun makeErrors() {
        // Each of these gets decodingError: no source type, an unknown source type, no mix flag,
        // no uri, and an asset source without an asset key.
        for (args in listOf(hls - "source_type", hls + ("source_type" to "ftp"), hls - "should_mix_with_others",
            hls - "uri", hls + ("source_type" to "asset"))) {
            assertEquals("decodingError", call("make", args).code)
        }
    }

    @Test
    fun destroyThenTextureNotFound() {
        val id = call("make", hls).value
        val events = mutableListOf<Reply.Kind>()
        // Each player has its own event channel, named after its texture id.
        host.dart.listen("com.wrestle-universe.player/videoEvents/$id", null) { events += it.kind }
        assertEquals(Reply.Kind.SUCCESS, on("destroy", id).kind)
        // Destroying the player ends its event stream.
        assertEquals(Reply.Kind.END_OF_STREAM, events.last())
        // A second destroy finds no player.
        assertEquals("textureNotFound", on("destroy", id).code)
    }

    @Test
    fun userLeaveHintEvent() {
        val events = mutableListOf<Any?>()
        host.dart.listen("com.wrestle-universe.player/activity", null) { events += it.value }
        host.userLeave()
        assertEquals(listOf(mapOf("type" to "on_user_leave_hint")), events)
    }

    @Test
    fun pictureInPicture() {
        val id = call("make", hls).value
        assertEquals(true, on("is_picture_in_picture_supported", id).value)
        // With the system feature turned off, the same player now answers false, so support is
        // checked on each call.
        shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertEquals(false, on("is_picture_in_picture_supported", id).value)
        // Fractional source-rect values and a 16:9 aspect ratio are accepted together with
        // enabling.
        val enabled = on("set_picture_in_picture_enabled", id, "is_enabled" to true, "aspect_ratio" to mapOf("width" to 16, "height" to 9),
            "source_rect_hint" to mapOf("left" to 0.0, "top" to 10.5, "right" to 160.0, "bottom" to 100.5))
        assertEquals(Reply.Kind.SUCCESS, enabled.kind)
        on("start_picture_in_picture", id)
        assertEquals(true, on("is_picture_in_picture_active", id).value)
        on("stop_picture_in_picture", id)
        // Settling lets the host pass the PiP change on to the activity before the query.
        host.settle()
        assertEquals(false, on("is_picture_in_picture_active", id).value)
        on("start_picture_in_picture", id)
        // Disabling PiP while it is active takes the activity out of PiP.
        on("set_picture_in_picture_enabled", id, "is_enabled" to false)
        host.settle()
        assertFalse(host.activity.isInPictureInPictureMode)
    }

    @Test
    fun autoEnterOnUserLeaveWhilePlaying() {
        val id = call("make", hls).value
        on("set_picture_in_picture_enabled", id, "is_enabled" to true)
        // Leaving while the player is not playing does not enter PiP.
        host.userLeave()
        assertFalse(host.activity.isInPictureInPictureMode)
        on("play", id)
        // Polls up to 100 times, letting 100 ms pass between checks, until the player reports
        // playing.
        for (i in 0 until 100) if (on("is_playing", id).value != true) host.advance(100)
        host.userLeave()
        assertTrue(host.activity.isInPictureInPictureMode)
    }
}
