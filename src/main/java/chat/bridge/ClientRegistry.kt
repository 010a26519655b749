/*
 * Process-wide state in a companion object named state, shared by every plugin instance. The sink
 * and the listener reach each other whichever is set second: setting clientSink passes it to the
 * current listener, and setListener hands the new listener the current sink. The maps are handed
 * out as they are, and callers add and remove entries in place.
 */
package chat.bridge

import android.util.Log
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationsClient
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import twilio.plugin.ClientEventListener
import twilio.plugin.ConversationEventListener

/**
 * The plugin's shared state: the one client, its event listener, and per conversation sid the
 * conversation, its event channel and its event listener. Reached as ClientRegistry.x or
 * ClientRegistry.state.x().
 */
class ClientRegistry {
    companion object state {
        private var client: ConversationsClient? = null
        private var listener: ClientEventListener? = null
        private val conversations = mutableMapOf<String, Conversation>()
        private val channels = mutableMapOf<String, EventChannel>()
        private val listeners = mutableMapOf<String, ConversationEventListener>()

        /** Set while the plugin is attached; conversation event channels are opened on it. */
        var messenger: BinaryMessenger? = null

        /** The Dart side's sink for client events, handed to each client listener. */
        var clientSink: EventChannel.EventSink? = null
            set(value) {
                // The sink is passed on to the current listener too, null included.
                field = value
                listener?.setEventSink(value)
            }

        fun log(message: String) {
            Log.d("ConversationsPlugin", message)
        }

        fun client(): ConversationsClient? = client

        /** The current listener is added to the new client. */
        fun setClient(value: ConversationsClient?) {
            client = value
            // Nothing is added when either one is null, and setListener never adds a listener to a
            // client, so the listener has to be set before the client.
            listener?.let { value?.addListener(it) }
        }

        fun setListener(value: ClientEventListener?) {
            listener = value
            // The new listener gets whatever sink is set now, possibly null.
            value?.setEventSink(clientSink)
        }

        /**
         * The live map, not a copy.
         */
        fun conversations() = conversations

        fun channels() = channels

        fun listeners() = listeners
    }
}
