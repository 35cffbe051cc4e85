/*
 * Sizes and places one hotspot's overlay strip and looks up what each gesture on it should launch.
 * getWinLayoutParams turns the hotspot's preferences into a window size and position for the
 * current display. getIntent and getTitle read one column of the gesture's row from
 * LauncherProvider. GestureMapper turns event types and preference keys into the cellX and cellY
 * pairs those rows are stored under.
 */
package app.hotspot.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.common.DeviceUtils;

import java.util.Arrays;

/**
 * The touch strip of hotspot N on a screen edge. Its gestures are the LauncherProvider rows of
 * launcherId -N, keyed by the cellX and cellY that GestureMapper gives each gesture.
 */
public class HotspotView extends View {

    public final int hotspotId;
    public final WindowManager windowManager;

    public HotspotView(Context context, int hotspotId) {
        super(context);
        this.hotspotId = hotspotId;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Translucent, so the strip can be found without hiding what lies under it.
        setBackgroundColor(0x5500a0ff);
    }

    /**
     * An overlay window on the edge that hotspot_position_N names ("right", "left", "top" or
     * "bottom"), hotspot_width_N dp thick and hotspot_length_N percent of that edge long, starting
     * hotspot_margin_N percent along it from the top or left. Worked out for the current screen.
     */
    public WindowManager.LayoutParams getWinLayoutParams() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String position = pref.getString("hotspot_position_" + hotspotId, "right");
        // Converts dp to pixels, rounded to the nearest pixel: the default 20 at density 2.625 is
        // 52.5, plus 0.5, cast to 53.
        int thickness = (int) (Integer.valueOf(pref.getString("hotspot_width_" + hotspotId, "20"))
                * getResources().getDisplayMetrics().density + 0.5f);
        int length = Integer.valueOf(pref.getString("hotspot_length_" + hotspotId, "30"));
        int margin = Integer.valueOf(pref.getString("hotspot_margin_" + hotspotId, "35"));

        Display display = windowManager.getDefaultDisplay();
        boolean vertical = position.equals("right") || position.equals("left");
        // Only right and left run along the screen height; top, bottom and any other value run
        // along the width.
        int edge = vertical ? display.getHeight() : display.getWidth();

        // Multiplying before dividing keeps the percentage from truncating: a 1920-pixel edge at
        // the default 30 gives 576 pixels. From Android 8.0, apps cannot use TYPE_SYSTEM_ALERT, so
        // TYPE_APPLICATION_OVERLAY replaces it there. FLAG_NOT_FOCUSABLE leaves key input to the
        // windows beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                vertical ? thickness : edge * length / 100,
                vertical ? edge * length / 100 : thickness,
                DeviceUtils.isOreoOrLater() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        switch (position) {
            case "left":
                params.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case "top":
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case "bottom":
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            default:
                // Also taken for any unrecognised position.
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        if (vertical) {
            // This is the offset from the top for a side strip: with a 1920-pixel height and the
            // default margin 35, y is 672.
            params.y = edge * margin / 100;
        } else {
            params.x = edge * margin / 100;
        }
        return params;
    }

    /**
     * The stored intent of the gesture of this event type, or null when none is stored.
     */
    public Intent getIntent(int eventType) {
        return DeviceUtils.parseIntentUri(read(eventType, "intent"));
    }

    public String getTitle(int eventType) {
        return read(eventType, "title");
    }

    /**
     * Takes the first matching row's first column, or null when the provider returns no cursor or
     * no row. eventType must be 0 to 10, the indices of GestureMapper's arrays. Example: hotspot 2
     * and event 7 (swipe left) query launcherId -2, cellX -1, cellY 0.
     */
    public String read(int eventType, String column) {
        String value = null;
        Cursor c = getContext().getContentResolver().query(LauncherContract.CONTENT_URI, new String[] {column},
                "launcherId=? and cellX=? and cellY=?",
                new String[] {String.valueOf(-hotspotId), String.valueOf(GestureMapper.CELL_X[eventType]),
                        String.valueOf(GestureMapper.CELL_Y[eventType])}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
            c.close();
        }
        return value;
    }

    /**
     * Maps gestures to the cellX and cellY of their rows. Taps are ±10 pairs and swipes unit
     * directions, with y growing downward.
     */
    public static class GestureMapper {
        /**
         * Indexed by MainService's event type: 0 tap, 1 long press, 2 double tap, then 3 to 10 the
         * swipes counterclockwise from right.
         */
        public static final String[] GESTURES = {"singletap", "longpress", "doubletap", "swiperight",
                "swipeupperright", "swipeup", "swipeupperleft", "swipeleft", "swipelowerleft", "swipedown",
                "swipelowerright"};
        /**
         * Parallel to GESTURES. The taps use ±10 so their pairs never meet the swipes' pairs,
         * which lie in -1 to 1: tap is (10, 10), long press (10, -10), double tap (-10, -10).
         */
        public static final int[] CELL_X = {10, 10, -10, 1, 1, 0, -1, -1, -1, 0, 1};
        /**
         * Negative y is upward, so swipeupperright is (1, -1) and swipedown is (0, 1).
         */
        public static final int[] CELL_Y = {10, -10, -10, 0, -1, -1, -1, 0, 1, 1, 1};

        /**
         * cellX of a gesture preference key such as "gesture_swipeleft_3" (-1).
         */
        public static int parseGestureCellX(String key) {
            return CELL_X[indexOf(key)];
        }

        /**
         * cellY of a gesture preference key such as "gesture_swipeleft_3" (0).
         */
        public static int parseGestureCellY(String key) {
            return CELL_Y[indexOf(key)];
        }

        /**
         * Takes the text between the first and last underscore: in gesture_swipeleft_3 that is
         * swipeleft, index 7. A name not in GESTURES gives -1, which makes both callers throw
         * ArrayIndexOutOfBoundsException.
         */
        public static int indexOf(String key) {
            return Arrays.asList(GESTURES).indexOf(key.substring(key.indexOf('_') + 1, key.lastIndexOf('_')));
        }
    }
}
