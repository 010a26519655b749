/*
 * Lists four access levels a remote may have to the BLE host, each with an integer code from 0 to
 * 3 that toString turns into a readable label.
 */
package ble;

/*
 * How the remote is to access the BLE host
 */
public enum BleAccess {
    BleAccessNotSet(0),
    BleAccessReadOnly(1),
    BleAccessWriteOnly(2),
    BleAccessReadWrite(3);

    private int accessLevel;

    BleAccess(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    @Override
    public String toString() {
        // Each constant has a code in 0..3, so no declared constant reaches the default label.
        switch (this.accessLevel) {
            case 0:
                return "BLE Access Not Set";
            case 1:
                return "BLE Access Read Only";
            case 2:
                return "BLE Access Write Only";
            case 3:
                return "BLE Access Read/Write";
            default:
                return "Unknown State";
        }
    }
}
