/*
 * Stand-in for the chat SDK's Conversation: a conversation kept by the in-memory service (Cloud),
 * seen through the client that last fetched it. Its messages carry growing indexes that removal
 * never reuses; each participant has a read horizon (the last read index). Changes are told to the
 * conversation's listeners and to the client's.
 */
package com.twilio.conversations;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Conversation {
  public enum UpdateReason {
    LAST_MESSAGE,
    LAST_READ_MESSAGE_INDEX,
    PARTICIPANT_COUNT
  }

  public enum ConversationStatus {
    JOINED,
    NOT_PARTICIPATING
  }

  public enum SynchronizationStatus {
    ALL
  }

  public enum State {
    ACTIVE,
    CLOSED
  }

  ConversationsClient client;
  private final String sid = Cloud.sid("CH");
  private final String friendlyName;
  private final String createdBy;
  private final Date dateCreated = new Date();
  private Date dateUpdated = dateCreated;
  private boolean closed;
  private long nextIndex;
  final List<Participant> participants = new ArrayList<>();
  private final List<Message> messages = new ArrayList<>();
  private final Set<Participant> typing = new HashSet<>();
  private final List<ConversationListener> listeners = new CopyOnWriteArrayList<>();

  Conversation(ConversationsClient client, String friendlyName) {
    this.client = client;
    this.friendlyName = friendlyName;
    createdBy = client.getMyIdentity();
  }

  public String getSid() {
    return sid;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public Date getDateCreatedAsDate() {
    return dateCreated;
  }

  public Date getDateUpdatedAsDate() {
    return dateUpdated;
  }

  public SynchronizationStatus getSynchronizationStatus() {
    // Always ALL here, so synchronization is never pending; the SDK passes through earlier stages
    // before a conversation is fully synchronized.
    return SynchronizationStatus.ALL;
  }

  public State getState() {
    return closed ? State.CLOSED : State.ACTIVE;
  }

  public ConversationStatus getStatus() {
    return me() != null ? ConversationStatus.JOINED : ConversationStatus.NOT_PARTICIPATING;
  }

  public Long getLastMessageIndex() {
    return messages.isEmpty() ? null : last().getMessageIndex();
  }

  public Date getLastMessageDate() {
    return messages.isEmpty() ? null : last().date;
  }

  /** The read horizon of this client's identity; null when it never read or is no participant. */
  public Long getLastReadMessageIndex() {
    Participant me = me();
    return me == null ? null : me.getLastReadMessageIndex();
  }

  public void addListener(ConversationListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ConversationListener listener) {
    listeners.remove(listener);
  }

  public void addParticipantByIdentity(String identity, Attributes attributes, StatusListener listener) {
    if (participant(identity) != null) {
      listener.onError(Cloud.error(409, "Participant already exists."));
      return;
    }
    Participant participant = new Participant(this, identity, attributes);
    participants.add(participant);
    tell(l -> l.onParticipantAdded(participant));
    updated(UpdateReason.PARTICIPANT_COUNT);
    listener.onSuccess();
  }

  /** Adds this client's identity as a participant. */
  public void join(StatusListener listener) {
    addParticipantByIdentity(client.getMyIdentity(), new Attributes(), listener);
  }

  public void destroy(StatusListener listener) {
    Cloud.conversations.remove(sid);
    closed = true;
    if (client != null) {
      // Only the client that last fetched this conversation hears of the deletion; in the SDK
      // every connected participant's client does.
      client.notify(l -> l.onConversationDeleted(this));
    }
    listener.onSuccess();
  }

  /** Tells the listeners that this client's participant started typing; sending ends it. */
  public void typing() {
    Participant me = me();
    if (me != null && typing.add(me)) {
      tell(l -> l.onTypingStarted(this, me));
    }
  }

  public MessageBuilder prepareMessage() {
    return new MessageBuilder();
  }

  public class MessageBuilder {
    private String body;
    private Attributes attributes = new Attributes();

    public MessageBuilder setBody(String body) {
      this.body = body;
      return this;
    }

    public MessageBuilder setAttributes(Attributes attributes) {
      this.attributes = attributes;
      return this;
    }

    public UnsentMessage build() {
      return listener -> send(body, attributes, listener);
    }
  }

  public interface UnsentMessage {
    void send(CallbackListener<Message> listener);
  }

  /** Only a participant may send; the message takes the next index. */
  private void send(String body, Attributes attributes, CallbackListener<Message> listener) {
    Participant me = me();
    if (me == null) {
      listener.onError(Cloud.error(403, "Not a participant of the conversation."));
      return;
    }
    Message message = new Message(this, nextIndex++, me, body, attributes, new Date());
    messages.add(message);
    if (typing.remove(me)) {
      tell(l -> l.onTypingEnded(this, me));
    }
    tell(l -> l.onMessageAdded(message));
    updated(UpdateReason.LAST_MESSAGE);
    listener.onSuccess(message);
  }

  public void removeMessage(Message message, StatusListener listener) {
    if (!messages.remove(message)) {
      listener.onError(Cloud.error(404, "Message not found."));
      return;
    }
    tell(l -> l.onMessageDeleted(message));
    updated(UpdateReason.LAST_MESSAGE);
    listener.onSuccess();
  }

  public void getMessagesCount(CallbackListener<Long> listener) {
    listener.onSuccess((long) messages.size());
  }

  public void getMessageByIndex(long index, CallbackListener<Message> listener) {
    for (Message message : messages) {
      if (message.getMessageIndex() == index) {
        listener.onSuccess(message);
        return;
      }
    }
    listener.onError(Cloud.error(404, "Message not found."));
  }

  /** The last count messages, oldest first. */
  public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
    listener.onSuccess(new ArrayList<>(messages.subList(Math.max(0, messages.size() - count), messages.size())));
  }

  /** Up to count messages from index on, oldest first. */
  public void getMessagesAfter(long index, int count, CallbackListener<List<Message>> listener) {
    List<Message> found = new ArrayList<>();
    for (Message message : messages) {
      if (message.getMessageIndex() >= index && found.size() < count) {
        found.add(message);
      }
    }
    listener.onSuccess(found);
  }

  /** Up to count messages up to index, oldest first. */
  public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
    List<Message> found = new ArrayList<>();
    for (Message message : messages) {
      if (message.getMessageIndex() <= index) {
        found.add(message);
      }
    }
    listener.onSuccess(new ArrayList<>(found.subList(Math.max(0, found.size() - count), found.size())));
  }

  /** Messages past this client's read horizon; null when it is no participant. */
  public void getUnreadMessagesCount(CallbackListener<Long> listener) {
    listener.onSuccess(unreadCount());
  }

  public void setAllMessagesRead(CallbackListener<Long> listener) {
    read(getLastMessageIndex(), listener);
  }

  public void setAllMessagesUnread(CallbackListener<Long> listener) {
    read(null, listener);
  }

  /** Moves the read horizon forward to index, never back. */
  public void advanceLastReadMessageIndex(long index, CallbackListener<Long> listener) {
    Long current = getLastReadMessageIndex();
    read(current != null && current > index ? current : index, listener);
  }

  /** Sets this client's read horizon and answers the unread count. */
  private void read(Long horizon, CallbackListener<Long> listener) {
    Participant me = me();
    if (me == null) {
      listener.onError(Cloud.error(403, "Not a participant of the conversation."));
      return;
    }
    me.setLastRead(horizon);
    tell(l -> l.onParticipantUpdated(me, Participant.UpdateReason.LAST_READ_MESSAGE_INDEX));
    updated(UpdateReason.LAST_READ_MESSAGE_INDEX);
    listener.onSuccess(unreadCount());
  }

  private Long unreadCount() {
    Participant me = me();
    if (me == null) {
      return null;
    }
    Long horizon = me.getLastReadMessageIndex();
    long count = 0;
    for (Message message : messages) {
      if (horizon == null || message.getMessageIndex() > horizon) {
        count++;
      }
    }
    return count;
  }

  Participant participant(String identity) {
    for (Participant participant : participants) {
      if (participant.getIdentity().equals(identity)) {
        return participant;
      }
    }
    return null;
  }

  private Participant me() {
    return client == null ? null : participant(client.getMyIdentity());
  }

  private Message last() {
    return messages.get(messages.size() - 1);
  }

  /**
   * Listeners are called at once, on the caller's thread, before the method answers its own
   * listener; the SDK delivers these events later, as the service sends them.
   */
  private void tell(Consumer<ConversationListener> event) {
    for (ConversationListener listener : listeners) {
      event.accept(listener);
    }
  }

  private void updated(UpdateReason reason) {
    dateUpdated = new Date();
    if (client != null) {
      // Only the client that last fetched or synchronized this conversation hears the update; in
      // the SDK every connected client holding it does.
      client.notify(l -> l.onConversationUpdated(this, reason));
    }
  }
}
