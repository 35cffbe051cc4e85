/*
 * Tests of the launcher content provider through the app's ContentResolver, on a table where each
 * row is one cell of a launcher, keyed by launcherId, cellX and cellY. The first test inserts,
 * reads, updates and deletes rows both by row URI and by a selection on the table URI, checking
 * the counts and the stored data through TestSupport.row. The second checks that malformed or
 * unsupported URIs throw.
 */
package jp.melremex.launcher;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class LauncherProviderTest {
    private static final Uri LAUNCHER = Uri.parse("content://jp.melremex.launcher.launcherprovider/launcher");
    private final ContentResolver resolver = app().getContentResolver();

    /**
     * Every cell built here has launcher 1 and row 1, so cellX alone tells them apart in the
     * selections below.
     */
    private static ContentValues cell(int cellX, String title) {
        ContentValues values = new ContentValues();
        values.put("launcherId", 1);
        values.put("cellX", cellX);
        values.put("cellY", 1);
        values.put("title", title);
        return values;
    }

    @Test
    public void cellRowsAreWrittenAndReadBySelectionAndByRowId() {
        // insert returns the new row's URI, which the per-row query, update and delete below then
        // use.
        Uri mail = resolver.insert(LAUNCHER, cell(1, "Mail"));
        resolver.insert(LAUNCHER, cell(2, "Maps"));
        assertEquals("vnd.android.cursor.dir/launcher", resolver.getType(LAUNCHER));
        try (Cursor c = resolver.query(mail, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("Mail", c.getString(c.getColumnIndex("title")));
        }

        // Updates report how many rows changed: 1 for the row URI, 1 for the selection on cellX 2,
        // and 0 for a cell with no row.
        assertEquals(1, resolver.update(mail, cell(1, "Inbox"), null, null));
        assertEquals("Inbox", row(1, 1, 1).getAsString("title"));
        assertEquals(1, resolver.update(LAUNCHER, cell(2, "Atlas"), "cellX=?", new String[] {"2"}));
        assertEquals("Atlas", row(1, 2, 1).getAsString("title"));
        assertEquals(0, resolver.update(LAUNCHER, cell(3, "None"), "cellX=?", new String[] {"3"}));

        assertEquals(1, resolver.delete(mail, null, null));
        assertNull(row(1, 1, 1));
        assertEquals(1, resolver.delete(LAUNCHER, "cellX=?", new String[] {"2"}));
        // Once cell 4 has a row, a second insert for the same launcher and cell returns null and
        // adds no second row.
        assertNotNull(resolver.insert(LAUNCHER, cell(4, "A")));
        assertNull("a cell holds one row", resolver.insert(LAUNCHER, cell(4, "B")));
    }

    @Test
    public void aBadUriIsRefused() {
        Uri row = ContentUris.withAppendedId(LAUNCHER, 1);
        // A path below a row id is refused with IllegalArgumentException, as is an insert on a row
        // URI. A delete on a row URI that also carries a selection throws
        // UnsupportedOperationException, while the same delete with a null selection succeeded
        // above.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.withAppendedPath(row, "x"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, cell(1, "Mail")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(row, "cellX=?", new String[] {"1"}));
    }
}
