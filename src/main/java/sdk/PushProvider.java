package sdk;

/**
 * Enum to represent supported push providers.
 */
public enum PushProvider {

         /** GCM. */
         GCM(1),
         /** FCM. */
         FCM(2);

  /**
   * Codes start at 1, so each is one more than its ordinal.
   */
  private int code;

  private PushProvider(int code) {
    this.code = code;
  }
}
