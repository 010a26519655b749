/*
 * Both switches are read from JVM system properties on every call, so a property set at run time
 * counts from the next check.
 */
package ble;

/*
 * Platform settings of the library, read from system properties; both are off unless set to true.
 */
final class BlePlatform {

    private BlePlatform() {
    }

    /**
     * ble.stubAdapter: use FakeBleAdapter instead of the device's Bluetooth adapter.
     */
    static boolean useStubAdapter() {
        return Boolean.getBoolean("ble.stubAdapter");
    }

    /**
     * ble.forced: treat BLE as usable even where the device does not report it.
     */
    static boolean isBleForced() {
        return Boolean.getBoolean("ble.forced");
    }
}
