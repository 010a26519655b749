/*
 * Stand-in for the Flutter engine's messenger (the host of a Flutter plugin). It keeps the handler
 * set on each channel and routes what the Dart side sends, by channel name, to that handler, so a
 * host (an example or a test) can play the Dart side.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Flutter's BinaryMessenger, an interface that passes encoded bytes, this class hands calls
 * and listens straight to handlers, with no codec.
 */
public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /**
   * Dart side: calls method on the named channel; reply gets the handler's answer, or an error
   * when the handler throws, as the engine answers it.
   */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      try {
        handler.onMethodCall(new MethodCall(method, arguments), reply);
      } catch (RuntimeException e) {
        reply.error("error", e.getMessage(), null);
      }
    }
  }

  /** Dart side: listens on the named event channel; events reach sink. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler != null) {
      handler.onListen(arguments, sink);
    }
  }
}
