/*
 * Message-only BleException subtype that callers can catch on its own.
 */
package ble;

/**
 * Internal Exception
 */
public class BleLocalException extends BleException {
	
	public BleLocalException(String message) {
		super(message);
	}
	
}
