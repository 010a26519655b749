package sdk;

/**
 * Enum representing transport's type.
 */
public enum TransportType {
  /**
   * Codes follow declaration order, so each equals the constant's ordinal.
   */
  BLE(0),
  NFC_HCE(1);

  private int code;

  private TransportType(int code) {
    this.code = code;
  }
}
