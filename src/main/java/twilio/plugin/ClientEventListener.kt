/*
 * Forwards Twilio Conversations client callbacks to a Flutter event channel as maps with name,
 * data and error keys. Events reach Flutter only after setEventSink has supplied a sink. While the
 * sink is null, most callbacks still log through ClientRegistry, but their events are dropped.
 * Conversation callbacks also register or unregister per-conversation listeners through
 * ConversationListeners, so added, synced and updated conversations get their own forwarding and
 * deleted ones lose it. Twilio model objects are turned into maps by ConversationMapper before
 * sending.
 */
package twilio.plugin

import listeners.ConversationListeners
import io.flutter.plugin.common.EventChannel
import chat.bridge.ClientRegistry
import chat.bridge.ConversationMapper
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.ConversationsClientListener
import com.twilio.conversations.User
import com.twilio.util.ErrorInfo

class ClientEventListener : ConversationsClientListener {
    /**
     * Null until setEventSink is called, and it can be set back to null; sendEvent uses a safe
     * call, so events raised meanwhile are lost without error.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Builds the envelope shared by every event. error is an empty map rather than null when no
     * ErrorInfo is given. For example, onError yields name "error", data null and error set to the
     * mapped ErrorInfo.
     */
    private fun sendEvent(name: String, data: Any?, errorInfo: ErrorInfo? = null) {
        val error = errorInfo?.let { ConversationMapper.errorInfoToMap(it) } ?: mapOf()
        eventSink?.success(mapOf("name" to name, "data" to data, "error" to error))
    }

    /**
     * Passing null detaches Flutter, and later callbacks then send nothing.
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * A null sid is only logged and produces no event.
     */
    override fun onAddedToConversationNotification(sid: String?) {
        if (sid ==null){
            ClientRegistry.log("Conversation id not found.")
            return
        }
        ClientRegistry.log("Added to conversation notification: $sid")
        sendEvent("addedToConversationNotification", mapOf(
            "sid" to sid
        ))
    }

    /**
     * The status reaches Flutter as its toString() text, not as a structured value.
     */
    override fun onClientSynchronization(synchronizationStatus: ConversationsClient.SynchronizationStatus) {
        ClientRegistry.log("TwilioConversationsClientListener.onClientSynchronization => status = $synchronizationStatus")
        sendEvent("clientSynchronization", mapOf(
            "status" to synchronizationStatus.toString()
        ))
    }

    override fun onConnectionStateChange(connectionState: ConversationsClient.ConnectionState) {
        ClientRegistry.log("TwilioConversationsClientListener.onConnectionStateChange => status = $connectionState")
        sendEvent("connectionStateChange", mapOf(
            "state" to connectionState.toString()
        ))
    }

