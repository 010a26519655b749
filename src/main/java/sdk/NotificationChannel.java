package sdk;

/**
 * Enum representing notification channels.
 */
public enum NotificationChannel {

         /** EMAIL. */
         EMAIL("EMAIL"),
         /** SMS. */
         SMS("SMS"),
         /** NONE. */
         NONE("NONE");

  /**
   * Each code is the same text as the constant's own name.
   */
  private String code;

  private NotificationChannel(String code) {
    this.code = code;
  }
}
