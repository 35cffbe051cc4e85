/*
 * Returns a shortcut through setResult, as an intent holding a shortcut name, an icon resource and
 * a target intent. onCreate opens dialog 1, a list of functions. Choosing its first entry opens
 * dialog 0 to pick one of eight launchers, and any other entry builds its shortcut at once. Each
 * target intent points at DummyShortcutActivity with one of the app's action strings plus extras,
 * which that activity forwards to a service. Cancelling a dialog or touching the activity finishes
 * it without setting a result.
 */
package jp.melremex.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Toast;

public class CreateShortcutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(1);
    }

    @SuppressLint({"InlinedApi","NewApi"})
    @Deprecated
    @Override
    public Dialog onCreateDialog(final int id) {
        // showDialog routes here with the id. The builder is filled according to the id, and both
        // dialogs share the cancel handling set after the switch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                builder.setTitle(getString(R.string.Select));
                String[] launchers = new String[]{
                        getString(R.string.launcher_1),
                        getString(R.string.launcher_2),
                        getString(R.string.launcher_3),
                        getString(R.string.launcher_4),
                        getString(R.string.launcher_5),
                        getString(R.string.launcher_6),
                        getString(R.string.launcher_7),
                        getString(R.string.launcher_8)
                };
                builder.setItems(launchers, (dialog, which) -> {
                    // Only the first launcher is free: any later position needs the pro_status
                    // preference to equal 1. A missing value reads as 0, so in that case the user
                    // gets a toast and the activity closes with no shortcut.
                    if (which > 0 && 1 != PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pro_status", 0)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.this_feature_is_for_pro), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    // The result carries the icon as a resource reference in this package, not as
                    // a bitmap.
                    Intent.ShortcutIconResource icon =
                            Intent.ShortcutIconResource.fromContext(
                                    getBaseContext(), R.drawable.ic_launcher);
                    Intent intent = new Intent("jp.melremex.action.OPEN_LAUNCHER");
                    // The shortcut's target is DummyShortcutActivity, which forwards the action
                    // and the launcher_id extra to MainService.
                    Intent launchIntent = new Intent(getApplicationContext(), DummyShortcutActivity.class);
                    launchIntent.setAction("jp.melremex.action.OPEN_LAUNCHER");
                    launchIntent.putExtra("launcher_id", which + 1); // A position is from zero
                    // For example, the third entry (which 2) yields launcher_id 3 and a shortcut
                    // named with the launcher string followed by " 3".
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.launcher) + " " + (which + 1));
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                    setResult(RESULT_OK, intent);
                    finish();
                });
                break;
            case 1:

                builder.setTitle(getString(R.string.Function));

                final CharSequence[] launcherAction = new CharSequence[]{
                        getString(R.string.open_launcher),
                        getString(R.string.key_back_jb),
                        getString(R.string.Home),
                        getString(R.string.key_recents_jb),
                        getString(R.string.expand_notification),
                        getString(R.string.power_dialog),
                        getString(R.string.expand_quick_settings),
                        getString(R.string.toggle_split_screen) + " (Android7~)",
                        getString(R.string.hide_hotspot_3),
                        getString(R.string.hide_hotspot),
                        getString(R.string.lock_screen) + " (Android9~)",
                        getString(R.string.take_screenshot) + " (Android9~)"
                };

                builder.setItems(launcherAction, (dialog, which) -> {
                    // Entry 0 builds no shortcut and instead opens the launcher picker, while this
                    // dialog closes by itself after the item click.
                    if (which == 0) {
                        showDialog(0);
                    } else {
                        // The remaining entries share one pattern: set the target action, add a
                        // globalaction or time extra where needed, and pick an icon and a name.
                        // Unlike in the launcher case, the result intent itself gets no action
                        // here.
                        Intent intent = new Intent();
                        Intent.ShortcutIconResource icon = null;
                        Intent launchIntent = new Intent(getApplicationContext(), DummyShortcutActivity.class);
                        // which runs from 1 to 11 here, with one case for each remaining menu
                        // entry, so icon and the name are always set before they are used below.
                        switch (which) {
                            case 1:
                                // The globalaction number is passed to the service as it stands
                                // and is not the menu position. For instance, the power dialog
                                // entry (5) sends 6 and the quick settings entry (6) sends 5.
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 1);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.b);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.key_back_jb));
                                break;
                            case 2:
                                // Home has its own action string and no globalaction extra.
                                launchIntent.setAction("jp.melremex.action.HOME");
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.h);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.Home));
                                break;
                            case 3:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 3);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.r);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.key_recents_jb));
                                break;
                            case 4:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 4);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.n);
                                intent.putExtra(
                                        Intent.EXTRA_SHORTCUT_NAME, getString(R.string.notifications));
                                break;
                            case 5:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 6);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.p);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.power_dialog));
                                break;
                            case 6:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 5);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.q);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.quick_settings));
                                break;
                            case 7:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 7);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.t);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.toggle_split_screen));
                                break;
                            case 8:
                                // Both hide entries use HIDE_HOTSPOT and differ only in the time
                                // extra: 3000 here and -1 in the next case.
                                launchIntent.setAction("jp.melremex.action.HIDE_HOTSPOT");
                                launchIntent.putExtra("time", 3000);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.ic_launcher_outline);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.hide_hotspot_3));
                                break;
                            case 9:
                                launchIntent.setAction("jp.melremex.action.HIDE_HOTSPOT");
                                launchIntent.putExtra("time", -1);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.ic_launcher_outline);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.hide_hotspot));
                                break;
                            case 10:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 8);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.ic_launcher_outline);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.lock_screen));
                                break;
                            case 11:
                                launchIntent.setAction("jp.melremex.action.GLOBALACTION");
                                launchIntent.putExtra("globalaction", 9);
                                icon = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.ic_launcher_outline);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.take_screenshot));
                                break;
                        }
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            default:
                break;
        }
        // Backing out of either dialog finishes the activity, so no result intent is set.
        builder.setOnCancelListener(dialog -> finish());
        Dialog dialog = builder.create();
        // Only the launcher picker finishes on dismiss. Dialog 1 must not, because picking its
        // first entry dismisses it just before dialog 0 is shown, and finishing then would close
        // the activity before a launcher is chosen.
        if (id == 0) {
            dialog.setOnDismissListener(dialog1 -> finish());
        }
        return dialog;
    }


    /**
     * Close when touch other part of screen
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No result is set on this path, so a touch that reaches the activity instead of the
        // dialog ends the flow with no shortcut.
        finish();
        return super.onTouchEvent(event);
    }
}
