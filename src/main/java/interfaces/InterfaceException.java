/*
 * Wraps the Response of a failed RF interface operation so it can be thrown.
 */
package interfaces;

import common.Response;

import core.BaseSdkException;

/** An RF interface failure. */
public class InterfaceException extends BaseSdkException {
    public InterfaceException(Response response) {
        super(response);
    }
}
