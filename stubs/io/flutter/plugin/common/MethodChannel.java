/* Stand-in for Flutter's MethodChannel (the host's type): sets a handler for calls from Dart. */
package io.flutter.plugin.common;

/**
 * Lacks Flutter's invokeMethod and codec, so calls only run from Dart to the handler.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** A null handler removes the channel's handler. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.methodHandlers.remove(name);
    } else {
      messenger.methodHandlers.put(name, handler);
    }
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one method call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
