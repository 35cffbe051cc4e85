/*
 * Drives the launcher overlay through the running service. Each test starts the service with
 * shortcut rows already stored, then opens the launcher by swiping on the first overlay. It then
 * checks the launcher's layout, its cell titles and what a touch on it starts. Robolectric does
 * not deliver startService calls by itself, so open() takes the intent the swipe started and hands
 * it back to the same service through its controller. Visibility is read only after idling the
 * main looper, because showing and hiding run as posted work.
 */
package jp.melremex.launcher;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import app.common.UsageStatsHelper;
import app.hotspot.launcher.LauncherShortcuts;
import app.hotspot.launcher.LauncherView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static jp.melremex.launcher.TestSupport.installHome;
import static jp.melremex.launcher.TestSupport.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherViewTest {
    /**
     * Kept so later start commands reach the same service instance that setUp created.
     */
    private ServiceController<MainService> controller;
    private MainService service;
    /**
     * The LauncherView found among the overlays once the service has started; the tests read its
     * cells and layout fields directly.
     */
    private LauncherView launcher;

    @Before
    public void setUp() {
        // The overlay permission is granted before the service starts, since every check here
        // needs its overlay views to exist.
        ShadowSettings.setCanDrawOverlays(true);
        installHome();
        installApp("com.example.mail", "Mail");
        installApp("com.example.older", "Older");
        installApp("com.example.front", "Front");
        // A static set that outlives a single test; clearing it keeps each test from seeing what
        // an earlier one loaded.
        UsageStatsHelper.launchablePackages.clear();
        // Rows are stored before the service is built, so they exist when it first loads. Launcher
        // 1 gets Mail at cell (1, 1) and a recent-app slot of order 1 at (2, 1). Row (-1, 1, 0)
        // gets the open_launcher function that open() triggers.
        LauncherShortcuts.addAppShortcut(app(), 1, 1, 1, "com.example.mail");
        LauncherShortcuts.addRecentAppShortcut(app(), 1, 2, 1, 1);
        LauncherShortcuts.addSystemShortcut(app(), -1, 1, 0, "open_launcher");
        controller = Robolectric.buildService(MainService.class, new Intent(app(), MainService.class))
                .create().startCommand(0, 1);
        service = controller.get();
        // If several overlays were LauncherViews, the last one would win; with none, launcher
        // stays null.
        for (View view : overlays()) {
            if (view instanceof LauncherView) {
                launcher = (LauncherView) view;
            }
        }
    }

    /**
     * Opens the launcher with a touch that starts at (x, y); a 150 px swipe to the right on the
     * hotspot runs the open_launcher row stored in setUp.
     */
    private void open(int x, int y) {
        // Cleared first so that getNextStartedService returns the intent this swipe started, not
        // one left over from an earlier step.
        shadowOf(service).clearStartedServices();
        View hotspot = overlays().get(0);
        touch(hotspot, MotionEvent.ACTION_DOWN, x, y);
        touch(hotspot, MotionEvent.ACTION_MOVE, x + 150, y);
        // The started intent is delivered by hand to the same service, with start id 2.
        controller.withIntent(shadowOf(service).getNextStartedService()).startCommand(0, 2);
        // 500 ms of main-looper time lets the posted show work finish before visibility is
        // checked.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
    }

    /**
     * Down time and event time are both now, so a gesture's timing comes only from how long the
     * looper is idled between calls.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Returns a cell's bounds on screen so touches can be aimed at its centre.
     */
    private Rect cell(int index) {
        Rect rect = new Rect();
        launcher.cellLayouts[index].getGlobalVisibleRect(rect);
        return rect;
    }

    @Test
    public void opensNearTheTouchAndRunsATappedCell() {
        // Foreground events 300, 200 and 100 ms ago make Front the newest, then Mail, then Older.
        UsageStatsManager usage = app().getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        shadowOf(usage).addEvent("com.example.older", now - 300, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.mail", now - 200, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.front", now - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);

        open(100, 300);
        assertEquals(View.VISIBLE, launcher.getVisibility());
        // The grid is centred vertically on the touch, measured below the status bar and clamped
        // at 0. For example, a 50 px status bar and a 400 px grid give 300 - 50 - 200 = 50.
        assertEquals(Math.max(0, 300 - launcher.statusBarHeight - launcher.gridHeight / 2), launcher.gridParams.topMargin);
        assertEquals("Mail", launcher.cellTitles[0]);
        // The app in front is not offered, and Mail has its own cell.
        assertEquals("Older", launcher.cellTitles[1]);

        Rect mail = cell(0);
        shadowOf(service).clearStartedServices();
        touch(launcher, MotionEvent.ACTION_DOWN, mail.centerX(), mail.centerY());
        touch(launcher, MotionEvent.ACTION_UP, mail.centerX(), mail.centerY());
        Intent started = shadowOf(service).getNextStartedService();
        // A tapped app cell goes through the service as an APP action, whose intent extra is a URI
        // string naming the app's package.
        assertEquals("jp.melremex.action.APP", started.getAction());
        assertTrue(started.getStringExtra("intent").contains("com.example.mail"));
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.INVISIBLE, launcher.getVisibility());
    }

    @Test
    public void aTouchOutsideHidesAndALongPressOpensTheCellEditor() {
        open(100, 300);
        // A touch at (0, 0), away from a grid opened around (100, 300), hides the launcher.
        touch(launcher, MotionEvent.ACTION_DOWN, 0, 0);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.INVISIBLE, launcher.getVisibility());

        open(100, 300);
        Rect recent = cell(1);
        touch(launcher, MotionEvent.ACTION_DOWN, recent.centerX(), recent.centerY());
        // Holding for 1500 ms of looper time before the up makes this a long press, not a tap.
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        touch(launcher, MotionEvent.ACTION_UP, recent.centerX(), recent.centerY());
        // The editor is started from the service; its extras name launcher 1 and cell (2, 1), the
        // recent-app slot stored in setUp.
        Intent edit = shadowOf(service).getNextStartedActivity();
        assertEquals(RegisterAppActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("launcher_id", 0));
        assertEquals(2, edit.getIntExtra("cell_x", 0));
        assertEquals(1, edit.getIntExtra("cell_y", 0));
    }

    @Test
    public void anOpenLauncherWithoutItsIntentOpensLauncher1() {
        // The action arrives with no intent extra naming a launcher, and launcher 1, which holds
        // Mail, is what opens.
        controller.withIntent(new Intent(app(), MainService.class).setAction("jp.melremex.action.OPEN_LAUNCHER"))
                .startCommand(0, 2);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(View.VISIBLE, launcher.getVisibility());
        assertEquals("Mail", launcher.cellTitles[0]);
    }

    @Test
    public void theGridFitsTheScreenAndSlidesFromTheNearestEdge() {
        // Launcher 2 gets 9 columns and 9 rows through preferences, which are read when the view
        // is built.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("cells_x_2", "9")
                .putString("cells_y_2", "9").commit();
        LauncherView view = new LauncherView(app(), 2);
        // The grid may exceed the screen by at most 9 px in each direction, and its height is
        // bounded by the space below the status bar.
        assertTrue(view.gridWidth <= view.screenWidth + 9);
        assertTrue(view.gridHeight <= view.screenHeight - view.statusBarHeight + 9);

        // The size fields are overwritten so the edge distances below are exact.
        view.screenWidth = 1000;
        view.screenHeight = 2000;
        // Each point slides in from its nearest edge. (100, 800) is 100 from the left, and (900,
        // 1200) is 100 from the right against 800 from the bottom.
        assertEquals(Gravity.LEFT, view.getGravityFor(100, 800));
        assertEquals(Gravity.TOP, view.getGravityFor(300, 100));
        assertEquals(Gravity.BOTTOM, view.getGravityFor(300, 1900));
        assertEquals(Gravity.RIGHT, view.getGravityFor(900, 1200));
        // At the centre, 500 from every edge, the view returns RIGHT.
        assertEquals(Gravity.RIGHT, view.getGravityFor(500, 1000));
    }
}
