// Stands in for Flutter's Android embedding (EventChannel), which no registry here serves.
package io.flutter.plugin.common;

import io.flutter.Log;
import java.util.Arrays;
import java.util.Collections;

/**
 * The Dart side calls "listen" and "cancel" on the channel; events go back as method codec
 * envelopes (see MethodChannel), and null ends the stream.
 */
public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  /** One sink is active at a time; a sink that ended or was replaced drops what it is given. */
  private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
    private final StreamHandler handler;
    private EventSink activeSink;

    IncomingStreamRequestHandler(StreamHandler handler) {
      this.handler = handler;
    }

    @Override
    public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
      MethodCall call = (MethodCall) message;
      try {
        if (call.method.equals("listen")) {
          // Listening again cancels the running stream first.
          if (activeSink != null) {
            handler.onCancel(null);
          }
          activeSink = new Sink();
          handler.onListen(call.arguments, activeSink);
          reply.reply(Collections.singletonList(null));
        } else if (call.method.equals("cancel")) {
          if (activeSink == null) {
            reply.reply(Arrays.asList("error", "No active stream to cancel", null));
            return;
          }
          activeSink = null;
          handler.onCancel(call.arguments);
          reply.reply(Collections.singletonList(null));
        } else {
          reply.reply(null);
        }
      } catch (RuntimeException e) {
        activeSink = null;
        Log.e("EventChannel#" + name, "Failed to " + call.method + " event stream", e);
        reply.reply(Arrays.asList("error", e.getMessage(), null));
      }
    }

    private final class Sink implements EventSink {
      private boolean hasEnded;

      @Override
      public void success(Object event) {
        if (!hasEnded && activeSink == this) {
          messenger.send(name, Collections.singletonList(event));
        }
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (!hasEnded && activeSink == this) {
          messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails));
        }
      }

      @Override
      public void endOfStream() {
        if (!hasEnded && activeSink == this) {
          hasEnded = true;
          messenger.send(name, null);
        }
      }
    }
  }
}
