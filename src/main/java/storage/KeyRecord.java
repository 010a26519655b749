/*
 * Maps one lock key to a row of the keys table and back. insert and delete act on one record by
 * its id, while list, find and the bulk deletes act on the whole table. list and find share query,
 * which reads every column by name and orders rows by id.
 */
package storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One lock key in the keys table: its key data (basic and two extensions) and who may use it when. */
public class KeyRecord {

  static final String TABLE = "keys";
  static final String COL_ID = "_id";
  static final String COL_BASIC = "basic";
  static final String COL_EXT1 = "ext1";
  static final String COL_EXT2 = "ext2";
  static final String COL_NAME = "key_name";
  static final String COL_STAFF_CODE = "staff_code";
  static final String COL_STAFF_LEVEL = "staff_level";
  static final String COL_ROOM = "room";
  static final String COL_ROOM2 = "room2";
  static final String COL_POS = "pos";
  static final String COL_CHECK_IN = "check_in";
  static final String COL_CHECK_OUT = "check_out";

  /**
   * 0 on a new record and -1 after a failed insert; delete with either value matches no row, since
   * AUTOINCREMENT ids start at 1.
   */
  private long id;
  private final byte[] basic;
  private final byte[] ext1;
  private final byte[] ext2;
  private String keyName = "";
  /**
   * staffCode, staffLevel, room2 and pos have no setters, so a new record inserts 0 for them, and
   * only records read by query carry other values.
   */
  private int staffCode;
  private int staffLevel;
  private long room;
  private long room2;
  private int pos;
  /**
   * Epoch 0 by default, so a key saved without a check-out time is removed by the next
   * deleteCheckOutOver, since 0 is below any current time.
   */
  private Date checkIn = new Date(0);
  private Date checkOut = new Date(0);

  public KeyRecord(final byte[] basic, final byte[] ext1, final byte[] ext2) {
    // The arrays are kept as the caller passed them, without copying, so changing one before
    // insert changes what is written.
    this.basic = basic;
    this.ext1 = ext1;
    this.ext2 = ext2;
  }

  /** Inserts this key and takes its new row id, which it returns (-1 when the insert fails). */
  public long insert(final SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put(COL_BASIC, basic);
    values.put(COL_EXT1, ext1);
    values.put(COL_EXT2, ext2);
    // A null keyName set through setKeyName fails this insert against the NOT NULL column, so
    // insert returns -1.
    values.put(COL_NAME, keyName);
    values.put(COL_STAFF_CODE, staffCode);
    values.put(COL_STAFF_LEVEL, staffLevel);
    values.put(COL_ROOM, room);
    values.put(COL_ROOM2, room2);
    values.put(COL_POS, pos);
    // Times are stored as milliseconds since the epoch; a null checkIn or checkOut throws here.
    values.put(COL_CHECK_IN, checkIn.getTime());
    values.put(COL_CHECK_OUT, checkOut.getTime());
    id = db.insert(TABLE, null, values);
    return id;
  }

  /** Deletes this key's row. */
  public void delete(final SQLiteDatabase db) {
    db.delete(TABLE, COL_ID + " = ?", new String[] {String.valueOf(id)});
  }

  /** All keys, in the order they were added. */
  public static List<KeyRecord> list(final SQLiteDatabase db) {
    return query(db, null, null);
  }

  /** The key with this id, or null. */
  public static KeyRecord find(final SQLiteDatabase db, final long id) {
    List<KeyRecord> keys = query(db, COL_ID + " = ?", new String[] {String.valueOf(id)});
    // An empty result gives null; _id is unique, so at most one row matches.
    return keys.isEmpty() ? null : keys.get(0);
  }

  /** Deletes the keys whose check-out time has passed. */
  public static void deleteCheckOutOver(final SQLiteDatabase db) {
    // The bound text is compared as a number because the column has INTEGER affinity. For example,
    // a check-out of 1000 with the current time at 2000 is deleted, while a check-out equal to the
    // current time is kept.
    db.delete(TABLE, COL_CHECK_OUT + " < ?",
        new String[] {String.valueOf(System.currentTimeMillis())});
  }

  /** Deletes every key. */
  public static void deleteAll(final SQLiteDatabase db) {
    db.delete(TABLE, null, null);
  }

  private static List<KeyRecord> query(final SQLiteDatabase db, final String selection,
      final String[] args) {
    List<KeyRecord> keys = new ArrayList<>();
    // Try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a missing
    // column.
    try (Cursor c = db.query(TABLE, null, selection, args, null, null, COL_ID)) {
      while (c.moveToNext()) {
        KeyRecord key = new KeyRecord(c.getBlob(c.getColumnIndexOrThrow(COL_BASIC)),
            c.getBlob(c.getColumnIndexOrThrow(COL_EXT1)), c.getBlob(c.getColumnIndexOrThrow(COL_EXT2)));
        key.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
        key.keyName = c.getString(c.getColumnIndexOrThrow(COL_NAME));
        key.staffCode = c.getInt(c.getColumnIndexOrThrow(COL_STAFF_CODE));
        key.staffLevel = c.getInt(c.getColumnIndexOrThrow(COL_STAFF_LEVEL));
        key.room = c.getLong(c.getColumnIndexOrThrow(COL_ROOM));
        key.room2 = c.getLong(c.getColumnIndexOrThrow(COL_ROOM2));
        key.pos = c.getInt(c.getColumnIndexOrThrow(COL_POS));
        key.checkIn = new Date(c.getLong(c.getColumnIndexOrThrow(COL_CHECK_IN)));
        key.checkOut = new Date(c.getLong(c.getColumnIndexOrThrow(COL_CHECK_OUT)));
        keys.add(key);
      }
    }
    return keys;
  }

  public long getId() {
    return id;
  }

  public String getKeyName() {
    return keyName;
  }

  public void setKeyName(final String keyName) {
    this.keyName = keyName;
  }

  public int getStaffCode() {
    return staffCode;
  }

  public int getStaffLevel() {
    return staffLevel;
  }

  public long getRoom() {
    return room;
  }

  public void setRoom(final long room) {
    this.room = room;
  }

  public long getRoom2() {
    return room2;
  }

  public int getPos() {
    return pos;
  }

  public Date getCheckIn() {
    return checkIn;
  }

  public void setCheckIn(final Date checkIn) {
    this.checkIn = checkIn;
  }

  public Date getCheckOut() {
    return checkOut;
  }

  public void setCheckOut(final Date checkOut) {
    this.checkOut = checkOut;
  }
}
