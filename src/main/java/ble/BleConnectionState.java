/*
 * Names the three connection states. Each is stored as a byte code from 0x00 to 0x02, and toString
 * matches that code to a readable label.
 */
package ble;

public enum BleConnectionState {
	
	BleConnectionStateConnecting	(0x00),
	BleConnectionStateConnected		(0x01),
	BleConnectionStateDisconnected	(0x02);
	
	private byte code; //Memory
	
	private BleConnectionState(int codevalue) {
		this.code = (byte)codevalue;
	}

	@Override
	public String toString() {
		switch (code) {
		case (byte)0x01:
			return "BLE State connected";
		case (byte)0x02:
			return "BLE State disconnected";
		case (byte)0x00:
			return "BLE State connecting";
		}
		return "Unknown Status";
	}
}
