/*
 * An accessibility service that handles no events. It only carries out global actions requested by
 * start intents with an int "globalaction" extra. A static helper checks the secure settings to
 * see whether the user has enabled this service.
 */
package jp.melremex.launcher;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.common.DeviceUtils;

public class STLAccessibilityService extends AccessibilityService {
    /**
     * Reads ACCESSIBILITY_ENABLED, which stays 0 if the setting is missing. It then splits
     * ENABLED_ACCESSIBILITY_SERVICES on ':' and compares each component name to this service
     * case-insensitively. For example,
     * "a/b.C:jp.melremex.launcher/jp.melremex.launcher.STLAccessibilityService" returns true on
     * its second entry. A null list or a global flag other than 1 returns false.
     */
    public static boolean isServiceEnabled(Context parent) {
        Context c = parent.getApplicationContext();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    c.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (accessibilityEnabled == 1) {
            Log.d("AccessibilityService", "Accessibility is enabled");
            String settingValue = Settings.Secure.getString(
                    c.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            Log.d("AccessibilityService", "Enabled AccessibilityServices = " + settingValue);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter =
                        new TextUtils.SimpleStringSplitter(':');
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String str = splitter.next();
                    Log.d("AccessibilityService", "Setting: " + str);
                    if (str.equalsIgnoreCase(
                            "jp.melremex.launcher/jp.melremex.launcher.STLAccessibilityService")) {
                        Log.d("AccessibilityService", "STLAccessibilityService is on");
                        return true;
                    }
                }
            }
        } else {
            Log.d("AccessibilityService", "Accessibility is disabled");
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {
        DeviceUtils.logDebug("AccessibilityService", "onInterrupt()");
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // -1 marks a missing extra and does nothing. Any other value is passed unchanged to
            // performGlobalAction, and its boolean result is ignored.
            int mode = intent.getIntExtra("globalaction", -1);
            if (mode != -1) {
                performGlobalAction(mode);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
