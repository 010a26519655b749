package ble;

/*
 * How the library should act (scan for other devices vs. advertise itself)
 */
public enum BleLibMode {
    /**
     * BleController.start advertises in Slave mode and scans in Master mode; the code only selects
     * the toString text.
     */
    BleLibModeSlave(0),
    BleLibModeMaster(1);

    private int code;

    BleLibMode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        switch (this.code) {
            case 0:
                return "BLE Lib Mode Slave";
            case 1:
                return "BLE Lib Mode Master";
            default:
                return "Unknown Ble Lib Mode";
        }

    }
}
