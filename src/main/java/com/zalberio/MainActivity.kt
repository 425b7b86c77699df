/*
 * Hosts the Flutter UI and adds two platform features to it. When the engine is configured, it
 * registers the generated plugins and opens a method channel whose one handled call turns
 * rectangles sent from Dart in logical pixels into physical-pixel Rects and sets them as system
 * gesture exclusion areas on the content view. Separately, each picture-in-picture mode change is
 * passed to whichever listener was last given to setListener, after the framework's own handling.
 */
package com.zalberio

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.View
import com.zalberio.player.PictureInPictureModeChangedNotifier
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity(), PictureInPictureModeChangedNotifier {

    private companion object {
        const val METHOD_SET_GESTURE_EXCLUSION_RECTS = "setSystemGestureExclusionRects"
        const val METHOD_CHANNEL_NAME = "com.wrestle-universe/app-method-channel"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            METHOD_CHANNEL_NAME
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_SET_GESTURE_EXCLUSION_RECTS -> {
                    // Gesture exclusion rects exist only from API 29 (Q), so on older versions the
                    // call still reports success as a no-op and Dart needs no version check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        return@setMethodCallHandler result.success(null)
                    }

                    // Converts the given rects from logical pixels to physical pixels and
                    // excludes them from system gestures on the content view.
                    val exclusionMaps =
                        (call.arguments as? List<*>)?.mapNotNull { it as? Map<*, *> }
                    // Arguments that are not a list become an empty list, which clears any
                    // exclusion set earlier; list entries that are not maps were already dropped
                    // by mapNotNull.
                    val exclusionRects = if (exclusionMaps != null) {
                        ArrayList<Rect>(exclusionMaps.size).also {
                            for (rectMap in exclusionMaps) {
                                val left = rectMap["left"] as? Double
                                val top = rectMap["top"] as? Double
                                val right = rectMap["right"] as? Double
                                val bottom = rectMap["bottom"] as? Double
                                // An entry is kept only when all four edges are Doubles; a missing
                                // key or a non-Double value skips that rect and keeps the others.
                                // Example: left 10.0 at density 2.75 gives 27, because toInt
                                // truncates toward zero.
                                val rect = if (left != null && top != null && right != null && bottom != null) {
                                    val density = applicationContext.resources.displayMetrics.density
                                    Rect(
                                        (left * density).toInt(),
                                        (top * density).toInt(),
                                        (right * density).toInt(),
                                        (bottom * density).toInt()
                                    )
                                } else {
                                    null
                                }
                                if (rect != null) {
                                    it.add(rect)
                                }
                            }
                        }
                    } else {
                        listOf()
                    }
                    // If the content view is not found, nothing is applied but the call still
                    // reports success.
                    val view = findViewById<View>(android.R.id.content)
                    view?.systemGestureExclusionRects = exclusionRects
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Holds a single listener, so a later setListener call replaces the earlier one.
     */
    private var pictureInPictureNotifierListener: PictureInPictureModeChangedNotifier.Listener? = null

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        pictureInPictureNotifierListener?.onPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    /**
     * Passing null detaches the listener, and later mode changes are then not forwarded.
     */
    override fun setListener(l: PictureInPictureModeChangedNotifier.Listener?) {
        pictureInPictureNotifierListener = l
    }
}
