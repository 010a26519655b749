/*
 * Holds two static hooks and no state; the private constructor keeps it from being instantiated.
 */
package ble;

/*
 * Called from the static blocks of the library's classes. The library is plain Java on Android's
 * Bluetooth: it has no native part to load and no packed data to unpack, so both calls are empty.
 */
final class BleLoader {

    private BleLoader() {
    }

    static void load() {
    }

    static void init() {
    }
}
