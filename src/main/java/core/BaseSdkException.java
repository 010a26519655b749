/*
 * Checked exception base that keeps the failing Response so callers can inspect it through
 * getResponse.
 */
package core;

import common.Response;

/** Base of the SDK's exceptions: each carries the response that tells what failed. */
public class BaseSdkException extends Exception {
    private final Response response;

    public BaseSdkException(Response response) {
        // A null response gives a null message instead of a NullPointerException.
        this(response, response == null ? null : response.getMessage(), null);
    }

    public BaseSdkException(Response response, String message, Throwable cause) {
        super(message, cause);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
