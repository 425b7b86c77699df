// Stands in for Flutter's Android embedding (BinaryMessenger), which no registry here serves.
package io.flutter.plugin.common;

/**
 * Carries messages between the platform and the Dart side. Flutter's messenger carries encoded
 * bytes; this one carries the Java objects the standard codec would decode to, so the channels'
 * codecs do not encode.
 */
public interface BinaryMessenger {
  /** Sends a message from the platform to the Dart side's handler of the channel. */
  void send(String channel, Object message);

  /** Sets (or with null removes) the platform's handler for the Dart side's messages. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }
}
