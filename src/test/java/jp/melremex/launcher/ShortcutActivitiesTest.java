/*
 * Tests the two shortcut activities. CreateShortcutActivity answers ACTION_CREATE_SHORTCUT with
 * list dialogs and returns a shortcut intent. DummyShortcutActivity receives that intent and
 * passes it on to a service. pick() opens the picker and clicks list items in turn, shortcut()
 * checks and unpacks what the picker returned, and the last test feeds such intents back into
 * DummyShortcutActivity.
 */
package jp.melremex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.common.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static jp.melremex.launcher.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivitiesTest {
    /**
     * The manifest must list CreateShortcutActivity first for ACTION_CREATE_SHORTCUT. Each index
     * clicks the latest dialog, so a second index lands in the list opened by the first click:
     * pick(0, 0) gives OPEN_LAUNCHER with launcher_id 1.
     */
    private static CreateShortcutActivity pick(int... items) {
        List<ResolveInfo> entries = app().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        assertEquals(CreateShortcutActivity.class.getName(), entries.get(0).activityInfo.name);
        CreateShortcutActivity activity = Robolectric.buildActivity(CreateShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        for (int item : items) {
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        }
        return activity;
    }

    private static Intent shortcut(Activity activity) {
        // Fails unless the picker finished with RESULT_OK, and the shortcut it returns inside
        // EXTRA_SHORTCUT_INTENT must point at DummyShortcutActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent target = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(DummyShortcutActivity.class.getName(), target.getComponent().getClassName());
        return target;
    }

    @Test
    public void eachFunctionReturnsAShortcutForDummyShortcutActivity() {
        // Item indexes map to actions and extras as given here: item 1 gives GLOBALACTION with
        // globalaction 1, item 2 gives HOME, item 11 gives globalaction 9, and item 9 gives time
        // -1.
        Intent back = shortcut(pick(1));
        assertEquals("jp.melremex.action.GLOBALACTION", back.getAction());
        assertEquals(1, back.getIntExtra("globalaction", 0));
        assertEquals("jp.melremex.action.HOME", shortcut(pick(2)).getAction());
        assertEquals(9, shortcut(pick(11)).getIntExtra("globalaction", 0));
        assertEquals(-1, shortcut(pick(9)).getIntExtra("time", 0));

        Intent launcher = shortcut(pick(0, 0));
        assertEquals("jp.melremex.action.OPEN_LAUNCHER", launcher.getAction());
        assertEquals(1, launcher.getIntExtra("launcher_id", 0));
    }

    @Test
    public void launchersTwoToEightAreRefusedWithoutPro() {
        // Item 1 of the second list, which is launcher 2, makes the picker cancel, show the
        // pro-only toast and finish.
        CreateShortcutActivity activity = pick(0, 1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app().getString(R.string.this_feature_is_for_pro), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aShortcutReachesItsServiceWithItsExtras() {
        // An OPEN_LAUNCHER shortcut goes to MainService, with the whole shortcut turned into a URI
        // string in the "intent" extra; DeviceUtils.parseIntentUri reads it back so launcher_id
        // can be checked.
        Intent shortcut = new Intent(app(), DummyShortcutActivity.class).setAction("jp.melremex.action.OPEN_LAUNCHER")
                .putExtra("launcher_id", 1);
        DummyShortcutActivity activity = Robolectric.buildActivity(DummyShortcutActivity.class, shortcut).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, DeviceUtils.parseIntentUri(service.getStringExtra("intent")).getIntExtra("launcher_id", 0));
        assertTrue(activity.isFinishing());

        // The same intent is reused with only its action and order changed: a RECENT_APP shortcut
        // goes to FunctionService instead, and order is carried as a plain extra.
        shortcut.setAction("jp.melremex.action.RECENT_APP").putExtra("order", 2);
        service = shadowOf(Robolectric.buildActivity(DummyShortcutActivity.class, shortcut).setup().get())
                .getNextStartedService();
        assertEquals(FunctionService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, service.getIntExtra("order", 0));
    }
}
