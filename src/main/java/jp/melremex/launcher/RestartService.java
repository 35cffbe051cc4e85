/*
 * The service is start-only: onBind returns null and all work happens in onStartCommand. That
 * method looks up MainService by class name and reads the is_running preference to pick one of the
 * three branches.
 */
package jp.melremex.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.common.DeviceUtils;

/**
 * Toggles the app's services. If MainService is running, it and its companion services are stopped
 * and the process is killed. Otherwise, when "is_running" is set, MainService is started again;
 * without it, the service only stops itself.
 */
public class RestartService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceUtils.logDebug("RestartService", "onStartCommand : intent = "
                + intent + ", flags = " + flags + ", startId = " + startId);
        // The service name is built from getPackageName() plus ".MainService", so the check
        // matches only when the application package and the class package are the same.
        if (DeviceUtils.isServiceRunning(this, getPackageName() + ".MainService")) {
            Toast.makeText(this, "Killing this process...", Toast.LENGTH_SHORT).show();
            stopService(new Intent(getBaseContext(), WidgetHandlerService.class));
            stopService(new Intent(getBaseContext(), FunctionService.class));
            stopService(new Intent(getBaseContext(), MainService.class));
            // The 1000 ms delay lets the queued stopService calls and the toast run before
            // killProcess ends the whole process, including this service.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1000);
        } else if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("is_running", false)) {
            Toast.makeText(this, "Restarting process...", Toast.LENGTH_SHORT).show();
            Intent res = new Intent(getApplicationContext(), MainService.class);
            startService(res);
            stopSelf();
        } else {
            stopSelf();
        }
        // The return value from super lets the platform pick the default restart behaviour for a
        // started service.
        return super.onStartCommand(intent, flags, startId);
    }
}
