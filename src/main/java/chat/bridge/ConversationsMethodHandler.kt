/*
 * Receives Flutter method-channel calls and routes each one by its method name. "create" and
 * "shutdown" are handled here, "update_token" and "create_conversation" go to ConversationMethods,
 * every other known name goes to ConversationsPlugin, and unknown names get notImplemented.
 * Creating a client validates the token and the properties, builds ConversationsClient.Properties,
 * and sets a ClientEventListener on the shared ClientRegistry.state before starting the
 * asynchronous create. ClientCreateCallback then stores the client in that state and answers with
 * the client map. Shutdown clears that shared state: it unregisters conversation listeners,
 * empties the registries, detaches and shuts down the client, and finally sets the client to null.
 */
package chat.bridge

import android.content.Context

import app.conversations.ConversationsPlugin
import listeners.ConversationListeners
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import twilio.plugin.ClientEventListener
import twilio.plugin.ConversationMethods

import com.twilio.conversations.CallbackListener
import com.twilio.conversations.ConversationsClient
import com.twilio.util.ErrorInfo

class ConversationsMethodHandler(applicationContext: Context) : MethodChannel.MethodCallHandler {
    /**
     * Kept so that ConversationsClient.create can be called with it later.
     */
    private val context: Context = applicationContext;


    /**
     * Holds the pending Flutter result until the SDK reports back. On success, the client is
     * stored in ClientRegistry.state before the reply is sent, so calls that arrive after the
     * reply find it. A null client is answered with "404".
     */
    class ClientCreateCallback(private val result: MethodChannel.Result) : CallbackListener<ConversationsClient> {
        override fun onSuccess(client: ConversationsClient?) {
            if (client == null) {
                ClientRegistry.state.log("Can not found conversations client.")
                result.error("404", "Conversations client not found.", null)
                return
            }

            ClientRegistry.state.log("Conversation client create successfully.");
            ClientRegistry.state.setClient(client)

            result.success(ConversationMapper.clientToMap(client))
        }

        /**
         * Replies "500", with the SDK error mapped by errorInfoToMap as details, or null when no
         * error info was given.
         */
        override fun onError(info: ErrorInfo?) {
            result.error("500", "Can not create conversation client.", if (info != null) ConversationMapper.errorInfoToMap(info) else null)
        }
    }

    /**
     * Validation runs in order: a null or empty token fails with "404" before properties are
     * checked, and a missing properties map also fails with "404". "region" and "deferCA" are both
     * optional.
     */
    private fun createClient(call: MethodCall, result: MethodChannel.Result) {
        ClientRegistry.state.log("Creating twilio client.")

        val token: String? = call.argument("token");
        val properties = call.argument<Map<String, Any>>("properties");

        if(token.isNullOrEmpty()){
            result.error("404", "Token is required.", null);
            return;
        }

        if(properties == null){
            result.error("404", "Properties is required.", null);
            return;
        }

        try {

            val builder =  ConversationsClient.Properties.newBuilder()

            // If the value has the wrong type, such as a number, the cast throws
            // ClassCastException, and the catch below answers "500".
            val region = properties["region"] as String?

            if(region != null) {
                ClientRegistry.state.log("Setting client region to $region")
                builder.setRegion(region)
            }

            val deferCA = properties["deferCA"] as Boolean?

            if(deferCA != null) {
                ClientRegistry.state.log( "Defer certificate trust to platform: \'$deferCA\'" )
                builder.setDeferCertificateTrustToPlatform(deferCA)
            }


            val conversationsProps = builder.createProperties()
            // This is set on the shared state before create starts, so it is already in place when
            // the asynchronous callback runs.
            ClientRegistry.state.setListener(ClientEventListener())

            // On this path the result is not answered here; ClientCreateCallback answers it later.
            ConversationsClient.create(context, token, conversationsProps, ClientCreateCallback(result));
        } catch (e: Exception) {
            result.error("500", "Something went wrong.", e.toString());
        }
    }

    private fun shutdownClient(call: MethodCall, result: MethodChannel.Result) {
        try {

            ClientRegistry.state.log("Un-registering all the conversations...")
            // Loops over a snapshot copy, so any change to the conversations map during
            // unregistering does not affect the loop.
            for (conversation in ClientRegistry.state.conversations().values.toList()) {
                ConversationListeners.unregister(conversation)
            }

            ClientRegistry.state.log( "Clear conversations, listeners and channels..." )
            ClientRegistry.state.conversations().clear()
            ClientRegistry.state.channels().clear()
            ClientRegistry.state.listeners().clear()


            ClientRegistry.state.log("Clear Conversation client listeners and shutdown client." )
            // The safe calls skip these steps when no client is stored, so shutting down with no
            // client still succeeds. Listeners are removed before shutdown, and the stored client
            // is cleared last.
            ClientRegistry.state.client()?.removeAllListeners()
            ClientRegistry.state.setListener(null)
            ClientRegistry.state.client()?.shutdown()
            ClientRegistry.state.setClient(null)

            result.success(null);

        } catch (e: Throwable) {
            // Any failure gets "500" with no details. Steps that finished before the failure are
            // not undone.
            result.error("500", "Can not shut down the client.", null);
        }

    }

    /**
     * Dispatches on the method name alone. Argument checks and replies are left to each handler,
     * which receives the call and the result unchanged.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "set_last_read_message_index" -> { ConversationsPlugin.setLastReadMessageIndex(call, result) }
            "create" -> { createClient(call, result) }
            "get_message_count" -> { ConversationsPlugin.getMessageCount(call, result) }
            "get_messages_after" -> { ConversationsPlugin.getMessagesAfter(call, result) }
            "get_messages_before" -> { ConversationsPlugin.getMessagesBefore(call, result) }
            "typing" -> { ConversationsPlugin.typing(call, result) }
            "send_message" -> { ConversationsPlugin.sendMessage(call, result) }
            "update_token" -> { ConversationMethods.updateToken(call, result) }
            "create_conversation" -> { ConversationMethods.createConversation(call, result) }
            "set_all_message_unread" -> { ConversationsPlugin.setAllMessagesUnread(call, result) }
            "shutdown" -> { shutdownClient(call, result) }
            "get_unread_message_count" -> { ConversationsPlugin.getUnreadMessageCount(call, result) }
            "join" -> { ConversationsPlugin.joinConversation(call, result) }
            "get_last_messages" -> { ConversationsPlugin.getLastMessages(call, result) }
            "set_all_message_read" -> { ConversationsPlugin.setAllMessagesRead(call, result) }
            "get_message_by_index" -> { ConversationsPlugin.getMessageByIndex(call, result) }
            "add_participant_by_identity" -> { ConversationsPlugin.addParticipantByIdentity(call, result) }
            "get_conversation" -> { ConversationsPlugin.getConversation(call, result) }
            "destroy" -> { ConversationsPlugin.destroyConversation(call, result) }
            "remove_message" -> { ConversationsPlugin.removeMessage(call, result) }
            "get_last_message" -> { ConversationsPlugin.getLastMessage(call, result) }
            else -> {
                // Method names not listed above are reported back to Flutter as not implemented.
                result.notImplemented()
            }
        }
    }
}
