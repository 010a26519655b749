/* Stand-in for the chat SDK's ErrorInfo (com.twilio.util): why a call to the service failed. */
package com.twilio.util;

public class ErrorInfo {
  private final int code;
  private final int status;
  private final String message;

  /**
   * The reason argument is dropped here; the SDK keeps it.
   */
  public ErrorInfo(ErrorReason reason, int code, int status, String message) {
    this.code = code;
    this.status = status;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