    /**
     * A null conversation is logged and dropped. Otherwise listeners are registered before the
     * event is sent, so they are attached by the time Flutter hears of the conversation.
     */
    override fun onConversationAdded(conversation: Conversation?) {
        if (conversation == null) {
            ClientRegistry.log("Conversation not found.")
            return
        }
        ConversationListeners.register(conversation)
        ClientRegistry.log("Conversation added ${conversation.sid}")
        sendEvent("conversationAdded", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation)
        ))
    }

    /**
     * Listeners are removed first, but the deleted conversation is still mapped and sent in full.
     */
    override fun onConversationDeleted(conversation: Conversation?) {
        if (conversation == null) {
            ClientRegistry.log("Conversation not found.")
            return
        }
        ConversationListeners.unregister(conversation)
        ClientRegistry.log("TwilioConversationsClientListener.onConversationDeleted => sid = ${conversation.sid}")
        sendEvent("conversationDeleted", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation)
        ))
    }

    /**
     * register is also called here and on every update, so the same conversation passes through
     * register more than once over its life.
     */
    override fun onConversationSynchronizationChange(conversation: Conversation?) {
        if (conversation == null) {
            ClientRegistry.log("Conversation not found.")
            return
        }
        ConversationListeners.register(conversation)
        ClientRegistry.log("TwilioConversationsClientListener.onConversationSynchronizationChange => sid = ${conversation.sid}")
        sendEvent("conversationSynchronizationChange", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation)
        ))
    }

    /**
     * The reason is wrapped in a map tagged with type "conversation". User, message and
     * participant updates use the same shape with their own type, so Flutter can tell them apart.
     */
    override fun onConversationUpdated(conversation: Conversation, reason: Conversation.UpdateReason) {
        ConversationListeners.register(conversation)
        ClientRegistry.log("TwilioConversationsClientListener.onConversationUpdated => conversation '${conversation.sid}' updated, $reason")
        sendEvent("conversationUpdated", mapOf(
            "conversation" to ConversationMapper.conversationToMap(conversation),
            "reason" to mapOf(
                "type" to "conversation",
                "value" to reason.toString()
            )
        ))
    }

    /**
     * Sends null data with the mapped ErrorInfo under error, and nothing is logged.
     */
    override fun onError(errorInfo: ErrorInfo) {
        sendEvent("error", null, errorInfo)
    }

    /**
     * sid and messageSid may be null and are passed through as null. This differs from
     * onAddedToConversationNotification, which drops a null sid.
     */
    override fun onNewMessageNotification(sid: String?, messageSid: String?, messageIndex: Long) {
        ClientRegistry.log("TwilioConversationsClientListener.onNewMessageNotification => sid = $sid, messageSid = $messageSid, messageIndex = $messageIndex")
        sendEvent("newMessageNotification", mapOf(
            "sid" to sid,
            "messageSid" to messageSid,
            "messageIndex" to messageIndex
        ))
    }

    /**
     * Same shape as onError but under the name "notificationFailed", and nothing is logged.
     */
    override fun onNotificationFailed(errorInfo: ErrorInfo) {
        sendEvent("notificationFailed", null, errorInfo)
    }

    override fun onNotificationSubscribed() {
        ClientRegistry.log("TwilioConversationsClientListener.onNotificationSubscribed")
        sendEvent("notificationSubscribed", null)
    }

    override fun onRemovedFromConversationNotification(sid: String) {
        ClientRegistry.log("TwilioConversationsClientListener.onRemovedFromConversationNotification => sid = $sid")
        sendEvent("removedFromConversationNotification", mapOf(
            "sid" to sid
        ))
    }

    /**
     * Carries no data; Flutter receives only the event name.
     */
    override fun onTokenAboutToExpire() {
        ClientRegistry.log("TwilioConversationsClientListener.onTokenAboutToExpire")
        sendEvent("tokenAboutToExpire", null)
    }

    override fun onTokenExpired() {
        ClientRegistry.log("TwilioConversationsClientListener.onTokenExpired")
        sendEvent("tokenExpired", null)
    }

    /**
     * friendlyName is read only for the log line; the full user is sent through userToMap.
     */
    override fun onUserSubscribed(user: User) {
        ClientRegistry.log("TwilioConversationsClientListener.onUserSubscribed => user '${user.friendlyName}'")
        sendEvent("userSubscribed", mapOf(
            "user" to ConversationMapper.userToMap(user)
        ))
    }

    override fun onUserUnsubscribed(user: User) {
        ClientRegistry.log("TwilioConversationsClientListener.onUserUnsubscribed => user '${user.friendlyName}'")
        sendEvent("userUnsubscribed", mapOf(
            "user" to ConversationMapper.userToMap(user)
        ))
    }

    /**
     * The reason is tagged with type "user", in the same shape as onConversationUpdated.
     */
    override fun onUserUpdated(user: User, reason: User.UpdateReason) {
        ClientRegistry.log("TwilioConversationsClientListener.onUserUpdated => user '${user.friendlyName}' updated, $reason")
        sendEvent("userUpdated", mapOf(
            "user" to ConversationMapper.userToMap(user),
            "reason" to mapOf(
                "type" to "user",
                "value" to reason.toString()
            )
        ))
    }
}
