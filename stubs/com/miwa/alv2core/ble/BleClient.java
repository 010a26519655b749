/*
 * Stand-in for the lock's BLE device library (a device, not rebuilt): one simulated lock in range.
 * Auth looks the key up in the app's keys database and the lock accepts it only inside its
 * check-in..check-out period; the lock's answer is saved as the app's LockStatus and reported, as
 * the library does, by the ACTION_NOTIFY_APP broadcast (type, result code, key id) to this app.
 * Receiving waits for a key that no sender here ever offers, so it reports a timeout. The result
 * codes are this stand-in's own.
 */
package com.miwa.alv2core.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import storage.KeyDatabaseHelper;
import storage.KeyRecord;
import storage.LockStatus;

public class BleClient {
  public static final String ACTION_NOTIFY_APP = "com.miwa.miwasppservice.action_notify";
  public static final int TYPE_AUTH = 100;
  public static final int TYPE_RECEIVE = 101;
  public static final int RESULT_OK = 0x00;
  public static final int RESULT_UNKNOWN_KEY = 0x11;
  public static final int RESULT_OUT_OF_PERIOD = 0x12;
  public static final int RESULT_TIMEOUT = 0x20;

  private static final int LOCK_TYPE = 1;
  private static final int LOCK_BATTERY = 100;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public BleClient(Context context, String apiKey) {
    this.context = context;
  }

  /** Presents key keyId to the lock; the lock's answer comes back asynchronously. */
  public void startAuth(long keyId, int rssiConnect, int rssiAuth, int timeoutMillis) {
    handler.post(() -> {
      KeyRecord key;
      try (KeyDatabaseHelper dbHelper = new KeyDatabaseHelper(context)) {
        key = KeyRecord.find(dbHelper.getReadableDatabase(), keyId);
      }
      long now = System.currentTimeMillis();
      int result = key == null ? RESULT_UNKNOWN_KEY
          : now < key.getCheckIn().getTime() || now > key.getCheckOut().getTime()
              ? RESULT_OUT_OF_PERIOD : RESULT_OK;
      new LockStatus(result, LOCK_TYPE, key == null ? 0 : key.getRoom(), 0, new Date(now),
          LOCK_BATTERY).save(context);
      notifyApp(TYPE_AUTH, result, keyId);
    });
  }

  /** Waits up to timeoutMillis for a key for room to be sent to this phone. */
  public void startReceiving(long room, int rssi, int timeoutMillis) {
    handler.postDelayed(() -> notifyApp(TYPE_RECEIVE, RESULT_TIMEOUT, 0), timeoutMillis);
  }

  /** Drops whatever is under way; nothing more is reported for it. */
  public void stop() {
    handler.removeCallbacksAndMessages(null);
  }

  private void notifyApp(int type, int result, long keyId) {
    context.sendBroadcast(new Intent(ACTION_NOTIFY_APP).setPackage(context.getPackageName())
        .putExtra("ext_notify_type", type).putExtra("ext_result", result)
        .putExtra("ext_key_id", keyId));
  }
}
