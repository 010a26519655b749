/*
 * Plays a caller of DatabaseHelper under Robolectric. It builds the primary, secondary and
 * tertiary helpers and writes one row through the primary database. It reads the row back by its
 * id, then asks for the primary helper again with another name and version, and prints whether the
 * same instance came back and which database it names.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example: plays a caller of DatabaseHelper and prints each input and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class StorageExample {
  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    System.out.println("input: DatabaseHelper.getPrimary(context, \"primary.db\", 1)");
    DatabaseHelper primary = DatabaseHelper.getPrimary(context, "primary.db", 1);
    System.out.println("helper of " + primary.getDatabaseName());
    System.out.println("input: DatabaseHelper.getSecondary(context, \"secondary.db\", 1)");
    DatabaseHelper secondary = DatabaseHelper.getSecondary(context, "secondary.db", 1);
    System.out.println("helper of " + secondary.getDatabaseName());
    System.out.println("input: DatabaseHelper.getTertiary(context, \"tertiary.db\", 1)");
    DatabaseHelper tertiary = DatabaseHelper.getTertiary(context, "tertiary.db", 1);
    System.out.println("helper of " + tertiary.getDatabaseName());

    SQLiteDatabase db = primary.primaryDatabase();
    String create = "CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY, text TEXT)";
    System.out.println("input: primaryDatabase().execSQL(\"" + create + "\")");
    db.execSQL(create);
    ContentValues row = new ContentValues();
    row.put("text", "hello");
    System.out.println("input: primaryDatabase().insert(\"notes\", " + row + ")");
    // insert returns the new row id, or -1 when the insert fails; on a fresh table with id INTEGER
    // PRIMARY KEY, the first row gets id 1.
    long id = db.insert("notes", null, row);
    System.out.println("row id: " + id);
    System.out.println("input: SELECT text FROM notes WHERE id = " + id);
    // The id is passed as a bound argument, not spliced into the SQL; if insert returned -1, the
    // query matches nothing and "no row" is printed.
    String[] args = {String.valueOf(id)};
    // try-with-resources closes the cursor even if reading it throws.
    try (Cursor cursor = db.rawQuery("SELECT text FROM notes WHERE id = ?", args)) {
      System.out.println("read back: " + (cursor.moveToFirst() ? cursor.getString(0) : "no row"));
    }

    System.out.println("input: DatabaseHelper.getPrimary(context, \"other.db\", 2)");
    // Another name and version on purpose: the printout shows whether getPrimary honours them or
    // hands back the helper it already made.
    DatabaseHelper again = DatabaseHelper.getPrimary(context, "other.db", 2);
    System.out.println("same helper as the first call: " + (again == primary)
        + ", of " + again.getDatabaseName());
  }
}
