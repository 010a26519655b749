/*
 * Drives the conversations plugin end to end through its method channel, the way the Dart side
 * would. call packs alternating keys and values into an argument map, and each test checks the
 * reply's code or value. Setup attaches the plugin and collects client event names, and
 * joinedConversation also collects one conversation's events. Teardown shuts the client down
 * before detaching, so the shared registry starts empty for the next test.
 */
package app.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import chat.bridge.ClientRegistry;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import listeners.ConversationListeners;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the Dart side of the plugin through the messenger, as the host joins it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsPluginTest {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final ConversationsPlugin plugin = new ConversationsPlugin();
  private FlutterPluginBinding binding;
  /**
   * Names of client events in arrival order, filled by the listener registered in attach.
   */
  private final List<String> clientEvents = new ArrayList<>();
  /**
   * Whole event maps from one conversation's channel, filled only after joinedConversation
   * subscribes.
   */
  private final List<Map<?, ?>> conversationEvents = new ArrayList<>();
  /** The service keeps conversations across clients, so each test has its own identity. */
  private final String me = "alice" + System.nanoTime();

  /** The reply to one call: its value, or its error code, or "notImplemented". */
  private static class Reply implements MethodChannel.Result {
    /**
     * value is set only on success. A reply that never arrives leaves code null, which value()
     * reports as a failed assertion naming the method.
     */
    Object value;
    String code;

    @Override
    public void success(Object result) {
      value = result;
      code = "ok";
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      code = errorCode;
    }

    @Override
    public void notImplemented() {
      code = "notImplemented";
    }
  }

  @Before
  public void attach() {
    binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    plugin.onAttachedToEngine(binding);
    // Each client event must be a map with a "name" entry; anything else fails the cast inside the
    // listener.
    messenger.listen(ConversationsPlugin.CLIENT_EVENTS, null, e -> clientEvents.add((String) ((Map<?, ?>) e).get("name")));
  }

  @After
  public void detach() {
    // Runs even when a test created no client; the reply is not checked, so a 404 here does not
    // fail the test.
    call("shutdown");
    plugin.onDetachedFromEngine(binding);
  }

  static String token(String identity) {
    int flags = Base64.URL_SAFE | Base64.NO_WRAP;
    String claims = "{\"grants\":{\"identity\":\"" + identity + "\"}}";
    // Three dot-separated parts with an empty last one; only the middle part, the claims, changes
    // with the identity.
    return "e30." + Base64.encodeToString(claims.getBytes(), flags) + ".";
  }

  private Reply call(String method, Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Arguments come as key, value pairs: ("join", "sid", "CH1") gives {sid=CH1}, and an odd count
    // throws on the missing value.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    Reply reply = new Reply();
    messenger.invokeMethod(ConversationsPlugin.METHODS, method, arguments, reply);
    return reply;
  }

  private Object value(String method, Object... keysAndValues) {
    Reply reply = call(method, keysAndValues);
    assertEquals(method, "ok", reply.code);
    return reply.value;
  }

  /** A client for me and a conversation it joined, its events collected. */
  private String joinedConversation() {
    value("create", "token", token(me), "properties", Map.of());
    String sid = (String) ((Map<?, ?>) value("create_conversation", "friendlyName", "Team")).get("sid");
    // Subscribed before join, so the participantAdded event for this client's own join is captured
    // first.
    messenger.listen(ConversationListeners.EVENTS + "/" + sid, null, e -> conversationEvents.add((Map<?, ?>) e));
    value("join", "sid", sid);
    return sid;
  }

  private void send(String sid, String body) {
    value("send_message", "sid", sid, "messageOptions", Map.of("body", body, "attributes", Map.of()));
  }

  /**
   * Picks one key from each map of a list reply: [{body=a}, {body=c}] gives [a, c].
   */
  private List<Object> field(Object maps, String key) {
    List<Object> values = new ArrayList<>();
    for (Object map : (List<?>) maps) {
      values.add(((Map<?, ?>) map).get(key));
    }
    return values;
  }

  @Test
  public void callsWithoutClientAreAnswered() {
    // Every client-bound call answers 404 until create has succeeded.
    assertEquals("404", call("update_token", "token", token(me)).code);
    assertEquals("404", call("create_conversation", "friendlyName", "Team").code);
    assertEquals("404", call("get_conversation", "sid", "CH0").code);
  }

  @Test
  public void clientCreateUpdateTokenAndShutdown() {
    // A missing token or missing properties gives 404, while a token that doesn't parse or a
    // non-string region gives 500.
    assertEquals("404", call("create", "properties", Map.of()).code);
    assertEquals("404", call("create", "token", token(me)).code);
    assertEquals("500", call("create", "token", "not a token", "properties", Map.of()).code);
    assertEquals("500", call("create", "token", token(me), "properties", Map.of("region", 1)).code);

    Map<?, ?> client = (Map<?, ?>) value("create", "token", token(me), "properties", Map.of("region", "eu1", "deferCA", true));
    assertEquals(me, client.get("identity"));
    // One connection change and then two synchronization events are recorded by the time create
    // answers.
    assertEquals(List.of("connectionStateChange", "clientSynchronization", "clientSynchronization"), clientEvents);

    // An empty token gives 404, another identity's token gives 500, and the same identity's token
    // gives true.
    assertEquals("404", call("update_token", "token", "").code);
    assertEquals("500", call("update_token", "token", token("bob")).code);
    assertEquals(true, value("update_token", "token", token(me)));

    joinedConversation();
    assertNull(value("shutdown"));
    // Shutdown clears the registry's client, conversations and channels, even while a conversation
    // is joined.
    assertNull(ClientRegistry.state.client());
    assertTrue(ClientRegistry.state.conversations().isEmpty() && ClientRegistry.state.channels().isEmpty());
  }

  @Test
  public void conversationsAreCreatedFoundJoinedAndDestroyed() {
    String sid = joinedConversation();
    // A missing friendlyName gives 404, an unknown sid gives 404, and a second join of the same
    // conversation gives 500.
    assertEquals("404", call("create_conversation").code);
    assertEquals("404", call("get_conversation", "sid", "CH0").code);
    assertEquals("JOINED", ((Map<?, ?>) value("get_conversation", "sid", sid)).get("status"));
    assertEquals("500", call("join", "sid", sid).code);

    assertEquals(true, value("destroy", "sid", sid));
    // After destroy the sid is unknown, and its event channel is gone from the registry.
    assertEquals("404", call("get_conversation", "sid", sid).code);
    assertTrue(clientEvents.containsAll(List.of("conversationAdded", "conversationUpdated", "conversationDeleted")));
    assertTrue(ClientRegistry.state.channels().isEmpty());
  }

  @Test
  public void participantAttributesKeepTheirJsonType() {
    String sid = joinedConversation();
    // A string, boolean, number, map and list; in that order they must report types 2, 4, 3, 0 and
    // 1.
    Object[] attributes = {"admin", true, 7, Map.of("role", "admin"), List.of(1, 2)};
    for (int i = 0; i < attributes.length; i++) {
      value("add_participant_by_identity", "sid", sid, "identity", "user" + i, "attributes", attributes[i]);
    }
    // A duplicate identity gives 500; a missing identity gives 404.
    assertEquals("500", call("add_participant_by_identity", "sid", sid, "identity", "user0").code);
    assertEquals("404", call("add_participant_by_identity", "sid", sid).code);

    List<Object> types = new ArrayList<>();
    // Skips the first event, the join's own participantAdded, leaving one event per added
    // participant.
    for (Map<?, ?> event : conversationEvents.subList(1, conversationEvents.size())) {
      Map<?, ?> participant = (Map<?, ?>) ((Map<?, ?>) event.get("data")).get("participant");
      types.add(((Map<?, ?>) participant.get("attributes")).get("type"));
    }
    assertEquals(List.of(2, 4, 3, 0, 1), types);
  }

  @Test
  public void messagesByIndexRangeAndLast() {
    String sid = joinedConversation();
    // An empty conversation has no last message, which gives 500 rather than 404.
    assertEquals("500", call("get_last_message", "sid", sid).code);
    send(sid, "a");
    send(sid, "b");
    send(sid, "c");
    // Removing index 1 leaves "a" at 0 and "c" at 2. Indexes are not renumbered, so index 1 gives
    // 404 and the count is 2.
    assertEquals(true, value("remove_message", "sid", sid, "index", 1));

    assertEquals(2L, value("get_message_count", "sid", sid));
    assertEquals("c", ((Map<?, ?>) value("get_message_by_index", "sid", sid, "index", 2)).get("body"));
    assertEquals("404", call("get_message_by_index", "sid", sid, "index", 1).code);
    assertEquals("404", call("get_message_by_index", "sid", sid, "index", -1).code);
    // Messages after index 0 include index 0 itself, and messages before index 2 with count 1
    // return index 2 itself.
    assertEquals(List.of("a", "c"), field(value("get_messages_after", "sid", sid, "index", 0, "count", 5), "body"));
    assertEquals(List.of(2L), field(value("get_messages_before", "sid", sid, "index", 2, "count", 1), "index"));
    // A count of 0 gives 404 rather than an empty list.
    assertEquals("404", call("get_last_messages", "sid", sid, "count", 0).code);
    assertEquals(List.of("a", "c"), field(value("get_last_messages", "sid", sid, "count", 2), "body"));
    assertEquals(2L, ((Map<?, ?>) value("get_last_message", "sid", sid)).get("index"));
  }

  @Test
  public void sendingNeedsParticipantNotAttributes() {
    String sid = joinedConversation();
    // attributes may be left out of messageOptions; sending to a conversation that was not joined
    // gives 400.
    assertEquals("x", ((Map<?, ?>) value("send_message", "sid", sid, "messageOptions", Map.of("body", "x"))).get("body"));
    String other = (String) ((Map<?, ?>) value("create_conversation", "friendlyName", "Other")).get("sid");
    assertEquals("400", call("send_message", "sid", other, "messageOptions", Map.of("body", "x", "attributes", Map.of())).code);
  }

  @Test
  public void readHorizonAndUnreadCount() {
    String sid = joinedConversation();
    send(sid, "a");
    send(sid, "b");
    // Two sent messages start unread; marking all read answers 1 and leaves 0 unread.
    assertEquals(2L, value("get_unread_message_count", "sid", sid));
    assertEquals(1L, value("set_all_message_read", "sid", sid));
    assertEquals(0L, value("get_unread_message_count", "sid", sid));
    assertNull(value("set_all_message_unread", "sid", sid));
    assertEquals(1L, value("set_last_read_message_index", "sid", sid, "index", 0));
    assertEquals("404", call("set_last_read_message_index", "sid", sid, "index", -1).code);
  }

  @Test
  public void conversationEventsReachDart() {
    String sid = joinedConversation();
    value("typing", "sid", sid);
    send(sid, "a");
    value("set_all_message_read", "sid", sid);
    value("remove_message", "sid", sid, "index", 0);
    List<Object> names = new ArrayList<>();
    for (Map<?, ?> event : conversationEvents) {
      names.add(event.get("name"));
    }
    // Sending after typing ends the typing first, and marking messages read shows up as
    // participantUpdated.
    assertEquals(List.of("participantAdded", "typingStarted", "typingEnded", "messageAdded", "participantUpdated", "messageDeleted"), names);
    assertEquals(Map.of(), conversationEvents.get(0).get("error"));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", call("edit_message").code);
  }
}
