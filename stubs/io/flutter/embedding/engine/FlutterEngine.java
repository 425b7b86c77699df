// Stands in for Flutter's Android embedding (FlutterEngine), which no registry here serves. No Dart
// code runs: the Dart side's calls are DartExecutor's invokeMethod, sendMessage, listen and cancel.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final FlutterEngineConnectionRegistry pluginRegistry;

  public FlutterEngine(Context context) {
    pluginRegistry = new FlutterEngineConnectionRegistry(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor.getBinaryMessenger(), new FlutterRenderer()));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public FlutterEngineConnectionRegistry getPlugins() {
    return pluginRegistry;
  }

  /** Detaches every plugin from the engine. */
  public void destroy() {
    pluginRegistry.destroy();
  }
}
