package com.zalberio

import android.graphics.Rect
import android.view.Display
import android.view.View
import com.zalberio.start.AndroidHost
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callStaticMethod
import java.io.File
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AndroidHost(File("example/media")).start()
    private val app = "com.wrestle-universe/app-method-channel"
    private val analytics = "com.wrestle-universe/analytics"
    private val hls = mapOf("source_type" to "network", "uri" to host.baseUrl + "hls/master.m3u8", "should_mix_with_others" to false)

    @After
    fun close() = host.close()

    @Test
    fun startsWithAllPluginsAttached() {
        // make needs the activity: PlayerPlugin is attached to the engine and to the activity.
        assertTrue(host.dart.invokeMethod("com.wrestle-universe.player", "make", hls).value is Number)
        assertTrue(host.dart.sendMessage("com.wrestle-universe.CastMessageChannel.getCastDeviceState", "{}").contains("\"result\""))
        assertEquals(Reply.Kind.SUCCESS, host.dart.invokeMethod(analytics, "getRefreshRate", null).kind)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun setSystemGestureExclusionRects() {
        val view = host.activity.findViewById<View>(android.R.id.content)!!
        val edges = mapOf("left" to 10.5, "top" to 1.0, "right" to 20.0, "bottom" to 30.0)
        assertEquals(Reply.Kind.SUCCESS, host.dart.invokeMethod(app, "setSystemGestureExclusionRects", listOf(edges, edges - "bottom"))?.kind)
        assertEquals(listOf(Rect(31, 3, 60, 90)), view.systemGestureExclusionRects)
        assertEquals(Reply.Kind.SUCCESS, host.dart.invokeMethod(app, "setSystemGestureExclusionRects", "none")?.kind)
        assertEquals(listOf<Rect>(), view.systemGestureExclusionRects)
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, host.dart.invokeMethod(app, "other", null).kind)
    }

    @Test
    fun pictureInPictureChangeReachesPlayers() {
        val id = host.dart.invokeMethod("com.wrestle-universe.player", "make", hls).value
        val types = mutableListOf<Any?>()
        host.dart.listen("com.wrestle-universe.player/videoEvents/$id", null) { types += (it.value as? Map<*, *>)?.get("type") }
        host.setPictureInPicture(true)
        host.setPictureInPicture(false)
        assertEquals(listOf("start_picture_in_picture", "stop_picture_in_picture"), types.filter { "picture" in "$it" })
    }

    @Test
    fun getRefreshRate() {
        // The display reports 59.94 Hz (ShadowDisplayManager.setSupportedModes misses API 35's supportedModes).
        callStaticMethod<Unit>(ShadowDisplayManager::class.java, "changeDisplay", from(Int::class.javaPrimitiveType, 0),
            from(Consumer::class.java, Consumer<DisplayConfig> { c -> c.supportedModes = c.supportedModes.map { Display.Mode(it.modeId, it.physicalWidth, it.physicalHeight, 59.94f) }.toTypedArray() }))
        assertEquals(59, host.dart.invokeMethod(analytics, "getRefreshRate", null).value)
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, host.dart.invokeMethod(analytics, "other", null).kind)
    }
}
