/*
 * Holds the current BleDevice and remembers the UUID of the last released one. Either setter
 * clears that UUID. releaseDevice records the UUID, clears the device and drops it, and does
 * nothing when no device is held.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class DeviceHolder {
	
	//Memory
	private BleDevice 	device;
	/**
	 * Stays null until releaseDevice runs on a held device.
	 */
	private UUID 		lastUuid;
	
	static {BleLoader.load();}
	
	public DeviceHolder() {
	
	}

	public BleDevice getDevice() {
		if(this.device==null){
			return null;
		}
		return this.device;
	}
	
	public void setDevice(BluetoothDevice device) {
		this.device = new BleDevice(device);
		this.lastUuid = null;
	}
	
	public void setDeviceHandle(BleDevice device) {
		this.device = device;
		this.lastUuid = null;
	}
	
	public UUID getLastUuid() {
		return this.lastUuid;
	}
	
	
	public void releaseDevice(){
		if(this.device == null){
			return;
		}
		this.lastUuid = this.device.getUuid();
		this.device.clear();
		this.device = null;
	}
	
}
