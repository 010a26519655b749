/* Stand-in for the chat SDK's error reasons (com.twilio.util): the in-memory service uses one. */
package com.twilio.util;

public enum ErrorReason {
  /**
   * Only Unknown here; the SDK lists many reasons.
   */
  Unknown
}
