/*
 * Message-only checked exception. It extends Exception, so BleException catch blocks miss it.
 */
package ble;

/**
 * Internal Exception
 */
public class BleSetupException extends Exception {
	
	public BleSetupException(String message) {
		super(message);
	}
	
}
