package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Holds one shared helper each for the primary, secondary and tertiary database.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {



  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int versionOld, int versionNew) {

  }

  /**
   * Reads the shared static helper, so every instance returns the same primary database. Calling
   * this before getPrimary throws NullPointerException.
   */
  SQLiteDatabase primaryDatabase() {
    return primaryInstance.getWritableDatabase();
  }

  SQLiteDatabase secondaryDatabase() {
    return secondaryInstance.getWritableDatabase();
  }

  SQLiteDatabase tertiaryDatabase() {
    return tertiaryInstance.getWritableDatabase();
  }

  /**
   * One helper per slot for the whole process, created lazily by the getters below.
   */
  private static DatabaseHelper primaryInstance = null;

  private static DatabaseHelper secondaryInstance = null;

  private static DatabaseHelper tertiaryInstance = null;


  /**
   * Private, so helpers come only from the three synchronized getters. A null cursor factory
   * leaves SQLite its default cursors.
   */
  private DatabaseHelper(final Context context, final String dbName, final int dbVersion) {
    super(context, dbName, null, dbVersion);

  }

  /** Primary storage.
   *
   * @param context application context of storage
   * @param dbName database name
   * @param dbVersion database version
   * @return DatabaseHelper
   */
  public static synchronized DatabaseHelper getPrimary(final Context context, final String dbName
      , final int dbVersion) {
    // Only the first call's name and version take effect; later calls get the cached helper
    // whatever they pass.
    if (primaryInstance == null) {
      primaryInstance = new DatabaseHelper(context, dbName, dbVersion);
    }
    return primaryInstance;
  }

  /** Secondary storage.
   *
   * @param context application context of storage
   * @param dbName database name
   * @param dbVersion database version
   * @return DatabaseHelper
   */
  public static synchronized DatabaseHelper getSecondary(final Context context, final String dbName
      , final int dbVersion) {
    // Only the first call's name and version take effect; later calls get the cached helper.
    if (secondaryInstance == null) {
      secondaryInstance = new DatabaseHelper(context, dbName, dbVersion);
    }
    return secondaryInstance;
  }

  /** Tertiary storage.
   *
   * @param context application context of storage
   * @param dbName database name
   * @param dbVersion database version
   * @return DatabaseHelper
   */
  public static synchronized DatabaseHelper getTertiary(final Context context, final String dbName
      , final int dbVersion) {
    // Only the first call's name and version take effect; later calls get the cached helper.
    if (tertiaryInstance == null) {
      tertiaryInstance = new DatabaseHelper(context, dbName, dbVersion);
    }
    return tertiaryInstance;
  }


}
