/*
 * Estimates whether a software keyboard is visible by inspecting running services. init records
 * input-method services that have exactly one client. isKeyboardVisible reports true when any
 * recorded service has more than one client. startMonitoring repeats that check every 300 ms on a
 * Timer thread and calls the listener only when the result differs from the stored
 * keyboardVisible. Each public method does nothing while DeviceUtils.isOreoOrLater() is true;
 * otherwise init must run before isKeyboardVisible or startMonitoring.
 */
package app.common;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SoftwareKeyboardMonitor {

    public static final String KEYBOARD_TAG = SoftwareKeyboardMonitor.class.getSimpleName();
    public static SoftwareKeyboardMonitor instance;
    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
    // detection of software keyboard visibility should be done periodically.
    public static Timer monitorTimer;

    public KeyboardVisibilityListener listener = null;
    public Set<String> detectedKeyboards = new HashSet<>();
    public ActivityManager activityManager = null;
    /**
     * The last visibility value reported, which the polling task compares against.
     */
    public boolean keyboardVisible;

    public static SoftwareKeyboardMonitor getInstance() {
        if (instance == null) {
            instance = new SoftwareKeyboardMonitor();
        }
        return instance;
    }

    public SoftwareKeyboardMonitor() {
        Log.d(KEYBOARD_TAG, "SoftwareKeyboardMonitor");
    }

    // this status should be initialized before using this object.
    public void init(
            Context context,
            KeyboardVisibilityListener listener) {

        if (DeviceUtils.isOreoOrLater()) {
            Log.w(KEYBOARD_TAG, "This feature doesn't work in API level 26 and over.");
            return;
        }

        // This check comes after the version check, so on versions where the feature is off, null
        // arguments are accepted without an exception.
        if (context == null || listener == null) {
            throw new IllegalArgumentException();
        }

        this.listener = listener;
        InputMethodManager imeManager =
                (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        activityManager =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Clearing the set lets a repeated init rebuild it from the services running at that
        // moment.
        detectedKeyboards.clear();

        List<ActivityManager.RunningServiceInfo> runningServiceInfos =
                activityManager.getRunningServices(Integer.MAX_VALUE);

        if (imeManager != null) {
            // A running service is recorded when its process name contains an installed input
            // method's process name and it has exactly one client at init time. It is stored by
            // its short component string, which isKeyboardVisible matches later.
            for (ActivityManager.RunningServiceInfo rsi : runningServiceInfos) {
                for (InputMethodInfo imi : imeManager.getInputMethodList()) {
                    if (rsi.process.contains(imi.getServiceInfo().processName)) {
                        if (rsi.clientCount == 1) {
                            detectedKeyboards.add(rsi.service.toShortString());
                        }
                    }
                }
            }
        }

        Log.i(KEYBOARD_TAG, "detected keyboards = " + detectedKeyboards);
        // Seeds the stored state so that the first poll reports only a real change.
        keyboardVisible = isKeyboardVisible();
    }

    public boolean isKeyboardVisible() {
        if (DeviceUtils.isOreoOrLater()) {
            Log.w(KEYBOARD_TAG, "This feature doesn't work in API level 26 and over.");
            return false;
        }

        // Only init sets listener and activityManager, so their absence means init has not
        // completed.
        if (listener == null || activityManager == null) {
            throw new IllegalStateException("Call init() before isKeyboardVisible()");
        }

        List<ActivityManager.RunningServiceInfo> runningServiceInfos =
                activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfos == null) { return false; }

        // A detected keyboard service with more than one client is in use.
        for (ActivityManager.RunningServiceInfo item : runningServiceInfos) {
            // A recorded service with clientCount 2 counts as visible. With clientCount 1, the
            // count seen at init, it is skipped.
            if (item.clientCount <= 1) { continue; }
            if (detectedKeyboards.contains(item.service.toShortString())) {
                return true;
            }
        }
        return false;
    }

    public void startMonitoring() {
        if (DeviceUtils.isOreoOrLater()) {
            Log.w(KEYBOARD_TAG, "This feature doesn't work in API level 26 and over.");
            return;
        }

        Log.d(KEYBOARD_TAG, "startMonitoring");

        if (monitorTimer != null) {
            // purge drops cancelled tasks and cancel stops the old timer thread, so only one
            // polling task runs at a time.
            monitorTimer.purge();
            monitorTimer.cancel();
        }

        monitorTimer =
                new Timer();

        // Runs at once and then every 300 ms on the Timer's own thread, so the listener is called
        // off the main thread.
        monitorTimer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {

                                      boolean keyboardIsNowVisible = isKeyboardVisible();

                                      // check if keyboard visibility has been changed
                                      if (keyboardIsNowVisible != keyboardVisible) {
                                          keyboardVisible = keyboardIsNowVisible;
                                          listener.onVisibilityChanged(keyboardIsNowVisible);
                                      }
                                  }
                              },
                0, 300);
    }

    public void stopMonitoring() {
        if (DeviceUtils.isOreoOrLater()) {
            Log.w(KEYBOARD_TAG, "This feature doesn't work in API level 26 and over.");
            return;
        }

        Log.d(KEYBOARD_TAG, "stopMonitoring");

        // Setting the field to null makes a second stop a no-op and makes startMonitoring create a
        // fresh Timer.
        if (monitorTimer != null) {
            monitorTimer.purge();
            monitorTimer.cancel();
            monitorTimer = null;
        }
    }
}
