/* Stand-in for the chat SDK's Participant: one identity in a conversation, with its read horizon. */
package com.twilio.conversations;

import java.util.Date;

public class Participant {
  public enum Type {
    CHAT
  }

  public enum UpdateReason {
    LAST_READ_MESSAGE_INDEX
  }

  private final Conversation conversation;
  private final String sid = Cloud.sid("MB");
  private final String identity;
  private final Attributes attributes;
  private Long lastReadMessageIndex;
  private String lastReadTimestamp;

  Participant(Conversation conversation, String identity, Attributes attributes) {
    this.conversation = conversation;
    this.identity = identity;
    this.attributes = attributes;
  }

  public String getSid() {
    return sid;
  }

  public String getIdentity() {
    return identity;
  }

  public Conversation getConversation() {
    return conversation;
  }

  public Type getType() {
    // Always CHAT here; the SDK also reports SMS and WhatsApp participants.
    return Type.CHAT;
  }

  public Attributes getAttributes() {
    return attributes;
  }

  public Long getLastReadMessageIndex() {
    return lastReadMessageIndex;
  }

  public String getLastReadTimestamp() {
    return lastReadTimestamp;
  }

  void setLastRead(Long index) {
    lastReadMessageIndex = index;
    lastReadTimestamp = Cloud.iso(new Date());
  }

  public void getAndSubscribeUser(CallbackListener<User> listener) {
    User user = Cloud.user(identity);
    user.subscribed = true;
    listener.onSuccess(user);
  }
}
