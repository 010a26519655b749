/*
 * Bridges conversation events to Flutter through ClientRegistry's shared maps keyed by
 * conversation sid: conversations, event channels and active listeners. register builds the
 * channel and its stream handler, and unregister removes the entries from all three maps.
 */
package listeners

import chat.bridge.ClientRegistry
import com.twilio.conversations.Conversation
import io.flutter.plugin.common.EventChannel
import twilio.plugin.ConversationEventListener

/**
 * Gives each known conversation its event channel, "<EVENTS>/<sid>": while the Dart side listens
 * on it, a ConversationEventListener on the conversation forwards its events.
 */
object ConversationListeners {
    const val EVENTS = "chat/conversation_events"

    /** Registering a conversation again keeps its channel and listener. */
    fun register(conversation: Conversation) {
        val sid = conversation.sid
        // Stored before the early returns, so a repeated register replaces the held conversation
        // object.
        ClientRegistry.conversations()[sid] = conversation
        // Without a messenger no channel is made; a later register call, once the messenger is
        // set, creates it.
        val messenger = ClientRegistry.messenger ?: return
        if (ClientRegistry.channels().containsKey(sid)) return

        val channel = EventChannel(messenger, "$EVENTS/$sid")
        // The handler keeps the conversation given to the register call that created the channel.
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                val listener = ConversationEventListener(events)
                // A second onListen replaces the listener and detaches the old one, so each event
                // is forwarded by one listener only.
                ClientRegistry.listeners().put(sid, listener)?.let { conversation.removeListener(it) }
                conversation.addListener(listener)
            }

            override fun onCancel(arguments: Any?) {
                ClientRegistry.listeners().remove(sid)?.let { conversation.removeListener(it) }
            }
        })
        ClientRegistry.channels()[sid] = channel
    }

    fun unregister(conversation: Conversation) {
        val sid = conversation.sid
        ClientRegistry.listeners().remove(sid)?.let { conversation.removeListener(it) }
        ClientRegistry.channels().remove(sid)?.setStreamHandler(null)
        ClientRegistry.conversations().remove(sid)
    }
}
