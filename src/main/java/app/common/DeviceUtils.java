/*
 * Gathers static helpers for an Android app: API-level checks, reflective calls that open or close
 * the status bar panels and toggle recent apps, package and root probes, small display queries,
 * and read and write access to the default SharedPreferences. The methods keep no state of their
 * own. The preference getters, setters, backup and restore all work on the same default
 * preferences store, so a file written by backupPreferences is the input that restorePreferences
 * expects. Most failures are caught and logged rather than thrown, so callers get null, false, 0
 * or no effect instead of an exception.
 */
package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DeviceUtils {
    public static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Returns true when the running SDK level is at least LOLLIPOP; isOreoOrLater and isQOrLater
     * use the same comparison with their own thresholds.
     */
    public static boolean isLollipopOrLater() {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            return true;
        }
        return false;
    }

    public static boolean isOreoOrLater() {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return true;
        }
        return false;
    }

    public static boolean isQOrLater() {
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            return true;
        }
        return false;
    }

    /**
     * Reaches the status bar manager through reflection because its collapse methods are not
     * public API. The method name changed at JELLY_BEAN_MR1, so the branch picks collapsePanels
     * from that level on and collapse before it. Any reflection failure is logged and the call has
     * no effect.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method method = null;
            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                method = statusbarManager.getMethod("collapsePanels");
            } else {
                method = statusbarManager.getMethod("collapse");
            }
            method.invoke(statusBarService);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * createNewFile returns false without error when the .nomedia marker already exists; an
     * IOException, such as for a missing directory, is only logged.
     */
    public static void createNoMediaFile(File directory) {
        File noMedia = new File(directory.getPath() + File.separator + ".nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns 1 or 2 depending on which of two fixed packages is installed with the expected class
     * name as its first declared activity, checked in that order, and 0 when neither matches. Any
     * exception, including the package not being found, is logged and moves on to the next check.
     */
    public static int detectLauncherPro(Context context) {
        Log.v(TAG, "detectPRO");

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo("jp.melremex.launcherpro", PackageManager.GET_ACTIVITIES);
            ActivityInfo[] lai = pi.activities;

            if (lai[0].name != null) {
                if (lai[0].name.equals("jp.melremex.launcherpro.MainActivity")) {
                    Log.d(TAG, "PRO was detected");
                    return 1;
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "" + e.getMessage());
        }

        // Reached only when the first check did not return 1, so the first package takes
        // precedence if both are installed.
        try {
            PackageInfo pi = pm.getPackageInfo("jp.melremex.overlaylauncherpro", PackageManager.GET_ACTIVITIES);
            ActivityInfo[] lai = pi.activities;

            if (lai[0].name != null) {
                if (lai[0].name.equals("jp.melremex.overlaylauncherpro.HelpActivity")) {
                    Log.d(TAG, "PRO(jp.melremex.overlaylauncherpro) was detected");
                    return 2;
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "" + e.getMessage());
        }
        Log.d(TAG, "PRO was not detected");

        return 0;
    }

    /**
     * Treats the device as rooted as soon as one check succeeds: one of two fixed APK files
     * exists, one of two fixed packages is installed, or a which su shell command prints a line
     * containing su. It returns false only when all checks fail; the package checks treat
     * NameNotFoundException as absent.
     */
    public static boolean isRooted(Context context) {
        Log.d(TAG, "detectRoot");

        PackageManager pm = context.getPackageManager();

        if (new File("/data/app/Superuser.apk").exists() || new File("/system/app/Superuser.apk").exists()) {
            Log.i(TAG, "Superuser.apk exists");
            return true;
        } else {
            try {
                pm.getApplicationInfo("com.noshufou.android.su", 0);
                return true;
            } catch (NameNotFoundException e) {
                Log.i(TAG, "com.noshufou.androi.su not found.");
            }
            try {
                pm.getApplicationInfo("eu.chainfire.supersu", 0);
                return true;
            } catch (NameNotFoundException e) {
                Log.i(TAG, "eu.chainfire.supersu not found.");
            }
            // Check possibly available su
            try {
                String line = null;
                // An IOException from exec, such as when the which command cannot be run, is
                // logged and the method falls through to false.
                Process p = Runtime.getRuntime().exec("which su");
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    while ((line = in.readLine()) != null) {
                        if (line.contains("su")) {
                            return true;
                        }
                    }
                } finally {
                    // Destroying the process in finally releases it whether the read loop returned
                    // early, finished or threw.
                    p.destroy();
                }

            } catch (IOException e) {
                Log.w(TAG, e.getMessage(), e);
            }

            return false;
        }
    }

    /**
     * Uses the same reflective approach as collapseStatusBar, calling expandNotificationsPanel
     * from JELLY_BEAN_MR1 on and expand before it.
     */
    public static void expandNotificationPanel(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method method = null;

            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                method = statusbarManager.getMethod("expandNotificationsPanel");
            } else {
                method = statusbarManager.getMethod("expand");
            }
            method.invoke(statusBarService);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Below JELLY_BEAN_MR1 there is no method to call, so a short toast is shown and the method
     * returns without invoking anything.
     */
    public static void expandSettingsPanel(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method method = null;

            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                method = statusbarManager.getMethod("expandSettingsPanel");
            } else {
                Toast.makeText(context, "This feature is for Android 4.2.*~", Toast.LENGTH_SHORT).show();
                return;
            }
            method.invoke(statusBarService);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns null when the package is not installed, so callers must handle a null drawable.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Drawable drawable = null;
        try {
            drawable = packageManager.getApplicationIcon(packageName);
        } catch (NameNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
        return drawable;
    }

    /**
     * Resolves the activity that handles the MAIN intent with the HOME category and returns its
     * package name.
     */
    public static String getHomePackageName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * Prefers the system dimension resource status_bar_height. getIdentifier returns 0 when it
     * does not exist, and then 25 density-independent pixels are converted and rounded by adding
     * 0.5 before truncation. For example, density 2.75 gives 68.75 + 0.5 = 69.25, so 69 px.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            height = context.getResources().getDimensionPixelSize(id);
        } else {
            height = (int) (25 * context.getResources().getDisplayMetrics().density + 0.5f);
        }
        return height;
    }

    /**
     * Checks for a cutout only from API level P on. getRootWindowInsets is null while the decor
     * view is not attached, so the resulting NullPointerException is caught and false is returned,
     * as on older levels.
     */
    public static boolean hasDisplayCutout(Activity activity) {

        int version = Build.VERSION.SDK_INT;
        if (Build.VERSION_CODES.P <= version) {
            try {
                WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                Log.d(TAG, "displayCutout = " + displayCutout);
                return (displayCutout == null) ? false : true;
            } catch (NullPointerException npe) {
                Log.w(TAG, npe.getMessage(), npe);
            }
        }
        return false;

    }

    /**
     * Compares className with the class name of each running service that ActivityManager reports,
     * up to 300 entries. A null context, a null name or a missing ActivityManager gives false.
     */
    public static boolean isServiceRunning(Context ctx, String className) {
        if (ctx == null || className == null)
            return false;

        ActivityManager am = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;

        List<ActivityManager.RunningServiceInfo> servicesList = am.getRunningServices(300);
        for (int i = 0; i < servicesList.size(); i++) {
            if (className.equals(servicesList.get(i).service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * The preference getters and setters use the application context, so the same default
     * preferences file is reached whichever context is passed. The put methods use apply, which
     * saves in the background.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return pref.getBoolean(key, defaultValue);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return pref.getInt(key, defaultValue);
    }

    /**
     * Replaces all entries in the default preferences with the map read from a file written by
     * backupPreferences. The stream's resolveClass accepts only the listed collection, boxed
     * number, Boolean and String classes. A file that names any other class fails with
     * InvalidClassException before that class is loaded, and the method returns false.
     */
    @SuppressWarnings({"resource", "unchecked"})
    public static boolean restorePreferences(Context context, File prefFile) {
        ObjectInputStream oin = null;
        try (FileInputStream in = new FileInputStream(prefFile)) {
            oin = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!Arrays.asList("java.util.HashMap", "java.util.HashSet", "java.lang.Boolean",
                            "java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.Number",
                            "java.lang.String").contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preference backup");
                    }
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Clearing first removes keys that are missing from the backup. Nothing is applied
            // unless the whole read succeeds, so a failed restore leaves the existing preferences
            // as they were.
            edit.clear();
            Map<String, ?> entries = (Map<String, ?>) oin.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Values of any other type, including HashSet instances that pass the class
                // filter, match no branch and are not restored.
                if (v instanceof Boolean)
                    edit.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float)
                    edit.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer)
                    edit.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long)
                    edit.putLong(key, ((Long) v).longValue());
                else if (v instanceof String)
                    edit.putString(key, ((String) v));
            }
            edit.apply();
            return true;
        } catch (ClassNotFoundException | IOException e) {
            Log.w(TAG, e.getMessage(), e);
        } finally {
            // The ObjectInputStream is closed here because it is created in the try body rather
            // than as a resource; the try-with-resources closes only the underlying
            // FileInputStream.
            if (oin != null) {
                try {
                    oin.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
        return false;
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return pref.getString(key, defaultValue);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Returns null both for a null URI and for a string that Intent.parseUri rejects; the rejected
     * string is logged at error level.
     */
    public static Intent parseIntentUri(String intentUri) {
        Intent intent = null;
        if (intentUri == null) {
            return null;
        }
        try {
            intent = Intent.parseUri(intentUri, 0);
        } catch (URISyntaxException e) {
            Log.e(TAG, "intentUri = " + intentUri);
            Log.e(TAG, e.getMessage(), e);
        }
        return intent;
    }

    /*
     * Backup simple preferences
     * */
    public static boolean backupPreferences(Context context, File prefFile) {
        // Writes the whole map from getAll as one serialized object, the format restorePreferences
        // reads back, so the map and its values must be of classes that restore's filter accepts.
        // On IOException false is returned, and the finally block still flushes and closes the
        // stream if it was opened.
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(prefFile));
            Map<String, ?> prefMap = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            oos.writeObject(prefMap);
            oos.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }

        return false;
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.apply();

    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void toggleRecentApps() {
        try {
            // Gets the status bar binder from the hidden ServiceManager, wraps it with asInterface
            // on the first nested class of IStatusBarService, and calls toggleRecentApps on the
            // result. getService is static, so the receiver passed to invoke is ignored.
            // Reflection failures are logged.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", new Class[]{String.class});
            IBinder statusBarBinder = (IBinder) getService.invoke(serviceManagerClass, new Object[]{"statusbar"});

            Class<?>[] innerClass = Class.forName("com.android.internal.statusbar.IStatusBarService").getClasses();
            // Relies on the first nested class declaring both asInterface and toggleRecentApps;
            // otherwise NoSuchMethodException is logged.
            Class<?> stub = innerClass[0];

            Method asInterface = stub.getMethod("asInterface", new Class[]{IBinder.class});
            Object statusbarObject = asInterface.invoke(null, new Object[]{statusBarBinder});

            Method toggleRecentApps = stub.getMethod("toggleRecentApps");
            toggleRecentApps.invoke(statusbarObject);
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }
}
