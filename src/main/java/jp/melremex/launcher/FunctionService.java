/*
 * Runs one-shot launcher commands that arrive as started-service intents: onStartCommand reads the
 * action and dispatches to app launching, home, status bar panels, recent apps, widgets, root key
 * injection or accessibility global actions. Several commands carry a nested intent as a URI
 * string in the "intent" extra. DeviceUtils.parseIntentUri turns that string back into an Intent,
 * whose extras or target are used in place of the outer intent's. onCreate must run before any
 * handler, because it fills packageManager and activityManager, which goHome, startApp and
 * startRecentApp use without null checks. The root key injector is created lazily on the first key
 * event, and its shell is stopped in onDestroy.
 */
package jp.melremex.launcher;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import app.common.DeviceUtils;
import app.common.UsageStatsHelper;
import app.hotspot.launcher.EventHandler;

import java.util.ArrayList;
import java.util.List;

import jp.melremex.library.util.RequestAccessibilityActivity;

public class FunctionService extends Service {
    public final String tag = FunctionService.class.getSimpleName();

    /**
     * Created on the first KEY_EVENT, and only when the device reports root. It is then reused for
     * later key events until onDestroy stops its shell.
     */
    public EventHandler rootKeyInjector = null;
    /**
     * Both stay null until onCreate fills them.
     */
    public PackageManager packageManager = null;
    public ActivityManager activityManager = null;
    /**
     * Cached once the accessibility service is found enabled. It is never set back to false, so
     * later calls skip the check.
     */
    public boolean accessibilityEnabled = false;


