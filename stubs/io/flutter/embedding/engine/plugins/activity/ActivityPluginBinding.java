// Stands in for Flutter's Android embedding (ActivityPluginBinding), which no registry here serves.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
  Activity getActivity();

  void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener);

  void removeOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener);
}
