/*
 * Checks HexUtils.hexToByte: two digits make one byte in either letter case, an empty string gives
 * an empty array, and an odd length or a non-hex digit throws IllegalArgumentException.
 */
package hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexUtilsTest {
  @Test
  public void parsesTwoDigitsPerByteInEitherCase() {
    // The cast makes 0xFF the byte -1, which is what "FF" must give.
    assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x10}, HexUtils.hexToByte("0aFF10"));
    assertArrayEquals(new byte[0], HexUtils.hexToByte(""));
  }

  @Test
  public void rejectsOddLengthAndNonHexDigits() {
    assertThrows(IllegalArgumentException.class, () -> HexUtils.hexToByte("0aF"));
    assertThrows(IllegalArgumentException.class, () -> HexUtils.hexToByte("0g"));
  }
}
