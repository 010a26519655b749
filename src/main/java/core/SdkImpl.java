/*
 * Implements the mobile SDK by owning the plugin, backend, storage and five managers, forwarding
 * app calls to them and relaying their callbacks to the EventDispatcher. Most failures from these
 * parts are rethrown as SdkException with the part's own response; some are rebuilt as
 * GENERAL_ERROR. The setup order is create, then attachContext, then initialize, which builds the
 * plugin and storage, loads any stored registration and sends device infos. Registration passes
 * through startRegistration, onRegistrationStarted, setToken and then onRegistrationConfirmed or
 * onRegistrationFailed, with pending fields carrying values between these steps. Shared flags link
 * synchronize with onSynchronized, and uploadDeviceInfos with onDeviceInfosUploaded.
 */
package core;

import android.content.Context;

import api.KeyInfo;
import api.KeyListener;
import api.RegistrationParams;
import common.CardIdentifier;
import common.ConfigInfo;
import common.KeyPair;
import common.Response;
import config.ConfigKey;
import data.Card;
import data.CardEvent;
import data.CardQuery;
import data.CryptoParams;
import data.FileDefinitionId;
import data.LcMessage;
import data.MessageType;
import data.Origin;
import data.PowerLevel;
import data.Preferences;
import data.Settings;
import deviceinfo.DeviceInfoException;
import deviceinfo.DeviceInfoManager;
import sdk.ApiResult.ErrorCode;
import app.events.EventDispatcher;
import filemanager.FileManager;
import filemanager.Status;
import interfaces.InterfaceException;
import interfaces.InterfaceManager;
import listener.AuthListener;
import listener.CardListener;
import listener.ErrorListener;
import listener.EventListener;
import listener.LegacyCardListener;
import listener.LegacyReaderListener;
import messages.MessageQueue;
import messages.MessageQueueException;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import model.AccessMode;
import model.CardModeType;
import model.DataCallback;
import model.HardwareStatus;
import model.OperationCallback;
import model.RecordHandle;

import org.json.JSONArray;

import persistence.Storage;
import persistence.StorageException;

import plugin.Plugin;
import plugin.PluginException;

import pluginimpl.PluginImpl;

import remote.BackendImpl;

import sdk.FileRecord;
import sdk.Priority;

import server.Backend;
import server.BackendException;

/**
 * Passes itself to each manager in create and sets itself as listener on the backend and the
 * plugin, so their callbacks come back into the on* methods below.
 */
