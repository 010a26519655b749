/*
 * Base checked exception for BLE failures, built from a message, a cause, or both.
 */
package ble;

/*
  Indicate that something goes wrong
 */
public class BleException extends Exception {
    public BleException(String detailMessage) {
        super(detailMessage);
    }
    public BleException(String detailMessage, Throwable throwable) { super(detailMessage,throwable); }
    public BleException(Throwable throwable) {super(throwable);}
}
