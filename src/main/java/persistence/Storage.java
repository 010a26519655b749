/*
 * Persists SDK state in one SQLite database with three tables: settings holds name and value text
 * pairs, files holds one JSON document per id, and lc_messages holds JSON rows with an
 * autoincrement index and a pending flag. load must run first, because it opens the database and
 * caches the config info; until then the database handle is null and every query fails with a
 * StorageException. Each typed setter writes a value's string form through put, and each getter
 * parses it back, with its own default when the row is absent. Database and JSON failures inside
 * the helpers are wrapped in one general StorageException.
 */
package persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import common.CardIdentifier;
import common.ConfigInfo;
import common.KeyPair;

import core.CoreUtils;
import core.MobileSdk;

import data.Card;
import data.FileDefinitionId;
import data.LcMessage;
import data.PowerLevel;
import data.Preferences;
import data.Settings;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import model.CardModeType;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.ApiResult.ErrorCode;
import sdk.FileStatus;

/**
 * The SDK's persistent state, in an SQLite database of the app: named settings, the files and
 * the LC message queue. A new SDK on the same context finds what an earlier one stored.
 */
public class Storage {
    /**
     * Written into a new database by onCreate and compared by needsMigration; a different stored
     * value means migrate must run.
     */
    private static final String FORMAT = "1";
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;
    /**
     * Cached by load and setConfigInfo so that getStoredConfigInfo needs no query; UNKNOWN until
     * load finds a stored value.
     */
    private ConfigInfo configInfo = ConfigInfo.UNKNOWN;