public class SdkImpl implements MobileSdk {
    /**
     * Assigned only during the first pass of initialize, from appContext, so plugin-backed calls
     * need initialize to have run.
     */
    private Plugin plugin;
    /**
     * Built in create with this object as its listener; configureBackend sets its URL,
     * certificates and keys on every initialize.
     */
    private Backend backend;
    /**
     * Assigned and loaded during the first pass of initialize; every stored value read or written
     * here goes through it.
     */
    private Storage storage;
    /**
     * The file manager, interface manager, device info manager and message queue are all built in
     * create and each receives this object.
     */
    private FileManager fileManager;
    private EventDispatcher eventDispatcher;
    private InterfaceManager interfaceManager;
    private DeviceInfoManager deviceInfoManager;
    private MessageQueue messageQueue;
    /**
     * Starts empty, takes the tag from onRegistrationStarted and becomes null when a registration
     * is confirmed or fails.
     */
    private String pendingToken = "";
    /**
     * Interfaces the caller passed to startRegistration; onRegistrationConfirmed stores them as
     * the registered interfaces and then clears this field.
     */
    private KeyPair pendingInterfaces=null;
    /**
     * Interfaces the plugin reported during startRegistration; they are sent to the backend and
     * later stored as supported interfaces.
     */
    private KeyPair pendingSupportedInterfaces=null;
    /**
     * Push token and preferences from startRegistration, handed to storeRegistration when the
     * registration is confirmed.
     */
    private String pendingPushToken = null;
    private Preferences pendingPreferences = null;
    /**
     * Passed to backend.synchronize; synchronize sets it from pendingRestart and onSynchronized
     * clears it after every result.
     */
    private boolean forceFullUpdate = false;
    /**
     * This class only reads this value, passing it with the certificates in configureBackend.
     */
    private boolean sdkEnabled = true;
    /**
     * Holds the Status from the last failed handleFileUpdate until getStatus returns it and clears
     * it.
     */
    private Status lastFileError = null;
    /**
     * Set by attachContext; initialize hands it to PluginImpl and Storage, so it must be set
     * before the first initialize.
     */
    private Context appContext = null;
    /**
     * In-memory copy of the device data, set by storeMobileData and loadStoredState and emptied by
     * cleanUp.
     */
    private String deviceData = "";
    /**
     * Loaded by loadSettings or set by storeMobileAppId; queued LC messages and
     * activateMobileInterface use it.
     */
    private long mobileAppId = 0L;
    /**
     * Remains 0 until initialize ends; it is then the id of the latest call, passed to
     * backend.register and stored on confirmation.
     */
    private long registrationId = 0L;
    /**
     * True from the start of a backend update in synchronize until onSynchronized; while true,
     * synchronize only flushes device infos.
     */
    private boolean updateInProgress = false;
    /**
     * True while an upload from uploadDeviceInfos awaits onDeviceInfosUploaded; sendDeviceInfos
     * then only queues records.
     */
    private boolean sendingDeviceInfo = false;
    /**
     * True between onRegistrationStarted and the end of that registration; setToken submits codes
     * only while it is set.
     */
    private boolean registrationPending = false;
    /**
     * In-memory registration flag returned by isReady; set from storage by loadStoredState and
     * setStoredRegistered, cleared by cleanUp.
     */
    private boolean registered = false;
    /**
     * Request for a forced full update, raised by checkMetaData or a failed forced update and
     * consumed by the next synchronize.
     */
    private boolean pendingRestart = false;
    /**
     * Guards the one-time plugin and storage setup in initialize; read and written only inside
     * synchronized methods.
     */
    private boolean initialized = false;
    /**
     * A single permit, so at most one holder between acquireOperationLock and
     * releaseOperationLock.
     */
    private Semaphore operationLock = new Semaphore(1);
    /**
     * Requests a full update when a file reported by the plugin cannot be resolved
     *
     * @throws SdkException
     */
    public void checkMetaData() throws SdkException {
        // Any plugin error while listing identifiers propagates to the catch below with the
        // plugin's response.
        try {
            // Becomes true when at least one identifier from the plugin has no matching file in
            // the file manager.
            boolean containsPending = false;
            // Stops at the first identifier the file manager cannot resolve. pendingRestart is
            // never cleared here; synchronize consumes it.
            for (CardIdentifier identifier : plugin.getCardIdentifiers()) {
                try {
                    fileManager.getFileByName(identifier);
                } catch (Status status) {
                    containsPending = true;
                    break;
                }
            }
            // Only the true case writes the field, so an earlier request stays set even when every
            // identifier resolves now.
            if (containsPending) {
                pendingRestart=true;
            }
        } catch (PluginException e) {
            // Plugin errors keep their own response; any other exception becomes GENERAL_ERROR
            // with the cause attached.
            throw new SdkException(e.getResponse(), "Error while checking meta data ", e);
        } catch (Exception e) {
            throw new SdkException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR,"Error",e),"Error while checking meta data", e);
        }
    }

    /**
     * Purges active files whose data the plugin no longer finds.
     * @throws SdkException
     */
    public void checkFiles() throws SdkException {
        try {
        // Walks every file the file manager holds and checks each active one against the plugin's
        // data.
        for (Card card: fileManager.getFiles()) {
            // Inactive files are skipped, so they are never purged here even when the plugin has
            // no data for them.
            if (!card.isActive()) {
                continue;
            }
            CardIdentifier identifier = new CardIdentifier(card.getCardId().getTypeId(), card.getCardId().getNumber());
            // Defaults to missing, so a readFile that throws FILE_NOT_FOUND leaves it true and the
            // file is purged. Example: readFile returns an unavailable result, missing becomes
            // true and the card is purged; an available result keeps it.
            boolean missing = true;
            try {
                missing = !plugin.readFile(identifier).isAvailable();
            } catch (PluginException e) {
                // Any other plugin error is rethrown with the same response and turned into
                // SdkException below, ending the loop; files purged earlier in the loop stay
                // purged.
                if (e.getResponse().getError().getCode() != ErrorCode.FILE_NOT_FOUND.getCode()) {
                    throw new PluginException(e.getResponse());
                }
            }
            if (missing) {
                fileManager.purgeFile(card);
            }
        }
        } catch (Status | PluginException e) {
            throw new SdkException(e.getResponse(), "Error while checking files ", e);
        } catch (Exception e) {
            throw new SdkException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e),
                    "Error while checking files", e);
        }
    }

    /**
     * Retrieve backend certificates
     *
     * @return certificate array
     */
    private Certificate[] getCertificates() {
        Certificate[] certs;
        // Stays false when the base URL cannot be parsed, so the regular certificates are used in
        // that case.
        boolean testEnvironment = false;
        try {
            URL url = new URL(backend.getBaseUrl());
            String host = url.getHost();
            // Compares the backend host, case-insensitively, with the test host pattern, which
            // allows any number of leading labels and an optional trailing dot.
            testEnvironment = Pattern.matches("(?i)^(.+?\\.)*(api|developer|www)\\.vendorcloud\\.example\\.?$", host);
        } catch (Exception e) {
        }

        // Test hosts get the test certificates and every other host gets the regular ones.
        try {
            if (testEnvironment) {
                certs = storage.getTestCertificates();
            } else {
                certs = storage.getCertificates();
            }
        } catch (StorageException e) {
            // A storage failure yields an empty array instead of an exception, so configureBackend
            // still completes.
            certs = new Certificate[0];
        }
        return certs;
    }

    /**
     * Marks the loaded device info record dirty and sends it
     */
    private void sendDeviceInfoUpdate() {
        // Loads the stored record and marks it dirty so sendDeviceInfos queues and sends it.
        // initialize uses this when storage holds a pending record, and any error is dropped so
        // initialize continues.
        try {
            RecordHandle dr = getRecordHandle();
            dr.setDirty(true);
            sendDeviceInfos(dr);
        } catch (Exception e) {
        }
    }

    /**
     * Store registration info
     *
     * @param id                   mobile app id
     * @param deviceData           device data string
     * @param token                push token
     * @param preferences          push token preferences
     * @param supportedInterfaces  supported interfaces
     * @param registeredInterfaces registered interfaces
     * @param sessionData          session data
     * @throws SdkException
     */
    private void storeRegistration(long id, String deviceData, String token, Preferences preferences,
                                   KeyPair supportedInterfaces, KeyPair registeredInterfaces, String sessionData) throws SdkException {
        // cleanUp wipes files, plugin data and storage and sets registered to false;
        // storeMobileAppId writes only while not ready, so this step lets the new id be stored.
        cleanUp();
        // Resets the device info manager so records from the previous registration are not sent
        // with the new one.
        clearSession();
        storeMobileAppId(id);
        storeMobileData(deviceData);
        setPushToken(token);
        setPushTokenObject(preferences);
        storeSessionData(sessionData);
        storeSupportedRfInterfaces(supportedInterfaces);
        storeRegisteredInterfaces(registeredInterfaces);
        // The stored flag is set before loadStoredState, so that call takes the registered branch
        // and loads files and settings.
        setStoredRegistered(true);
        storeOsType(Settings.ANDROID);
        ConfigInfo cat;
        // If the stored config info cannot be read, UNKNOWN is stored as the security category.
        try {
            cat = storage.getStoredConfigInfo();
        } catch (Exception e) {
            cat = ConfigInfo.UNKNOWN;
        }
        storeSecurityCategory(cat);
        // Reloads memory from what was just stored, including mobileAppId, device data and files,
        // then checks the files against the plugin.
        loadStoredState();
        configureDeviceId();
    }


    /**
     * Stores the registered interfaces, reloads the stored state and sends the device infos
     *
     * @param ci registered interfaces
     * @throws SdkException
     */
    private void completeRegistration(KeyPair ci) throws SdkException {
        // Used by initialize after a storage migration that leaves a stored registration;
        // supported interfaces are read from the plugin again and not taken from storage.
        storeRegisteredInterfaces(ci);
        storeSupportedRfInterfaces(getSupportedInterfaces());
        storeOsType(Settings.ANDROID);
        loadStoredState();
        configureDeviceId();
        // Marks the current record dirty so the completed registration is reported to the backend.
        RecordHandle recordHandle = getCurrentRecord();
        recordHandle.setDirty(true);
        sendDeviceInfos(recordHandle);
    }

    @Override
    public String getVersion() throws SdkException {
        try {
            return storage.getStoredVersion();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieving device infos", e);
        }
    }

    public void setPushTokenObject(Preferences preferences) throws SdkException {
        try {
            storage.setPreferences(preferences);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while setting push token", e);
        }
    }

    @Override
    public ConfigInfo getConfig() throws SdkException {
        try {
            return storage.getStoredConfig();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error getting security category", e);
        }
    }

    /**
     * Requires a non-null KeyPair; a StorageException is rethrown with the storage response.
     */
    public void storeRegisteredInterfaces(KeyPair interfaces) throws SdkException {
        try {
            // interfaces must not be null. Only its primary and secondary flags are stored, in a
            // new KeyPair.
            boolean primary = interfaces.isPrimary();
            boolean secondary = interfaces.isSecondary();
            storage.setRegisteredInterfaces(new KeyPair(primary, secondary));
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while store registered interfaces", e);
        }
    }

    @Override
    public boolean isReady() {
        return this.registered;
    }

    public void storeSessionData(String data) throws SdkException {
        try {
            storage.setSessionData(data);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while store data", e);
        }
    }

    @Override
    public String getSerial() throws SdkException {
        // pendingToken is null only after onRegistrationFailed or onRegistrationConfirmed cleared
        // it. Before any registration, the initial value is returned.
        String pending = pendingToken;
        if (pending == null) {
            Response response = CoreUtils.createError(ErrorCode.GENERAL_ERROR, "No pending registration found");
            throw new SdkException(response, "No pending registration found");
        }
        return pending;
    }

    /**
     * Records are always queued. The backend send is skipped while an upload started by
     * uploadDeviceInfos awaits onDeviceInfosUploaded.
     */
    public void sendDeviceInfos(RecordHandle recordHandle) throws SdkException {
        // The record is queued first, so a record added during an upload waits in the device info
        // manager until the next sendToBackend.
        recordHandle.isComplete();
        deviceInfoManager.addRecord(recordHandle);
        // skip the backend update while a send is still in progress
        if (!sendingDeviceInfo) {
            try {
                deviceInfoManager.sendToBackend();
            } catch (DeviceInfoException e) {
                throw new SdkException(e.getResponse(), "Error while send device infos to backend");
            }
        }
    }

    @Override
    public int getLcMessageCounter() throws SdkException {
        try {
            return storage.getStoredLcMessageCounter();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieve lc message counter");
        }
    }

    public void setStoredRegistered(boolean registered) throws SdkException {
        try {
            // Memory is updated only after the storage write succeeds, so on a StorageException
            // isReady keeps its old value.
            storage.setStoredRegistered(registered);
            this.registered = registered;
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while setting stored data", e);
        }
    }

    @Override
    public String getFirmwareVersion() throws SdkException {
        try {
            return storage.getStoredFirmwareVersion();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieving device infos", e);
        }
    }

    public void storeSupportedRfInterfaces(KeyPair ci) throws SdkException {
        try {
            storage.setSupportedInterfaces(ci);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public JSONArray getPendingLcMessages() throws SdkException {
        try {
            return messageQueue.getPendingMessages();
        } catch (MessageQueueException e) {
            throw new SdkException(e.getResponse(), "Error while fetch pending Lc Messages");
        }
    }

    public void storeMobileData(String data) throws SdkException {
        try {
            // Memory is set before the storage write, so after a StorageException getDeviceData
            // already returns the new value.
            deviceData = data;
            storage.setMobileData(data);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while store data", e);
        }
    }

    @Override
    public String getHash() throws SdkException {
        try {
            return storage.getStoredHash();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieving device infos", e);
        }
    }

    public void setPushToken(String token) throws SdkException {
        try {
            storage.setPushToken(token);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while setting push token", e);
        }
    }

    @Override
    public Status getStatus() {
        // Returns the last error from handleFileUpdate once and clears it. Later calls return null
        // until another failure.
        Status status = lastFileError;
        lastFileError = null;
        return status;
    }

    /**
     * Count of pending LC messages in the queue; onReaderDetected passes it to listeners.
     */
    public int getCounterValue() {
        return messageQueue.getPendingCount();
    }

    @Override
    public void cancelCard(Card card) {
        interfaceManager.cancelCard(card);
    }

    @Override
    public void activateCard(Card card) throws SdkException {
        try {
            fileManager.activateFile(card);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while activate file " + card, status);
        }
    }

    /**
     * Ends a backend update. A failed forced full update re-arms pendingRestart, so the next
     * synchronize forces it again. A success drops the request.
     */
    @Override
    public void onSynchronized(Response error) {
        // Flags are cleared on every result, success or failure; only a failed forced update is
        // retried later through pendingRestart.
        if (!error.isSuccess()) {
            if (forceFullUpdate) {
                pendingRestart = true;
            }
        }
        forceFullUpdate = false;
        updateInProgress = false;
        // Listeners are notified after the flags are reset, so a listener that calls synchronize
        // can start a new update.
        eventDispatcher.notifySynchronized(error);
    }

    @Override
    public void onConfirmationFailed(Response error) {
        eventDispatcher.notifyRegistrationStatus(error);
    }

    @Override
    public void setUpdateListener(LegacyCardListener listener) {
        eventDispatcher.addCardListener(listener);
    }

    @Override
    public void onReaderDetected(OperationCallback operation) {
        eventDispatcher.notifyDetected(getCounterValue(), operation);
    }

    @Override
    public void onMobileAppIdStatus(long id, int status, OperationCallback operation) {
        eventDispatcher.notifyMobileAppIdStatus(id, status, operation);
    }

    @Override
    public void queueLcMessage(byte[] data, OperationCallback operation, CryptoParams params) throws SdkException {
        try {
            messageQueue.enqueue(Origin.HOST, MessageType.LCPROJ, params, mobileAppId, getDeviceData(), operation, data);
        } catch (MessageQueueException e) {
            throw new SdkException(e.getResponse(), "Error while store LC message from reader");
        }
    }

    @Override
    public void onProjectIdStatus(long id, int status, OperationCallback operation) {
        eventDispatcher.notifyProjectIdStatus(id, status, operation);
    }

    @Override
    public void onKeyChanged(DataCallback callback, OperationCallback operation) {
        eventDispatcher.notifyKeyChanged(callback, operation);
    }

    @Override
    public void setCardEnabled(Card card, boolean selected) throws SdkException {
        try {
            fileManager.setFileEnabled(card, selected);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while deactivate file " + card, status);
        }
    }

    @Override
    public boolean deactivateInterface(long id, AccessMode mode, OperationCallback operation) throws SdkException {
        try {
            // Forwards the plugin's own result; plugin errors keep their response.
            return plugin.deactivateInterface(id, mode, operation);
        } catch (PluginException e) {
            throw new SdkException(e.getResponse(), "Error while deactivate the interface", e);
        }
    }

    @Override
    public void setCardListener(CardListener listener) {
        eventDispatcher.addRegistrationListener(listener);
    }

    @Override
    public void setReaderListener(LegacyReaderListener readerListener) {
        eventDispatcher.addReaderListener(readerListener);
    }

    @Override
    public boolean activateInterface(long id, AccessMode mode, OperationCallback operation) throws SdkException {
        try {
            return plugin.activateInterface(id, mode, operation);
        } catch (PluginException e) {
            throw new SdkException(e.getResponse(), "Error while activate the interface", e);
        }
    }

    @Override
    public void onMessage(byte[] message, DataCallback callback, OperationCallback operation) {
        eventDispatcher.notifyMessage(message, callback, operation);
    }

    @Override
    public void onDeviceInfosUploaded(Response error) {
        // Called when an upload from uploadDeviceInfos ends; the finally block clears
        // sendingDeviceInfo on every path, including the early return and swallowed errors.
        try {
            RecordHandle pending = deviceInfoManager.getPendingRecord();
            // Without a pending record there is nothing to confirm or roll back.
            if (pending == null) {
                return;
            }
            if (!error.isSuccess()) {
                // On failure the pending record is rolled back and no further send is started
                // here.
                deviceInfoManager.rollbackRecord(pending);
            } else {
                // On success the stored pending marker is removed before the record is merged.
                if (storage.hasPendingRecord()) {
                    storage.clearPendingRecord();
                }
                RecordHandle revision = getRecordHandle();
                // Merges the stored record with the uploaded one; when the merge is complete, each
                // non-null field is written to storage and null fields keep their stored values.
                RecordHandle merged = RecordHandle.merge(revision, pending);
                if (merged.isComplete()) {
                    if (merged.getDeviceName() != null) {
                        storage.setDeviceName(merged.getDeviceName());
                    }
                    if (merged.getFirmwareVersion() != null) {
                        storage.setFirmwareVersion(merged.getFirmwareVersion());
                    }
                    if (merged.getHash() != null) {
                        storage.setHash(merged.getHash());
                    }
                    if (merged.getSdkVersion() != null) {
                        storage.setSdkVersion(merged.getSdkVersion());
                    }
                    if (merged.getPreferences() != null) {
                        storage.setPreferences(merged.getPreferences());
                    }
                    if (merged.getPushToken() != null) {
                        storage.setPushToken(merged.getPushToken());
                    }
                    if (merged.getKeyPair() != null) {
                        storage.setSupportedInterfaces(merged.getKeyPair());
                    }
                    if (merged.getOsType() != null) {
                        storage.setOsType(merged.getOsType());
                    }
                    if (merged.getConfigInfo() != null) {
                        storage.setSecurityCategory(merged.getConfigInfo());
                    }
                }
                // Cleared before sendToBackend, which then sends records queued while this upload
                // was running.
                sendingDeviceInfo = false;
                deviceInfoManager.sendToBackend();
            }
        } catch (DeviceInfoException | SdkException | StorageException e) {
            // failures are ignored
        } finally {
            sendingDeviceInfo = false;
        }
    }

    @Override
    public List<Card> listStoredCards() throws SdkException {
        try {
            return fileManager.listFiles();
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while getting files", status);
        }
    }

    @Override
    public List<KeyInfo> listKeys() throws SdkException {
        try {
            return fileManager.getFileInfos();
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while getting file info");
        }
    }

    /**
     * Synchronized with initialize, so the context cannot change in the middle of its setup.
     */
    @Override
    public synchronized void attachContext(Context context) {
        this.appContext = context;
    }

    @Override
    public void resetCard(Card card) throws SdkException {
        try {
            fileManager.resetFileState(card);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while resetting file states" + card, status);
        }
    }

    /**
     * Uses the current mobileAppId in MobileAppIdMode; if no id was ever set it is 0.
     */
    @Override
    public void activateMobileInterface(OperationCallback operation) throws SdkException {
        try {
            interfaceManager.activateMobileInterface(mobileAppId, AccessMode.MobileAppIdMode, operation);
        } catch (InterfaceException e) {
            throw new SdkException(e.getResponse(), "Error while activating the interface", e);
        }
    }

    @Override
    public Preferences getPreferences() throws SdkException {
        try {
            return storage.getStoredPreferences();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void onOperationResult(OperationCallback operation, HardwareStatus status) {
        interfaceManager.handleResult(operation, status);
        eventDispatcher.notifyHardwareState(operation, status);
    }

    @Override
    public KeyPair getSupportedInterfaces() throws SdkException {
        try {
            return plugin.getSupportedInterfaces();
        } catch (PluginException e) {
            throw new SdkException(e.getResponse(), "Error while the supported interfaces from plugin", e);
        }
    }

    @Override
    public boolean isInterfaceActive(OperationCallback operation) throws SdkException {
        try {
            return interfaceManager.isActive(operation);
        } catch (InterfaceException e) {
            throw new SdkException(e.getResponse(), "Error while check if the interface is activated", e);
        }
    }

    @Override
    public void setCardMode(Card card, CardModeType type, boolean defaultMode) throws SdkException {
        try {
            fileManager.setFileMode(card, type, defaultMode);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while setting file default mode to file " + card, status);
        }
    }

    @Override
    public Card resolveCard(CardIdentifier identifier) throws SdkException {
        try {
            return fileManager.getFileByName(identifier);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error getting file with filename " + identifier, status);
        }
    }

    @Override
    public void close() {
        eventDispatcher.reset();
    }

    @Override
    public void setDebug(boolean enable) {
        interfaceManager.setDebugMode(enable);
    }

    public void resendDeviceInfos() throws SdkException {
        sendDeviceInfos(getCurrentRecord());
    }

    @Override
    public String deriveKey(String challenge) throws SdkException {
        try {
            return plugin.transceive(challenge);
        } catch (Exception e) {
            throw new SdkException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while communicate with the plugin", e),"Error while communicate with the plugin");
        }
    }

    @Override
    public void setToken(String token) {
        try {
            if (this.registrationPending) {
                backend.submitCode(token);
            } else {
                onConfirmationFailed(CoreUtils.createError(ErrorCode.GENERAL_ERROR, "no pending registration"));
            }
        } catch (BackendException e) {
            onConfirmationFailed(e.getResponse());
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }


    @Override
    public void unregister() {
        try {
            if (isReady()) {
                backend.unregister();
            } else {
                // An unregistered SDK reports SDK_NOT_REGISTERED through onUnregistered instead of
                // connecting.
                onUnregistered(CoreUtils.createError(ErrorCode.SDK_NOT_REGISTERED, "not registered"));
            }
        } catch (SdkException | BackendException e) {
            // A failure to start the backend call is reported the same way as a backend result.
            onUnregistered(e.getResponse());
        }
    }

    @Override
    public void onUnregistered(Response error) {
        // Local data is wiped when the backend confirms or reports a remote error; other results
        // only notify the listeners.
        if (error.isSuccess() || error.getResultType() == Response.ResultType.BACKEND_REMOTE_ERROR) {
            try {
                cleanUp();
            } catch (SdkException e) {
                // a failed clean up does not block the notification
            }
        }
        // Listeners are notified on every path, after any clean-up.
        eventDispatcher.notifyUnregistered(error);
    }

    /**
     * Called by synchronize after a backend update has started.
     */
    public void notifyCallbacks() {
        eventDispatcher.notifyReady();
    }

    @Override
    public void markLcMessagesPending() throws SdkException {
        try {
            messageQueue.markPending();
        } catch (MessageQueueException e) {
            throw new SdkException(e.getResponse(), "Error while mark LC messages pending");
        }
    }

    /**
     * Device infos are flushed first, ignoring send errors. After that, at most one backend update
     * is started at a time, and updateInProgress is cleared only by onSynchronized.
     */
    @Override
    public void synchronize() {
        // The outer try catches only BackendException from starting the update; device info errors
        // are caught just below.
        try {
            try {
                deviceInfoManager.sendToBackend();
            } catch (DeviceInfoException e) {
                //ignore
            }
            // The device info flush above still runs even when this returns early.
            if (updateInProgress) {
                return;
            }
            // Example: checkMetaData found an unresolved file, so this call sends a forced update
            // and clears the request; if onSynchronized then reports failure, the request is set
            // again for the next call.
            if (pendingRestart){
                forceFullUpdate=true;
                pendingRestart=false;
            }
            // Set before the backend call, so a synchronize made during that call returns early.
            updateInProgress = true;
            backend.synchronize(forceFullUpdate);
            notifyCallbacks();
        } catch (BackendException e) {
            // A start failure goes through onSynchronized, so the in-progress flag is reset and
            // listeners still get a synchronized result.
            onSynchronized(e.getResponse());
        }
    }

    /**
     * Resets only the device info manager; stored registration data is kept.
     */
    public void clearSession() {
        deviceInfoManager.reset();
    }

    @Override
    public void handleFileUpdate(KeyListener update) throws SdkException {
        try {
            fileManager.handleServerUpdate(update);
        } catch (Status status) {
            // Kept for getStatus before the exception is thrown to the caller.
            lastFileError = status;
            throw new SdkException(status.getResponse(), "Error while handling file update from server");
        }
    }

    @Override
    public void storeCard(Card card) throws SdkException {
        try {
            storage.storeCard(card);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while storing file " + card, e);
        }
    }

    @Override
    public RecordHandle getRecordHandle() throws SdkException {
        try {
            return deviceInfoManager.loadRecord();
        } catch (DeviceInfoException e) {
            throw new SdkException(e.getResponse(), "Error while retrieving device infos", e);
        }
    }

    /**
     * Runs in order: files, interfaces, memory flags, plugin, storage, then config info. An
     * exception stops the sequence, and the steps already done stay done.
     */
    public void cleanUp() throws SdkException {
        try {
            fileManager.clearFiles();
            interfaceManager.reset();
            registered = false;
            deviceData = "";
            plugin.clear();
            storage.clearStorage();
            // The config info is read again from storage after the wipe and written back.
            storage.setConfigInfo(storage.getStoredConfigInfo());
        } catch (StorageException | PluginException e) {
            throw new SdkException(e.getResponse(), "Error while clean up", e);
        }
    }

    @Override
    public KeyPair getKeyPair() throws SdkException {
        try {
            return storage.getStoredInterfaces();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while the supported interfaces from storage", e);
        }
    }

    @Override
    public void onCardTransaction(long id, AccessMode mode, OperationCallback operation) {
        eventDispatcher.notifyCardEvent(id, mode, operation);
    }

    @Override
    public void onRegistrationFailed(Response error) {
        // Ends the pending registration. getSerial throws from here on until onRegistrationStarted
        // sets a new token.
        registrationPending = false;
        pendingToken=null;
        eventDispatcher.notifyRegistered(error);
    }

    /**
     * Loading settings from persistent storage and configuring plugin
     *
     * @throws SdkException
     */
    public void configurePlugin() throws SdkException {
        // Power level and RSSI are read from storage every time, but each is sent to the plugin
        // only when BLE is enabled; the SDK version is always sent.
        try {
            //set power level
            PowerLevel bleSignalStrength = storage.getStoredPowerLevel();
            if (interfaceManager.isEnabled(OperationCallback.BLE)) {
                plugin.setConfigValue(ConfigKey.POWER_LEVEL, bleSignalStrength.toString());
            }
            int rssi = storage.getStoredRssi();
            if (interfaceManager.isEnabled(OperationCallback.BLE)) {
                plugin.setConfigValue(ConfigKey.RSSI, Integer.toString(rssi));
            }
            plugin.setConfigValue(ConfigKey.SDK_VERSION, getSdkVersionBase64());
        } catch (PluginException | StorageException | InterfaceException e) {
            throw new SdkException(e.getResponse(), "Error while configure plugin", e);
        }
    }

    @Override
    public String getDeviceData() {
        // Returns the device data string held in memory. It is reset by cleanUp and when no
        // registration is stored. queueLcMessage passes it with each queued message.
        return deviceData;
    }

    public void configureDeviceId() throws SdkException {
        // Sends the stored device id to the plugin; loadStoredState and storeRegistration call
        // this after loading or storing registration data.
        try {
            plugin.setConfigValue(ConfigKey.DEVICE_ID, getStoredDeviceId());
        } catch (PluginException e) {
            throw new SdkException(e.getResponse(), "Error while configure plugin", e);
        }
    }

    @Override
    public RecordHandle getCurrentRecord() throws SdkException {
        try {
            return deviceInfoManager.getCurrentRecord();
        } catch (DeviceInfoException e) {
            throw new SdkException(e.getResponse(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public int removePendingLcMessages() throws SdkException {
        try {
            return storage.removePendingMessages();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while remove pending lc messages");
        }
    }

    public String getStoredDeviceId() throws SdkException {
        try {
            return storage.getStoredDeviceId();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public ArrayList<Card> listAllCards() throws SdkException {
        try {
            return storage.getStoredCards();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while loading files from storage", e);
        }
    }

    public String getStoredDeviceData() throws SdkException {
        try {
            return storage.getStoredDeviceData();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public Settings getSettings() throws SdkException {
        try {
            return storage.getStoredOsType();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while getting OsType from storage", e);
        }
    }

    /**
     * Asks storage, unlike isReady, which returns the in-memory flag.
     */
    public boolean isStoredRegistered() throws SdkException {
        try {
            return storage.hasStoredRegistration();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public String getSdkVersion() {
        return "2.4.4.0";
    }

    public String getSdkVersionBase64() throws SdkException {
        try {
            return CoreUtils.encodeIp(getSdkVersion());
        } catch (ConversionException e) {
            throw new SdkException(e.getResponse(), "Error while converting sdk version to base64", e);
        }
    }

    @Override
    public void setBleOutputPower(Priority priority) throws SdkException {
        PowerLevel powerLevel;
        switch (priority) {
            case HIGH:
                powerLevel = PowerLevel.high;
                break;
            case MEDIUM:
                powerLevel = PowerLevel.medium;
                break;
            case LOW:
                powerLevel = PowerLevel.low;
                break;
            case ULTRALOW:
                powerLevel = PowerLevel.ultralow;
                break;
            default:
                throw new SdkException(CoreUtils.createError(ErrorCode.WRONG_PARAMETER, "Unknown value " + priority), "Error while setting BLE output power");
        }
        try {
            // Storage is written first, so a plugin failure afterwards leaves the new level
            // stored; the plugin is updated only when BLE is enabled.
            storage.setPowerLevel(powerLevel);
            if (interfaceManager.isEnabled(OperationCallback.BLE)) {
                plugin.setConfigValue(ConfigKey.POWER_LEVEL, powerLevel.toString());
            }
        } catch (PluginException | StorageException | InterfaceException e) {
            throw new SdkException(e.getResponse(), "Error while setting BLE output power", e);
        }
    }

    @Override
    public void sendLcMessage(byte[] message, DataCallback callback, OperationCallback operation) throws SdkException {
        try {
            plugin.sendLcMessage(message, callback, operation);
        } catch (PluginException e) {
            // A full LC message queue keeps the plugin's own response so callers can tell it
            // apart; every other plugin error becomes GENERAL_ERROR.
            Response response = ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == e.getResponse().getError().getCode()
                    ? e.getResponse()
                    : CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while sending message", e);
            throw new SdkException(response, "Error while sending message", e);
        }
    }

    @Override
    public void onRegistrationConfirmed(Response error, String tag) throws SdkException {
        try {
            // The argument is stored as session data. pendingToken, set by onRegistrationStarted, is
            // stored as device data. The plugin's interfaces are stored as supported and the
            // caller's as registered.
            storeRegistration(registrationId, pendingToken, pendingPushToken, pendingPreferences, pendingSupportedInterfaces, pendingInterfaces, tag);
            pendingToken = null;
            pendingInterfaces = null;
            pendingSupportedInterfaces = null;
            registrationPending = false;
        } catch (SdkException e) {
            error = e.getResponse();
            throw new SdkException(e.getResponse(),"Error while finishing registration", e);
        } finally {
            eventDispatcher.notifyRegistrationStatus(error);
        }
    }

    @Override
    public void onRegistrationStarted(Response error, String tag) {
        // Keeps the tag for onRegistrationConfirmed and getSerial, and lets setToken submit codes.
        registrationPending = true;
        pendingToken = tag;
        eventDispatcher.notifyRegistered(error);
    }

    @Override
    public void clearPendingLcMessages() throws SdkException {
        try {
            messageQueue.clearPending();
        } catch (MessageQueueException e) {
            throw new SdkException(e.getResponse(), "Error while remove pending Lc Messages");
        }
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        eventDispatcher.addTransportListener(errorListener);
    }

    @Override
    public JSONArray loadPendingLcMessages() throws SdkException {
        try {
            return storage.getPendingLcMessages();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while fetch pending LC Message");
        }
    }

    public void loadFiles() throws SdkException {
        // loadStoredState calls this before checkMetaData and checkFiles, which both read the
        // loaded files.
        try {
            fileManager.loadFromStorage();
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while loading files from storage", status);
        }
    }

    @Override
    public String getStoredSdkVersion() throws SdkException {
        try {
            return storage.getStoredSdkVersion();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while getting the SDK version from storage", e);
        }
    }

    public void loadSettings() throws SdkException {
        // Replaces the in-memory mobileAppId with the stored one.
        try {
            mobileAppId = storage.getStoredMobileAppId();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while loading settings from storage", e);
        }
    }

    @Override
    public boolean isRunning() {
        return interfaceManager.isRunning();
    }

    @Override
    public ConfigInfo getInfo() {
        return storage.getStoredConfigInfo();
    }

    /**
     * Getting stored state from persistent storage
     *
     * @throws SdkException
     */
    private void loadStoredState() throws SdkException {
        // Order matters: files must be loaded before checkMetaData and checkFiles compare them
        // with the plugin, and the device id is sent after the stored data is loaded.
        if (isStoredRegistered()) {
            this.registered = true;
            deviceData = getStoredDeviceData();
            loadSettings();
            loadFiles();
            try {
                // The message counter is reset each time a stored registration is loaded.
                messageQueue.resetCounter();
            } catch (MessageQueueException e) {
                throw new SdkException(e.getResponse(), "Error while setting lc Message counter");
            }
            configureDeviceId();
            checkMetaData();
            checkFiles();
        } else {
            // Without a stored registration only the flag and the device data are reset;
            // mobileAppId and loaded files are left unchanged.
            this.registered = false;
            deviceData = "";
        }
    }

    public void storeMobileAppId(long id) throws SdkException {
        try {
            // Once registered, the id is not overwritten. Example: initialize with id 42 on a
            // registered SDK keeps the stored id, while registrationId still becomes 42.
            if (!isReady()) {
                storage.setMobileAppId(id);
                mobileAppId = id;
            }
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error storing mobile app id", e);
        }
    }

    @Override
    public void acquireOperationLock() throws SdkException {
        try{
            // Takes the single permit, waiting at most 5000 ms. releaseOperationLock releases it, so
            // each successful call must be paired with one releaseOperationLock. An interrupt while
            // waiting is also reported as GENERAL_ERROR.
            if(!operationLock.tryAcquire(5000,TimeUnit.MILLISECONDS)){
                throw new SdkException(CoreUtils.createError(ErrorCode.GENERAL_ERROR, "Error"), "Error while acquire lock for plugin operation ");
            }
        }catch (Exception e){
            throw new SdkException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e), "Error while acquire lock for plugin operation ", e);
        }
    }

    public void configureBackend(String appId, String apiKey, String endpoint) throws SdkException {
        // The URL is set first because getCertificates reads the host from backend.getBaseUrl to
        // choose the certificate set.
        try {
            backend.setBaseUrl(endpoint);
            backend.setCertificates(sdkEnabled,getCertificates());
            backend.setAppId(appId);
            backend.setApiKey(apiKey);
        } catch (BackendException e) {
            throw new SdkException(e.getResponse(), "Error while configure backend", e);
        }
    }

    @Override
    public void releaseOperationLock() {
        operationLock.release();
    }

    @Override
    public void removeCard(Card card) throws SdkException {
        try {
            storage.removeCard(card);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while removing file " + card, e);
        }
    }

    public void storeOsType(Settings osType) throws SdkException {
        try {
            storage.setOsType(osType);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while setting OsType to storage", e);
        }
    }

    public void storeSecurityCategory(ConfigInfo category) throws SdkException {
        try {
            storage.setSecurityCategory(category);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error getting security category", e);
        }
    }

    @Override
    public List<FileRecord> listCardsByQuery(CardQuery query) throws SdkException {
        try {
            return fileManager.queryFiles(query);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while getting files", status);
        }
    }

    @Override
    public void setRssiThreshold(int level) throws SdkException {
        // Accepts the signed byte range: -128 and 127 pass, 128 fails. Unlike setBleOutputPower,
        // the plugin is updated whether or not BLE is enabled.
        if (level > 127 || level < -128) {
            throw new SdkException(CoreUtils.createError(ErrorCode.WRONG_PARAMETER, "RSSI out of range"), "Error while setting RSSI threshold");
        }
        try {
            // Storage is written before the plugin, so a plugin failure leaves the new threshold
            // stored.
            storage.setRssi(level);
            plugin.setConfigValue(ConfigKey.RSSI, Integer.toString(level));
        } catch (PluginException | StorageException e) {
            throw new SdkException(e.getResponse(), "Error while setting RSSI threshold", e);
        }
    }

    @Override
    public void onMobileTransaction(long id, AccessMode mode, OperationCallback operation) {
        eventDispatcher.notifyMobileTransaction(id, mode, operation);
    }

    @Override
    public void updateFileState(Card card) throws SdkException {
        try {
            plugin.setFileState(card);
        } catch (PluginException e) {
            throw new SdkException(e.getResponse(), "Error while setting file state " + card, e);
        }
    }

    @Override
    public Card getCardByDefinitionId(FileDefinitionId definitionId) throws SdkException {
        try {
            return fileManager.getFileByDefinitionId(definitionId);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error getting file with file definition id " + definitionId, status);
        }
    }

    @Override
    public void onDataReceived(byte[] data, OperationCallback operation) {
        eventDispatcher.notifyResponse(data, operation);
    }

    @Override
    public void startRegistration(String identifier, String pushToken, Preferences preferences, KeyPair interfaces, RegistrationParams params) {
        try {
            // Pending values are kept before the backend call so onRegistrationConfirmed can store
            // them later. pendingSupportedInterfaces comes from the plugin, not the caller. Any
            // failure is reported through onRegistrationFailed, which clears the pending
            // registration.
            pendingInterfaces = interfaces;
            pendingSupportedInterfaces = getSupportedInterfaces();
            pendingPushToken = pushToken;
            pendingPreferences = preferences;
            // registrationId is the id from the latest initialize, or 0 if initialize has not
            // finished.
            backend.register(registrationId, pushToken, preferences, identifier, pendingSupportedInterfaces, params);
        } catch (SdkException | BackendException e) {
            onRegistrationFailed(e.getResponse());
        }
    }

    @Override
    public Card getCard(CryptoParams params) throws SdkException {
        try {
            return fileManager.getFile(params);
        } catch (Status status) {
            throw new SdkException(status.getResponse(), "Error while getting file " + params, status);
        }
    }

    @Override
    public void onCardAdded(Card card) {
        eventDispatcher.notifyCardAdded(card);
    }

    @Override
    public void onCardRead(Card card, OperationCallback operation, long id, long value) {
        eventDispatcher.notifyCardRead(card, operation, id, value);
    }

    @Override
    public void storeLcMessage(LcMessage message) throws SdkException {
        try {
            storage.storeLcMessage(message);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while store LC Message");
        }
    }

    @Override
    public void setEventListener(EventListener listener) {
        eventDispatcher.addStateListener(listener);
    }

    @Override
    public void setAuthListener(AuthListener listener) {
        eventDispatcher.addAuthListener(listener);
    }

    @Override
    public void onCardFinished(Card card, OperationCallback operation, long id, long value) {
        eventDispatcher.notifyCardFinished(card, operation, id, value);
    }

    @Override
    public int markLcMessagePending(int index) throws SdkException {
        try {
            return storage.markLcMessagePending(index);
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while mark LC Message as pending");
        }
    }

    @Override
    public void uploadDeviceInfos(RecordHandle recordHandle) throws SdkException {
        // Set before the upload and cleared only by onDeviceInfosUploaded, also when the upload
        // throws. Until then sendDeviceInfos only queues records.
        sendingDeviceInfo = true;
        try {
            backend.uploadDeviceInfos(recordHandle);
        } catch (BackendException e) {
            throw new SdkException(e.getResponse(), "Error while send device infos to backend");
        }
    }

    @Override
    public void onCardData(CardEvent event, Card card, OperationCallback operation, long id, long value) {
        eventDispatcher.notifyCardData(event, card, operation, id, value);
    }

    @Override
    public void onCardUpdated(CardEvent event, Card card, OperationCallback operation, long id, long value) {
        eventDispatcher.notifyCardUpdated(event, card, operation, id, value);
    }

    @Override
    public void create() throws SdkException {
        // Builds the managers and the backend. This must run before initialize, which uses
        // interfaceManager, and before any event or file call.
        try {
            eventDispatcher = new EventDispatcher(this);
            fileManager = new FileManager(this);
            interfaceManager = new InterfaceManager(this);
            deviceInfoManager = new DeviceInfoManager(this);
            messageQueue = new MessageQueue(this);
            backend = new BackendImpl();
            backend.setListener(this);
            backend.setSdkVersion(getSdkVersion());
        } catch (BackendException e) {
            throw new SdkException(e.getResponse(), "Error while initialize the SDK", e);
        }
    }

    /**
     * The plugin and storage setup runs only on the first successful call. create and
     * attachContext must come first: PluginImpl and Storage take appContext, and interfaceManager is
     * built in create. This method is synchronized with attachContext and isInitialized.
     */
    @Override
    public synchronized void initialize(long id, String appId, String apiKey, String endpoint) throws SdkException {
        try {
            if (!initialized) {
                // Order matters here. The plugin is initialized before getSupportedInterfaces queries
                // it, and storage is loaded before its config info is read. configurePlugin runs
                // before loadStoredState, so power, RSSI and version are set before stored files
                // are checked against the plugin. The plugin is started last.
                plugin = new PluginImpl(appContext);
                plugin.setListener(this);
                plugin.initialize();
                interfaceManager.setSupportedInterfaces(getSupportedInterfaces());
                storage = new Storage(appContext, this);
                storage.load();
                ConfigInfo category = storage.getStoredConfigInfo();
                plugin.setSecurityCategory(category);
                configurePlugin();
                loadStoredState();
                plugin.start();
            }
            // Runs on every call, so a later initialize can switch the app id, API key or
            // endpoint.
            configureBackend(appId, apiKey, endpoint);
            if (!initialized) {
                // After a migration with the given id, a stored registration is completed with
                // primary interfaces only and its device infos are sent.
                if (storage.needsMigration()) {
                    storage.migrate(id);
                    if (isStoredRegistered()) {
                        completeRegistration(new KeyPair(true, false));
                    }
                } else {
                    // Without migration the id is stored only while not registered; a registered
                    // SDK then resends a pending record if storage has one, otherwise its current
                    // record.
                    storeMobileAppId(id);
                    if (isReady()) {
                        if (storage.hasPendingRecord()) {
                            sendDeviceInfoUpdate();
                        } else {
                            resendDeviceInfos();
                        }
                    }
                }
            }
            // initialized is set only when every step succeeded, so a failed first pass runs the
            // whole setup again on the next call, building a new plugin and storage.
            registrationId = id;
            initialized = true;
        } catch (PluginException | StorageException e) {
            throw new SdkException(e.getResponse(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public String getPushToken() throws SdkException {
        try {
            return storage.getStoredPushToken();
        } catch (StorageException e) {
            throw new SdkException(e.getResponse(), "Error while getting push token", e);
        }
    }
}
