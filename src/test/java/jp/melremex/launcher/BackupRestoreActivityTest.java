/*
 * Robolectric tests of BackupRestoreActivity's backup and restore, and of ProgressView moving to a
 * new screen. Each test first clears the static ProgressView.instance, since that one view is
 * shared across activities and would otherwise carry over from an earlier test. Copies finish
 * asynchronously and report through a toast, which confirm waits for after clicking the dialog.
 */
package jp.melremex.launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import app.common.ProgressView;
import jp.melremex.library.util.BackupRestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static java.util.concurrent.TimeUnit.SECONDS;
import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /** Confirms the dialog, then waits for the copy and gives its toast. */
    private static String confirm() throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // work posted back from the copy runs and its toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Reset so the next confirm does not see this toast.
        ShadowToast.reset();
        return toast;
    }

    @Test
    public void backupAndRestoreAskForStorageAccessFirst() throws InterruptedException {
        ProgressView.instance = null;
        prefs.edit().putString("swipe_distance", "150").commit();
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();

        click(activity, activity.findPreference("backup"));
        // Without the storage permission, backup asks for it and shows no dialog yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the result handler directly with request code 1 and a grant, as the system would
        // after the user allows it, which opens the confirm dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Compares the toast's first five characters with the whole Success string, so this passes
        // only while that string is five characters long and opens the toast.
        assertEquals(app().getString(R.string.Success), confirm().substring(0, 5));
        File backup = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name));
        assertTrue(new File(backup, "preferences").isFile());
        assertTrue(new File(backup, ".nomedia").isFile());

        prefs.edit().putString("swipe_distance", "80").putBoolean("show_toast", false).commit();
        // The permission is already granted, so restore goes straight to its dialog.
        click(activity, activity.findPreference("restore"));
        assertEquals(app().getString(R.string.Success), confirm().substring(0, 5));
        assertEquals("150", prefs.getString("swipe_distance", null));
        // getBoolean with default true passes whether restore set show_toast back to true or
        // removed it.
        assertTrue(prefs.getBoolean("show_toast", true));
    }

    @Test
    public void restoreWithoutABackupSaysItFailed() throws InterruptedException {
        ProgressView.instance = null;
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        click(activity, activity.findPreference("restore"));
        assertTrue(confirm().startsWith(app().getString(R.string.Error_occurred)));
    }

    @Test
    public void aShowDuringTheFadeOutShowsTheProgressOnTheNewScreen() {
        ProgressView.instance = null;
        BackupRestoreActivity before = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        ProgressView.show(before);
        ShadowLooper.idleMainLooper(1, SECONDS);
        // A copy ends on one screen and the next starts on another while the progress fades out.
        ProgressView.hide();
        ProgressView.show(activity);
        ShadowLooper.idleMainLooper(1, SECONDS);
        // The shared view must have left the first screen's content, joined the second's, and be
        // visible instead of fading away.
        assertSame(activity.findViewById(android.R.id.content), ProgressView.instance.getParent());
        assertEquals(View.VISIBLE, ProgressView.instance.getVisibility());
    }
}
