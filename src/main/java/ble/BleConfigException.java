package ble;

/*
 * Indicate a problem occurred during manager configuration
 */
public class BleConfigException extends Exception {
    /**
     * Extends Exception directly, so handlers that catch BleException do not catch this.
     */
    public BleConfigException(String detailMessage) {
        super(detailMessage);
    }
}
