/*
 * Handles two Flutter method-channel calls against the Twilio client held by ClientRegistry:
 * refreshing the access token and creating a conversation. Each call checks its string argument
 * first. It replies with error "404" when that argument is null or empty or when no client is
 * registered. It replies "500" with the mapped ErrorInfo when Twilio reports a failure. A created
 * conversation has its listeners registered before its map is returned to Flutter.
 */
package twilio.plugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import chat.bridge.ClientRegistry
import chat.bridge.ConversationMapper
import chat.bridge.ConversationRunner
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.StatusListener
import com.twilio.util.ErrorInfo
import listeners.ConversationListeners

class ConversationMethods {
    companion object MethodHandler {
        /**
         * Replies through result with error 404 for a null or empty token or a missing client, 500
         * if the client reports an error, and true on success.
         */
        fun updateToken(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Update token.")
            val token = call.argument<String?>("token")

            // isNullOrEmpty smart-casts token to non-null String for the client call below.
            if (token.isNullOrEmpty()) {
                result.error("404", "Token name is required.", null)
                return
            }

            // When client() is null, the elvis branch replies 404 at once; otherwise the reply
            // comes later from one of the listener methods.
            ClientRegistry.client()?.updateToken(token, object : StatusListener {
                override fun onError(errorInfo: ErrorInfo?) {
                    ClientRegistry.log("Error updating token.")
                    // The details argument is the mapped ErrorInfo, or null when Twilio passes
                    // none.
                    result.error(
                        "500",
                        "Can not update token.",
                        if (errorInfo != null) ConversationMapper.errorInfoToMap(errorInfo) else null
                    )
                }

                override fun onSuccess() {
                    ClientRegistry.log("Token updated successfully.")
                    result.success(true)
                }
            }) ?: result.error("404", "Conversations client not found.", null)
        }

        /**
         * Checks friendlyName, then runs the client call inside ConversationRunner.run, which is
         * handed the same result.
         */
        fun createConversation(call: MethodCall, result: MethodChannel.Result) {
            ClientRegistry.log("Create conversation: ${call.arguments}")
            val friendlyName = call.argument<String?>("friendlyName")

            // An empty name is rejected the same way as a missing one, with code 404.
            if (friendlyName.isNullOrEmpty()) {
                result.error("404", "Friendly name is required.", null)
                return
            }

            ConversationRunner.run(result) {
                ClientRegistry.client()?.createConversation(friendlyName, object : CallbackListener<Conversation?> {
                    override fun onSuccess(conversation: Conversation?) {
                        // A success callback carrying a null conversation is answered as "404"
                        // rather than as success.
                        if (conversation == null) {
                            result.error("404", "No conversation found.", null)
                            return
                        }
                        ClientRegistry.log("Conversation with friendly name: $friendlyName created.")
                        // Listeners are registered before the map is returned, so the
                        // conversation's events are forwarded from the point Flutter receives it.
                        ConversationListeners.register(conversation)
                        result.success(ConversationMapper.conversationToMap(conversation))
                    }

                    // Replies "500"; details are the mapped ErrorInfo, or null when none is given.
                    override fun onError(errorInfo: ErrorInfo?) {
                        ClientRegistry.log("Error creating conversation with friendly name: $friendlyName.")
                        result.error(
                            "500",
                            "Can not create conversation",
                            if (errorInfo != null) ConversationMapper.errorInfoToMap(errorInfo) else null
                        )
                    }
                }) ?: result.error("404", "Conversations client not found.", null)
            }
        }
    }
}
