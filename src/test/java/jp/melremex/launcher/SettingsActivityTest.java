/*
 * Tests SettingsActivity under Robolectric by launching it, acting on its list or its activity
 * result, and then reading two kinds of state: the default shared preferences, and the launcher
 * rows that TestSupport queries from the content provider. Each test starts the activity with
 * launch(), so its creation work has finished before anything is checked. Any preference a test
 * needs before launch is written first through the same prefs store.
 */
package jp.melremex.launcher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static jp.melremex.launcher.TestSupport.row;
import static jp.melremex.launcher.TestSupport.rowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit builds a new instance for each test method, so this is read from the application of
     * the running test, and values the activity stores show up here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    private SettingsActivity launch() {
        // setup() runs create, start and resume, so the defaults that the first launch writes are
        // already in the provider when the test reads them.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void firstLaunchStoresDefaultCellsAndGestures() {
        // Installed before launch because the defaults are written during creation: the test
        // expects a cell only for an installed app, so (1,1,1) holds Chrome while (1,3,1) stays
        // empty.
        installApp("com.android.chrome", "Chrome");
        SettingsActivity activity = launch();

        assertNotNull(activity.findPreference("is_running"));
        assertEquals("Chrome", row(1, 1, 1).getAsString("title"));
        assertNull("gmail is not installed", row(1, 3, 1));
        assertEquals("Recent apps", row(1, 2, 3).getAsString("title"));
        // Cells (1,3,3) and (1,4,3) are both expected to hold itemType 3.
        assertEquals(3, (int) row(1, 3, 3).getAsInteger("itemType"));
        assertEquals(3, (int) row(1, 4, 3).getAsInteger("itemType"));
        // Chrome, this app, the recents key and two recent-app slots.
        assertEquals(5, rowCount(1));
        // Gesture rows are kept under negative launcher ids, one per hotspot from -1 to -8, with
        // 11 rows each.
        for (int hotspot = 1; hotspot <= 8; hotspot++) {
            assertEquals(11, rowCount(-hotspot));
        }
        ContentValues swipeRight = row(-1, 1, 0);
        assertTrue(swipeRight.getAsString("intent").contains("OPEN_LAUNCHER"));
        // The test expects the firsttime flag to be false once the first launch is done.
        assertFalse(prefs.getBoolean("firsttime", true));
    }

    @Test
    public void isRunningSwitchesTheServiceAndChangesRestartIt() {
        SettingsActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // Position 0 of the list is taken to be the is_running switch; one click turns it on and
        // starts MainService.
        activity.getListView().performItemClick(null, 0, 0);
        assertEquals(MainService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("is_running", false));

        // commit() writes at once, so while the service runs a change to another key restarts it
        // at once with "restart" set to that key's name.
        prefs.edit().putBoolean("show_toast", false).commit();
        Intent restart = shadow.getNextStartedService();
        assertEquals("show_toast", restart.getStringExtra("restart"));

        // A second click turns the switch off and stops the service; after that, a preference
        // change starts nothing.
        activity.getListView().performItemClick(null, 0, 0);
        assertEquals(MainService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        prefs.edit().putBoolean("show_toast", true).commit();
        assertNull("no restart while stopped", shadow.getNextStartedService());
    }

    @Test
    public void proCheckUnlocksNothingAndANotLicensedResultLocksAgain() {
        SettingsActivity activity = launch();
        // At launch no activity is started and pro_status is still 0.
        assertEquals(0, prefs.getInt("pro_status", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        prefs.edit().putBoolean("hotspot_state_3", true).putString("icon_pack_package_name", "com.example.icons").commit();
        // Request code 2 with RESULT_OK and certification 1 still clears the hotspot and icon-pack
        // settings and leaves pro_status at 0.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("certification", 1));
        assertFalse(prefs.getBoolean("hotspot_state_3", true));
        assertNull(prefs.getString("icon_pack_package_name", null));
        assertEquals(0, prefs.getInt("pro_status", 0));
    }

    @Test
    public void aProStatusLeftFromBeforeIsResetWithNoWaitDialogLeft() {
        // A pro_status of 1 stored before launch is reset to 0 during creation, hotspot_state_2 is
        // cleared, and no dialog is left showing.
        prefs.edit().putInt("pro_status", 1).putBoolean("hotspot_state_2", true).commit();
        launch();
        assertEquals(0, prefs.getInt("pro_status", 1));
        assertFalse(prefs.getBoolean("hotspot_state_2", true));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
