package chat.bridge

import com.twilio.conversations.Conversation
import com.twilio.conversations.Message

/**
 * Pairs a message with the conversation it belongs to.
 */
class ConversationMessage(private val conversation: Conversation, private val message: Message) {
    fun getConversation(): Conversation {
        return conversation;
    }

    fun getMessage(): Message {
        return message;
    }
}
