/*
 * Opens the app's SQLite file of lock keys and creates its single table on first use. The columns
 * are named by KeyRecord's constants, so both sides stay in step.
 */
package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;

/** The app's keys database: one table of the lock keys that KeyRecord reads and writes. */
public class KeyDatabaseHelper extends SQLiteOpenHelper implements Closeable {

  private static final String DB_NAME = "keys.db";

  private static final int DB_VERSION = 1;

  public KeyDatabaseHelper(final Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Every column is NOT NULL. The blobs have no default, so an insert must supply them, while
    // text and number columns default to '' and 0. AUTOINCREMENT keeps ids rising and never
    // reused, which list relies on for insertion order.
    db.execSQL("CREATE TABLE " + KeyRecord.TABLE + " ("
        + KeyRecord.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KeyRecord.COL_BASIC + " BLOB NOT NULL, "
        + KeyRecord.COL_EXT1 + " BLOB NOT NULL, "
        + KeyRecord.COL_EXT2 + " BLOB NOT NULL, "
        + KeyRecord.COL_NAME + " TEXT NOT NULL DEFAULT '', "
        + KeyRecord.COL_STAFF_CODE + " INTEGER NOT NULL DEFAULT 0, "
        + KeyRecord.COL_STAFF_LEVEL + " INTEGER NOT NULL DEFAULT 0, "
        + KeyRecord.COL_ROOM + " INTEGER NOT NULL DEFAULT 0, "
        + KeyRecord.COL_ROOM2 + " INTEGER NOT NULL DEFAULT 0, "
        + KeyRecord.COL_POS + " INTEGER NOT NULL DEFAULT 0, "
        + KeyRecord.COL_CHECK_IN + " INTEGER NOT NULL DEFAULT 0, "
        + KeyRecord.COL_CHECK_OUT + " INTEGER NOT NULL DEFAULT 0)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {
  }
}
