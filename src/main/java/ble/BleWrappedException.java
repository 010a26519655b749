/*
 * Passes its message and cause unchanged to BleException.
 */
package ble;

/*
 * A BleException that carries the platform error it wraps
 */
public class BleWrappedException extends BleException {
    public BleWrappedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
