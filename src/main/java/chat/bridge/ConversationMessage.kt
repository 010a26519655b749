/*
 * Bundles one Conversation with one Message in a single value object.
 */
package chat.bridge

import com.twilio.conversations.Conversation
import com.twilio.conversations.Message

class ConversationMessage(val conversation: Conversation, val message: Message)
