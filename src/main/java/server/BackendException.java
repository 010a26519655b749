/*
 * Carries a backend Response as the SDK's base exception type.
 */
package server;

import common.Response;

import core.BaseSdkException;

/** A backend failure. */
public class BackendException extends BaseSdkException {
    public BackendException(Response response) {
        super(response);
    }
}
