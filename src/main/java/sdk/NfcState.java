package sdk;

/**
 * Enum representing transport's state for NFC/HCE.
 */
public enum NfcState {
  /**
   * Codes follow declaration order, so each equals the constant's ordinal.
   */
  UNKNOWN(0),
  NOT_SUPPORTED(1),
  NOT_HARDWARE_ENABLED(2),
  HARDWARE_ENABLED(3),
  ACTIVATED(4),
  DEACTIVATED(5);

  private int code;

  private NfcState(int code) {
    this.code = code;
  }
}
