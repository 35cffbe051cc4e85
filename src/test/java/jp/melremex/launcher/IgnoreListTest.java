/*
 * Robolectric tests of the ignore list, a list of package names in the black_list preference where
 * every entry ends with a comma. BlackListActivity loads the installed apps in the background, so
 * the tests poll until its adapter is set and then idle the main looper before touching the list.
 * OK saves the checked apps and restarts a running MainService, and Cancel keeps the stored list.
 * WatchingForegroundAppService reads usage events and starts a hide action while a listed app is
 * in front and a show action when an unlisted one comes to the front. The tests poll the service
 * for these starts as well.
 */
package jp.melremex.launcher;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import app.common.UsageStatsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {
    /** Opens the list with Zoo stored in it and taps Mail, once the apps are loaded. */
    private static ActivityController<BlackListActivity> openAndTapMail() throws InterruptedException {
        installApp("com.example.mail", "Mail");
        installApp("com.example.zoo", "Zoo");
        // Zoo is stored before the screen opens, so its row starts checked.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("black_list", "com.example.zoo,").commit();
        ActivityController<BlackListActivity> controller = Robolectric.buildActivity(BlackListActivity.class).setup();
        // Polls up to 100 times, 50 ms apart, five seconds in all, for the background load to set
        // the adapter.
        for (int i = 0; i < 100 && controller.get().adapter == null; i++) {
            Thread.sleep(50);
        }
        // Runs whatever the load queued on the main thread, so the list view is filled.
        ShadowLooper.idleMainLooper();
        ListView list = controller.get().findViewById(android.R.id.list);
        // This app, Mail and Zoo, by name.
        assertEquals(3, list.getAdapter().getCount());
        // Index 2 is Zoo, the stored entry, already checked; index 1 is Mail, which the click then
        // checks.
        assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.choice)).isChecked());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        return controller;
    }

    @Test
    public void okSavesTheCheckedAppsAndRestartsARunningService() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_running", true).commit();
        BlackListActivity activity = openAndTapMail().get();
        activity.onClickOKButton(null);
        // The new entry is added after the stored one, and each ends with a comma.
        assertEquals("com.example.zoo,com.example.mail,",
                PreferenceManager.getDefaultSharedPreferences(app()).getString("black_list", null));
        assertTrue(activity.isFinishing());
        // The restart starts the ignore-list watcher again, which reads the saved list.
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(MainService.class.getName(), restart.getComponent().getClassName());
        // The restart carries the preference key as its "restart" extra.
        assertEquals("black_list", restart.getStringExtra("restart"));
    }

    @Test
    public void cancelKeepsTheStoredList() throws InterruptedException {
        ActivityController<BlackListActivity> controller = openAndTapMail();
        controller.get().onClickCancelButton(null);
        // Running the rest of the lifecycle checks that nothing on the way out saves the tapped
        // Mail.
        controller.pause().stop().destroy();
        assertEquals("com.example.zoo,",
                PreferenceManager.getDefaultSharedPreferences(app()).getString("black_list", null));
    }

    @Test
    public void leavingBeforeTheAppsAreLoadedClosesTheDialog() throws InterruptedException {
        ActivityController<BlackListActivity> controller = Robolectric.buildActivity(BlackListActivity.class);
        // Destroying right after create, before the load can finish, must close the loading
        // dialog.
        controller.create().destroy();
        assertFalse(controller.get().loadingDialog.isShowing());
        // The wait and the idle still run, so the background load ends inside this test and not in
        // a later one.
        for (int i = 0; i < 100 && controller.get().adapter == null; i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls the service's shadow for a started-service intent up to 40 times, 50 ms apart, two
     * seconds in all, and fails if none arrives.
     */
    private static Intent nextStart(WatchingForegroundAppService service) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Intent intent = shadowOf(service).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void hotspotsHideWhileAListedAppIsInFront() throws InterruptedException {
        installApp("com.example.game", "Game");
        installApp("com.example.mail", "Mail");
        // Both caches are static; resetting them makes the game's event a new change of the front
        // app for this test.
        UsageStatsHelper.launchablePackages.clear();
        WatchingForegroundAppService.lastForegroundApp = "";
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("black_list", "com.example.game,").commit();
        UsageStatsManager usage = app().getSystemService(UsageStatsManager.class);
        // Game came to the front 100 ms ago and is on the list, so the first start is the hide
        // action.
        shadowOf(usage).addEvent("com.example.game", System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ServiceController<WatchingForegroundAppService> controller =
                Robolectric.buildService(WatchingForegroundAppService.class).create();
        WatchingForegroundAppService service = controller.get();
        try {
            assertEquals("jp.melremex.action.HIDE_HOTSPOT", nextStart(service).getAction());
            // Mail is not on the list, so its later move to the front gives the show action.
            shadowOf(usage).addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
            assertEquals("jp.melremex.action.SHOW_HOTSPOT", nextStart(service).getAction());
        } finally {
            // Destroying in finally stops the watching service even when an assertion fails.
            controller.destroy();
        }
    }
}
