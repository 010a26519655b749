/*
 * Front end to the SDK's stored LC message queue. Every call forwards to MobileSdk and turns an
 * SdkException into a MessageQueueException with the same response. It also caches a count of
 * pending messages. Only markPending, clearPending and resetCounter update that count, so it can
 * drift from storage until resetCounter runs.
 */
package messages;

import core.MobileSdk;
import core.SdkException;

import data.CryptoParams;
import data.LcMessage;
import data.MessageType;
import data.Origin;

import model.OperationCallback;

import org.json.JSONArray;

/**
 * The queue of LC messages for the backend, kept in storage through the SDK. A queued message
 * becomes pending when it is marked for delivery; pending ones are removed once delivered.
 */
public class MessageQueue {
    private final MobileSdk sdk;
    /**
     * Starts at 0 and reflects storage only after one of the updating calls.
     */
    private int pendingCount;

    public MessageQueue(MobileSdk sdk) {
        this.sdk = sdk;
    }

    public void enqueue(Origin origin, MessageType type, CryptoParams params, long mobileAppId, String deviceData,
                        OperationCallback operation, byte[] data) throws MessageQueueException {
        try {
            // Without crypto params the message carries a null file id.
            sdk.storeLcMessage(new LcMessage(origin, type, params == null ? null : params.getFileId(), mobileAppId, deviceData, operation, data));
        } catch (SdkException e) {
            throw new MessageQueueException(e.getResponse());
        }
    }

    public JSONArray getPendingMessages() throws MessageQueueException {
        try {
            return sdk.loadPendingLcMessages();
        } catch (SdkException e) {
            throw new MessageQueueException(e.getResponse());
        }
    }

    /** Marks every queued message pending. */
    public void markPending() throws MessageQueueException {
        try {
            // The SDK's return replaces the cached count rather than adding to it.
            pendingCount = sdk.markLcMessagePending(0);
        } catch (SdkException e) {
            throw new MessageQueueException(e.getResponse());
        }
    }

    /** Drops the pending messages. */
    public void clearPending() throws MessageQueueException {
        try {
            sdk.removePendingLcMessages();
            // Zeroed only after the removal succeeded; a failure leaves the old count.
            pendingCount = 0;
        } catch (SdkException e) {
            throw new MessageQueueException(e.getResponse());
        }
    }

    /** Sets the pending count from storage. */
    public void resetCounter() throws MessageQueueException {
        // A failed load propagates as MessageQueueException and leaves the count unchanged.
        pendingCount = getPendingMessages().length();
    }

    public int getPendingCount() {
        return pendingCount;
    }
}
