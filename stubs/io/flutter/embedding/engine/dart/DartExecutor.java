// Stands in for Flutter's Android embedding (DartExecutor), which no registry here serves. Its
// invokeMethod, sendMessage, listen and cancel play the Dart side, which has no runtime here.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Handlers run at once on the calling thread. */
public final class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final Map<String, Consumer<Reply>> listeners = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Hands a stream's event to the Dart side's listener of the channel; with none it is dropped. */
  @Override
  public void send(String channel, Object message) {
    Consumer<Reply> listener = listeners.get(channel);
    if (listener != null) {
      listener.accept(Reply.of(message, Reply.Kind.END_OF_STREAM));
    }
  }

  /**
   * Dart side: calls a method with arguments normalized as the standard codec delivers them. Returns
   * the reply (NOT_IMPLEMENTED when no handler is set), or null when the handler did not answer.
   */
  public Reply invokeMethod(String channel, String method, Object arguments) {
    Object[] reply = deliver(channel, new MethodCall(method, normalize(arguments)));
    return reply == null ? null : Reply.of(reply[0], Reply.Kind.NOT_IMPLEMENTED);
  }

  /** Dart side: sends a message on a StringCodec channel; returns the reply, null without one. */
  public String sendMessage(String channel, String message) {
    Object[] reply = deliver(channel, message);
    return reply == null ? null : (String) reply[0];
  }

  /** Dart side: listens to an event channel; events reach onEvent until cancel. Returns the "listen" reply. */
  public Reply listen(String channel, Object arguments, Consumer<Reply> onEvent) {
    listeners.put(channel, onEvent);
    return invokeMethod(channel, "listen", arguments);
  }

  /** Dart side: stops listening to an event channel. Returns the "cancel" reply. */
  public Reply cancel(String channel, Object arguments) {
    listeners.remove(channel);
    return invokeMethod(channel, "cancel", arguments);
  }

  /** Holds the handler's reply in a one-element array, or is null if it gave none; no handler replies null. */
  private Object[] deliver(String channel, Object message) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      return new Object[] {null};
    }
    Object[][] reply = new Object[1][];
    handler.onMessage(message, answer -> reply[0] = new Object[] {answer});
    return reply[0];
  }

  /**
   * Turns a value into what the standard codec delivers: whole numbers as Integer, or Long outside
   * the 32-bit range; other numbers as Double; lists as ArrayList and maps as HashMap, converted
   * deeply. Strings, Booleans, byte[] and null pass as they are.
   */
  public static Object normalize(Object value) {
    if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof Number) {
      long number = ((Number) value).longValue();
      if (number == (int) number) {
        return (int) number;
      }
      return number;
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) {
        list.add(normalize(item));
      }
      return list;
    }
    if (value instanceof Map) {
      Map<Object, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        map.put(normalize(entry.getKey()), normalize(entry.getValue()));
      }
      return map;
    }
    return value;
  }

  /** A method call's reply or one stream event, as the Dart side receives it. */
  public static final class Reply {
    public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED, END_OF_STREAM }

    public final Kind kind;
    /** The value of a SUCCESS. */
    public final Object value;
    /** The code, message and details of an ERROR. */
    public final String code;
    public final String message;
    public final Object details;

    private Reply(Kind kind, Object value, String code, String message, Object details) {
      this.kind = kind;
      this.value = value;
      this.code = code;
      this.message = message;
      this.details = details;
    }

    /** Reads a method codec envelope (see MethodChannel); null stands for nullKind. */
    static Reply of(Object envelope, Kind nullKind) {
      if (envelope == null) {
        return new Reply(nullKind, null, null, null, null);
      }
      List<?> list = (List<?>) envelope;
      if (list.size() == 1) {
        return new Reply(Kind.SUCCESS, list.get(0), null, null, null);
      }
      return new Reply(Kind.ERROR, null, (String) list.get(0), (String) list.get(1), list.get(2));
    }

    /** success(value), error(code, message, details), notImplemented or endOfStream. */
    @Override
    public String toString() {
      switch (kind) {
        case SUCCESS:
          return "success(" + value + ")";
        case ERROR:
          return "error(" + code + ", " + message + ", " + details + ")";
        case NOT_IMPLEMENTED:
          return "notImplemented";
        default:
          return "endOfStream";
      }
    }
  }
}
