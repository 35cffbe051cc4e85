/*
 * Polls the most recent foreground app every 500 ms on a daemon timer and tells MainService to
 * hide or show the hot-spot whenever the foreground package changes, using BlackList to choose.
 * The last package seen lives in a static field, so isLastAppHidden can answer from other code
 * without the service instance. Polling starts in onCreate, only on API 21 and later, and stops in
 * onDestroy.
 */
package jp.melremex.launcher;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.common.BlackList;
import app.common.UsageStatsHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WatchingForegroundAppService extends Service {

    public static final String TAG_WATCHER = WatchingForegroundAppService.class.getSimpleName();

    /**
     * Starts empty, so the first package reported always counts as a change and sends an intent.
     */
    public static String lastForegroundApp = "";

    public Timer pollTimer = null;
    /**
     * A tick that finds this true returns without polling.
     */
    public boolean checking = false;

    /**
     * Stop polling to get foreground app name.
     */
    public final void stopPolling() {
        // Nulling the timer after cancel makes repeated calls do nothing.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_WATCHER, "onCreate()");

        // Below API 21 the service stops itself before creating the timer, so pollTimer stays
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG_WATCHER, "This Service requires API Level 21.");
            stopSelf();
            return;
        }

        BlackList blackList = new BlackList(getApplicationContext());

        stopPolling();
        // true makes the timer thread a daemon; the first run is immediate, then every 500 ms.
        pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                if (checking) {
                    return;
                }
                checking = true;

                List<String> recentAppList = UsageStatsHelper
                        .getRecentForegroundApps(getApplicationContext());
                // An empty list leaves lastForegroundApp unchanged, so nothing is sent until a
                // package is reported.
                if (recentAppList.size() > 0) {
                    String pkgName = recentAppList.get(0);
                    // Only a change sends an intent; staying in one app for ten ticks sends one
                    // HIDE or SHOW action, not ten.
                    if (!lastForegroundApp.equals(pkgName)) {
                        Log.d(TAG_WATCHER, "Current foreground app is " + pkgName);

                        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
                        if (blackList.contains(pkgName)) {
                            serviceIntent.setAction("jp.melremex.action.HIDE_HOTSPOT");
                        } else {
                            serviceIntent.setAction("jp.melremex.action.SHOW_HOTSPOT");
                        }
                        startService(serviceIntent);
                    }
                    lastForegroundApp = pkgName;
                }
                checking = false;
            }
        }, 0, 500);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG_WATCHER, "onDestroy()");
        stopPolling();
    }

    /**
     * Builds a new BlackList on each call and tests the package from the latest poll.
     */
    public static boolean isLastAppHidden(Context context) {
        BlackList blackList = new BlackList(context.getApplicationContext());
        return blackList.contains(lastForegroundApp);
    }
}
