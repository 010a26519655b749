/*
 * Parses hex text into a byte array through one static method; the class cannot be instantiated.
 */
package hex;

/** Hex text to bytes, for the key data that arrives as hex strings. */
public final class HexUtils {

  private HexUtils() {
  }

  /**
   * Parses two hex digits per byte, upper or lower case ("0aFF" gives {0x0A, 0xFF}).
   *
   * @throws IllegalArgumentException on an odd length or a character that is not a hex digit
   */
  public static byte[] hexToByte(final String hex) {
    // An empty string passes this check and yields an empty array.
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd length hex string: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Not a hex string: " + hex);
      }
      // Packs the high digit into the top four bits: "aF" gives 10 and 15, so 0xAF, which the cast
      // stores as -81.
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }
}
