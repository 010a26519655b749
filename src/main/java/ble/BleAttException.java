/*
 * Checked BLE communication error that can carry an AttErrorCode.
 */
package ble;

/*
  Indicate that some problem occurred during BLE communication
 */
public class BleAttException extends BleException {

    /**
     * Set only by the AttErrorCode constructor. The message and Throwable constructors leave it
     * null, so getErrorCode can return null.
     */
    private AttErrorCode errorCode;

    public BleAttException(String detailMessage) {
        super(detailMessage);
    }

    public AttErrorCode getErrorCode() {
        return this.errorCode;
    }

    public BleAttException(AttErrorCode attError) {
        super("ATT Error:" + attError.toString());
        this.errorCode = attError;
    }

    public BleAttException(Throwable throwable) {
        super(throwable);
    }
}
