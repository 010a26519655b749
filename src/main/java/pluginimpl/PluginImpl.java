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

import data.Card;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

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
 * reader device.
 */
public class PluginImpl implements Plugin {
    private static final String FILE_PREFIX = "file:";
    private final Context context;
    private final SharedPreferences files;
    private final Set<OperationCallback> active = EnumSet.noneOf(OperationCallback.class);
    private MobileSdk listener;
    private ReaderDevice device;

    public PluginImpl(Context context) {
        this.context = context;
        this.files = context.getSharedPreferences("pluginimpl.files", Context.MODE_PRIVATE);
    }

    private static PluginException error(ErrorCode code, String message) {
        return new PluginException(CoreUtils.createError(code, message));
    }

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
            device = ReaderDevice.connect(context.getPackageName());
        } catch (Exception e) {
            throw new PluginException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "reader not reachable", e));
        }
    }

    /** Reports the hardware state of each RF interface. */
    @Override
    public void start() throws PluginException {
        KeyPair supported = getSupportedInterfaces();
        listener.onOperationResult(OperationCallback.BLE, supported.isPrimary() ? HardwareStatus.HW_ENABLED : HardwareStatus.NOT_SUPPORTED);
        listener.onOperationResult(OperationCallback.HCE, supported.isSecondary() ? HardwareStatus.HW_ENABLED : HardwareStatus.NOT_SUPPORTED);
    }

    @Override
    public void clear() throws PluginException {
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
        List<CardIdentifier> ids = new ArrayList<>();
        for (String key : files.getAll().keySet()) {
            String[] parts = key.substring(FILE_PREFIX.length()).split(":");
            ids.add(new CardIdentifier(Long.parseLong(parts[0]), Long.parseLong(parts[1])));
        }
        return ids;
    }

    @Override
    public PluginFile readFile(CardIdentifier identifier) throws PluginException {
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
            files.edit().putString(key, Base64.encodeToString(card.getData(), Base64.NO_WRAP)).apply();
        } else {
            files.edit().remove(key).apply();
        }
    }

    /** Activates a supported interface; the reader then takes the LC messages it holds. */
    @Override
    public boolean activateInterface(long id, AccessMode mode, OperationCallback operation) throws PluginException {
        KeyPair supported = getSupportedInterfaces();
        if (!(operation == OperationCallback.BLE ? supported.isPrimary() : supported.isSecondary())) {
            return false;
        }
        active.add(operation);
        listener.onOperationResult(operation, HardwareStatus.ACTIVATED);
        deliver(operation);
        return true;
    }

    @Override
    public boolean deactivateInterface(long id, AccessMode mode, OperationCallback operation) {
        if (!active.remove(operation)) {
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
        if (active.contains(operation)) {
            deliver(operation);
        }
    }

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
}
