/*
 * Advertising failure carrying a message and its underlying cause.
 */
package ble;

public class BleAdvertiseException extends BleWrappedException {
    public BleAdvertiseException(String s, Throwable e) {
        super(s, e);
    }
}
