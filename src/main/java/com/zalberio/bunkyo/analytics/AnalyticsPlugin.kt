/*
 * Gives Dart the refresh rate of the default display over a method channel. On attach it caches
 * the default Display from the window manager and registers itself as the channel handler; on
 * detach it unregisters. getRefreshRate answers with the rate truncated to an Int, so 59.94 Hz
 * becomes 59, or null when no display was cached.
 */
package com.zalberio.bunkyo.analytics

import android.content.Context
import android.view.Display
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AnalyticsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "com.wrestle-universe/analytics"
    }

    private var display: Display? = null
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        display = (binding.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Calls are matched on the enum's wire string, not on the enum name.
            Method.GET_REFRESH_RATE.value -> {
                result.success(display?.refreshRate?.toInt())
            }

            else -> {
                // Any other method name tells Dart it is not implemented rather than failing.
                result.notImplemented()
            }
        }
    }

    enum class Method(val value: String) {
        GET_REFRESH_RATE("getRefreshRate")
    }
}
