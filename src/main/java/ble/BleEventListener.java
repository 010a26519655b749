package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/*
    Get information on the scanning and advertising of BLE devices. This information can be used
    to establish connections between BLE devices.
 */
public interface BleEventListener {

    /**
     * Called from scan results with rssi in dBm and the raw advertisement bytes.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte scanRecord[]);

    void onAdvertiseStarted(AdvertiseSettings advertiseSettings);

    void onScanError(int errorCode);

    void onAdvertiseError(int errorCode);
}
