/*
 * Stand-in for the lock's BLE device library (a device, not rebuilt). The real library is given a
 * key of its own (its licence); this stand-in holds no valid key, so, as a licence check that can't
 * be had must, it refuses every request. Each refusal is answered as the library answers: the last
 * status is saved as the app's LockStatus (its error code the refusal, no lock having replied) and
 * reported by the ACTION_NOTIFY_APP broadcast (type, result code, key id) to this app. The result
 * code is this stand-in's own.
 */
package com.miwa.alv2core.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import storage.LockStatus;

public class BleClient {
  private static final String ACTION_NOTIFY_APP = "com.miwa.miwasppservice.action_notify";
  private static final int TYPE_AUTH = 100;
  private static final int TYPE_RECEIVE = 101;
  /** The library's key was not accepted. */
  private static final int RESULT_KEY_REFUSED = 0x30;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public BleClient(Context context, String apiKey) {
    this.context = context;
  }

  /** Would present key keyId to the lock; the answer comes back asynchronously. */
  public void startAuth(long keyId, int rssiConnect, int rssiAuth, int timeoutMillis) {
    handler.post(() -> refuse(TYPE_AUTH, keyId));
  }

  /** Would wait up to timeoutMillis for a key for room; the answer comes back asynchronously. */
  public void startReceiving(long room, int rssi, int timeoutMillis) {
    handler.post(() -> refuse(TYPE_RECEIVE, 0));
  }

  /** Drops whatever is under way; nothing more is reported for it. */
  public void stop() {
    handler.removeCallbacksAndMessages(null);
  }

  private void refuse(int type, long keyId) {
    new LockStatus(RESULT_KEY_REFUSED, 0, 0, 0, new Date(), 0).save(context);
    context.sendBroadcast(new Intent(ACTION_NOTIFY_APP).setPackage(context.getPackageName())
        .putExtra("ext_notify_type", type).putExtra("ext_result", RESULT_KEY_REFUSED)
        .putExtra("ext_key_id", keyId));
  }
}
