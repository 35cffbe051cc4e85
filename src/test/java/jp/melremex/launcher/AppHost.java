package jp.melremex.launcher;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: opens the launcher activity as Android would, switches the
 * service on as a user does, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        SettingsActivity activity = controller.get();
        // The user has let the app draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("Settings screen:");
        print(activity.getPreferenceScreen(), "  ");

        CheckBoxPreference running = (CheckBoxPreference) activity.findPreference("is_running");
        activity.getListView().performItemClick(null, 0, 0);
        System.out.println("is_running: " + running.isChecked());
        Intent started = shadowOf(activity).getNextStartedService();
        System.out.println("started: " + started.getComponent().getClassName());
        MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                System.out.println("overlay window: " + view.getClass().getSimpleName() + " " + params.width + "x"
                        + params.height + " at (" + params.x + ", " + params.y + ")"
                        + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
            }
        }
    }

    private static final String WINDOW_SERVICE = android.content.Context.WINDOW_SERVICE;

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : ""));
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }
}
