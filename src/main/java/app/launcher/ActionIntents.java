/*
 * Builds service intents for the app's custom action strings, and recognises one kind of forwarded
 * global action. createActionIntent sends the function-style actions to FunctionService and the
 * launcher and hotspot actions to MainService, the same split DummyShortcutActivity uses.
 * isGlobalActionIntent reads the URI string that DummyShortcutActivity stores in the "intent"
 * extra and parses it back with DeviceUtils.parseIntentUri.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.common.DeviceUtils;

import jp.melremex.launcher.FunctionService;
import jp.melremex.launcher.MainService;

public class ActionIntents {
    public static final String TAG = ActionIntents.class.getSimpleName();

    /**
     * Returns null in two ways: silently when context or action is null, and with an error log
     * when the action belongs to neither group. Only the action is set on the result, so callers
     * add any extras themselves.
     */
    public static Intent createActionIntent(Context context, String action) {

        Intent intent = null;
        if ((null != context) && (null != action)) {
            switch (action) {

                case "jp.melremex.action.WIDGET":
                case "jp.melremex.action.APP":
                case "jp.melremex.action.EXPAND_NOTIFICATION":
                case "jp.melremex.action.COLLAPSE_NOTIFICATION":
                case "jp.melremex.action.EXPAND_SETTINGS":
                case "jp.melremex.action.RECENT_APP":
                case "jp.melremex.action.RECENT_APPS":
                case "jp.melremex.action.HOME":
                case "jp.melremex.action.DO_NOTING":
                case "jp.melremex.action.KEY_EVENT":
                case "jp.melremex.action.GLOBALACTION":
                    intent = new Intent(context.getApplicationContext(), FunctionService.class);
                    intent.setAction(action);
                    break;

                case "jp.melremex.action.OPEN_LAUNCHER":
                case "jp.melremex.action.SHOW_HOTSPOT":
                case "jp.melremex.action.HIDE_HOTSPOT":
                    intent = new Intent(context.getApplicationContext(), MainService.class);
                    intent.setAction(action);
                    break;

                default:
                    Log.e(TAG, "startAction : Undefined action");
                    return null;
            }
        }
        return intent;
    }

    public static boolean isGlobalActionIntent(Intent intent) {
        // The check needs two matching layers: the outer intent's action, and then the action and
        // globalaction extra of the parsed nested intent. For example, a shortcut from
        // CreateShortcutActivity's last menu entry carries globalaction 9 and passes, while a
        // nested intent without that extra reads as -1 and fails.
        if ((null != intent) && "jp.melremex.action.GLOBALACTION".equals(intent.getAction())) {
            String intentStr = intent.getStringExtra("intent");
            if (null != intentStr) {
                Intent shortcutIntent = DeviceUtils.parseIntentUri(intentStr);
                // Global action code 9 is the take-screenshot action
                if ((null != shortcutIntent) &&
                        "jp.melremex.action.GLOBALACTION".equals(shortcutIntent.getAction()) &&
                        9 == shortcutIntent.getIntExtra("globalaction", -1)) {
                    return true;
                }
            }
        }
        return false;
    }
}
