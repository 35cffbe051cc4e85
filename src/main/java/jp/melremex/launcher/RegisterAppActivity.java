/*
 * Edits one launcher cell, keyed by the launcherId, cellX and cellY extras, through a chain of
 * dialogs and picker activities. onCreate reads the three coordinates and shows the action menu
 * (dialog 1). Menu choices either start a picker with request codes 0 to 5 or open a sub-dialog (2
 * recent app, 4 rename, 5 change icon). onActivityResult and the dialog handlers turn each choice
 * into ContentValues and write them to LauncherContract.CONTENT_URI, matching the three
 * coordinates, then return the coordinates and title as the activity result. While the activity is
 * resumed, a preference listener restarts MainService when a setting changes.
 */
package jp.melremex.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.common.util.BitmapUtils;
import app.common.DeviceUtils;
import app.common.UsageStatsHelper;
import app.hotspot.launcher.LauncherContract;

import java.io.IOException;

import jp.melremex.library.util.ApplicationListActivity;
import jp.melremex.library.util.ShortcutListActivity;
import jp.melremex.utils.WidgetListActivity;

public class RegisterAppActivity extends Activity {
    public static final String logTag = RegisterAppActivity.class.getSimpleName();
    /**
     * These cell coordinates are set once in onCreate from the launching intent. Every query,
     * update, insert and delete here uses the three of them together as the row key.
     */
    public int launcherId;
    public int cellY;
    public int cellX;
    /**
     * The listener ignores changes to is_running itself. For any other key it starts MainService
     * with that key in the "restart" extra, and only when is_running is currently true. It is kept
     * in a field because SharedPreferences holds registered listeners weakly, so a lambda with no
     * other reference could be collected.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> {
                DeviceUtils.logDebug(logTag, "Preference Changed : " + key);
                if (!key.equals("is_running")) {
                    if (sharedPreferences.getBoolean("is_running", false)) {
                        Intent i = new Intent(getApplicationContext(), MainService.class);
                        i.putExtra("restart", key);
                        startService(i);
                    }
                }
            };

    /**
     * Removes whatever row occupies this cell. RESULT_OK with the coordinates and a blank title is
     * set only when at least one row was deleted. If no row matched, the result stays at the
     * default RESULT_CANCELED. The activity finishes in both cases.
     */
    public final void deleteItem() {
        final ContentResolver cr = getContentResolver();
        int result = cr.delete(LauncherContract.CONTENT_URI,
                "launcherId=? and cellX=? and cellY=?",
                new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)});
        if (result >= 1) {
            Intent res = new Intent();
            res.putExtra("launcher_id", launcherId);
            res.putExtra("cell_x", cellX);
            res.putExtra("cell_y", cellY);
            res.putExtra("title", "");
            setResult(Activity.RESULT_OK, res);
        }
        finish();
    }

    /**
     * Passing 0 and 0 to overridePendingTransition drops the exit animation. Every path out of
     * this activity goes through finish(), so it always closes without a transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, "onActivityResult : requestCode = "
                + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            Log.d(logTag, "onActivityResult : data.toUri(0) = " + data.toUri(0));

            // The values start with the three key columns so that the final update or insert
            // targets this cell. Cases 4 and 5 overwrite them with the stored row's own columns.
            ContentValues values = new ContentValues();
            final Context c = getApplicationContext();
            values.put("launcherId", launcherId);
            values.put("cellX", cellX);
            values.put("cellY", cellY);

            // The stored launch intent always points at DummyShortcutActivity. The real target
            // travels inside it, and the whole thing is saved as a toUri(0) string in the "intent"
            // column.
            final Intent globalIntent = new Intent(c, DummyShortcutActivity.class);
            switch (requestCode) {
                // These three pickers return shortcut-style results: the target in
                // EXTRA_SHORTCUT_INTENT, the name in EXTRA_SHORTCUT_NAME, and an icon either as a
                // bitmap or as an icon resource.
                case 0:
                case 1:
                case 3:
                    final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final String title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    // Application and shortcut picks get the fixed APP action. Items from
                    // CreateShortcutActivity (code 3) keep the action of their own intent.
                    if (requestCode == 0 || requestCode == 1) {
                        globalIntent.setAction("jp.melremex.action.APP");
                    } else {
                        globalIntent.setAction(intent.getAction());
                    }
                    globalIntent.putExtra("intent", intent.toUri(0));
                    values.put("title", title);
                    values.put("itemType", 1);
                    values.put("intent", globalIntent.toUri(0));
                    // iconType 1 means the bitmap is stored as bytes in the icon column. Otherwise
                    // iconType 0 stores a package and resource-name pair, which requires the
                    // picker to supply EXTRA_SHORTCUT_ICON_RESOURCE when it sends no bitmap.
                    Bitmap appIcon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    if (appIcon != null) {
                        values.put("iconType", 1);
                        values.put("icon", BitmapUtils.toBytes(appIcon));
                    } else {
                        values.put("iconType", 0);
                        Intent.ShortcutIconResource intentIconRes = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                        values.put("iconPackage", intentIconRes.packageName);
                        values.put("iconResource", intentIconRes.resourceName);
                    }
                    break;
                case 2:
                    // The widget id defaults to -1 when the extra is absent. The provider info
                    // supplies the label, the icon resource id and the minimum size stored for the
                    // cell.
                    int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
                    AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
                    int resId = info.icon;
                    String resStr = null;
                    // The numeric icon id is turned into a full resource name using the provider
                    // package's resources, so it can be resolved later by name. If that package is
                    // not found, resStr stays null and a null iconResource is stored.
                    try {
                        resStr = getPackageManager().getResourcesForApplication(info.provider.getPackageName()).getResourceName(resId);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w(logTag, e.getMessage(), e);
                    }

                    globalIntent.setAction("jp.melremex.action.WIDGET");
                    globalIntent.putExtra("widget_id", widgetId);
                    // The cell coordinates go into the widget intent as well as the row, so
                    // DummyShortcutActivity receives them when the item is launched.
                    globalIntent.putExtra("launcher_id", launcherId);
                    globalIntent.putExtra("cell_x", cellX);
                    globalIntent.putExtra("cell_y", cellY);
                    globalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    values.put("title", info.label);
                    values.put("itemType", 2);
                    values.put("intent", globalIntent.toUri(0));
                    values.put("iconType", 0);
                    values.put("iconPackage", info.provider.getPackageName());
                    values.put("iconResource", resStr);
                    values.put("appWidgetId", widgetId);
                    // The widget's minWidth and minHeight are saved as its size. itemType 2 marks
                    // widget rows, compared with 1 for shortcuts and 3 for recent-app slots.
                    values.put("widgetWidth", info.minWidth);
                    values.put("widgetHeight", info.minHeight);
                    break;
                case 5:
                    Bundle extras = data.getExtras();
                    Bitmap bitmap = null;
                    if (extras != null || (data.getData() != null && data.getData().getScheme() != null && data.getData().getScheme().equals("content"))) {
                        if (extras != null) {
                            bitmap = extras.getParcelable("data");
                        } else if (data.getData() != null && data.getData().getScheme() != null && data.getData().getScheme().equals("content")) {
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                            } catch (IOException e) {
                                Log.w(logTag, e.getMessage(), e);
                            }
                        }
                        // No bitmap, whether from missing "data" or a failed load, shows an error
                        // toast and finishes without setting a result. The return skips the write
                        // below.
                        if (bitmap == null) {
                            Toast.makeText(c, getString(R.string.Error_occurred), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // Changing the icon needs an existing row. All of its columns are copied
                        // into values and only the icon fields are replaced. The break inside the
                        // if leaves the switch with values still set, so the write runs.
                        final ContentResolver cr = getContentResolver();
                        Cursor cur = cr.query(LauncherContract.CONTENT_URI, null,
                                "launcherId=? and cellX=? and cellY=?",
                                new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)}, null);
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                LauncherProvider.copyCursorToValues(cur, values);
                                values.put("iconType", 1);
                                values.put("icon", BitmapUtils.toBytes(bitmap));
                                cur.close();
                                break;
                            }
                            cur.close();
                        }
                    } else {
                        Log.w(logTag, "Gallery app returns no data. : data = " + data.toUri(0));
                        Toast.makeText(c, "Gallery app returns no data.", Toast.LENGTH_SHORT).show();
                    }
                    // Reached when the cell has no stored row or the picker gave no usable data.
                    // Nulling values skips the write, but finish still runs.
                    values = null;
                    break;
                case 4:
                    // The icon taken from the application list is used only through
                    // EXTRA_SHORTCUT_ICON_RESOURCE. The title, intent and type come from the row
                    // already stored for this cell, so an empty cell writes nothing.
                    Cursor cur = getContentResolver().query(LauncherContract.CONTENT_URI, null,
                            "launcherId=? and cellX=? and cellY=?",
                            new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)}, null);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            LauncherProvider.copyCursorToValues(cur, values);
                            values.put("iconType", 0);
                            Intent.ShortcutIconResource intentIconRes =
                                    data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                            values.put("iconPackage", intentIconRes.packageName);
                            values.put("iconResource", intentIconRes.resourceName);
                            cur.close();
                            break;
                        }
                        cur.close();
                    }
                    values = null;
                    break;
            }

            // Update first, and insert only when no row changed. For example, the first
            // registration on an empty cell updates 0 rows and then inserts, while replacing an
            // existing item updates 1 row and skips the insert.
            if (values != null) {
                ContentResolver cr = getContentResolver();
                int result = cr.update(LauncherContract.CONTENT_URI, values,
                        "launcherId=? and cellX=? and cellY=?",
                        new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)});
                if (result == 0) {
                    cr.insert(LauncherContract.CONTENT_URI, values);
                }
                Log.d(logTag, "registered values : " + values);
                // The result echoes the key and title read back from values. For cases 4 and 5
                // these come from the copied row.
                Intent res = new Intent();
                res.putExtra("launcher_id", values.getAsInteger("launcherId"));
                res.putExtra("cell_x", values.getAsInteger("cellX"));
                res.putExtra("cell_y", values.getAsInteger("cellY"));
                res.putExtra("title", values.getAsString("title"));
                setResult(Activity.RESULT_OK, res);
            }
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        if (data == null) {
            finish();
        } else {
            launcherId = data.getIntExtra("launcher_id", -12345);
            cellX = data.getIntExtra("cell_x", -12345);
            cellY = data.getIntExtra("cell_y", -12345);
            Log.d(logTag, "data = " + data);
            Log.d(logTag, "extras = " + data.getExtras());
            if (launcherId == -12345 || cellY == -12345 || cellX == -12345) {
                finish();
                return;
            }
            showDialog(1);
        }
    }

    @Deprecated
    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        final ContentResolver cr = getContentResolver();
        switch (id) {
            case 1:
                builder.setTitle(getString(R.string.Action));
                // The order of this array must match the which indices in the click handler below:
                // 0 Function, 1 Application, 2 Shortcut, 3 Widget, 4 recent app, 5 rename, 6
                // change icon, 7 delete, 8 settings.
                MenuEntry[] menu = new MenuEntry[]{
                        new MenuEntry(getString(R.string.Function), R.drawable.ic_launcher),
                        new MenuEntry(getString(R.string.Application), android.R.drawable.sym_def_app_icon),
                        new MenuEntry(getString(R.string.Shortcut), R.drawable.ic_launcher_shortcut),
                        new MenuEntry(getString(R.string.Widget), R.drawable.ic_launcher_appwidget),
                        new MenuEntry(getString(R.string.launch_recent_app), android.R.drawable.ic_menu_recent_history),
                        new MenuEntry(getString(R.string.rename), android.R.drawable.ic_menu_sort_alphabetically),
                        new MenuEntry(getString(R.string.change_icon), android.R.drawable.ic_menu_gallery),
                        new MenuEntry(getString(R.string.Delete), android.R.drawable.ic_menu_delete),
                        new MenuEntry(getString(R.string.go_to_settings), android.R.drawable.ic_menu_manage)};
                // The adapter binds each row from the captured menu array by position, using the
                // icon_text layout. It reuses convertView when one is passed in.
                builder.setAdapter(new ArrayAdapter<MenuEntry>(this, R.layout.icon_text, menu) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(getContext(), R.layout.icon_text, null);
                        }
                        ImageView iv = convertView.findViewById(R.id.icon);
                        TextView tv = convertView.findViewById(R.id.text);
                        iv.setImageResource(menu[position].iconRes);
                        tv.setText(menu[position].label);
                        return convertView;
                    }
                }, (dialog, which) -> {
                    Intent data;
                    switch (which) {
                        case 0:
                            data = new Intent(getApplicationContext(), CreateShortcutActivity.class);
                            startActivityForResult(data, 3);
                            break;
                        case 1:
                            data = new Intent(getApplicationContext(), ApplicationListActivity.class);
                            startActivityForResult(data, 0);
                            break;
                        case 2:
                            data = new Intent(getApplicationContext(), ShortcutListActivity.class);
                            startActivityForResult(data, 1);
                            break;
                        case 3:
                            data = new Intent(getApplicationContext(), WidgetListActivity.class);
                            startActivityForResult(data, 2);
                            break;
                        case 4:
                            // On Lollipop or later without usage access, the user gets a toast and
                            // the usage access settings screen. Dialog 2 is shown only when access
                            // is already granted or the device is older.
                            if (DeviceUtils.isLollipopOrLater() &&
                                    !UsageStatsHelper.hasUsageAccess(getApplicationContext())) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.require_app_with_usage_access),
                                        Toast.LENGTH_LONG)
                                        .show();
                                UsageStatsHelper.openUsageAccessSettings(getApplicationContext());
                            } else {
                                showDialog(2);
                            }
                            break;
                        case 5:
                            showDialog(4);
                            break;
                        case 6:
                            showDialog(5);
                            break;
                        case 7:
                            deleteItem();
                            break;
                        case 8:
                            // Opening settings finishes this activity without setting a result.
                            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                            finish();
                            break;
                        default:
                            break;
                    }
                });
                break;
            case 2:
                builder.setTitle(getString(R.string.Recent_Apps));
                builder.setItems(new CharSequence[]{
                        getString(R.string.recent1),
                        getString(R.string.recent2),
                        getString(R.string.recent3),
                        getString(R.string.recent4),
                        getString(R.string.recent5),
                        getString(R.string.recent6),
                        getString(R.string.recent7),
                        getString(R.string.recent8),
                        getString(R.string.recent9)},
                        (dialogInterface, i) -> {
                            // The order is 1-based. For example, which 0 gives order 1 and title
                            // "Recent 1st App", and which 3 gives order 4 and title "Recent 4th
                            // App".
                            int order = i + 1;
                            Intent global = new Intent(getApplicationContext(), DummyShortcutActivity.class);
                            global.setAction("jp.melremex.action.RECENT_APP");
                            global.putExtra("order", order);
                            global.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            String title = null;
                            // Only orders 1 to 3 get the st, nd and rd suffixes. Orders 4 to 9,
                            // the rest of the nine entries, fall to the default "th".
                            switch (order) {
                                case 1:
                                    title = "Recent " + order + "st App";
                                    break;
                                case 2:
                                    title = "Recent " + order + "nd App";
                                    break;
                                case 3:
                                    title = "Recent " + order + "rd App";
                                    break;
                                default:
                                    title = "Recent " + order + "th App";
                                    break;
                            }
                            // A recent-app slot is itemType 3 with this app's transparent drawable
                            // as its icon. The target app is chosen at launch time from the stored
                            // "order" extra.
                            ContentValues values = new ContentValues();
                            values.put("launcherId", launcherId);
                            values.put("cellX", cellX);
                            values.put("cellY", cellY);
                            values.put("itemType", 3);
                            values.put("title", title);
                            values.put("intent", global.toUri(0));
                            values.put("iconType", 0);
                            values.put("iconPackage", getPackageName());
                            values.put("iconResource",
                                    getResources().getResourceName(R.drawable.transprant));
                            // The same update-then-insert as in onActivityResult. Unlike the other
                            // success paths, the result here carries only the title and not the
                            // coordinates.
                            int result = cr.update(LauncherContract.CONTENT_URI, values,
                                    "launcherId=? and cellX=? and cellY=?",
                                    new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)});
                            if (result == 0) {
                                cr.insert(LauncherContract.CONTENT_URI, values);
                            }
                            Intent res = new Intent();
                            res.putExtra("title", title);
                            setResult(Activity.RESULT_OK, res);
                            finish();
                        });
                break;
            case 4:
                builder.setTitle(getString(R.string.rename));
                RelativeLayout layout = new RelativeLayout(this);
                int verticalMargin = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
                int horizontalMargin = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
                layout.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                // MATCH_PARENT width with WRAP_CONTENT height lets the text field span the padded
                // dialog body.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(et, params);
                builder.setView(layout);
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    String title = et.getText().toString();
                    // Empty input shows a toast and writes nothing.
                    if (title.equals("")) {
                        Toast.makeText(getApplicationContext(), "Enter something", Toast.LENGTH_SHORT).show();
                    } else {
                        // Renaming needs a stored row: all its columns are copied and only the
                        // title is replaced. When the cell has no row, nothing is written and this
                        // handler does not finish the activity.
                        ContentValues values = null;
                        Cursor cur = cr.query(LauncherContract.CONTENT_URI, null,
                                "launcherId=? and cellX=? and cellY=?",
                                new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)}, null);
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                values = new ContentValues();
                                LauncherProvider.copyCursorToValues(cur, values);
                                values.put("title", title);
                            }
                            cur.close();
                        }
                        if (values != null) {
                            cr.update(LauncherContract.CONTENT_URI, values,
                                    "launcherId=? and cellX=? and cellY=?",
                                    new String[]{String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY)});
                            Intent res = new Intent();
                            res.putExtra("launcher_id", values.getAsInteger("launcherId"));
                            res.putExtra("cell_x", values.getAsInteger("cellX"));
                            res.putExtra("cell_y", values.getAsInteger("cellY"));
                            res.putExtra("title", values.getAsString("title"));
                            setResult(Activity.RESULT_OK, res);
                            finish();
                        }
                    }
                });
                break;
            case 5:
                builder.setTitle(R.string.change_icon);
                builder.setItems(new CharSequence[]{
                        getString(R.string.local_media),
                        getString(R.string.application_icon)
                }, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            // Asks for a square 96 by 96 crop returned inline through
                            // "return-data". onActivityResult case 5 reads that inline result from
                            // the "data" extra, or loads the image from a content URI when there
                            // are no extras.
                            Intent intent = new Intent("android.intent.action.GET_CONTENT");
                            intent.setType("image/*");
                            intent.putExtra("crop", "true");
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("outputX", 96);
                            intent.putExtra("outputY", 96);
                            intent.putExtra("return-data", true);
                            startActivityForResult(intent, 5);
                            break;
                        case 1:
                            Intent data = new Intent(getApplicationContext(), ApplicationListActivity.class);
                            startActivityForResult(data, 4);
                            break;
                        default:
                            break;
                    }
                });
                break;
        }
        // Every dialog gets a cancel button and a cancel listener that finish the activity.
        // Backing out of any dialog therefore ends the edit without a result.
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> finish());
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(dialog1 -> finish());
        // Only the rename dialog brings up the soft keyboard for its EditText when shown. If the
        // InputMethodManager is unavailable, this is logged and skipped.
        if (id == 4) {
            dialog.setOnShowListener(d -> {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager == null) {
                    Log.e(logTag, "onShow : inputMethodManager is null.");
                    return;
                }
                inputMethodManager.showSoftInput(et, 0);
            });
        }
        return dialog;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registration in onResume, so preference changes only
        // restart MainService while this activity is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * A menu row with a label and a drawable id. toString returns the label so the ArrayAdapter
     * has readable text even without the custom getView.
     */
    public static class MenuEntry {
        public final String label;
        public final int iconRes;

        public MenuEntry(String label, Integer iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
