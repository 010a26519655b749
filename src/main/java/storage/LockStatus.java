/*
 * Holds an immutable snapshot of a lock's last status and moves it to and from a private
 * SharedPreferences file under fixed keys. save writes all six values in one edit, replacing the
 * previous set. get rebuilds a snapshot and fills any missing key with 0, so an unsaved date reads
 * as epoch 0.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The last status a lock reported back (its error code, type, room, sp, the date and its battery),
 * kept in the app's own preferences. The lock's BLE library saves it after each exchange with a
 * lock; an error code of 0 means the lock reported no error.
 */
public class LockStatus {

  private static final String PREFS = "lock_status";

  private final int errorCode;
  private final int lockType;
  private final long room;
  private final int sp;
  private final Date date;
  private final int battery;

  public LockStatus(final int errorCode, final int lockType, final long room, final int sp,
      final Date date, final int battery) {
    this.errorCode = errorCode;
    this.lockType = lockType;
    this.room = room;
    this.sp = sp;
    this.date = date;
    this.battery = battery;
  }

  /** The stored status; before any is saved, one with error code 0. */
  public static LockStatus get(final Context context) {
    // MODE_PRIVATE keeps the file readable only by this app; the key strings here must match those
    // used in save.
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return new LockStatus(prefs.getInt("errorCode", 0), prefs.getInt("lockType", 0),
        prefs.getLong("room", 0), prefs.getInt("sp", 0), new Date(prefs.getLong("date", 0)),
        prefs.getInt("battery", 0));
  }

  /** Stores this status in place of the last one. */
  public void save(final Context context) {
    // apply updates the in-memory values at once and writes to disk in the background, so a get
    // right after sees the new status. A null date throws before anything is written.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putInt("errorCode", errorCode).putInt("lockType", lockType).putLong("room", room)
        .putInt("sp", sp).putLong("date", date.getTime()).putInt("battery", battery).apply();
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getLockType() {
    return lockType;
  }

  public long getRoom() {
    return room;
  }

  public int getSp() {
    return sp;
  }

  public Date getDate() {
    return date;
  }

  public int getBattery() {
    return battery;
  }
}
