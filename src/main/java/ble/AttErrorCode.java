package ble;

/**
 * Values are the ATT protocol error codes 0x00 to 0x11. Use getCode, not ordinal, to get the
 * numeric value.
 */
public enum AttErrorCode {
	
	AttErrorSuccess((int)0x00),
	AttErrorInvalidHandle((int)0x01),
	AttErrorReadNotPermitted((int)0x02),
	AttErrorWriteNotPermitted((int)0x03),
	AttErrorInvalidPdu((int)0x04),
	AttErrorInsufficientAuthentication((int)0x05),
	AttErrorRequestNotSupported((int)0x06),
	AttErrorInvalidOffset((int)0x07),
	AttErrorInsufficientAuthorization((int)0x08),
	AttErrorPrepareQueueFull((int)0x09),
	AttErrorAttributeNotFound((int)0x0A),
	AttErrorAttributeNotLong((int)0x0B),
	AttErrorInsufficientEncryptionKeySize((int)0x0C),
	AttErrorInvalidAttributeValueLength((int)0x0D),
	AttErrorUnlikelyError((int)0x0E),
	AttErrorInsufficientEncryption((int)0x0F),
	AttErrorUnsupportedGroupType((int)0x10),
	AttErrorInsufficientResources((int)0x11);
	
	private int code; //Memory
	
	private AttErrorCode(int codevalue) {
		this.code = codevalue;
	}
	
	public int getCode() {
		return this.code;
	}
	
}