    /**
     * Resolves whichever activity currently answers MAIN/HOME and starts it explicitly by package
     * and class name. NEW_TASK is needed because a Service has no task of its own to start an
     * activity into.
     */
    public final void goHome() {
        Intent launcher = new Intent();
        launcher.setAction(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = packageManager.resolveActivity(launcher, 0);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Forwards a global action to STLAccessibilityService, or asks the user to enable that service
     * first. Extras come from the nested intent in the "intent" extra when it parses, and
     * otherwise from this intent itself, so the accessibility service sees the same keys either
     * way.
     */
    public final void handleGlobalAction(Intent intent){
        // Below API 16 (Android 4.1) the call stops here after a toast.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            Toast.makeText(this, "This feature is for Android 4.1~", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!accessibilityEnabled){
            accessibilityEnabled = STLAccessibilityService.isServiceEnabled(getApplicationContext());
        }

        // While the service is still disabled, the request screen opens instead. Its extras are
        // resource ids (ints), not strings. Nothing is forwarded in this case, so the requested
        // action is dropped rather than queued.
        if(!accessibilityEnabled){
            Intent request = new Intent(getApplicationContext(), RequestAccessibilityActivity.class);
            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            request.putExtra("INTENT_EXTRA_TEXT1", R.string.accessibility_description1);
            request.putExtra("INTENT_EXTRA_TEXT2", R.string.accessibility_description2);
            request.putExtra("INTENT_EXTRA_TEXT3", R.string.accessibility_description3);
            request.putExtra("INTENT_EXTRA_IMAGE", R.drawable.accessibility);
            startActivity(request);
        }else{
            Intent accessibilityIntent = new Intent(getApplicationContext(), STLAccessibilityService.class);

            String uri = intent.getStringExtra("intent");
            Intent innerIntent = DeviceUtils.parseIntentUri(uri);
            if(innerIntent == null) {
                Bundle e = intent.getExtras();
                if (e != null) {
                    accessibilityIntent.putExtras(e);
                }
            }else{
                Bundle e = innerIntent.getExtras();
                if(e != null) {
                    accessibilityIntent.putExtras(e);
                }
            }

            // Delivers the copied extras as a start command; what happens next is up to the
            // accessibility service.
            startService(accessibilityIntent);
        }
    }

    /**
     * Reads a key code from the nested intent when one parses, otherwise from the outer intent; -1
     * means no "keycode" extra was found. Example: an outer intent with an unparseable "intent"
     * extra and keycode=4 sends 4.
     */
    public final void handleKeyEvent(Intent intent){
        int keycode = -1;
        String uri = intent.getStringExtra("intent");
        Intent innerIntent = DeviceUtils.parseIntentUri(uri);
        if(innerIntent == null){
            keycode = intent.getIntExtra("keycode", -1);
        }else{
            keycode = innerIntent.getIntExtra("keycode", -1);
        }
        DeviceUtils.logDebug(tag, "keycode = " + keycode);

        if(keycode == -1){
            Toast.makeText(this, "Failed to issuing KEY_EVENT", Toast.LENGTH_SHORT).show();
        }else{
            // The injector is built only after a root check. On a device that is not rooted it
            // stays null, so every key event repeats the check and shows the root toast.
            if(rootKeyInjector == null){
                if(DeviceUtils.isRooted(this)){
                    rootKeyInjector = new EventHandler(this);
                    // A false result from sendKeyCode is reported as lack of root, on the first
                    // call and on later ones.
                    if(!rootKeyInjector.sendKeyCode(keycode)){
                        Toast.makeText(this, "This feature is for Root users", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this, "This feature is for Root users", Toast.LENGTH_SHORT).show();
                }
            }else{
                if(!rootKeyInjector.sendKeyCode(keycode)) {
                    Toast.makeText(this, "This feature is for Root users", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Launches the intent encoded in the "intent" extra. If startActivity throws, it retries with
     * the launcher intent of the component's package. If that also throws, including when the
     * intent has no component or the package has no launcher activity, the message is shown in a
     * toast.
     */
    public final void startApp(Intent intent){
        String uri = intent.getStringExtra("intent");
        DeviceUtils.logDebug(tag, "intentUri : intent = " + uri);
        Intent launchAppIntent = DeviceUtils.parseIntentUri(uri);
        if(launchAppIntent == null){
            Log.e(tag, "Can't launch activity in startApp() : intentUri = " + uri);
            Toast.makeText(getBaseContext(), "Can't Launch...", Toast.LENGTH_LONG).show();
        }else {
            // setFlags replaces any flags carried in the URI with NEW_TASK|SINGLE_TOP.
            launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(launchAppIntent);
            } catch (Exception e) {
                Log.w(tag, e.getLocalizedMessage(), e);
                try {
                    String packageName = launchAppIntent.getComponent().getPackageName();
                    startActivity(packageManager.getLaunchIntentForPackage(packageName));
                } catch (Exception e2) {
                    Log.e(tag, e2.getLocalizedMessage(), e2);
                    Toast.makeText(getBaseContext(), "Can't Launch...\n" + e2.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the order-th recent app that is not the home screen, where order 0 is the first
     * entry. On API 21+ the list comes from usage stats; below that it comes from ActivityManager
     * recent tasks.
     */
    public final void startRecentApp(int order){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Collects distinct package names from ret that have a launch intent and are not the
            // home package, stopping at 10 entries. Any order of 10 or more therefore always ends
            // in the no-task toast.
            final List<String> installedPackages = new ArrayList<>();
            List<String> ret = UsageStatsHelper.getRecentForegroundApps(getApplicationContext());
            // An empty list leads to the usage-access prompt only when access is missing. With
            // access granted, it falls through and ends in the no-task toast.
            if(ret.isEmpty()){
                if(!UsageStatsHelper.hasUsageAccess(getApplicationContext())){
                    Toast.makeText(getApplicationContext(), getString(R.string.require_app_with_usage_access),
                            Toast.LENGTH_LONG).show();
                    UsageStatsHelper.openUsageAccessSettings(getApplicationContext());
                    return;
                }
            }

            final String homePkg = DeviceUtils.getHomePackageName(getApplicationContext());
            for(String p: ret){
                // Duplicates are skipped so each package counts once toward order.
                if(installedPackages.contains(p)){
                    continue;
                }

                Intent intent = packageManager.getLaunchIntentForPackage(p);
                if(intent == null){
                    continue;
                }

                // The home package is excluded, so no order value returns to the launcher. This
                // compares the launch intent's package, not p directly.
                if(homePkg.equals(intent.getPackage())){
                    continue;
                }
                installedPackages.add(p);

                if(installedPackages.size() >= 10){
                    break;
                }
            }

            // Example: ret = [home, A, A, B] gives the list [A, B]. Order 1 launches B, and order
            // 2 shows the toast.
            if(order >= installedPackages.size()){
                Toast.makeText(getBaseContext(), "There isn't RecentTask", Toast.LENGTH_SHORT).show();
            }else{
                String packageName = installedPackages.get(order);
                Intent recentIntent = packageManager.getLaunchIntentForPackage(packageName);
                startActivity(recentIntent);
            }
        }else{
            // Asks for order + 2 tasks so one spare entry remains when the task at order is a home
            // task and is skipped. Example: order 1 fetches 3 tasks; if index 1 is home, index 2
            // is used.
            List<ActivityManager.RecentTaskInfo> list = activityManager.getRecentTasks(order + 2, 0);
            if(order >= list.size()){
                Toast.makeText(getBaseContext(), "There isn't RecentTask", Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = list.get(order).baseIntent;

                // 自ホームなら、本来の数字に+1
                if(intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_HOME)){
                    order++;

                    if (order >= list.size()) {
                        Toast.makeText(getBaseContext(), "There isn't RecentTask", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        intent = list.get(order).baseIntent;
                    }
                }

                if(intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        startActivity(intent);
                    } catch (SecurityException ex) {
                        Log.w(tag, ex.getLocalizedMessage(), ex);
                        try {
                            String packageName = intent.getComponent().getPackageName();
                            intent = packageManager.getLaunchIntentForPackage(packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(intent);
                        } catch (Exception e2) {
                            Log.e(tag, e2.getLocalizedMessage(), e2);
                            Toast.makeText(getBaseContext(), "Can't Launch...\n" + e2.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } catch (ActivityNotFoundException ex) {
                        Log.e(tag, ex.getLocalizedMessage(), ex);
                        Toast.makeText(getBaseContext(), "Activity not found.\nCan't Launch...", Toast.LENGTH_LONG).show();
                    }

                    // Logs the intent that was last tried, which after the fallback is the
                    // launcher intent. toUri can throw BadParcelableException on extras that
                    // cannot be unparceled, so that is caught to keep logging from failing the
                    // call.
                    try {
                        DeviceUtils.logDebug(tag, "startActivity : " + intent.toUri(0));
                    } catch (BadParcelableException e) {
                        Log.e(tag, e.getLocalizedMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        packageManager = getPackageManager();
        activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The shell is stopped only if a key event ever created the injector.
        if(rootKeyInjector != null){
            rootKeyInjector.stopShell();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceUtils.logDebug(tag, "onStartCommand : startId = " + startId + ", Intent = " + intent);

        // The system can pass a null intent when it restarts the service; such starts, and intents
        // without an action, do nothing.
        if(intent != null){
            String action = intent.getAction();
            if(action != null){
                switch (action) {
                    case "jp.melremex.action.APP": {
                        startApp(intent);
                        break;
                    }
                    case "jp.melremex.action.HOME": {
                        goHome();
                        break;
                    }
                    case "jp.melremex.action.EXPAND_SETTINGS": {
                        DeviceUtils.expandSettingsPanel(this);
                        break;
                    }
                    case "jp.melremex.action.EXPAND_NOTIFICATION": {
                        DeviceUtils.expandNotificationPanel(this);
                        break;
                    }
                    case "jp.melremex.action.COLLAPSE_NOTIFICATION": {
                        DeviceUtils.collapseStatusBar(this);
                        break;
                    }
                    case "jp.melremex.action.RECENT_APPS": {
                        DeviceUtils.toggleRecentApps();
                        break;
                    }
                    case "jp.melremex.action.RECENT_APP": {
                        // -1 stands for a missing "order" extra; that case stops here with a
                        // toast.
                        int order = intent.getIntExtra("order", -1);
                        if (order == -1) {
                            Toast.makeText(this, "Failed to launching RecentApp", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        startRecentApp(order);
                        break;
                    }
                    case "jp.melremex.action.WIDGET": {
                        // A hotspot gesture's widget carries no size: WidgetHandlerService reads the stored one.
                        if (!intent.hasExtra("widget_width")) {
                            startService(new Intent(getApplicationContext(), WidgetHandlerService.class).putExtras(intent));
                            break;
                        }
                        // When a size is present, the widget is shown in WidgetActivity, which
                        // receives all of this intent's extras but not its action.
                        Intent wintent = new Intent(getApplicationContext(), WidgetActivity.class);
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            wintent.putExtras(extras);
                        }
                        wintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(wintent);
                        break;
                    }
                    case "jp.melremex.action.KEY_EVENT": {
                        handleKeyEvent(intent);
                        break;
                    }
                    case "jp.melremex.action.GLOBALACTION": {
                        handleGlobalAction(intent);
                        break;
                    }
                    // Accepted as a no-op, the same as an unknown action.
                    case "jp.melremex.action.DO_NOTING": {
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Returns Service's default start mode for the given flags.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
