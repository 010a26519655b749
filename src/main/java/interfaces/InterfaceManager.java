/*
 * Tracks RF interfaces for the SDK. The supported set arrives through setSupportedInterfaces, and
 * the active ones live in a map from interface to the id it was activated with.
 * activateMobileInterface asks the SDK to switch an interface on and records it, handleResult
 * follows hardware status reports, and cancelCard deactivates everything recorded. The map is
 * guarded by this object's lock, but SDK calls run outside it, so status reports can change the
 * map while an activation or a cancel is in flight. isEnabled and isActive throw until the
 * supported set is known.
 */
package interfaces;

import android.util.Log;

import common.KeyPair;

import core.CoreUtils;
import core.MobileSdk;
import core.SdkException;

import data.Card;

import java.util.EnumMap;
import java.util.Map;

import model.AccessMode;
import model.HardwareStatus;
import model.OperationCallback;

import sdk.ApiResult.ErrorCode;

/** Keeps which RF interfaces the device supports and which are active, and drives them through the SDK. */
public class InterfaceManager {
    private static final String TAG = "InterfaceManager";
    private final MobileSdk sdk;
    /**
     * EnumMap keeps one entry per interface; the value is the id used for activation, or 0 when
     * only a status report recorded it.
     */
    private final Map<OperationCallback, Long> active = new EnumMap<>(OperationCallback.class);
    private KeyPair supported;
    private boolean debug;

    public InterfaceManager(MobileSdk sdk) {
        this.sdk = sdk;
    }

    public void setSupportedInterfaces(KeyPair supported) {
        this.supported = supported;
    }

    public synchronized boolean isEnabled(OperationCallback operation) throws InterfaceException {
        if (supported == null) {
            throw new InterfaceException(CoreUtils.createError(ErrorCode.NOT_STARTED, "interfaces not known yet"));
        }
        // BLE is gated by the key pair's primary flag and every other interface, here HCE, by its
        // secondary flag.
        return operation == OperationCallback.BLE ? supported.isPrimary() : supported.isSecondary();
    }

    public void activateMobileInterface(long id, AccessMode mode, OperationCallback operation) throws InterfaceException {
        // Also throws the not-started error while the supported set is still unknown.
        if (!isEnabled(operation)) {
            throw new InterfaceException(CoreUtils.createError(ErrorCode.INTERFACE_NOT_REGISTERED, operation + " not supported"));
        }
        try {
            // A false return and an SdkException both end as InterfaceException; the map changes
            // only after success.
            if (!sdk.activateInterface(id, mode, operation)) {
                throw new InterfaceException(CoreUtils.createError(ErrorCode.GENERAL_ERROR, operation + " not activated"));
            }
        } catch (SdkException e) {
            throw new InterfaceException(e.getResponse());
        }
        synchronized (this) {
            active.put(operation, id);
        }
    }

    public synchronized boolean isActive(OperationCallback operation) throws InterfaceException {
        if (supported == null) {
            throw new InterfaceException(CoreUtils.createError(ErrorCode.NOT_STARTED, "interfaces not known yet"));
        }
        return active.containsKey(operation);
    }

    public synchronized void handleResult(OperationCallback operation, HardwareStatus status) {
        if (debug) {
            Log.d(TAG, operation + " -> " + status);
        }
        if (status == HardwareStatus.ACTIVATED) {
            // Keeps an id that activateMobileInterface already recorded rather than overwriting it
            // with 0.
            if (!active.containsKey(operation)) {
                active.put(operation, 0L);
            }
        } else {
            // Any status other than ACTIVATED, such as NOT_SUPPORTED or DEACTIVATED, removes the
            // interface from the active map.
            active.remove(operation);
        }
    }

    public synchronized boolean isRunning() {
        return !active.isEmpty();
    }

    /** Stops the card's emulation: every active interface is deactivated. */
    public void cancelCard(Card card) {
        Map<OperationCallback, Long> running;
        synchronized (this) {
            // Copied under the lock so the deactivation calls run unlocked while handleResult may
            // still edit the live map.
            running = new EnumMap<>(active);
        }
        for (Map.Entry<OperationCallback, Long> entry : running.entrySet()) {
            try {
                // Always deactivates with MobileAppIdMode, whatever mode the activation used; an
                // entry recorded only by handleResult passes id 0.
                sdk.deactivateInterface(entry.getValue(), AccessMode.MobileAppIdMode, entry.getKey());
            } catch (SdkException e) {
                Log.w(TAG, "cancel " + card + " on " + entry.getKey() + ": " + e.getResponse());
            }
            synchronized (this) {
                // Removed even when deactivation failed; that failure is only logged, and the card
                // appears only in the log.
                active.remove(entry.getKey());
            }
        }
    }

    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    public synchronized void reset() {
        active.clear();
    }
}
