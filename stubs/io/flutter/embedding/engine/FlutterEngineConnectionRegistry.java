// Stands in for Flutter's Android embedding (FlutterEngineConnectionRegistry), which no registry
// here serves.
package io.flutter.embedding.engine;

import android.app.Activity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** An engine's plugins, attached to the engine when added and to the activity while there is one. */
public final class FlutterEngineConnectionRegistry {
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private ActivityBinding activityBinding;

  FlutterEngineConnectionRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
    this.pluginBinding = pluginBinding;
  }

  /**
   * Unlike Flutter's registry, which logs a warning and skips a plugin whose class is already
   * registered, this stub adds and attaches duplicates.
   */
  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (activityBinding != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public void attachToActivity(Activity activity) {
    activityBinding = new ActivityBinding(activity);
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  public void onUserLeaveHint() {
    if (activityBinding != null) {
      for (PluginRegistry.UserLeaveHintListener listener : new ArrayList<>(activityBinding.userLeaveHintListeners)) {
        listener.onUserLeaveHint();
      }
    }
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
    activityBinding = null;
  }

  /** Detaches every plugin from the engine and forgets it. */
  void destroy() {
    // Flutter's registry first detaches ActivityAware plugins from an attached activity; this stub
    // only calls onDetachedFromEngine here.
    for (FlutterPlugin plugin : plugins) {
      plugin.onDetachedFromEngine(pluginBinding);
    }
    plugins.clear();
  }

  private static final class ActivityBinding implements ActivityPluginBinding {
    private final Activity activity;
    private final Set<PluginRegistry.UserLeaveHintListener> userLeaveHintListeners = new LinkedHashSet<>();

    ActivityBinding(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
      userLeaveHintListeners.add(listener);
    }

    @Override
    public void removeOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
      userLeaveHintListeners.remove(listener);
    }
  }
}
