// Stands in for Flutter's Android embedding (MessageCodec), which no registry here serves.
package io.flutter.plugin.common;

/** Converts between a channel's messages and what the messenger carries. */
public interface MessageCodec<T> {
  Object encodeMessage(T message);

  T decodeMessage(Object message);
}
