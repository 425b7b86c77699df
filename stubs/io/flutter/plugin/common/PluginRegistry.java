// Stands in for Flutter's Android embedding (io.flutter.plugin.common.PluginRegistry), which no
// registry here serves.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface UserLeaveHintListener {
    void onUserLeaveHint();
  }
}
