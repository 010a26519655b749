/*
 * Declares the result type that backend calls return: a description string plus two nested enums
 * of numeric codes. ErrorCode pairs each constant with a number and turns numbers back into
 * constants through fromCode, so the switch there must list the same pairs as the constant
 * declarations. ErrorOrigin also stores a number per constant.
 */
package sdk;

/** Interface which should be part of every backend result. */
public interface ApiResult {
  /** Get error description. */
  String getDescription();

  /** Enum with error codes for ApiResult. */
  public static enum ErrorCode {
    /*01*/  OK(0),
    /*02*/  GENERAL_ERROR(1),
    /*03*/  WRONG_PARAMETER(2),
    /*04*/  NOT_STARTED(5),
    /*05*/  FILE_NOT_FOUND(10),
    /*06*/  FILE_IN_WRONG_STATE(11),
    /*07*/  INTERFACE_NOT_REGISTERED(20),
    /*08*/  BACKEND_CONFIGURATION_ERROR(30),
    /*09*/  BACKEND_COMMUNICATION_ERROR(31),
    /*10*/  SDK_NOT_REGISTERED(40),
    /*11*/  LC_MESSAGE_QUEUE_FULL(50),
    /*12*/  LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),
    /*13*/  PASSWORD_QUEUE_FULL(60),
    /*14*/  DEVICE_STORAGE_FULL(70),
    /**
     * The codes are not contiguous, so gaps such as 3 to 4 or 12 to 19 have no constant.
     */
    ;
    
    private int code;
    
    private ErrorCode(int code) {
      this.code = code;
    }
    
    public int getCode() {
      return code;
    }
    
    /** Get ENUM value from code.
     * 
     * @param code to get ENUM value for
     * @return ENUM value, GENERAL_ERROR for unknown codes
     */
    public static ErrorCode fromCode(int code) {
      // Each case returns the constant whose code matches, so fromCode(c).getCode() equals c for
      // every listed code; for example, 31 gives BACKEND_COMMUNICATION_ERROR.
      switch(code) {
        case (0): {
          return ErrorCode.OK;
        }
        case (1): {
          return ErrorCode.GENERAL_ERROR;
        }
        case (2): {
          return ErrorCode.WRONG_PARAMETER;
        }
        case (5): {
          return ErrorCode.NOT_STARTED;
        }
        case (10): {
          return ErrorCode.FILE_NOT_FOUND;
        }
        case (11): {
          return ErrorCode.FILE_IN_WRONG_STATE;
        }
        case (20): {
          return ErrorCode.INTERFACE_NOT_REGISTERED;
        }
        case (30): {
          return ErrorCode.BACKEND_CONFIGURATION_ERROR;
        }
        case (31): {
          return ErrorCode.BACKEND_COMMUNICATION_ERROR;
        }
        case (40): {
          return ErrorCode.SDK_NOT_REGISTERED;
        }
        case (50): {
          return ErrorCode.LC_MESSAGE_QUEUE_FULL;
        }
        case (51): {
          return ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
        }
        case (60): {
          return ErrorCode.PASSWORD_QUEUE_FULL;
        }
        case (70): {
          return ErrorCode.DEVICE_STORAGE_FULL;
        }
        // Any unlisted code, such as 3 or a negative number, falls back to GENERAL_ERROR, so
        // fromCode(3).getCode() is 1, not 3.
        default: {
          return ErrorCode.GENERAL_ERROR;
        }
      }
    }
  }
  
  /**
   * Codes 0 to 3 follow declaration order.
   */
  public static enum ErrorOrigin {
     OK(0),
     SDK_ERROR(1),
     HTTP_ERROR(2),
     BACKEND_ERROR(3),
     ;
     
     private int code;
     private ErrorOrigin(int code) {
       this.code = code;
     }
     
  }
}
