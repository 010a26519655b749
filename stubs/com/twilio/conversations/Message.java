/* Stand-in for the chat SDK's Message: one message of a conversation, at its index. */
package com.twilio.conversations;

import java.util.Date;

public class Message {
  /**
   * Empty here, so no update reason can be named; the SDK's enum lists the changed fields, such as
   * body and attributes.
   */
  public enum UpdateReason {}

  private final Conversation conversation;
  private final String sid = Cloud.sid("IM");
  private final long index;
  private final Participant author;
  private final String body;
  private final Attributes attributes;
  final Date date;

  Message(Conversation conversation, long index, Participant author, String body, Attributes attributes, Date date) {
    this.conversation = conversation;
    this.index = index;
    this.author = author;
    this.body = body;
    this.attributes = attributes;
    this.date = date;
  }

  public String getSid() {
    return sid;
  }

  public long getMessageIndex() {
    return index;
  }

  public String getAuthor() {
    return author.getIdentity();
  }

  public String getParticipantSid() {
    return author.getSid();
  }

  /** The author while still a participant of the conversation, else null. */
  public Participant getParticipant() {
    return conversation.participants.contains(author) ? author : null;
  }

  public String getBody() {
    return body;
  }

  public Attributes getAttributes() {
    return attributes;
  }

  public String getDateCreated() {
    return Cloud.iso(date);
  }

  public String getConversationSid() {
    return conversation.getSid();
  }
}
