package sdk;

/**
 * Enum representing priority levels.
 */
public enum Priority {

  /**
   * Codes run from 0 for HIGH to 3 for ULTRALOW, so a lower code means higher priority.
   */
  HIGH(0),
  MEDIUM(1),
  LOW(2),
  ULTRALOW(3);

  private int code;

  private Priority(int code) {
    this.code = code;
  }
}
