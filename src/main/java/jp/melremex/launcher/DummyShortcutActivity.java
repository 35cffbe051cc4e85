/*
 * Acts as an invisible trampoline for shortcuts: it reads the launching intent's action, starts
 * FunctionService or MainService with the same action, and finishes without showing anything. The
 * extras reach the service twice. They are copied flat onto the service intent, and they are also
 * packed with the action into a URI string under the "intent" extra, which
 * ActionIntents.isGlobalActionIntent parses back. A missing intent or action, or an action outside
 * both groups, starts no service.
 */
package jp.melremex.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.common.DeviceUtils;

public class DummyShortcutActivity extends Activity {
    public static final String TAG = DummyShortcutActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        DeviceUtils.logDebug(TAG, "" + intent);

        if (null == intent) {
            finish();
            return;
        }
        String action = intent.getAction();
        if (null == action) {
            finish();
            return;
        }

        Intent serviceIntent = null;
        Bundle extras = intent.getExtras();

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
                serviceIntent = new Intent(getApplicationContext(), FunctionService.class);
                serviceIntent.setAction(action);
                // toUri(0) turns this nested intent, which holds the action plus the extras, into
                // one string. A GLOBALACTION shortcut with globalaction 9 therefore round-trips to
                // an intent that isGlobalActionIntent accepts.
                Intent functionIntent = new Intent(action);
                functionIntent.setAction(action);
                if (null != extras) {
                    functionIntent.putExtras(extras);
                }
                serviceIntent.putExtra("intent", functionIntent.toUri(0));
                break;
            case "jp.melremex.action.OPEN_LAUNCHER":
            case "jp.melremex.action.SHOW_HOTSPOT":
            case "jp.melremex.action.HIDE_HOTSPOT":
                serviceIntent = new Intent(getApplicationContext(), MainService.class);
                serviceIntent.setAction(action);
                Intent mainIntent = new Intent(action);
                mainIntent.setAction(action);
                if (null != extras) {
                    mainIntent.putExtras(extras);
                }
                serviceIntent.putExtra("intent", mainIntent.toUri(0));
                break;
            default:
                break;
        }
        if (null != serviceIntent) {
            if (null != extras) {
                // Copying the extras here as well lets the service read values such as launcher_id
                // or time directly, without parsing the "intent" string.
                serviceIntent.putExtras(extras);
            }
            startService(serviceIntent);
        }
        // finish runs on every path, so the activity closes whether or not a service was started.
        finish();
    }
}
