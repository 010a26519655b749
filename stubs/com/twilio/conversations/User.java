/* Stand-in for the chat SDK's User: an identity known to the in-memory service. */
package com.twilio.conversations;

public class User {
  public enum UpdateReason {}

  private final String identity;
  boolean subscribed;

  User(String identity) {
    this.identity = identity;
  }

  public String getIdentity() {
    return identity;
  }

  /** No friendly name is ever set through this service. */
  public String getFriendlyName() {
    return null;
  }

  /** Online while a connected client has this identity. */
  public boolean isOnline() {
    for (ConversationsClient client : Cloud.clients) {
      if (client.getMyIdentity().equals(identity)
          && client.getConnectionState() == ConversationsClient.ConnectionState.CONNECTED) {
        return true;
      }
    }
    return false;
  }

  /** No push notifications are registered with this service. */
  public boolean isNotifiable() {
    return false;
  }

  public boolean isSubscribed() {
    return subscribed;
  }
}
