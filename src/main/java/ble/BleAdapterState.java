/*
 * Wraps the Android BluetoothAdapter state constants in an enum whose toString turns each stored
 * code into readable text. BleAdapterStateUnknown stores 0.
 */
package ble;

import android.bluetooth.BluetoothAdapter;

/**
 * Ble State
 */
public enum BleAdapterState {
	
	BleAdapterStateUnknown		(0),
	BleAdapterStateOff			(BluetoothAdapter.STATE_OFF),
	BleAdapterStateTurningOn	(BluetoothAdapter.STATE_TURNING_ON),
	BleAdapterStateOn			(BluetoothAdapter.STATE_ON),
	BleAdapterStateTurningOff	(BluetoothAdapter.STATE_TURNING_OFF);
	
	private int code; //Memory
	
	private BleAdapterState(int codevalue) {
		this.code = codevalue;
	}

	@Override
	/**
	 * @return Ble Adapter State
	 */
	public String toString() {
		// The switch matches on the stored platform code rather than on the enum constant, so the
		// Unknown constant reaches its label through code 0.
		switch (code) {
			case BluetoothAdapter.STATE_OFF:	return "BLE Adapter State Off";
			case BluetoothAdapter.STATE_TURNING_ON:	return "BLE Adapter Turning On";
			case BluetoothAdapter.STATE_ON:	return "BLE Adapter State On";
			case BluetoothAdapter.STATE_TURNING_OFF:	return "BLE Adapter Turning Off";
			case 0:		return "BLE Adapter State Unknown";
			default:	return "Unknown Ble Adapter State";
		}
	}
}
