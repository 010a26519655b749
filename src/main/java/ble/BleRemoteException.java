/*
 * Message-only BleException subtype, so this case can be caught apart.
 */
package ble;

/**
 * Remote Exception
 */
public class BleRemoteException extends BleException {
	
	public BleRemoteException(String message) {
		super(message);
	}
	
}
