/*
 * Keeps stored files, active RF interfaces and a ReaderDevice connection, and translates between
 * the Plugin calls the SDK makes and the Listener events the device raises. Files sit in a private
 * SharedPreferences file as Base64 text, keyed by FILE_PREFIX plus the card identifier, and
 * setFileState, readFile, getCardIdentifiers and onFileAccess all share them. The active map gates
 * every device event, so events on an inactive interface are dropped. setListener must come before
 * start, activation and any device event, and initialize must come before anything that calls
 * device().
 */
package pluginimpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import common.CardIdentifier;
import common.ConfigInfo;
import common.KeyPair;

import config.ConfigKey;

import core.CoreUtils;
import core.MobileSdk;
import core.SdkException;

import data.Card;
import data.CardEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import model.AccessMode;
import model.DataCallback;
import model.HardwareStatus;
import model.OperationCallback;

import plugin.Plugin;
import plugin.PluginException;
import plugin.PluginFile;

import reader.ReaderDevice;

import sdk.ApiResult.ErrorCode;

/**
 * The SDK's plugin: keeps the active files (in the app's preferences, so they outlive a restart),
 * the active RF interfaces, and passes configuration values, LC messages and challenges to the
 * reader device. What a reader that meets the phone over an active interface does reaches the SDK
 * as its reader, file and transaction callbacks.
 */
public class PluginImpl implements Plugin, ReaderDevice.Listener {
    private static final String FILE_PREFIX = "file:";
    private final Context context;
    private final SharedPreferences files;
    /** The active interfaces, with the id mode and id each was activated with. */
    private final Map<OperationCallback, AccessMode> active = new EnumMap<>(OperationCallback.class);
    /**
     * Holds the id last given to activateInterface for each interface. Deactivation and clear
     * leave it in place, but it is only read for interfaces still in active, and activation always
     * writes both maps together.
     */
    private final Map<OperationCallback, Long> ids = new EnumMap<>(OperationCallback.class);
    private MobileSdk listener;
    private ReaderDevice device;

    public PluginImpl(Context context) {
        this.context = context;
        this.files = context.getSharedPreferences("pluginimpl.files", Context.MODE_PRIVATE);
    }

    private static PluginException error(ErrorCode code, String message) {
        return new PluginException(CoreUtils.createError(code, message));
    }

    /**
     * Gives a plugin used before a successful initialize a NOT_STARTED error instead of a
     * NullPointerException.
     */
    private ReaderDevice device() throws PluginException {
        if (device == null) {
            throw error(ErrorCode.NOT_STARTED, "plugin not initialized");
        }
        return device;
    }

    @Override
    public void setListener(MobileSdk listener) {
        this.listener = listener;
    }

