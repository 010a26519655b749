package ble;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

public final class BleDevice {

    static {
        BleLoader.init();
    }

    private BluetoothDevice device;

    private UUID uuid;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
        this.generateUuid();
    }

    /**
     * The same address always gives the same name-based UUID. A null device or a failure falls
     * back to a random UUID that differs on each construction.
     */
    private void generateUuid() {
        if (this.device != null) {
            // generate name based uuid
            try {
                this.uuid = UUID.nameUUIDFromBytes(
                        this.device.getAddress().getBytes(
                                Charset.defaultCharset()
                        ));
            } catch (Exception e) {
                // fall back to a random uuid
                this.uuid = UUID.randomUUID();
            }
        } else {
            this.uuid = UUID.randomUUID();
        }
    }

    /*
     * Create a pure and non-uuid representation of the device
     */
    public void clear() {
        // Afterwards hasDevice is false and the UUID is null; toString then prints null for it.
        this.device = null;
        this.uuid = null;
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    public final UUID getUuid() {
        return this.uuid;
    }

    /*
     * Find out if the BLE device is in pure state or not
     */
    public boolean hasDevice() {
        return this.device != null;
    }

    @Override
    public String toString() {
        // Shows the derived UUID, not the device address.
        return "Bluetooth Device with UUID " + this.uuid;
    }
}
