/*
 * Lists apps recently brought to the foreground, using UsageStatsManager events and static caches
 * that sort package names into launchable and non-launchable. Each getRecentForegroundApps call
 * reads events from just before the previous call up to now. It moves each launchable package to
 * the end of launchablePackages and returns a reversed copy, most recent first. hasUsageAccess
 * checks the usage-stats app op for this app, and openUsageAccessSettings opens the system screen
 * where that access is granted.
 */
package app.common;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class UsageStatsHelper {
    /**
     * Set when the class loads, so the first query starts one second before that moment.
     */
    public static long lastQueryTime = System.currentTimeMillis();
    /**
     * Shared across calls for the life of the process. Each package is sorted once, by whether
     * PackageManager gives it a launch intent, and stays in that list.
     */
    public static ArrayList<String> launchablePackages = new ArrayList<>();
    public static ArrayList<String> nonLaunchablePackages = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getRecentForegroundApps(Context context) {
        // query from one second before the previous query time up to now.
        long queryStartTime = lastQueryTime - 1000;
        // The current time both ends this window and becomes the base for the next one. With a
        // previous query at 10,000 ms and now 15,000 ms, the window is 9,000 to 15,000 ms. Events
        // in the overlapping second can be read twice, which only reorders packages already
        // cached.
        long queryEndTime = lastQueryTime = System.currentTimeMillis();

        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);

        // Without the service, this returns the cache list itself in oldest-first order, not a
        // reversed copy.
        if (usageStatsManager == null) { return launchablePackages; }

        UsageEvents usageEvents = usageStatsManager.queryEvents(queryStartTime, queryEndTime);
        ArrayList<UsageEvents.Event> resumedEvents = new ArrayList<>();

        while (usageEvents.hasNextEvent()) {
            // getNextEvent fills the Event it is given, so a new object is needed for each event
            // to keep the stored entries distinct.
            UsageEvents.Event event = new UsageEvents.Event();
            if (!usageEvents.getNextEvent(event)) { continue; }

            // Only MOVE_TO_FOREGROUND events are kept; every other event type is skipped.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                resumedEvents.add(event);
            }
        }

        // Processed in event order, so the package seen last ends up last. For example, events A,
        // B, A give the list [B, A], which is returned as [A, B].
        for (UsageEvents.Event event : resumedEvents) {
            String packageName = event.getPackageName();

            if (nonLaunchablePackages.contains(packageName)) {
                continue;

            } else if (launchablePackages.contains(packageName)) {
                // move the package to the end as the most recent one.
                if (launchablePackages.remove(packageName)) {
                    launchablePackages.add(packageName);
                }
                continue;
            }

            // Reached only for a package not seen before. A null launch intent files it under
            // non-launchable for good.
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

            if (launchIntent == null) {
                nonLaunchablePackages.add(packageName);
            } else {
                launchablePackages.add(packageName);
            }
        }

        // Lists.reverse is handed a copy of the cache, not the cache itself, and gives it most recent
        // first.
        return Lists.reverse(new ArrayList<String>(launchablePackages));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        // Uses the application context's package name, so the check is for this app itself.
        return hasUsageAccessForPackage(context.getApplicationContext(), context.getApplicationContext().getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccessForPackage(Context context, String packageName) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        try {
            // An unknown package name throws NameNotFoundException, which the catch turns into
            // false.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) { return false; }

            // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as
            // access; any other mode gives false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) { return false; }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean openUsageAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the settings screen. The method
        // returns true whenever startActivity returns, and an exception from it propagates.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

        return true;
    }
}
