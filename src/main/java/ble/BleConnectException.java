package ble;

/*
   Indicate that error occurred during BLE connection attempt
 */
public class BleConnectException extends BleWrappedException {
    /**
     * Requires both a message and the underlying cause.
     */
    public BleConnectException(String s, Throwable e) {
        super(s, e);
    }
}
