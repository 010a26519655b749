/*
 * Stands in for the platform adapter when BleAdapter takes the stub path. Its state starts as
 * STATE_OFF and no code here changes it, so getAdvertiser and getScanner return null, isEnabled
 * returns false and getState returns STATE_OFF.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

/*
   This is functionality that is required to provide an adapter for devices that do not have BLE hardware.
 */
public final class FakeBleAdapter {

    static {
        BleLoader.init();
    }

    private int state = BluetoothAdapter.STATE_OFF;

    private boolean enabled = true;

    /**
     * Package-private, so only code in this package, such as BleAdapter, can create one.
     */
    FakeBleAdapter() {
    }

    public BluetoothLeAdvertiser getAdvertiser() {
        if (this.getState() != BluetoothAdapter.STATE_ON) {
            return null;
        }

        if (!this.isEnabled()) {
            return null;
        }

        // Every path returns null, including when the state is on and the adapter is enabled.
        return null;
    }

    public BluetoothLeScanner getScanner() {
        if (this.getState() != BluetoothAdapter.STATE_ON) {
            return null;
        }
        return null;
    }

    public int getState() {
        return this.state;
    }

    public boolean isEnabled() {
        if (this.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        return this.enabled;
    }
}
