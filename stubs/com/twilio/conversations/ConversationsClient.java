/*
 * Stand-in for the chat SDK's ConversationsClient: a client of the in-memory service (Cloud) for
 * the identity in its access token. It creates and finds conversations and tells its listeners
 * about its connection, its synchronization and its conversations.
 */
package com.twilio.conversations;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.json.JSONObject;

public class ConversationsClient {
  public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
  }

  public enum SynchronizationStatus {
    STARTED,
    COMPLETED
  }

  public static class Properties {
    private final String region;
    private final boolean deferCertificateTrustToPlatform;

    Properties(String region, boolean deferCertificateTrustToPlatform) {
      this.region = region;
      this.deferCertificateTrustToPlatform = deferCertificateTrustToPlatform;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String region = "us1";
      private boolean deferCertificateTrustToPlatform;

      public Builder setRegion(String region) {
        this.region = region;
        return this;
      }

      public Builder setDeferCertificateTrustToPlatform(boolean defer) {
        deferCertificateTrustToPlatform = defer;
        return this;
      }

      public Properties createProperties() {
        return new Properties(region, deferCertificateTrustToPlatform);
      }
    }
  }

  private final List<ConversationsClientListener> listeners = new CopyOnWriteArrayList<>();
  private final String identity;
  private ConnectionState connectionState = ConnectionState.CONNECTING;

  private ConversationsClient(String identity) {
    this.identity = identity;
  }

  /**
   * The region and certificate settings change nothing in memory. The token must be a JSON web
   * token, not expired, whose payload names the identity under grants.identity. The client
   * answers first, then connects and synchronizes: its listeners hear the connection state, the
   * synchronization and each conversation it takes part in.
   */
  public static void create(Context context, String token, Properties properties, CallbackListener<ConversationsClient> listener) {
    String identity = identityOf(token);
    if (identity == null) {
      listener.onError(Cloud.error(401, "Invalid access token."));
      return;
    }
    ConversationsClient client = new ConversationsClient(identity);
    Cloud.clients.add(client);
    listener.onSuccess(client);

    client.connectionState = ConnectionState.CONNECTED;
    client.notify(l -> l.onConnectionStateChange(ConnectionState.CONNECTED));
    client.notify(l -> l.onClientSynchronization(SynchronizationStatus.STARTED));
    for (Conversation conversation : Cloud.conversations.values()) {
      if (conversation.participant(identity) != null) {
        conversation.client = client;
        client.notify(l -> l.onConversationAdded(conversation));
      }
    }
    client.notify(l -> l.onClientSynchronization(SynchronizationStatus.COMPLETED));
  }

  private static String identityOf(String token) {
    try {
      // Only the payload is read and the signature is never checked, whereas the service rejects a
      // token whose signature does not match its key.
      String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
      JSONObject claims = new JSONObject(payload);
      // Expiry is checked only when a token is handed in; unlike the SDK, this client never raises
      // onTokenAboutToExpire or onTokenExpired as time passes.
      if (claims.optLong("exp", Long.MAX_VALUE / 1000) * 1000 < System.currentTimeMillis()) {
        return null;
      }
      String identity = claims.getJSONObject("grants").optString("identity");
      return identity.isEmpty() ? null : identity;
    } catch (RuntimeException | org.json.JSONException e) {
      return null;
    }
  }

  void notify(Consumer<ConversationsClientListener> event) {
    for (ConversationsClientListener listener : listeners) {
      event.accept(listener);
    }
  }

  public String getMyIdentity() {
    return identity;
  }

  public User getMyUser() {
    User user = Cloud.user(identity);
    user.subscribed = true;
    return user;
  }

  public ConnectionState getConnectionState() {
    return connectionState;
  }

  /** Users' online state is kept by this service. */
  public boolean isReachabilityEnabled() {
    // Always true here; the SDK reports whether reachability is enabled in the service's
    // configuration.
    return true;
  }

  public void addListener(ConversationsClientListener listener) {
    listeners.add(listener);
  }

  public void removeAllListeners() {
    listeners.clear();
  }

  /** A new token must be valid and for the same identity. */
  public void updateToken(String token, StatusListener listener) {
    String newIdentity = identityOf(token);
    if (newIdentity == null) {
      listener.onError(Cloud.error(401, "Invalid access token."));
    } else if (!newIdentity.equals(identity)) {
      listener.onError(Cloud.error(400, "The token is for another identity."));
    } else {
      listener.onSuccess();
    }
  }

  /** The creator is not a participant until it joins. */
  public void createConversation(String friendlyName, CallbackListener<Conversation> listener) {
    Conversation conversation = new Conversation(this, friendlyName);
    Cloud.conversations.put(conversation.getSid(), conversation);
    notify(l -> l.onConversationAdded(conversation));
    listener.onSuccess(conversation);
  }

  public void getConversation(String sid, CallbackListener<Conversation> listener) {
    Conversation conversation = Cloud.conversations.get(sid);
    if (conversation == null) {
      listener.onError(Cloud.error(404, "Conversation not found."));
    } else {
      conversation.client = this;
      listener.onSuccess(conversation);
    }
  }

  public void shutdown() {
    connectionState = ConnectionState.DISCONNECTED;
    notify(l -> l.onConnectionStateChange(ConnectionState.DISCONNECTED));
    Cloud.clients.remove(this);
    for (Conversation conversation : Cloud.conversations.values()) {
      if (conversation.client == this) {
        conversation.client = null;
      }
    }
  }
}