    @Override
    public void initialize() throws PluginException {
        try {
            // Any failure while connecting, or while registering as the device's listener, becomes
            // one GENERAL_ERROR with the cause attached.
            device = ReaderDevice.connect(context.getPackageName());
            device.setListener(this);
        } catch (Exception e) {
            throw new PluginException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "reader not reachable", e));
        }
    }

    /** Reports the hardware state of each RF interface. */
    @Override
    public void start() throws PluginException {
        // Needs setListener first but not initialize, because only package features are read. The
        // KeyPair's primary flag maps to BLE and its secondary flag to HCE, the same pairing
        // activateInterface checks.
        KeyPair supported = getSupportedInterfaces();
        listener.onOperationResult(OperationCallback.BLE, supported.isPrimary() ? HardwareStatus.HW_ENABLED : HardwareStatus.NOT_SUPPORTED);
        listener.onOperationResult(OperationCallback.HCE, supported.isSecondary() ? HardwareStatus.HW_ENABLED : HardwareStatus.NOT_SUPPORTED);
    }

    @Override
    public void clear() throws PluginException {
        // Files and active interfaces are wiped before the device is touched, so they are cleared
        // even when device() then throws NOT_STARTED. apply writes the emptied preferences to disk
        // in the background.
        files.edit().clear().apply();
        active.clear();
        device().reset();
    }

    /** BLE and NFC host card emulation, as far as the device's features have them. */
    @Override
    public KeyPair getSupportedInterfaces() {
        PackageManager pm = context.getPackageManager();
        return new KeyPair(pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
                pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION));
    }

    @Override
    public void setSecurityCategory(ConfigInfo category) throws PluginException {
        device().configure("SECURITY_CATEGORY", category.name());
    }

    @Override
    public void setConfigValue(ConfigKey key, String value) throws PluginException {
        device().configure(key.name(), value);
    }

    @Override
    public List<CardIdentifier> getCardIdentifiers() {
        // The local list shadows the ids field. The text after the prefix in each key must be two
        // colon-separated numbers: file:5:42 gives CardIdentifier(5, 42), and any other form
        // throws an unchecked exception rather than PluginException.
        List<CardIdentifier> ids = new ArrayList<>();
        for (String key : files.getAll().keySet()) {
            String[] parts = key.substring(FILE_PREFIX.length()).split(":");
            ids.add(new CardIdentifier(Long.parseLong(parts[0]), Long.parseLong(parts[1])));
        }
        return ids;
    }

    @Override
    public PluginFile readFile(CardIdentifier identifier) throws PluginException {
        // This key uses the identifier's string form, while setFileState builds its key from
        // card.getCardId(). Both must render the same text for a stored file to be found.
        String data = files.getString(FILE_PREFIX + identifier, null);
        if (data == null) {
            throw error(ErrorCode.FILE_NOT_FOUND, "no file " + identifier);
        }
        return new PluginFile(Base64.decode(data, Base64.NO_WRAP));
    }

    /** An active file is held with its data; an inactive one is dropped. */
    @Override
    public void setFileState(Card card) {
        String key = FILE_PREFIX + card.getCardId();
        if (card.isActive()) {
            // apply updates the in-memory preferences at once, so readFile and onFileAccess see
            // the new data before the disk write finishes.
            files.edit().putString(key, Base64.encodeToString(card.getData(), Base64.NO_WRAP)).apply();
        } else {
            files.edit().remove(key).apply();
        }
    }

    /** Activates a supported interface; the reader then takes the LC messages it holds. */
    @Override
    public boolean activateInterface(long id, AccessMode mode, OperationCallback operation) throws PluginException {
        KeyPair supported = getSupportedInterfaces();
        // BLE is checked against the primary flag and every other interface against the secondary
        // one. An unsupported interface returns false, with nothing recorded and no callback.
        if (!(operation == OperationCallback.BLE ? supported.isPrimary() : supported.isSecondary())) {
            return false;
        }
        active.put(operation, mode);
        ids.put(operation, id);
        // ACTIVATED goes out before any queued answers are delivered. If delivery fails, the
        // interface stays recorded as active and the PluginException reaches the caller.
        listener.onOperationResult(operation, HardwareStatus.ACTIVATED);
        deliver(operation);
        return true;
    }

    @Override
    public boolean deactivateInterface(long id, AccessMode mode, OperationCallback operation) {
        // The id and mode arguments are not consulted. A repeated deactivation returns false and
        // sends no callback.
        if (active.remove(operation) == null) {
            return false;
        }
        listener.onOperationResult(operation, HardwareStatus.DEACTIVATED);
        return true;
    }

    @Override
    public void sendLcMessage(byte[] message, DataCallback callback, OperationCallback operation) throws PluginException {
        if (!device().accept(message)) {
            throw error(ErrorCode.LC_MESSAGE_QUEUE_FULL, "reader queue full");
        }
        // While the interface is inactive, the answers stay with the device until
        // activateInterface drains them.
        if (active.containsKey(operation)) {
            deliver(operation);
        }
    }

    /**
     * Hands every drained answer to onDataReceived in drain order, tagged with this interface. A
     * PluginException from device() passes through unchanged; anything else, including one thrown
     * by the listener, becomes GENERAL_ERROR with its cause.
     */
    private void deliver(OperationCallback operation) throws PluginException {
        try {
            for (byte[] answer : device().drain()) {
                listener.onDataReceived(answer, operation);
            }
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "reader failed", e));
        }
    }

    @Override
    public String transceive(String challenge) throws PluginException {
        try {
            return device().transceive(challenge);
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "reader failed", e));
        }
    }

    /** The interface a reader meets the phone over, or null when it is not active. */
    private OperationCallback activeInterface(String rf) {
        // valueOf throws IllegalArgumentException when rf is not the exact name of an
        // OperationCallback constant such as BLE or HCE.
        OperationCallback operation = OperationCallback.valueOf(rf);
        return active.containsKey(operation) ? operation : null;
    }

    /**
     * A reader is detected; it reports the status of the id the interface was activated with: 0
     * when it is the id the reader is set up for, else 1.
     */
    @Override
    public void onReader(String rf, long samId, long readerId) {
        OperationCallback operation = activeInterface(rf);
        if (operation == null) {
            return;
        }
        listener.onReaderDetected(operation);
        // ids has an entry here because activation fills it together with active. The Long is
        // unboxed, so the test is numeric: with an activation id of 7, readerId 7 gives status 0
        // and readerId 9 gives 1.
        int status = ids.get(operation) == readerId ? 0 : 1;
        if (active.get(operation) == AccessMode.MobileAppIdMode) {
            listener.onMobileAppIdStatus(samId, status, operation);
        } else {
            listener.onProjectIdStatus(samId, status, operation);
        }
    }

    /**
     * A reader reads an active file (its number is the card serial), with its data, writes it
     * where written is given, and finishes with it. A file the plugin or the SDK doesn't hold
     * gets no event.
     */
    @Override
    public void onFileAccess(String rf, long samId, long typeId, long number, byte[] written) {
        OperationCallback operation = activeInterface(rf);
        if (operation == null) {
            return;
        }
        CardIdentifier identifier = new CardIdentifier(typeId, number);
        String data = files.getString(FILE_PREFIX + identifier, null);
        if (data == null) {
            return;
        }
        Card card;
        try {
            // A card the SDK can't resolve ends the access silently, with no read or transaction
            // callback.
            card = listener.resolveCard(identifier);
        } catch (SdkException e) {
            return;
        }
        listener.onCardRead(card, operation, number, samId);
        // Carries the content stored before this access, even when written replaces it below.
        listener.onCardData(new CardEvent(Base64.decode(data, Base64.NO_WRAP)), card, operation, number, samId);
        if (written != null) {
            // The new bytes are stored before onCardUpdated fires, so a readFile from inside that
            // callback already returns them.
            files.edit().putString(FILE_PREFIX + identifier, Base64.encodeToString(written, Base64.NO_WRAP)).apply();
            listener.onCardUpdated(new CardEvent(written), card, operation, number, samId);
        }
        listener.onCardFinished(card, operation, number, samId);
        listener.onCardTransaction(samId, active.get(operation), operation);
    }

    @Override
    public void onMessage(String rf, byte[] message, boolean encrypted) {
        OperationCallback operation = activeInterface(rf);
        if (operation != null) {
            // The encrypted flag picks ENCRYPTED_MACED_FILE_KEYS, otherwise PLAIN; onKeyChange
            // maps it the same way.
            listener.onMessage(message, encrypted ? DataCallback.ENCRYPTED_MACED_FILE_KEYS : DataCallback.PLAIN, operation);
        }
    }

    @Override
    public void onKeyChange(String rf, boolean encrypted) {
        OperationCallback operation = activeInterface(rf);
        if (operation != null) {
            listener.onKeyChanged(encrypted ? DataCallback.ENCRYPTED_MACED_FILE_KEYS : DataCallback.PLAIN, operation);
        }
    }

    /** The reader leaves: its transaction with the phone is over. */
    @Override
    public void onLeave(String rf, long samId) {
        OperationCallback operation = activeInterface(rf);
        if (operation != null) {
            // Only reports the transaction; the interface stays active until deactivateInterface
            // is called.
            listener.onMobileTransaction(samId, active.get(operation), operation);
        }
    }
}
