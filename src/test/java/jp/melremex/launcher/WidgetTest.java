/*
 * Tests the widget path end to end. WidgetActivity shows a stored widget dimmed, resizes it and
 * saves the new size, and deals with unknown or missing widget ids. WidgetHandlerService turns
 * widget extras into a WidgetActivity start at the stored size. A full hotspot gesture passes from
 * MainService through FunctionService and WidgetHandlerService to WidgetActivity. The @Before
 * method gives each test the same starting point: widget 12 is bound in AppWidgetManager, and its
 * row sits at launcher 1, cell (2,1), sized 150 by 120.
 */
package jp.melremex.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.hotspot.launcher.HotspotView;
import app.hotspot.launcher.LauncherContract;
import app.hotspot.launcher.LauncherShortcuts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.mainServiceRunning;
import static jp.melremex.launcher.TestSupport.overlays;
import static jp.melremex.launcher.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Before
    public void storeAWidget() {
        // Only id 12 is bound, so show(99) below meets an id the widget manager does not know.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(12, info);
        ContentValues values = new ContentValues();
        values.put("launcherId", 1);
        values.put("cellX", 2);
        values.put("cellY", 1);
        values.put("itemType", 2);
        values.put("appWidgetId", 12);
        values.put("widgetWidth", 150);
        values.put("widgetHeight", 120);
        app().getContentResolver().insert(LauncherContract.CONTENT_URI, values);
    }

    private static WidgetActivity show(int widgetId) {
        // The extras match the stored row of launcher 1, cell (2,1), with the same 150 by 120
        // size; touched_y is 200.
        Intent intent = new Intent(app(), WidgetActivity.class).putExtra("widget_id", widgetId)
                .putExtra("launcher_id", 1).putExtra("cell_x", 2).putExtra("cell_y", 1)
                .putExtra("widget_width", 150).putExtra("widget_height", 120).putExtra("touched_y", 200);
        return Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
    }

    private static void touch(View view, int action, int y) {
        // A one-pointer event at x 0 and the given y, with down time and event time both set to
        // now.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, y, 0));
    }

    @Test
    public void theWidgetShowsDimmedAndAResizeIsSaved() {
        WidgetActivity activity = show(12);
        // The layout is checked by position: child 0 of widgetView is the host for widget 12, and
        // child 1 is a bar of two buttons. The height starts at the 120 passed in.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        AppWidgetHostView host = (AppWidgetHostView) activity.widgetView.getChildAt(0);
        assertEquals(12, host.getAppWidgetId());
        ViewGroup buttons = (ViewGroup) activity.widgetView.getChildAt(1);
        assertEquals(2, buttons.getChildCount());
        assertEquals(120, activity.layoutParams.height);

        View resize = buttons.getChildAt(1);
        // The first click of the resize button shows the drag overlay; the second click ends the
        // resize and saves. After a drag from y 0 to 40, the row is expected to hold height 200
        // while the width stays 150.
        resize.performClick();
        assertEquals(View.VISIBLE, activity.widgetView.overlay.getVisibility());
        touch(activity.widgetView.overlay, MotionEvent.ACTION_DOWN, 0);
        touch(activity.widgetView.overlay, MotionEvent.ACTION_MOVE, 40);
        touch(activity.widgetView.overlay, MotionEvent.ACTION_UP, 40);
        resize.performClick();
        assertEquals(200, (int) row(1, 2, 1).getAsInteger("widgetHeight"));
        assertEquals(150, (int) row(1, 2, 1).getAsInteger("widgetWidth"));

        // Button 0 closes the activity.
        buttons.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnknownWidgetDeletesItsRow() {
        // For unknown id 99 the activity deletes the cell's row, shows the broken-widget toast and
        // finishes.
        WidgetActivity activity = show(99);
        assertNull(row(1, 2, 1));
        assertEquals("This Widget is broken.\nPlease reset.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIntentWithoutAWidgetIdOpensNothingAndKeepsTheRow() {
        Intent noId = new Intent(app(), WidgetActivity.class).putExtra("launcher_id", 1).putExtra("cell_x", 2)
                .putExtra("cell_y", 1);
        // Only create() is run. With no widget_id the activity shows "Widget not found" and
        // finishes, but the stored row keeps appWidgetId 12.
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, noId).create().get();
        assertEquals("Widget not found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(12, (int) row(1, 2, 1).getAsInteger("appWidgetId"));

        // MainService is marked as running, as in the handler's success test, so the only
        // difference here is the missing widget_id: the handler starts no activity and stops
        // itself.
        mainServiceRunning();
        WidgetHandlerService service = Robolectric.buildService(WidgetHandlerService.class, noId)
                .create().startCommand(0, 1).get();
        assertNull(shadowOf(service).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aWidgetOnAHotspotGestureOpensAtItsStoredSize() {
        Intent gesture = new Intent("jp.melremex.action.WIDGET").putExtra("widget_id", 12)
                .putExtra("launcher_id", -1).putExtra("cell_x", 10).putExtra("cell_y", 10);
        // A second row for widget 12, this one under hotspot -1 at cell (10,10), stores the WIDGET
        // gesture intent as a URI. Its size of 250 by 110 differs from the 150 by 120 of the
        // launcher-1 row, so the test can tell which row the size came from.
        ContentValues values = LauncherShortcuts.cell(-1, 10, 10, 2, "Clock", "com.example.clock", null);
        values.put("intent", gesture.toUri(0));
        values.put("appWidgetId", 12);
        values.put("widgetWidth", 250);
        values.put("widgetHeight", 110);
        LauncherShortcuts.write(app(), values);
        // With overlay drawing allowed and the service marked running, starting MainService adds
        // the hotspot windows; the first one is taken as the hotspot to touch.
        ShadowSettings.setCanDrawOverlays(true);
        mainServiceRunning();
        MainService main = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();

        HotspotView hotspot = (HotspotView) overlays().get(0);
        // A tap at y 200. Idling the main looper for 300 ms lets the delayed gesture handling run,
        // after which MainService has started FunctionService.
        touch(hotspot, MotionEvent.ACTION_DOWN, 200);
        touch(hotspot, MotionEvent.ACTION_UP, 200);
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        // Robolectric does not start services on its own, so each step is built by hand from the
        // intent the previous service started.
        FunctionService function = Robolectric.buildService(FunctionService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        WidgetHandlerService handler = Robolectric.buildService(WidgetHandlerService.class,
                shadowOf(function).getNextStartedService()).create().startCommand(0, 1).get();
        Intent widget = shadowOf(handler).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), widget.getComponent().getClassName());
        // The size comes from the hotspot row, 250 by 110, because the gesture intent carries no
        // size extras.
        assertEquals(250, widget.getIntExtra("widget_width", 0));
        assertEquals(110, widget.getIntExtra("widget_height", 0));
    }

    @Test
    public void theHandlerServiceOpensTheWidgetAtItsStoredSize() {
        mainServiceRunning();
        // The intent has no size extras, so 150 by 120 can only come from the row stored at
        // launcher 1, cell (2,1).
        WidgetHandlerService service = Robolectric.buildService(WidgetHandlerService.class, new Intent()
                .putExtra("widget_id", 12).putExtra("launcher_id", 1).putExtra("cell_x", 2).putExtra("cell_y", 1))
                .create().startCommand(0, 1).get();
        Intent widget = shadowOf(service).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), widget.getComponent().getClassName());
        assertEquals(150, widget.getIntExtra("widget_width", 0));
        assertEquals(120, widget.getIntExtra("widget_height", 0));
    }
}
