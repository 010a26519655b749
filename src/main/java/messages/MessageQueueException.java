/*
 * Wraps the Response of a failed LC message queue operation so it can be thrown.
 */
package messages;

import common.Response;

import core.BaseSdkException;

/** An LC message queue failure. */
public class MessageQueueException extends BaseSdkException {
    public MessageQueueException(Response response) {
        super(response);
    }
}
