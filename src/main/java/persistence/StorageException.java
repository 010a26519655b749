/*
 * Carries a failed storage Response to the BaseSdkException constructor and adds nothing else.
 */
package persistence;

import common.Response;

import core.BaseSdkException;

/** A storage failure. */
public class StorageException extends BaseSdkException {
    public StorageException(Response response) {
        super(response);
    }
}
