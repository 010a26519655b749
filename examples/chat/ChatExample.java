/*
 * Drives the conversations plugin the way its Dart client would, sending method calls over the
 * in-process messenger and printing each reply, error or event. The plugin is attached first and a
 * client event listener is registered. A client is then created with a locally built token. The
 * returned conversation sid keys both a per-conversation event channel and every later call, and
 * the run ends with shutdown and detaching the plugin.
 */
package chat;

import android.util.Base64;
import app.conversations.ConversationsPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import listeners.ConversationListeners;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: plays the Dart side of the chat plugin through the host's messenger. It prints each
 * method call and its reply, and each event that reaches the client and conversation sinks.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
  /**
   * One messenger carries both the method calls and the event streams, and this same instance is
   * handed to the plugin's binding.
   */
  private final BinaryMessenger messenger = new BinaryMessenger();

  @Test
  public void run() {
    ConversationsPlugin plugin = new ConversationsPlugin();
    FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    plugin.onAttachedToEngine(binding);
    messenger.listen(ConversationsPlugin.CLIENT_EVENTS, null, event -> System.out.println("  client event: " + event));

    // create is called before anything else, with the token and a properties map.
    call("create", Map.of("token", token("alice"), "properties", Map.of("region", "us1")));
    Map<?, ?> conversation = (Map<?, ?>) call("create_conversation", Map.of("friendlyName", "Team"));
    // The sid from the create_conversation reply names the conversation in every later call; if
    // that call does not succeed, conversation is null and this line throws.
    String sid = (String) conversation.get("sid");
    System.out.println("listen: " + ConversationListeners.EVENTS + "/" + sid);
    // The conversation's event channel name is built by appending the sid, so it can only be
    // listened to once the sid is known.
    messenger.listen(ConversationListeners.EVENTS + "/" + sid, null, event -> System.out.println("  conversation event: " + event));

    call("join", Map.of("sid", sid));
    call("add_participant_by_identity", Map.of("sid", sid, "identity", "bob", "attributes", Map.of("role", "reviewer")));
    call("typing", Map.of("sid", sid));
    call("send_message", Map.of("sid", sid, "messageOptions", Map.of("body", "Hello", "attributes", Map.of())));
    call("send_message", Map.of("sid", sid, "messageOptions", Map.of("body", "How are you?", "attributes", Map.of("urgent", true))));
    call("get_message_count", Map.of("sid", sid));
    call("get_message_by_index", Map.of("sid", sid, "index", 0));
    call("get_message_by_index", Map.of("sid", sid, "index", 1));
    call("get_last_messages", Map.of("sid", sid, "count", 2));
    // The unread count is asked before and after set_all_message_read so that the two replies show
    // the effect.
    call("get_unread_message_count", Map.of("sid", sid));
    call("set_all_message_read", Map.of("sid", sid));
    call("get_unread_message_count", Map.of("sid", sid));
    // After removing index 0, get_last_message shows which message is now last.
    call("remove_message", Map.of("sid", sid, "index", 0));
    call("get_last_message", Map.of("sid", sid));
    call("shutdown", null);
    plugin.onDetachedFromEngine(binding);
  }

  /** An access token for identity, as a token server would issue it (unsigned here). */
  private static String token(String identity) {
    // URL_SAFE swaps + and / for - and _, NO_WRAP drops line breaks and NO_PADDING drops trailing
    // = signs, giving the compact segment form such tokens use.
    int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    String header = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags);
    // exp is in seconds: the millisecond clock divided by 1000, plus 3600. With a clock of 5_000
    // ms, exp is 5 + 3600 = 3605, one hour ahead.
    String claims = "{\"grants\":{\"identity\":\"" + identity + "\"},\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
    // The three dot-separated segments are header, claims and an empty signature.
    return header + "." + Base64.encodeToString(claims.getBytes(), flags) + ".";
  }

  private Object call(String method, Object arguments) {
    System.out.println("call: " + method + " " + arguments);
    // A one-element array lets the anonymous Result store the reply. A value comes back only if
    // success runs before invokeMethod returns; after error or notImplemented the method returns
    // null.
    Object[] reply = new Object[1];
    messenger.invokeMethod(ConversationsPlugin.METHODS, method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println("  reply: " + result);
        reply[0] = result;
      }

      @Override
      public void error(String code, String message, Object details) {
        System.out.println("  error: " + code + " " + message + " " + details);
      }

      @Override
      public void notImplemented() {
        System.out.println("  not implemented");
      }
    });
    return reply[0];
  }
}
