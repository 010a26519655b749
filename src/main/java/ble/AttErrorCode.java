/*
 * Maps each ATT error name to its one-byte protocol code, which getCode returns. The codes run in
 * order from 0x00 to 0x11.
 */
package ble;

public enum AttErrorCode {
	
	AttErrorSuccess(0x00),
	AttErrorInvalidHandle(0x01),
	AttErrorReadNotPermitted(0x02),
	AttErrorWriteNotPermitted(0x03),
	AttErrorInvalidPdu(0x04),
	AttErrorInsufficientAuthentication(0x05),
	AttErrorRequestNotSupported(0x06),
	AttErrorInvalidOffset(0x07),
	AttErrorInsufficientAuthorization(0x08),
	AttErrorPrepareQueueFull(0x09),
	AttErrorAttributeNotFound(0x0A),
	AttErrorAttributeNotLong(0x0B),
	AttErrorInsufficientEncryptionKeySize(0x0C),
	AttErrorInvalidAttributeValueLength(0x0D),
	AttErrorUnlikelyError(0x0E),
	AttErrorInsufficientEncryption(0x0F),
	AttErrorUnsupportedGroupType(0x10),
	AttErrorInsufficientResources(0x11);
	
	/**
	 * Set once by the constructor, and read only through getCode.
	 */
	private int code; //Memory
	
	private AttErrorCode(int codevalue) {
		this.code = codevalue;
	}
	
	public int getCode() {
		return this.code;
	}
	
}
