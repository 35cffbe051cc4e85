/*
 * Runs the pickers that supply a launcher cell: the application grid, the system shortcut picker
 * and the widget picker. Each test builds the activity and answers, through Robolectric's shadow,
 * the activities it starts for a result. It then checks the result the picker hands back and
 * whether it finishes. The application grid loads on a background thread, so loadedGrid() waits
 * for it before anything is read.
 */
package jp.melremex.launcher;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.res.IdRes;
import jp.melremex.library.util.ApplicationListActivity;
import jp.melremex.library.util.ShortcutListActivity;
import jp.melremex.utils.WidgetListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerActivitiesTest {
    /** Waits for ApplicationListActivity's loader thread and shows what it loaded. */
    static GridView loadedGrid(ApplicationListActivity activity) throws InterruptedException {
        // Polls every 50 ms, up to 100 times or about 5 s, until the loader has set the adapter.
        // If it never does, the grid is returned anyway and the assertions that follow fail.
        for (int i = 0; i < 100 && activity.adapter == null; i++) {
            Thread.sleep(50);
        }
        // Runs the UI work that the loader thread posted to the main looper.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(IdRes.grid);
    }

    @Test
    public void anApplicationIsPickedFromTheGrid() throws InterruptedException {
        // The installed component is kept to compare with the launch intent the pick returns.
        ComponentName mail = installApp("com.example.mail", "Mail");
        installApp("com.example.zoo", "Zoo");
        ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        GridView grid = loadedGrid(activity);
        ListAdapter apps = grid.getAdapter();
        // Mail, this app and Zoo, by name.
        assertEquals(3, apps.getCount());
        assertEquals("Zoo", activity.adapter.getItem(2).getLabel());

        grid.performItemClick(null, 1, 0);
        // The pick returns the shortcut extras: the name, a launch intent for the component and an
        // icon resource naming the app's package.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Mail", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(mail, ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.example.mail", icon.packageName);
    }

    @Test
    public void leavingBeforeTheAppsAreLoadedClosesTheDialog() throws InterruptedException {
        ActivityController<ApplicationListActivity> controller = Robolectric.buildActivity(ApplicationListActivity.class);
        // Destroyed right after create, before the loader could finish; the progress dialog must
        // not stay shown.
        controller.create().destroy();
        assertFalse(controller.get().progressDialog.isShowing());
        // Waiting afterwards lets the loader thread finish, and its posted work run, after the
        // destroy.
        loadedGrid(controller.get());
    }

    @Test
    public void aSystemShortcutIsPickedThroughTheSystem() {
        ShortcutListActivity activity = Robolectric.buildActivity(ShortcutListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Setting up the activity asks for the call permission.
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);

        // The permission request came last.
        shadow.getNextStartedActivityForResult();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The system activity picker is asked first; its answer names the chosen create-shortcut
        // activity.
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.getAction());
        Intent contacts = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.contacts", "com.example.contacts.Shortcut");
        shadow.receiveResult(picker, Activity.RESULT_OK, contacts);
        // That activity is then started for a result; peek leaves it queued for the answer below.
        assertEquals(contacts.getComponent(), shadow.peekNextStartedActivityForResult().intent.getComponent());

        Intent shortcut = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call home");
        // Answering it with a shortcut makes the picker return that shortcut as its own result and
        // finish.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, shortcut);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Call home", shadow.getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWidgetIdIsAllocatedAndPickedThroughTheSystem() {
        WidgetListActivity activity = Robolectric.buildActivity(WidgetListActivity.class).setup().get();
        // The widget host is created with this fixed host id.
        assertEquals(62708891, shadowOf(activity.appWidgetHost).getHostId());
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        // A widget id is allocated before the pick and sent in the pick intent; it must match the
        // activity's widgetId.
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        assertEquals(activity.widgetId, id);

        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        info.configure = new ComponentName("com.example.clock", "com.example.clock.Configure");
        // The widget is bound before the pick is answered, because on the answer the activity
        // finds its provider info and starts the configure activity named there.
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(id, info);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent());
        Intent configure = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
        assertEquals(info.configure, configure.getComponent());

        shadow.receiveResult(configure, Activity.RESULT_OK, new Intent());
        // Once configuration succeeds, the activity returns the same widget id.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // A second picker whose pick is cancelled returns RESULT_CANCELED and finishes.
        WidgetListActivity backedOut = Robolectric.buildActivity(WidgetListActivity.class).setup().get();
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
        assertTrue(backedOut.isFinishing());
    }
}
