/* Stand-in for the chat SDK's conversation listener: what the in-memory service tells about one conversation. */
package com.twilio.conversations;

public interface ConversationListener {
  void onMessageAdded(Message message);

  /**
   * Never called here; the SDK calls it when a message is edited.
   */
  void onMessageUpdated(Message message, Message.UpdateReason reason);

  void onMessageDeleted(Message message);

  void onParticipantAdded(Participant participant);

  void onParticipantUpdated(Participant participant, Participant.UpdateReason reason);

  void onParticipantDeleted(Participant participant);

  void onTypingStarted(Conversation conversation, Participant participant);

  void onTypingEnded(Conversation conversation, Participant participant);

  void onSynchronizationChanged(Conversation conversation);
}
