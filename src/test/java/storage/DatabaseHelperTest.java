/*
 * Checks that DatabaseHelper's three slot getters return distinct helpers, each opened on its own
 * file. Any helper exposes all three slots' databases, and a later call to a getter returns the
 * first helper.
 */
package storage;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
  @Test
  public void eachSlotOpensItsOwnDatabaseAndKeepsItsHelper() {
    Context context = RuntimeEnvironment.getApplication();
    DatabaseHelper primary = DatabaseHelper.getPrimary(context, "primary.db", 1);
    DatabaseHelper secondary = DatabaseHelper.getSecondary(context, "secondary.db", 1);
    DatabaseHelper tertiary = DatabaseHelper.getTertiary(context, "tertiary.db", 1);
    assertNotSame(primary, secondary);
    assertNotSame(secondary, tertiary);

    assertTrue(primary.primaryDatabase().getPath().endsWith("primary.db"));
    assertTrue(primary.secondaryDatabase().getPath().endsWith("secondary.db"));
    assertTrue(primary.tertiaryDatabase().getPath().endsWith("tertiary.db"));
    assertTrue(primary.primaryDatabase().isOpen());

    // The same instances come back despite 'other.db' and version 2, so once a slot holds a
    // helper, later arguments are ignored.
    assertSame(primary, DatabaseHelper.getPrimary(context, "other.db", 2));
    assertSame(secondary, DatabaseHelper.getSecondary(context, "other.db", 2));
    assertSame(tertiary, DatabaseHelper.getTertiary(context, "other.db", 2));
  }
}
