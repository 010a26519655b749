/*
 * Checked exception whose message is taken from the wrapped response.
 */
package deviceinfo;

import common.Response;

import core.BaseSdkException;

/** A device info failure. */
public class DeviceInfoException extends BaseSdkException {
    public DeviceInfoException(Response response) {
        super(response);
    }
}
