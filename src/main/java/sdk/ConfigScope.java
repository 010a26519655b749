package sdk;

/**
 * Enum representing scope of settings configured in a configuration file.
 */
public enum ConfigScope {

         /** MOBILE_APP_DEFAULT. */
         MOBILE_APP_DEFAULT(0),
         /** LC_PROJECT_DEFAULT. */
         LC_PROJECT_DEFAULT(1);

  /**
   * Codes follow declaration order, so each equals the constant's ordinal.
   */
  private int code;

  private ConfigScope(int code) {
    this.code = code;
  }
}
