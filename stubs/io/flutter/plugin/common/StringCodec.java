// Stands in for Flutter's Android embedding (StringCodec), which no registry here serves.
package io.flutter.plugin.common;

/** Strings travel as they are; the messenger carries objects, not UTF-8 bytes. */
public final class StringCodec implements MessageCodec<String> {
  public static final StringCodec INSTANCE = new StringCodec();

  private StringCodec() {}

  @Override
  public Object encodeMessage(String message) {
    return message;
  }

  @Override
  public String decodeMessage(Object message) {
    return (String) message;
  }
}
