/*
 * Wraps the platform Bluetooth adapter so that callers can get scanners, advertisers and state
 * without failing on devices that lack BLE hardware. A class-wide flag, chosen once by
 * BlePlatform, sends every call either to a FakeBleAdapter or to the adapter taken from the
 * BluetoothManager. In the real path, each method handles a null adapter by returning null, false
 * or the off state. Platform adapter state codes are translated into BleAdapterState values.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;

/*
    Wrapper class to ensure that devices without BLE adapter will not fail.
 */
public final class BleAdapter {

    /**
     * Read once when the class initialises, so every instance in the process takes the same stub
     * or real path.
     */
    private static final boolean useStub = BlePlatform.useStubAdapter();

    private BluetoothAdapter adapter;

    private FakeBleAdapter stubAdapter;

    /**
     * Only one of the two adapter fields is set. In stub mode the manager is not consulted, and in
     * real mode the adapter can still be null when the platform has none.
     */
    public BleAdapter(BluetoothManager m) {
        if (useStub) {
            stubAdapter = new FakeBleAdapter();
        } else {
            adapter = m.getAdapter();
        }
    }

    public BluetoothLeAdvertiser getAdvertiser() {
        if (useStub) {
            return stubAdapter.getAdvertiser();
        } else {
            return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        }
    }

    public boolean hasBleFeature(Context context) {
        // Returns true when the system declares the BLE feature, or else when the stub is in use
        // or a real adapter object exists. It returns false only when all three checks fail.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        } else {
            if (useStub) { return true; } else {
                if (adapter != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public BluetoothLeScanner getScanner() {
        if (useStub) {
            return stubAdapter.getScanner();
        } else {
            return adapter == null ? null : adapter.getBluetoothLeScanner();
        }
    }

    public BleAdapterState getBleState() {
        int state;

        if (useStub) {
            state = stubAdapter.getState();
        } else {
            // Without an adapter, Bluetooth reads as off, as the stub adapter does.
            state = adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
        }

        // Platform states other than these four fall through to BleAdapterStateUnknown.
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                return BleAdapterState.BleAdapterStateOn;
            case BluetoothAdapter.STATE_OFF:
                return BleAdapterState.BleAdapterStateOff;
            case BluetoothAdapter.STATE_TURNING_ON:
                return BleAdapterState.BleAdapterStateTurningOn;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BleAdapterState.BleAdapterStateTurningOff;
        }

        return BleAdapterState.BleAdapterStateUnknown;
    }

    public boolean isMultiAdvertisingSupported() {
        if (useStub) {
            // In stub mode, multi-advertising support is taken from the fake adapter's enabled
            // flag.
            return stubAdapter.isEnabled();
        } else {
            return adapter != null && adapter.isMultipleAdvertisementSupported();
        }
    }
}
