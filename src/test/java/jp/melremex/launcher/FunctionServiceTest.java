/*
 * Robolectric tests of FunctionService, which reads the action of the intent it was started with
 * and carries out one launcher function per action. The functions are starting an app, home, a
 * recent app or the widget screen, passing a global action to the accessibility service, sending a
 * key through a root shell, and working the status bar panels. Each test builds the service, runs
 * onCreate and onStartCommand, and then reads what it started, the toast it showed, or the calls
 * recorded by the StatusBar shadow. The class-level Config installs that shadow for every test.
 * The UsageStatsHelper cache and the StatusBar call list are static, so the tests that rely on
 * them clear them first.
 */
package jp.melremex.launcher;

import android.app.StatusBarManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import app.common.UsageStatsHelper;
import jp.melremex.library.util.RequestAccessibilityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static jp.melremex.launcher.TestSupport.installHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FunctionServiceTest.StatusBar.class)
public class FunctionServiceTest {

    /** The system's status bar, which records the panel calls it gets. */
    @Implements(StatusBarManager.class)
    public static class StatusBar {
        /**
         * Static so a test can read it without reaching the shadow instance; it outlives each
         * test, so the test that reads it clears it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void expandNotificationsPanel() {
            calls.add("notifications");
        }

        @Implementation
        protected void expandSettingsPanel() {
            calls.add("settings");
        }

        @Implementation
        protected void collapsePanels() {
            calls.add("collapse");
        }
    }

    /**
     * Builds a new service on every call and runs onCreate and one onStartCommand with start id 1.
     * It never destroys the service, so a caller that needs onDestroy calls it by hand.
     */
    private FunctionService run(Intent intent) {
        return Robolectric.buildService(FunctionService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Returns the first activity the service started, or null when it started none.
     */
    private Intent started(Intent intent) {
        return shadowOf(run(intent)).getNextStartedActivity();
    }

    @Test
    public void appAndHomeStartTheirActivities() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        installHome();
        Intent launch = new Intent(Intent.ACTION_MAIN).setComponent(mail);
        // The launch intent travels as a URI string in the "intent" extra, and the started
        // activity must target the same component.
        Intent app = started(new Intent("jp.melremex.action.APP").putExtra("intent", launch.toUri(0)));
        assertEquals(mail, app.getComponent());

        // Home resolves to the home activity that installHome registers and keeps the HOME
        // category on the intent.
        Intent home = started(new Intent("jp.melremex.action.HOME"));
        assertEquals("com.example.home.Home", home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** A package with no class in it gives this test a sandbox of its own, as if the app had just started. */
    @Test
    @Config(instrumentedPackages = "jp.melremex.launcher.started")
    public void recentAppNStartsTheNthAppBehindTheOneInFront() {
        installHome();
        installApp("com.example.older", "Older");
        installApp("com.example.front", "Front");
        installApp("com.example.stale", "Stale");
        // This is the first query since the app's start: an app used two days before is no recent app.
        UsageStatsHelper.launchablePackages.clear();
        UsageStatsManager usage = app().getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        // Stale came to the front 172,800,000 ms before now, two days, while older came 200 ms ago
        // and front 100 ms ago.
        shadowOf(usage).addEvent("com.example.stale", now - 2 * 24 * 3600 * 1000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.older", now - 200, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.front", now - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);

        // Order 1 is the first app behind the one in front: front is order 0, so older is chosen
        // and the intent carries its package.
        Intent recent = started(new Intent("jp.melremex.action.RECENT_APP").putExtra("order", 1));
        assertEquals("com.example.older", recent.getPackage());
        // Order 2 would need a third recent app and stale does not count, so nothing starts and a
        // toast reports it.
        assertNull(started(new Intent("jp.melremex.action.RECENT_APP").putExtra("order", 2)));
        assertEquals("There isn't RecentTask", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetOpensWidgetActivity() {
        // A launcher cell sends its stored size along.
        Intent widget = started(new Intent("jp.melremex.action.WIDGET").putExtra("widget_id", 7)
                .putExtra("widget_width", 150).putExtra("widget_height", 120));
        // The widget id and the stored width pass through unchanged to WidgetActivity.
        assertEquals(WidgetActivity.class.getName(), widget.getComponent().getClassName());
        assertEquals(7, widget.getIntExtra("widget_id", 0));
        assertEquals(150, widget.getIntExtra("widget_width", 0));
    }

    @Test
    public void globalActionGoesToTheAccessibilityServiceOnlyWhenItIsOn() {
        // The action's own intent is nested as a URI string in the "intent" extra and carries
        // global action 1.
        Intent back = new Intent("jp.melremex.action.GLOBALACTION")
                .putExtra("intent", new Intent("jp.melremex.action.GLOBALACTION").putExtra("globalaction", 1).toUri(0));
        // While accessibility is off the service asks for it, starting
        // RequestAccessibilityActivity with the first description text's resource id.
        Intent request = started(back);
        assertEquals(RequestAccessibilityActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(R.string.accessibility_description1, request.getIntExtra("INTENT_EXTRA_TEXT1", 0));

        // Turning accessibility on and listing this app's service in the colon-separated enabled
        // list makes a second run forward the nested global action to STLAccessibilityService as a
        // started service.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example/.Other:jp.melremex.launcher/jp.melremex.launcher.STLAccessibilityService");
        Intent service = shadowOf(run(back)).getNextStartedService();
        assertEquals(STLAccessibilityService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("globalaction", -1));
    }

    /** stubs/su and stubs/input stand in for the root shell; INPUT_EVENTS_LOG records the keys. */
    @Test
    public void keyEventGoesThroughTheRootShell() throws Exception {
        // The log path comes from the environment of the test run; deleting the log first means
        // the read below sees only this run's key.
        File log = new File(System.getenv("INPUT_EVENTS_LOG"));
        log.delete();
        FunctionService service = run(new Intent("jp.melremex.action.KEY_EVENT").putExtra("keycode", 4));
        // No toast means the shell took the key, and the log then holds the single line written
        // for keycode 4.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("keyevent 4"), Files.readAllLines(log.toPath()));
        // run never destroys the service, so onDestroy is called by hand once the key has been
        // checked.
        service.onDestroy();

        // The shell's input refuses a code that is no key, and the user is told.
        run(new Intent("jp.melremex.action.KEY_EVENT").putExtra("keycode", -5)).onDestroy();
        assertEquals("This feature is for Root users", ShadowToast.getTextOfLatestToast());
        // With no "keycode" extra the toast reports a failure to issue the key event, a different
        // message from the one for a refused code.
        run(new Intent("jp.melremex.action.KEY_EVENT"));
        assertEquals("Failed to issuing KEY_EVENT", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusBarActionsCallTheirPanelMethods() {
        StatusBar.calls.clear();
        run(new Intent("jp.melremex.action.EXPAND_NOTIFICATION"));
        run(new Intent("jp.melremex.action.EXPAND_SETTINGS"));
        run(new Intent("jp.melremex.action.COLLAPSE_NOTIFICATION"));
        // Each action maps to one panel method, and the calls arrive in the order the services
        // ran.
        assertEquals(Arrays.asList("notifications", "settings", "collapse"), StatusBar.calls);
    }
}
