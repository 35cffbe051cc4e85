/*
 * A Robolectric run of the app's first start that prints instead of asserting. It prints the
 * settings screen's preference tree, the service the first list item starts, and every overlay
 * window MainService adds, with its class, size, position and visibility.
 */
package jp.melremex.launcher;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static jp.melremex.launcher.TestSupport.overlays;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: opens the launcher activity as Android would, switches the
 * overlay service on as a user does, and prints what shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Settings screen:");
        print(activity.getPreferenceScreen(), "  ");

        // The user lets the app draw over other apps and taps "Hotspots".
        ShadowSettings.setCanDrawOverlays(true);
        activity.getListView().performItemClick(null, 0, 0);
        // The click only records the start request, so the service is then built and started by
        // hand with that same intent.
        Intent started = shadowOf(activity).getNextStartedService();
        System.out.println("Started: " + started.getComponent().getShortClassName());
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        // Runs work the service posted to the main looper, so overlays added that way exist before
        // they are listed.
        ShadowLooper.idleMainLooper();
        for (View view : overlays()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // An anonymous subclass has an empty simple name, so its superclass's name is printed
            // instead.
            Class<?> type = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass() : view.getClass();
            System.out.println("Overlay window: " + type.getSimpleName() + " " + params.width + "x" + params.height
                    + " at (" + params.x + ", " + params.y + ")" + (view.getVisibility() == View.VISIBLE ? "" : ", hidden"));
        }
    }

    /**
     * Prints each preference's title and summary, recursing into groups with two more spaces of
     * indent per level.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle()
                    + (preference.getSummary() != null ? " - " + preference.getSummary() : ""));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
