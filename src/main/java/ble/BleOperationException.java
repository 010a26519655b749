package ble;

/*
 * Indicate an error with a BLE operation
 */
public class BleOperationException extends BleException {

    /**
     * Holds a message only; there is no constructor that takes a cause.
     */
    public BleOperationException(String detailMessage) {
        super(detailMessage);
    }
}
