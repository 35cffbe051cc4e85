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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {
    @Test
    public void theCheckedAppsAreSaved() throws InterruptedException {
        installApp("com.example.mail", "Mail");
        installApp("com.example.zoo", "Zoo");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("black_list", "com.example.zoo,").commit();
        BlackListActivity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
        for (int i = 0; i < 100 && activity.adapter == null; i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(android.R.id.list);
        // This app, Mail and Zoo, by name.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.choice)).isChecked());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        activity.onClickOKButton(null);
        assertEquals("com.example.zoo,com.example.mail,",
                PreferenceManager.getDefaultSharedPreferences(app()).getString("black_list", null));
        assertTrue(activity.isFinishing());
    }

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
        UsageStatsHelper.launchablePackages.clear();
        WatchingForegroundAppService.lastForegroundApp = "";
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("black_list", "com.example.game,").commit();
        UsageStatsManager usage = app().getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent("com.example.game", System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ServiceController<WatchingForegroundAppService> controller =
                Robolectric.buildService(WatchingForegroundAppService.class).create();
        WatchingForegroundAppService service = controller.get();
        try {
            assertEquals("jp.melremex.action.HIDE_HOTSPOT", nextStart(service).getAction());
            shadowOf(usage).addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
            assertEquals("jp.melremex.action.SHOW_HOTSPOT", nextStart(service).getAction());
        } finally {
            controller.destroy();
        }
    }
}
