/*
 * Helpers that read another package's resources through PackageManager and collect launcher ids
 * from the rows of LauncherContract.CONTENT_URI. Both methods are static and keep no state between
 * calls, and getRegisteredLauncherIds opens and closes its own cursor.
 */
package app.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.hotspot.launcher.LauncherContract;

import java.util.HashSet;

public class LauncherUtils {
    public static final String TAG = LauncherUtils.class.getSimpleName();

    /**
     * Returns the drawable named resourceName in pkgName's resources, or else the package's
     * application icon. Returns null when the package isn't installed, and throws
     * IllegalArgumentException for a null context or package name.
     */
    public static Drawable getAppIcon(Context context, String pkgName, String resourceName) {

        if ((null == context) || (null == pkgName)) {
            throw new IllegalArgumentException();
        }

        PackageManager pm = context.getPackageManager();
        Drawable iconDrawable = null;
        try {
            final Resources res = pm.getResourcesForApplication(pkgName);
            // A result of 0 means the name did not resolve, so the else branch uses the package's
            // application icon instead.
            int iconId = res.getIdentifier(resourceName, null, pkgName);
            if (iconId != 0) {
                final ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                iconDrawable = pm.getDrawable(pkgName, iconId, applicationInfo);
                // getDrawable can return null even for a resolved id, and the application icon is
                // then used instead.
                if (iconDrawable == null)
                    iconDrawable = pm.getApplicationIcon(applicationInfo.packageName);
            } else {
                iconDrawable = pm.getApplicationIcon(pkgName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Any of the lookups can throw for an unknown package. The exception is logged, and
            // the method returns iconDrawable, which is still null at every point where a throw
            // can happen.
            Log.w(TAG, "" + e.getMessage());
        }
        return iconDrawable;
    }

    /**
     * Get Installed launcher id set
     * @param context app Context
     * @return set of launcher id
     */
    public static HashSet<Integer> getRegisteredLauncherIds(Context context) {

        // The set drops duplicate ids, so several rows for the same launcher give one entry. A
        // null cursor or a cursor with no rows gives an empty set.
        HashSet<Integer> launchers = new HashSet<>();
        Cursor cursor = context.getContentResolver().query(LauncherContract.CONTENT_URI, null, null, null, null);

        if (null != cursor && cursor.moveToFirst()) {
            do {
                // Rows whose intent column is null or lacks the key are skipped. The key is the
                // percent-encoded form of launcher_id= as it appears inside a URI string, so the
                // string is matched without decoding it.
                String intent = cursor.getString(cursor.getColumnIndex("intent"));
                if (null == intent) {
                    continue;
                }
                if (!intent.contains("launcher_id%3D")) {
                    continue;
                }

                final String key = "launcher_id%3D";
                int start = intent.indexOf(key);
                if (-1 != start) {
                    // The launcher id is the single digit right after the key
                    start += key.length();
                    // For example, an intent string containing launcher_id%3D4 puts start on the 4
                    // and adds 4 to the set. A non-digit at that spot throws
                    // NumberFormatException, which is printed, and the row is skipped.
                    int end = start + 1;
                    try {
                        String str = intent.substring(start, end);
                        launchers.add(Integer.valueOf(str));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed after the loop whether or not it had any rows.
        if (null != cursor) {
            cursor.close();
        }
        Log.d(TAG, "getRegisteredLauncherIds returns " + launchers);
        return launchers;
    }
}
