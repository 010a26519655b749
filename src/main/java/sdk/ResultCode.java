package sdk;

/**
 * Result codes contained in responses.
 */
public enum ResultCode {
    
    /** Result ok. */ OK(0),

    /** General error. */ GENERAL_ERROR(1),

  /** Registration failed. */ REGISTRATION_FAILED(10),

  /** UNREGISTER_FAILED. */ UNREGISTER_FAILED(11),

  /** REQUEST_ADD_FAILED. */ REQUEST_ADD_FILE_FAILED(31),

  /** REQUEST_REMOVE_FAILED. */ REQUEST_REMOVE_FILE_FAILED(32),

  /** SYNCHRONIZE_FAILED. */ SYNCHRONIZE_FAILED(33),

  /** ACTIVATE_FILE_FAILED. */ ACTIVATE_FILE_FAILED(34),

  /** DEACTIVATE_FILE_FAILED. */ DEACTIVATE_FILE_FAILED(35),

  /** ACTIVATE_RF_INTERFACE_FAILED. */
  ACTIVATE_RF_INTERFACE_FAILED(50),

  /** DEACTIVATE_RF_INTERFACE_FAILED. */
  DEACTIVATE_RF_INTERFACE_FAILED(51),
  
  
  /** LC message send failed. */ LC_MESSAGE_SEND_FAILED(70),

  /** Password send failed. */ PASSWORD_SEND_FAILED(71),
  
  /** LC message to backend failed. */ LC_MESSAGE_TO_BACKEND_FAILED(72);
  
   /**
    * Codes are grouped with gaps, not contiguous. The same numbers mean other things in
    * ApiResult.ErrorCode: 10 here is REGISTRATION_FAILED, there FILE_NOT_FOUND.
    */
   private int code;

    private ResultCode(int code) {
        this.code = code;
    }
}