    public Storage(Context context, MobileSdk sdk) {
        // Schema version 1; onUpgrade does nothing.
        helper = new SQLiteOpenHelper(context, "core_sdk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
                d.execSQL("CREATE TABLE files (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
                // AUTOINCREMENT keeps indexes rising and never reuses them, so ordering by idx
                // gives insertion order; new rows start as not pending.
                d.execSQL("CREATE TABLE lc_messages (idx INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL, pending INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("INSERT INTO settings (name, value) VALUES ('format', ?)", new Object[]{FORMAT});
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    private static StorageException error(Exception e) {
        // Every database or JSON failure becomes the same GENERAL_ERROR, with the original
        // exception kept as its cause.
        return new StorageException(CoreUtils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Storage error", e));
    }

    public void load() throws StorageException {
        try {
            // Opens or creates the database; the first open runs onCreate.
            db = helper.getWritableDatabase();
            String stored = get("config_info");
            // A name that is not a ConfigInfo constant throws and is wrapped, leaving the cache
            // unchanged.
            configInfo = stored == null ? ConfigInfo.UNKNOWN : ConfigInfo.valueOf(stored);
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw error(e);
        }
    }

    private String get(String name) throws StorageException {
        try (Cursor c = db.rawQuery("SELECT value FROM settings WHERE name = ?", new String[]{name})) {
            // An absent name gives null, which the typed getters turn into their defaults.
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            throw error(e);
        }
    }

    private void put(String name, Object value) throws StorageException {
        try {
            // Null deletes the row, so the next get returns null and the getter's default applies.
            if (value == null) {
                db.delete("settings", "name = ?", new String[]{name});
            } else {
                ContentValues v = new ContentValues();
                v.put("name", name);
                v.put("value", value.toString());
                // REPLACE overwrites an existing row with the same name instead of failing on the
                // primary key.
                db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            throw error(e);
        }
    }

    private int delete(String table, String where, String... args) throws StorageException {
        try {
            // A null where clause deletes every row of the table; the return is the number of rows
            // deleted.
            return db.delete(table, where, args);
        } catch (Exception e) {
            throw error(e);
        }
    }

    /** No pinned certificates are kept: an empty array leaves the platform's trust store in charge. */
    public Certificate[] getCertificates() throws StorageException {
        return new Certificate[0];
    }

    public Certificate[] getTestCertificates() throws StorageException {
        return new Certificate[0];
    }

    public boolean needsMigration() throws StorageException {
        // A missing format row also counts as needing migration.
        return !FORMAT.equals(get("format"));
    }

    public void migrate(long mobileAppId) throws StorageException {
        // The id is written before the format, so if that write fails the format stays old and
        // needsMigration still reports true.
        setMobileAppId(mobileAppId);
        put("format", FORMAT);
    }

    /** Wipes every setting but the storage format, every file and every LC message. */
    public void clearStorage() throws StorageException {
        // Keeping the format row means a cleared store needs no migration afterwards.
        delete("settings", "name <> 'format'");
        delete("files", null);
        delete("lc_messages", null);
    }

    public ConfigInfo getStoredConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(ConfigInfo info) throws StorageException {
        // The cache changes only after the write succeeds; null removes the stored row and also
        // caches null.
        put("config_info", info);
        configInfo = info;
    }

    public ConfigInfo getStoredConfig() throws StorageException {
        String v = get("security_category");
        // Reads the security_category row, not the config_info row that load caches.
        return v == null ? null : ConfigInfo.valueOf(v);
    }

    public void setSecurityCategory(ConfigInfo category) throws StorageException {
        put("security_category", category);
    }

    public boolean hasStoredRegistration() throws StorageException {
        // parseBoolean gives false for an absent row, so no row means not registered.
        return Boolean.parseBoolean(get("registered"));
    }

    public void setStoredRegistered(boolean registered) throws StorageException {
        put("registered", registered);
    }

    public long getStoredMobileAppId() throws StorageException {
        String v = get("mobile_app_id");
        // 0 when never set.
        return v == null ? 0L : Long.parseLong(v);
    }

    public void setMobileAppId(long id) throws StorageException {
        put("mobile_app_id", id);
    }

    /** Device data of a new registration. */
    public void setMobileData(String data) throws StorageException {
        put("device_data", data);
    }

    public String getStoredDeviceData() throws StorageException {
        return get("device_data");
    }

    public void setSessionData(String data) throws StorageException {
        put("session_data", data);
    }

    /** The device id is the session data the backend gave at registration. */
    public String getStoredDeviceId() throws StorageException {
        return get("session_data");
    }

    public void setRegisteredInterfaces(KeyPair interfaces) throws StorageException {
        // Stored as two booleans joined by a comma, primary first, for example "true,false".
        put("registered_interfaces", interfaces.isPrimary() + "," + interfaces.isSecondary());
    }

    public void setSupportedInterfaces(KeyPair interfaces) throws StorageException {
        put("supported_interfaces", interfaces.isPrimary() + "," + interfaces.isSecondary());
    }

    public KeyPair getStoredInterfaces() throws StorageException {
        // Reads only the supported_interfaces row; "true,false" gives a KeyPair with primary true
        // and secondary false.
        String v = get("supported_interfaces");
        if (v == null) {
            return null;
        }
        String[] parts = v.split(",");
        return new KeyPair(Boolean.parseBoolean(parts[0]), Boolean.parseBoolean(parts[1]));
    }

    public boolean hasPendingRecord() throws StorageException {
        // False while no pending_record row exists.
        return Boolean.parseBoolean(get("pending_record"));
    }

    public void clearPendingRecord() throws StorageException {
        // Null removes the row rather than storing false.
        put("pending_record", null);
    }

    public void setDeviceName(String name) throws StorageException {
        put("device_name", name);
    }

    public String getStoredVersion() throws StorageException {
        // Returns the value setDeviceName stored under device_name.
        return get("device_name");
    }

    public void setFirmwareVersion(String version) throws StorageException {
        put("firmware_version", version);
    }

    public String getStoredFirmwareVersion() throws StorageException {
        return get("firmware_version");
    }

    public void setHash(String hash) throws StorageException {
        put("hash", hash);
    }

    public String getStoredHash() throws StorageException {
        return get("hash");
    }

    public void setSdkVersion(String version) throws StorageException {
        put("sdk_version", version);
    }

    public String getStoredSdkVersion() throws StorageException {
        return get("sdk_version");
    }

    public void setPreferences(Preferences preferences) throws StorageException {
        put("preferences", preferences);
    }

    public Preferences getStoredPreferences() throws StorageException {
        String v = get("preferences");
        return v == null ? null : Preferences.valueOf(v);
    }

    public void setPushToken(String token) throws StorageException {
        put("push_token", token);
    }

    public String getStoredPushToken() throws StorageException {
        return get("push_token");
    }

    public void setOsType(Settings osType) throws StorageException {
        put("os_type", osType);
    }

    public Settings getStoredOsType() throws StorageException {
        String v = get("os_type");
        return v == null ? null : Settings.valueOf(v);
    }

    public void setPowerLevel(PowerLevel level) throws StorageException {
        put("power_level", level);
    }

    public PowerLevel getStoredPowerLevel() throws StorageException {
        String v = get("power_level");
        // Defaults to medium when never set.
        return v == null ? PowerLevel.medium : PowerLevel.valueOf(v);
    }

    public void setRssi(int rssi) throws StorageException {
        put("rssi", rssi);
    }

    public int getStoredRssi() throws StorageException {
        String v = get("rssi");
        // Defaults to -128 when never set; setRssi stores the decimal text, for example "-70".
        return v == null ? -128 : Integer.parseInt(v);
    }

    public void storeCard(Card card) throws StorageException {
        try {
            // A null definition id leaves its key out of the JSON, which is why reading checks for
            // it; the data is Base64 without line breaks, and status and mode are stored by name.
            JSONObject o = new JSONObject().put("id", card.getId()).put("typeId", card.getCardId().getTypeId())
                    .put("number", card.getCardId().getNumber()).put("definitionId", card.getDefinitionId())
                    .put("status", card.getStatus().name()).put("properties", new JSONObject(card.getProperties()))
                    .put("data", Base64.encodeToString(card.getData(), Base64.NO_WRAP)).put("active", card.isActive())
                    .put("enabled", card.isEnabled()).put("mode", card.getMode().name()).put("defaultMode", card.isDefaultMode());
            ContentValues v = new ContentValues();
            v.put("id", card.getId());
            v.put("json", o.toString());
            // Storing a card with an existing id replaces the whole row.
            db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            throw error(e);
        }
    }

    public void removeCard(Card card) throws StorageException {
        delete("files", "id = ?", card.getId());
    }

    public ArrayList<Card> getStoredCards() throws StorageException {
        ArrayList<Card> cards = new ArrayList<>();
        // Ordered by id as text, so "10" sorts before "9".
        try (Cursor c = db.rawQuery("SELECT json FROM files ORDER BY id", null)) {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject(c.getString(0));
                // Read into a HashMap, so the stored property order is not kept.
                Map<String, String> properties = new HashMap<>();
                JSONObject p = o.getJSONObject("properties");
                for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, p.getString(key));
                }
                Card card = new Card(o.getString("id"), new CardIdentifier(o.getLong("typeId"), o.getLong("number")),
                        o.has("definitionId") ? new FileDefinitionId(o.getString("definitionId")) : null,
                        FileStatus.valueOf(o.getString("status")), properties, Base64.decode(o.getString("data"), Base64.NO_WRAP));
                card.setActive(o.getBoolean("active"));
                card.setEnabled(o.getBoolean("enabled"));
                card.setMode(CardModeType.valueOf(o.getString("mode")));
                card.setDefaultMode(o.getBoolean("defaultMode"));
                cards.add(card);
            }
        } catch (Exception e) {
            throw error(e);
        }
        return cards;
    }

    public void storeLcMessage(LcMessage message) throws StorageException {
        try {
            ContentValues v = new ContentValues();
            v.put("json", message.toJson().toString());
            // insertOrThrow raises on failure instead of returning -1, so every failed insert
            // becomes a StorageException.
            db.insertOrThrow("lc_messages", null, v);
        } catch (Exception e) {
            throw error(e);
        }
    }

    /** Marks the messages from the given index on pending; returns how many are pending. */
    public int markLcMessagePending(int index) throws StorageException {
        try {
            ContentValues v = new ContentValues();
            v.put("pending", 1);
            // Rows with idx at or above the index become pending; since indexes start at 1, an
            // index of 0 marks every row.
            db.update("lc_messages", v, "idx >= ?", new String[]{Integer.toString(index)});
        } catch (Exception e) {
            throw error(e);
        }
        // Counts all pending rows, earlier ones included: with rows 1 to 4, row 1 already pending
        // and marking from 3, it returns 3.
        return count("SELECT COUNT(*) FROM lc_messages WHERE pending = 1");
    }

    /** Removes the pending messages; returns how many were removed. */
    public int removePendingMessages() throws StorageException {
        // Messages that are not pending stay, keeping their indexes.
        return delete("lc_messages", "pending = 1");
    }

    public int getStoredLcMessageCounter() throws StorageException {
        // Counts every message, pending or not.
        return count("SELECT COUNT(*) FROM lc_messages");
    }

    private int count(String sql) throws StorageException {
        try (Cursor c = db.rawQuery(sql, null)) {
            // 0 if the query yields no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            throw error(e);
        }
    }

    public JSONArray getPendingLcMessages() throws StorageException {
        JSONArray pending = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT idx, json FROM lc_messages WHERE pending = 1 ORDER BY idx", null)) {
            while (c.moveToNext()) {
                // Each message's JSON gets its row index added under "index", in index order.
                pending.put(new JSONObject(c.getString(1)).put("index", c.getInt(0)));
            }
        } catch (Exception e) {
            throw error(e);
        }
        return pending;
    }
}
