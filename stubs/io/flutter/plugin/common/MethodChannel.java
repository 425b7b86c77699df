// Stands in for Flutter's Android embedding (MethodChannel), which no registry here serves.
package io.flutter.plugin.common;

import io.flutter.Log;
import java.util.Arrays;
import java.util.Collections;

/**
 * Replies travel as the method codec's envelopes do: a one-element list holds a success value, a
 * list of code, message and details an error, and null means not implemented.
 */
public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      try {
        handler.onMethodCall((MethodCall) message, new Result() {
          @Override
          public void success(Object result) {
            reply.reply(Collections.singletonList(result));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        });
      } catch (RuntimeException e) {
        // As in Flutter, a handler that throws answers with an "error" error.
        Log.e("MethodChannel#" + name, "Failed to handle method call", e);
        reply.reply(Arrays.asList("error", e.getMessage(), null));
      }
    });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
