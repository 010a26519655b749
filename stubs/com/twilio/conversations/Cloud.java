/*
 * Stand-in for the chat SDK's cloud service: the in-memory store that every client of this process
 * shares. It keeps the conversations (with their participants and messages) and the users.
 */
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;
import com.twilio.util.ErrorReason;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Cloud {
  /**
   * Kept in this process only, so nothing outlives the process or reaches another device, unlike
   * the service, which keeps conversations on its servers.
   */
  static final Map<String, Conversation> conversations = new LinkedHashMap<>();
  static final Map<String, User> users = new HashMap<>();
  static final List<ConversationsClient> clients = new ArrayList<>();

  private Cloud() {}

  /** A new resource sid: the two-letter kind and 32 hex digits. */
  static String sid(String kind) {
    return kind + UUID.randomUUID().toString().replace("-", "");
  }

  static User user(String identity) {
    return users.computeIfAbsent(identity, User::new);
  }

  static ErrorInfo error(int status, String message) {
    return new ErrorInfo(ErrorReason.Unknown, status * 100, status, message);
  }

  /** A time as ISO 8601 text in UTC. */
  static String iso(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }
}
