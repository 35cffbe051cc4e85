/*
 * Static helpers for the tests, holding no state of their own. Before an activity or service is
 * started, they fake the system's state in Robolectric's shadows: installed apps, a home app, and
 * a running MainService. After the code has run, they read what it stored in the launcher content
 * provider, or which overlay windows it added. Everything acts on the current test's application,
 * so effects never carry over between tests.
 */
package jp.melremex.launcher;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import app.hotspot.launcher.LauncherContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests set up as the system's state, and how they read the app's stored cells. */
final class TestSupport {
    /**
     * Robolectric gives each test its own application, so every helper below works only on the
     * current test's environment.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app whose main activity is pkg.Main. */
    static ComponentName installApp(String pkg, String label) {
        // The package and its main activity each get the label. The MAIN, LAUNCHER and DEFAULT
        // filter is what lets launcher-activity queries find the app, as the settings test does
        // for Chrome.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = pkg;
        app.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(app);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = pm.addActivityIfNotPresent(main);
        info.nonLocalizedLabel = label;
        info.icon = android.R.drawable.sym_def_app_icon;
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
        return main;
    }

    /** Installs the home app that Android always has. */
    static void installHome() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // Only an activity with a HOME and DEFAULT filter is registered for this component.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);
    }

    /** Clicks the preference on its screen, as a user does. */
    static void click(PreferenceActivity activity, Preference preference) {
        // Positions are counted over every adapter row, so the preference is found by identity
        // (==) rather than by a fixed index. A preference that is not in the list fails the test
        // with its key in the message.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("not shown: " + preference.getKey());
    }

    /** Tells the system that MainService is running. */
    static void mainServiceRunning() {
        // setServices replaces the whole list, so after this MainService is the only service
        // reported as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), MainService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
    }

    /** The stored row of a cell, or null. */
    static ContentValues row(int launcherId, int cellX, int cellY) {
        // Numbers are passed as strings, so -1 becomes "-1". Only the first matching row is copied
        // into the ContentValues; no match gives null. The try-with-resources block closes the
        // cursor on both paths.
        try (Cursor c = app().getContentResolver().query(LauncherContract.CONTENT_URI, null,
                "launcherId=? and cellX=? and cellY=?",
                new String[] {"" + launcherId, "" + cellX, "" + cellY}, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            LauncherProvider.copyCursorToValues(c, values);
            return values;
        }
    }

    /**
     * Counts every row of one launcher id; the tests pass negative ids for hotspots.
     */
    static int rowCount(int launcherId) {
        try (Cursor c = app().getContentResolver().query(LauncherContract.CONTENT_URI, null, "launcherId=?",
                new String[] {"" + launcherId}, null)) {
            return c.getCount();
        }
    }

    /** The app's overlay windows, in the order they were added. */
    static List<View> overlays() {
        // Keeps only views whose type is TYPE_APPLICATION_OVERLAY, in the order they were added,
        // so other windows are skipped. The cast assumes every added view carries
        // WindowManager.LayoutParams.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(WindowManager.class));
        List<View> result = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                result.add(view);
            }
        }
        return result;
    }
}
