/*
 * Runs the system widget picker and then, when needed, the chosen widget's configuration screen,
 * and returns the bound widget id to its caller. A cancel at either step frees the id and returns
 * RESULT_CANCELED.
 */
package jp.melremex.utils;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;

/**
 * Picks a widget through the system: allocates an id from WidgetActivity's host, asks the
 * system's picker to bind it, runs the widget's configure activity when it has one, and returns
 * the id as EXTRA_APPWIDGET_ID.
 */
public class WidgetListActivity extends Activity {
    public AppWidgetHost appWidgetHost;
    public int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetHost = new AppWidgetHost(getApplicationContext(), 62708891);
        // The id is allocated before the picker starts because ACTION_APPWIDGET_PICK needs it in
        // EXTRA_APPWIDGET_ID to bind the chosen widget to it.
        widgetId = appWidgetHost.allocateAppWidgetId();
        Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        startActivityForResult(pick, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // Backing out frees the id.
            appWidgetHost.deleteAppWidgetId(widgetId);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
        // Request 1 is the picker and request 2 the configure screen. Checking for 1 sends a
        // returning configure screen on to the result below instead of starting it again.
        if (requestCode == 1 && info != null && info.configure != null) {
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configure.setComponent(info.configure);
            configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            startActivityForResult(configure, 2);
            return;
        }
        // Reached after a picked widget that has no configure activity, or after the configure
        // screen returns RESULT_OK.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
