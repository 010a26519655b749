package sdk;

/**
 * Enum format to transmit a key. 
 */
public enum KeyFormat {

         /** Plain key. */
         PLAIN(0),
         
         /**  File Key. */
         ENCRYPTED_MACED_FILE_KEYS(1);

  /**
   * Each constant carries a fixed integer code, PLAIN being 0.
   */
  private int code;

  private KeyFormat(int code) {
    this.code = code;
  }
}
