package ble;

/**
 * Ble State
 */
public enum BleAdapterState {
	
	/**
	 * Codes 10 to 13 are the Android BluetoothAdapter state constants. 0 is this library's own
	 * unknown state.
	 */
	BleAdapterStateUnknown		(0),
	BleAdapterStateOff			(10),
	BleAdapterStateTurningOn	(11),
	BleAdapterStateOn			(12),
	BleAdapterStateTurningOff	(13);
	
	private int code; //Memory
	
	private BleAdapterState(int codevalue) {
		this.code = codevalue;
	}

	@Override
	/**
	 * @return Ble Adapter State
	 */
	public String toString() {
		switch (code) {
			case 10:	return "BLE Adapter State Off";
			case 11:	return "BLE Adapter Turning On";
			case 12:	return "BLE Adapter State On";
			case 13:	return "BLE Adapter Turning Off";
			case 0:		return "BLE Adapter State Unknown";
			default:	return "Unknown Ble Adapter State";
		}
	}
}
