/*
 * Checks the overlay service: which hotspots it adds and where, and how it hides and shows them.
 * Hiding and showing are tested on request, on a timer, from the service's notification and in
 * landscape. It also checks how touches on a hotspot become stored actions. start() keeps one
 * service for the whole test and feeds each new intent to it. It idles the main looper after every
 * start command, so posted work has run before the assertions. Visibility is read through
 * hotspotsVisible(), which also checks that all hotspots agree.
 */
package jp.melremex.launcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.hotspot.launcher.HotspotView;
import app.hotspot.launcher.LauncherShortcuts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import java.util.ArrayList;
import java.util.List;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.overlays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Default preferences of the test application; values committed here are what the service
     * reads for hotspot placement and landscape hiding.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    /**
     * Null until the first start(), which builds and creates the service; later calls reuse it.
     */
    private ServiceController<MainService> controller;

    @Before
    public void allowOverlays() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Every call uses start id 1. The intent need not name the service, since it is handed over
     * directly.
     */
    private MainService start(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(MainService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, 1);
        // Runs the work the service posted while handling the command.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private List<HotspotView> hotspots() {
        List<HotspotView> result = new ArrayList<>();
        for (View view : overlays()) {
            if (view instanceof HotspotView) {
                result.add((HotspotView) view);
            }
        }
        return result;
    }

    /**
     * Fails the test if the hotspots differ in visibility, then reports the first one's state;
     * with no hotspot at all, get(0) throws.
     */
    private boolean hotspotsVisible() {
        for (HotspotView view : hotspots()) {
            assertEquals(hotspots().get(0).getVisibility(), view.getVisibility());
        }
        return hotspots().get(0).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheHotspotsThatAreOnWhereTheirPreferencesPlaceThem() {
        // Hotspot 3 is switched on at the left edge and 30 dp wide. Its length 50 and margin 10
        // are checked below as percentages of the display height.
        prefs.edit().putBoolean("hotspot_state_3", true).putString("hotspot_position_3", "left")
                .putString("hotspot_width_3", "30").putString("hotspot_length_3", "50")
                .putString("hotspot_margin_3", "10").commit();
        MainService service = start(new Intent(app(), MainService.class));

        // The service runs in the foreground under notification id 726, the same id later read
        // back for the hide notification.
        assertEquals(726, shadowOf(service).getLastForegroundNotificationId());
        List<HotspotView> views = hotspots();
        // Hotspot 1 shows without any preference set here, so two views are expected, with hotspot
        // 1 first.
        assertEquals(2, views.size());
        assertEquals(1, views.get(0).hotspotId);
        WindowManager.LayoutParams params = views.get(1).getWinLayoutParams();
        int height = service.display.getHeight();
        assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);
        // Width is converted from dp, rounding to nearest: at density 1.5, 30 * 1.5 + 0.5 = 45.5,
        // which is cast to 45.
        assertEquals((int) (30 * service.density + 0.5f), params.width);
        // Length 50 gives half the display height and margin 10 gives a tenth, so an 800 px
        // display gives a 400 px hotspot placed 80 px from the top.
        assertEquals(height / 2, params.height);
        assertEquals(height / 10, params.y);
        assertEquals(Gravity.RIGHT | Gravity.TOP, views.get(0).getWinLayoutParams().gravity);

        // Destroying the service removes every overlay it added.
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void hideHotspotForATimeOrUntilTheNotificationIsTapped() {
        start(new Intent(app(), MainService.class));
        // The time in milliseconds rides inside a nested intent, written as a URI string under the
        // intent extra.
        Intent hide = new Intent("jp.melremex.action.HIDE_HOTSPOT")
                .putExtra("intent", new Intent().putExtra("time", 3000).toUri(0));
        start(hide);
        assertTrue(!hotspotsVisible());
        // After exactly 3000 ms of looper time the hotspots are back.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertTrue(hotspotsVisible());

        // Without a time the hotspots stay hidden, here for a full minute, and the foreground
        // notification changes to offer showing them again.
        start(new Intent("jp.melremex.action.HIDE_HOTSPOT"));
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertTrue(!hotspotsVisible());
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(726);
        assertEquals("Tap here to show the hotspots", shadowOf(notification).getContentText());
        // Starting the notification's content intent is enough to show the hotspots again.
        start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(hotspotsVisible());

        start(new Intent("jp.melremex.action.HIDE_HOTSPOT"));
        // SHOW_HOTSPOT undoes a hide that was given without a time.
        start(new Intent("jp.melremex.action.SHOW_HOTSPOT"));
        assertTrue(hotspotsVisible());
    }

    @Test
    public void hidesInLandscapeOnlyWhenSet() {
        MainService service = start(new Intent(app(), MainService.class));
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;

        // With hide_when_landscape unset, turning to landscape leaves the hotspots shown.
        service.onConfigurationChanged(landscape);
        ShadowLooper.idleMainLooper();
        assertTrue(hotspotsVisible());

        // The preference is committed after the service started and still takes effect, so it is
        // read at each configuration change.
        prefs.edit().putBoolean("hide_when_landscape", true).commit();
        service.onConfigurationChanged(landscape);
        ShadowLooper.idleMainLooper();
        assertTrue(!hotspotsVisible());
        service.onConfigurationChanged(portrait);
        ShadowLooper.idleMainLooper();
        assertTrue(hotspotsVisible());
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapRunsItsStoredActionAndShowsItsTitle() {
        // The row at (-1, 10, 10) holds the home function, which the single tap below is expected
        // to run.
        LauncherShortcuts.addSystemShortcut(app(), -1, 10, 10, "home");
        MainService service = start(new Intent(app(), MainService.class));
        HotspotView hotspot = hotspots().get(0);

        touch(hotspot, MotionEvent.ACTION_DOWN, 300, 200);
        touch(hotspot, MotionEvent.ACTION_UP, 300, 200);
        // The tap is handled after a delay; 300 ms of looper time lets it run before the service
        // and the toast are checked.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);

        Intent started = shadowOf(service).getNextStartedService();
        // The home function goes to FunctionService with the HOME action, and the toast shows the
        // row's title.
        assertEquals(FunctionService.class.getName(), started.getComponent().getClassName());
        assertEquals("jp.melremex.action.HOME", started.getAction());
        assertEquals("Home", service.toastView.messageView.getText().toString());
    }

    /** Each gesture runs the row stored for it: titled by event type here. */
    @Test
    public void gesturesAreToldApartBySectorAndTiming() {
        // Stores one row per gesture type, 0 to 10, at the cell GestureMapper gives for that type,
        // so the toast title tells which type fired.
        for (int type = 0; type < 11; type++) {
            LauncherShortcuts.store(app(), -1, HotspotView.GestureMapper.CELL_X[type],
                    HotspotView.GestureMapper.CELL_Y[type], "event " + type, "jp.melremex.action.APP",
                    new Intent(), app().getPackageName(), null);
        }
        MainService service = start(new Intent(app(), MainService.class));
        HotspotView hotspot = hotspots().get(0);

        // Counterclockwise from right: 3 right, 4 upper right, 5 up ... 10 lower right.
        int[][] moves = {{150, 0}, {110, -110}, {0, -150}, {-110, -110}, {-150, 0}, {-110, 110}, {0, 150}, {110, 110}};
        for (int i = 0; i < moves.length; i++) {
            // Every gesture starts at (300, 300). The diagonal moves of 110 on each axis cover
            // about 155.6 px, as far as the straight 150 px moves.
            touch(hotspot, MotionEvent.ACTION_DOWN, 300, 300);
            touch(hotspot, MotionEvent.ACTION_MOVE, 300 + moves[i][0], 300 + moves[i][1]);
            touch(hotspot, MotionEvent.ACTION_UP, 300 + moves[i][0], 300 + moves[i][1]);
            // 400 ms of idle lets each gesture settle and set the toast before the next one
            // starts.
            ShadowLooper.idleMainLooper(400, MILLISECONDS);
            // Move i maps to type i + 3, so right is 3 and lower right is 10.
            assertEquals("event " + (i + 3), service.toastView.messageView.getText().toString());
        }

        // A move under the swipe distance is a drag: neither a swipe nor a tap.
        touch(hotspot, MotionEvent.ACTION_DOWN, 300, 300);
        touch(hotspot, MotionEvent.ACTION_MOVE, 350, 300);
        touch(hotspot, MotionEvent.ACTION_UP, 350, 300);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        // The toast still shows event 10 from the last swipe, so the 50 px move fired nothing.
        assertEquals("event 10", service.toastView.messageView.getText().toString());

        touch(hotspot, MotionEvent.ACTION_DOWN, 300, 300);
        // Holding for 300 ms before lifting is a long press, type 1.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        touch(hotspot, MotionEvent.ACTION_UP, 300, 300);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        assertEquals("event 1", service.toastView.messageView.getText().toString());

        // Two down-up pairs with no idle between them count as a double tap, type 2.
        for (int tap = 0; tap < 2; tap++) {
            touch(hotspot, MotionEvent.ACTION_DOWN, 300, 300);
            touch(hotspot, MotionEvent.ACTION_UP, 300, 300);
        }
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        assertEquals("event 2", service.toastView.messageView.getText().toString());

        // A lone down-up followed by the wait is a single tap, type 0.
        touch(hotspot, MotionEvent.ACTION_DOWN, 300, 300);
        touch(hotspot, MotionEvent.ACTION_UP, 300, 300);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        assertEquals("event 0", service.toastView.messageView.getText().toString());
    }
}
