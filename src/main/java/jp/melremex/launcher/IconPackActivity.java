/*
 * Shows a single dialog that lists installed icon packs plus a Default entry, and stores the
 * choice as two string preferences, icon_pack_app_name and icon_pack_package_name. The activity
 * only hosts that dialog. Every way out of it finishes the activity: choosing, cancelling, the
 * cancel button, or touching outside. While resumed, it also listens for preference changes and
 * starts MainService with a restart request when is_running is true. Rows can be selected only
 * when the pro_status preference is nonzero.
 */
package jp.melremex.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.common.DeviceUtils;
import app.common.IconPackManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class IconPackActivity extends AppCompatActivity {
    public static final String TAG = IconPackActivity.class.getSimpleName();
    /**
     * Id passed to showDialog in onCreate and checked in onCreateDialog; any other id gets the
     * default handling.
     */
    public static int dialogId = 1;

    /**
     * Reacts to any changed key except is_running. When is_running is true, it starts MainService
     * with that key in the "restart" extra. A change to is_running itself never triggers a start.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = (sharedPreferences, key) -> {
        DeviceUtils.logDebug(TAG, "Preference Changed : " + key);
        if (!key.equals("is_running")) {
            boolean running = sharedPreferences.getBoolean("is_running", false);

            if (running) {
                Intent intent = new Intent(getApplicationContext(), MainService.class);
                intent.putExtra("restart", key);
                startService(intent);
            }
        }
    };

    public static class IconItem {
        public final String packageName;
        public final String label;
        public final Drawable icon;

        public IconItem(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Builds one item per icon pack in the map's iteration order, then appends a Default entry
     * with a null package name and icon. The array therefore always has icons.size() + 1 entries,
     * and a length of 1 means no packs were found.
     */
    public final IconItem[] createIconItems(HashMap<String, IconPackManager.IconPackInfo> icons) {
        IconItem[] result = new IconItem[icons.size() + 1];

        int i = 0;
        for (Map.Entry<String, IconPackManager.IconPackInfo> e : icons.entrySet()) {
            String packageName = e.getValue().getPackageName();
            String label = e.getValue().getLabel();
            Drawable icon = DeviceUtils.getAppIcon(getApplicationContext(), packageName);
            IconItem item = new IconItem(packageName, label, icon);
            result[i] = item;
            i++;
        }

        // Choosing this entry stores null as the package name, the same value written when no
        // packs exist.
        result[i] = new IconItem(null, getString(R.string.Default), null);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDialog(dialogId);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (id != dialogId) {
            return super.onCreateDialog(id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(IconPackActivity.this);
        builder.setTitle(getString(R.string.icon_pack));

        IconPackManager manager = IconPackManager.getInstance();
        // The pack list is reloaded, with the true argument, every time the dialog is created.
        manager.load(getApplicationContext(), true);

        final IconItem[] items = createIconItems(manager.getIconPacks());
        // When only the Default entry is present, there are no icon packs, so a message is shown
        // instead of the list.
        if (items.length > 1) {
            ListAdapter adapter = new ArrayAdapter<IconItem>(IconPackActivity.this, R.layout.icon_text, items) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row when one is given. The icon is cleared for items
                    // without one so that a recycled row does not keep an earlier icon.
                    View v = convertView;
                    if (v == null) {
                        v = View.inflate(getContext(), R.layout.icon_text, null);
                    }

                    if (items[position].icon != null) {
                        ImageView i = v.findViewById(R.id.icon);
                        i.setImageDrawable(items[position].icon);
                    } else {
                        ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(null);
                    }

                    if (items[position].label != null) {
                        TextView t = v.findViewById(R.id.text);
                        t.setText(items[position].label);
                    }

                    return v;
                }

                // Every row, Default included, is disabled while pro_status is 0 or absent, so no
                // selection can be made.
                public boolean isEnabled(int position) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    int code = pref.getInt("pro_status", 0);
                    if (code == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }

                // When pro_status is 0, this also shows a toast and schedules finish() after 3000
                // ms on a Handler for the current thread. The finish is skipped if the activity is
                // already finishing.
                public boolean areAllItemsEnabled() {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    int code = pref.getInt("pro_status", 0);
                    if (code == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.this_feature_is_for_pro), Toast.LENGTH_LONG).show();
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (!isFinishing()) {
                                finish();
                            }
                        }, 3000);
                        return false;
                    } else {
                        return true;
                    }
                }
            };

            // Saves the tapped item's label and package name, then closes the activity whether or
            // not an item was returned.
            builder.setAdapter(adapter, (dialog, which) -> {
                IconItem selected = (IconItem) adapter.getItem(which);

                if (selected != null) {
                    Log.i(TAG, "iconpack selected : " + selected.packageName + " (" + selected.label + ")");
                    DeviceUtils.putStringPref(getApplicationContext(), "icon_pack_app_name", selected.label);
                    DeviceUtils.putStringPref(getApplicationContext(), "icon_pack_package_name", selected.packageName);
                }

                finish();
            });
        } else {
            builder.setMessage(R.string.no_available_iconpacks);
            // Clears any stored pack, since none are installed.
            DeviceUtils.putStringPref(getApplicationContext(), "icon_pack_app_name", null);
            DeviceUtils.putStringPref(getApplicationContext(), "icon_pack_package_name", null);
        }
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
            finish();
        });

        Dialog dialog = builder.create();
        dialog.setOnCancelListener(e -> {
            finish();
        });

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is active only between onResume and onPause, so preference changes made
        // while paused do not start MainService.
        pref.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event that reaches the activity itself, outside the dialog, closes it.
        finish();

        return super.onTouchEvent(event);
    }

}
