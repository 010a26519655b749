/*
 * Holds device info in an object whose only setter is for a dirty flag; new records are built by
 * merging rather than by setting fields. merge overlays a partial update on a base record,
 * isComplete checks the required fields, and toJson gives the backend form, which toString reuses.
 * The dirty flag belongs to each instance, and merge does not carry it over.
 */
package model;

import common.ConfigInfo;
import common.KeyPair;

import data.Preferences;
import data.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/** A device info record: what the backend knows of this device. */
public class RecordHandle {
    private String deviceName;
    private String firmwareVersion;
    private String hash;
    private String sdkVersion;
    private Preferences preferences;
    private String pushToken;
    private KeyPair keyPair;
    private Settings osType;
    private ConfigInfo configInfo;
    /**
     * Each record starts clean, including the ones merge creates.
     */
    private boolean dirty;

    public RecordHandle(String deviceName, String firmwareVersion, String hash, String sdkVersion, Preferences preferences,
                        String pushToken, KeyPair keyPair, Settings osType, ConfigInfo configInfo) {
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.hash = hash;
        this.sdkVersion = sdkVersion;
        this.preferences = preferences;
        this.pushToken = pushToken;
        this.keyPair = keyPair;
        this.osType = osType;
        this.configInfo = configInfo;
    }

    /** A copy of base with every field that update holds set over it. */
    public static RecordHandle merge(RecordHandle base, RecordHandle update) {
        // Example: a base with name "A" and token "t" and an update with only name "B" give name
        // "B" and token "t"; a field cannot be cleared this way, since null means keep the base
        // value.
        return new RecordHandle(pick(update.deviceName, base.deviceName), pick(update.firmwareVersion, base.firmwareVersion),
                pick(update.hash, base.hash), pick(update.sdkVersion, base.sdkVersion), pick(update.preferences, base.preferences),
                pick(update.pushToken, base.pushToken), pick(update.keyPair, base.keyPair), pick(update.osType, base.osType),
                pick(update.configInfo, base.configInfo));
    }

    private static <T> T pick(T first, T second) {
        return first != null ? first : second;
    }

    /** Complete when it names the device, its system and its SDK version. */
    public boolean isComplete() {
        // Hash, preferences, push token, key pair and config info may all be null in a complete
        // record.
        return deviceName != null && firmwareVersion != null && sdkVersion != null && osType != null;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Android's org.json drops a key when put gets null, so absent fields are left out rather
        // than written as null; config info goes under securityCategory.
        o.put("deviceName", deviceName).put("firmwareVersion", firmwareVersion).put("hash", hash).put("sdkVersion", sdkVersion)
                .put("pushToken", pushToken).put("osType", osType).put("securityCategory", configInfo)
                .put("preferences", preferences);
        if (keyPair != null) {
            // The interface flags appear only with a key pair: primary as ble, secondary as hce.
            o.put("ble", keyPair.isPrimary()).put("hce", keyPair.isSecondary());
        }
        return o;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHash() {
        return hash;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public String getPushToken() {
        return pushToken;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Settings getOsType() {
        return osType;
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // Falls back to the default Object form if building the JSON fails.
            return super.toString();
        }
    }
}
