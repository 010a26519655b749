/*
 * Stand-in for the Flutter engine's messenger (the host of a Flutter plugin). It keeps the handler
 * set on each channel and routes what the Dart side sends, by channel name, to that handler, so a
 * host (an example or a test) can play the Dart side.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Dart side: calls method on the named channel; reply gets the handler's answer. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
  }

  /** Dart side: listens on the named event channel; events reach sink. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler != null) {
      handler.onListen(arguments, sink);
    }
  }

  /** Dart side: stops listening on the named event channel. */
  public void cancel(String channel, Object arguments) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler != null) {
      handler.onCancel(arguments);
    }
  }
}
