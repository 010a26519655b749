/* Stand-in for Flutter's EventChannel (the host's type): a stream of events to Dart. */
package io.flutter.plugin.common;

/**
 * EventSink here has only success; Flutter's also has error and endOfStream.
 */
public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** A null handler removes the channel's handler. */
  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.streamHandlers.remove(name);
    } else {
      messenger.streamHandlers.put(name, handler);
    }
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  /** Where events for the Dart side go. */
  public interface EventSink {
    void success(Object event);
  }
}
