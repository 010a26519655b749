/*
 * Checked SDK exception whose message is given by the caller rather than taken from the response.
 */
package core;

import common.Response;

/** Thrown by the SDK's public calls. */
public class SdkException extends BaseSdkException {
    public SdkException(Response response, String message) {
        super(response, message, null);
    }

    public SdkException(Response response, String message, Throwable cause) {
        super(response, message, cause);
    }
}
