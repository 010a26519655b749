package sdk;

/**
 * Enum to differentiate between value types that are used to report properties of files.
 */
public enum ValueType {
  /**
   * Code 0 belongs to unknownValue; the named value types use 1 to 3.
   */
  unknownValue(0),
  stringValue(1), // The property value is a String.
  longValue(2),
  base64Value(3),
  ;

  private final int code;

  ValueType(int code) {
    this.code = code;
  }
}
