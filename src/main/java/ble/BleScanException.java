package ble;

// indicates that there was an error during an attempted scan
public class BleScanException extends BleWrappedException {
    /**
     * Requires both a message and the underlying cause.
     */
    public BleScanException(String s, Throwable e) {
        super(s, e);
    }
}
