/*
 * Keeps a FIFO queue of changed device info records and one slot for the record being uploaded.
 * addRecord queues a record; sendToBackend moves the head into the slot and uploads it. Whoever
 * learns the upload's outcome takes the slot with getPendingRecord and may hand it to
 * rollbackRecord so it is retried first. getCurrentRecord builds a record from the device and the
 * SDK and marks it dirty by comparing its text with the stored record from loadRecord.
 */
package deviceinfo;

import android.os.Build;

import core.CoreUtils;
import core.MobileSdk;
import core.SdkException;

import data.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;

import model.RecordHandle;

import sdk.ApiResult.ErrorCode;

/**
 * Queues device info records and uploads them one at a time through the SDK, once it is
 * registered. The record in flight is taken back by getPendingRecord when the upload ends.
 */
public class DeviceInfoManager {
    private final MobileSdk sdk;
    private final Deque<RecordHandle> queue = new ArrayDeque<>();
    private RecordHandle pending;

    public DeviceInfoManager(MobileSdk sdk) {
        this.sdk = sdk;
    }

    /** Queues a record that holds changes; a clean one is dropped. */
    public synchronized void addRecord(RecordHandle record) {
        if (record.isDirty()) {
            queue.add(record);
        }
    }

    public void sendToBackend() throws DeviceInfoException {
        RecordHandle record;
        synchronized (this) {
            // Only one record is ever in flight: a second call returns while the slot is filled,
            // and nothing is sent before the SDK is ready.
            if (pending != null || queue.isEmpty() || !sdk.isReady()) {
                return;
            }
            record = queue.poll();
            pending = record;
        }
        try {
            sdk.uploadDeviceInfos(record);
        } catch (SdkException e) {
            // When the upload fails to start, the record goes back to the head of the queue, so
            // order is kept for the next attempt.
            rollbackRecord(getPendingRecord());
            throw new DeviceInfoException(e.getResponse());
        }
    }

    /** Takes the record in flight, or null. */
    public synchronized RecordHandle getPendingRecord() {
        RecordHandle record = pending;
        pending = null;
        return record;
    }

    /** Puts a record whose upload failed back at the head of the queue. */
    public synchronized void rollbackRecord(RecordHandle record) {
        if (record != null) {
            queue.addFirst(record);
        }
    }

    /** The record as last stored. */
    public RecordHandle loadRecord() throws DeviceInfoException {
        try {
            return new RecordHandle(sdk.getVersion(), sdk.getFirmwareVersion(), sdk.getHash(), sdk.getStoredSdkVersion(),
                    sdk.getPreferences(), sdk.getPushToken(), sdk.getKeyPair(), sdk.getSettings(), sdk.getConfig());
        } catch (SdkException e) {
            throw new DeviceInfoException(e.getResponse());
        }
    }

    /** The record as the device is now, dirty when it differs from the stored one. */
    public RecordHandle getCurrentRecord() throws DeviceInfoException {
        try {
            // The build fingerprint is hashed with SHA-256 and written as 64 lower-case hex
            // digits; a null fingerprint hashes the text null.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            RecordHandle current = new RecordHandle(Build.MODEL, Build.VERSION.RELEASE, hex.toString(), sdk.getSdkVersion(),
                    sdk.getPreferences(), sdk.getPushToken(), sdk.getSupportedInterfaces(), Settings.ANDROID, sdk.getInfo());
            // Dirty means the text form differs from the stored record, so any changed field makes
            // addRecord queue it.
            current.setDirty(!current.toString().equals(loadRecord().toString()));
            return current;
        } catch (SdkException e) {
            throw new DeviceInfoException(e.getResponse());
        } catch (Exception e) {
            // Any other exception is wrapped as GENERAL_ERROR together with its cause.
            throw new DeviceInfoException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Cannot read device infos", e));
        }
    }

    public synchronized void reset() {
        queue.clear();
        // Clearing the slot makes a later getPendingRecord return null, so an upload that ends
        // after reset is not rolled back.
        pending = null;
    }
}
