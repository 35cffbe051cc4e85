/*
 * Robolectric tests of the launcher editor's grid preview for launcher 1. Setup stores a Mail app
 * cell at (1, 1) and a third-recent-app cell at (2, 1), then builds the activity and keeps its
 * TableLayout. The rows are the table's children, the cells are a row's children, and a cell's
 * second child is its label. Stored cells count from one and view positions from zero, so cell(0,
 * 0) shows the row stored at (1, 1). Touches are raw down/up events with a timed pause on the main
 * looper, which tells a tap from a long press.
 */
package jp.melremex.launcher;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import app.hotspot.launcher.LauncherShortcuts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static jp.melremex.launcher.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditLauncherActivityTest {
    private TableLayout grid;

    @Before
    public void open() {
        // The package is installed before the shortcut is stored, so the grid can show its label
        // "Mail".
        installApp("com.example.mail", "Mail");
        LauncherShortcuts.addAppShortcut(app(), 1, 1, 1, "com.example.mail");
        LauncherShortcuts.addRecentAppShortcut(app(), 1, 2, 1, 3);
        EditLauncherActivity activity = Robolectric.buildActivity(EditLauncherActivity.class,
                new Intent(app(), EditLauncherActivity.class).putExtra("launcher_id", 1)).setup().get();
        grid = activity.findViewById(R.id.TableLayout);
    }

    /**
     * Looks up a cell by zero-based column x and row y; y picks the row first because the table
     * holds rows as its children.
     */
    private ViewGroup cell(int x, int y) {
        return (ViewGroup) ((ViewGroup) grid.getChildAt(y)).getChildAt(x);
    }

    private static String label(ViewGroup cell) {
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }

    /**
     * Sends ACTION_DOWN, advances the main looper by holdMillis so a pending long-press callback
     * can run, then sends ACTION_UP at the same point. 0 gives a plain tap and 500 a long press.
     */
    private static void tap(View cell, long holdMillis) {
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(holdMillis, MILLISECONDS);
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void thePreviewShowsTheStoredCellsAndATapEditsOne() {
        assertEquals("Mail", label(cell(0, 0)));
        assertEquals(app().getString(R.string.recent3), label(cell(1, 0)));
        // An empty cell still has a label view, holding an empty string.
        assertEquals("", label(cell(2, 0)));

        // Tapping view cell (2, 1) opens the editor for stored cell (3, 2), the view position plus
        // one on each axis.
        tap(cell(2, 1), 0);
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(RegisterAppActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("launcher_id", 0));
        assertEquals(3, edit.getIntExtra("cell_x", 0));
        assertEquals(2, edit.getIntExtra("cell_y", 0));
    }

    @Test
    public void aLongPressThenATapSwapsTheTwoCellsEvenWithAnEmptyOne() {
        // A long press picks Mail up and the next tap swaps it with the recent-app cell, both in
        // the provider rows and in the redrawn preview.
        tap(cell(0, 0), 500);
        tap(cell(1, 0), 0);
        assertEquals("Recent 3rd App", row(1, 1, 1).getAsString("title"));
        assertEquals("Mail", row(1, 2, 1).getAsString("title"));
        assertEquals("Mail", label(cell(1, 0)));

        // Moving Mail from view (1, 0) to the empty view cell (3, 2) deletes its old row and
        // writes it at stored (4, 3). The emptied cell shows an empty label, and a tap that ends a
        // move starts no editor.
        tap(cell(1, 0), 500);
        tap(cell(3, 2), 0);
        assertNull(row(1, 2, 1));
        assertEquals("Mail", row(1, 4, 3).getAsString("title"));
        assertEquals("", label(cell(1, 0)));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aChangeOfColumnsRebuildsTheGrid() {
        // With nothing stored under cells_x_1 the grid has four columns.
        assertEquals(4, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        // Committing the preference alone rebuilds the grid, with no call on the activity, so the
        // activity reacts to this preference's change by itself; the row count stays at 3.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("cells_x_1", "5").commit();
        assertEquals(5, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(3, grid.getChildCount());
    }
}
