/*
 * Forwards one conversation's Twilio callbacks about messages, participants, typing and sync to a
 * Flutter event sink. It uses the same name, data and error envelope as ClientEventListener. The
 * sink is fixed at construction and is non-null, unlike the client listener's settable sink. Each
 * callback logs through ClientRegistry, maps its model objects with ConversationMapper and sends
 * at most one event. Update callbacks add a reason map tagged with the kind of object that
 * changed.
 */
package twilio.plugin

import io.flutter.plugin.common.EventChannel
import chat.bridge.ClientRegistry
import chat.bridge.ConversationMapper
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.User
import com.twilio.util.ErrorInfo

class ConversationEventListener(private val events: EventChannel.EventSink) : ConversationListener {

    /**
     * error defaults to an empty map when no ErrorInfo is given, so Flutter always receives a map
     * there.
     */
    private fun sendEvent(name: String, data: Any?, errorInfo: ErrorInfo? = null) {
        val error = errorInfo?.let { ConversationMapper.errorInfoToMap(it) } ?: mapOf()
        events.success(mapOf("name" to name, "data" to data, "error" to error))
    }

    override fun onMessageAdded(message: Message) {
        ClientRegistry.log("TwilioConversationListener.onMessageAdded => messageSid = ${message.sid}")
        sendEvent("messageAdded", mapOf(
            "message" to ConversationMapper.messageToMap(message)
        ))
    }

    override fun onMessageDeleted(message: Message) {
        ClientRegistry.log("TwilioConversationListener.onMessageDeleted => messageSid = ${message.sid}")
        sendEvent("messageDeleted", mapOf(
            "message" to ConversationMapper.messageToMap(message)
        ))
    }

    /**
     * The type "message" separates this reason from participant reasons, which share the same map
     * shape.
     */
    override fun onMessageUpdated(message: Message, reason: Message.UpdateReason) {
        ClientRegistry.log("TwilioConversationListener.onMessageUpdated => messageSid = ${message.sid}, reason = $reason")
        sendEvent("messageUpdated", mapOf(
            "message" to ConversationMapper.messageToMap(message),
            "reason" to mapOf(
                "type" to "message",
                "value" to reason.toString()
            )
        ))
    }

    /**
     * A null participant is logged and produces no event. Otherwise the event is sent only after
     * getAndSubscribeUser completes, so it arrives asynchronously, after this method has returned.
     */
    override fun onParticipantAdded(participant: Participant?) {
        if (participant == null) {
            ClientRegistry.log("No participant found.")
            return
        }
        ClientRegistry.log("TwilioConversationListener.onParticipantAdded => participantSid = ${participant.sid}")
        // onSuccess and onError send the same participantAdded event, so a failed user lookup
        // still reports the participant. The fetched user itself is never used; only
        // participantToMap(participant) is sent.
        participant.getAndSubscribeUser(object : CallbackListener<User> {
            override fun onSuccess(user: User?) {
                sendEvent("participantAdded", mapOf(
                    "participant" to ConversationMapper.participantToMap(participant)
                ))
            }

            override fun onError(errorInfo: ErrorInfo?) {
                sendEvent("participantAdded", mapOf(
                    "participant" to ConversationMapper.participantToMap(participant)
                ))
            }
        })
    }

    override fun onParticipantDeleted(participant: Participant) {
        ClientRegistry.log("TwilioConversationListener.onParticipantDeleted => participantSid = ${participant.sid}")
        sendEvent("participantDeleted", mapOf(
            "participant" to ConversationMapper.participantToMap(participant)
        ))
    }

    /**
     * The reason is tagged with type "participant" so Flutter can tell it apart from message
     * updates.
     */
    override fun onParticipantUpdated(participant: Participant, reason: Participant.UpdateReason) {
        ClientRegistry.log("TwilioConversationListener.onParticipantUpdated => participantSid = ${participant.sid}, reason = $reason")
        sendEvent("participantUpdated", mapOf(
            "participant" to ConversationMapper.participantToMap(participant),
            "reason" to mapOf(
                "type" to "participant",
                "value" to reason.toString()
            )
        ))
    }

    /**
     * Carries the whole conversation map, not just its sid.
     */
    override fun onSynchronizationChanged(conversation: Conversation) {
        ClientRegistry.log("TwilioConversationListener.onSynchronizationChanged => conversationSid = ${conversation.sid}")
        sendEvent("synchronizationChanged", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation)
        ))
    }

    /**
     * Both the conversation and the participant are mapped, so Flutter knows who stopped typing
     * and where.
     */
    override fun onTypingEnded(conversation: Conversation, participant: Participant) {
        ClientRegistry.log("TwilioConversationListener.onTypingEnded => conversationSid = ${conversation.sid}, participantSid = ${participant.sid}")
        sendEvent("typingEnded", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation),
            "participant" to ConversationMapper.participantToMap(participant)
        ))
    }

    /**
     * Same payload as onTypingEnded under the name "typingStarted".
     */
    override fun onTypingStarted(conversation: Conversation, participant: Participant) {
        ClientRegistry.log("TwilioConversationListener.onTypingStarted => conversationSid = ${conversation.sid}, participantSid = ${participant.sid}")
        sendEvent("typingStarted", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation),
            "participant" to ConversationMapper.participantToMap(participant)
        ))
    }

}
