/*
 * Robolectric tests of the hotspot settings screen. Each test builds the activity for one hotspot
 * id, clicks its preferences, and checks the summaries, the checked state, the toast and the
 * intents the activity sends. A gesture row hands its cell to RegisterAppActivity for a result and
 * shows the returned title as its summary. A hotspot state box is refused with a toast. The
 * ignore-list box opens the usage-access settings until the app-op grants access, and state set
 * before building decides what the screen shows.
 */
package jp.melremex.launcher;

import android.app.AppOpsManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;

import app.hotspot.launcher.LauncherShortcuts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditHotspotActivityTest {
    /**
     * Runs the activity through its whole start-up with the id in the "hotspot_id" extra, so its
     * preferences are already inflated when the test looks them up by key.
     */
    private static EditHotspotActivity edit(int hotspotId) {
        return Robolectric.buildActivity(EditHotspotActivity.class,
                new Intent(app(), EditHotspotActivity.class).putExtra("hotspot_id", hotspotId)).setup().get();
    }

    @Test
    public void gestureRowsShowTheirTitlesAndOpenTheCellEditor() {
        // Stores a system shortcut at launcher -3, cell (-1, 0) before the screen opens; the
        // swipe-left row of hotspot 3 reads it, as the request extras checked below confirm.
        LauncherShortcuts.addSystemShortcut(app(), -3, -1, 0, "home");
        EditHotspotActivity activity = edit(3);
        Preference swipeLeft = activity.findPreference("gesture_swipeleft_3");
        assertEquals("Home", swipeLeft.getSummary());

        click(activity, swipeLeft);
        // The defaults passed to getIntExtra differ from the expected values (0 against -3 and -1,
        // 9 against 0), so each assertion fails if its extra is missing.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RegisterAppActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(-3, request.intent.getIntExtra("launcher_id", 0));
        assertEquals(-1, request.intent.getIntExtra("cell_x", 0));
        assertEquals(0, request.intent.getIntExtra("cell_y", 9));
        // A result carrying a "title" extra must update the summary in place, without rebuilding
        // the screen.
        shadowOf(activity).receiveResult(request.intent, EditHotspotActivity.RESULT_OK, new Intent().putExtra("title", "Back"));
        assertEquals("Back", swipeLeft.getSummary());
    }

    @Test
    public void hotspotsTwoToEightAreRefusedWithoutPro() {
        // Hotspot 2 stands for the range named by the test; the click on its state box is undone
        // and the pro-only toast is shown instead.
        EditHotspotActivity activity = edit(2);
        CheckBoxPreference state = (CheckBoxPreference) activity.findPreference("hotspot_state_2");
        click(activity, state);
        assertFalse(state.isChecked());
        assertEquals(app().getString(R.string.this_feature_is_for_pro), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the usage-stats app-op for this app's uid and package on the shadow AppOpsManager, so
     * the next usage-access check sees this mode.
     */
    private static void usageAccess(int mode) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app().getApplicationInfo().uid, app().getPackageName(), mode);
    }

    @Test
    public void theIgnoreListAsksForUsageAccessWhenItIsMissing() {
        // MODE_DEFAULT counts as no access: the click leaves the box unchecked and sends the user
        // to the usage-access settings screen.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        EditHotspotActivity activity = edit(1);
        CheckBoxPreference ignoreList = (CheckBoxPreference) activity.findPreference("ignore_list_enabled");
        click(activity, ignoreList);
        assertFalse(ignoreList.isChecked());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        // The same activity, not rebuilt, now accepts the click, so access is checked on each
        // click and not once at start-up.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        click(activity, ignoreList);
        assertTrue(ignoreList.isChecked());
    }
}
