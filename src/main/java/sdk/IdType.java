package sdk;

/**
 * Enum to differentiate between different Ids than can be set.
 */
public enum IdType {
  /**
   * Codes follow declaration order, so each equals the constant's ordinal.
   */
  LC_PROJECT_ID(0),
  LC_MOBILE_APP_ID(1);

  private int code;

  private IdType(int code) {
    this.code = code;
  }
}
