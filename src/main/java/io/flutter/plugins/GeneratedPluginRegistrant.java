package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Written by hand in the shape of the file the Flutter tool generates for an app: it registers
 * the app's plugins with the engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.zalberio.player.PlayerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin player, com.zalberio.player.PlayerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.zalberio.bunkyo.cast.CastPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin cast, com.zalberio.bunkyo.cast.CastPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.zalberio.bunkyo.analytics.AnalyticsPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin analytics, com.zalberio.bunkyo.analytics.AnalyticsPlugin", e);
    }
  }
}
