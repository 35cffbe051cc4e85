/*
 * Lets the user mark installed apps for a blacklist, then saves it and restarts the service
 * through SettingsActivity. onCreate shows a non-cancelable spinner and queries launcher
 * activities on a worker thread, where it sorts them by label and builds AppItems. It then
 * attaches the adapter and click listener on the UI thread and dismisses the spinner. The
 * blacklist field is shared by the click listener that edits it, by the adapter that reads it to
 * draw checkboxes, and by the save calls. Because onDestroy saves, Cancel's reload makes the
 * stored contents be written back unchanged.
 */
package jp.melremex.launcher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.BlackList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists every launcher activity with a checkbox. Checked packages go into the blacklist, which is
 * written out by onClickOKButton and onDestroy; onClickCancelButton reloads the stored list first.
 */
public class BlackListActivity extends ListActivity {
    public static final String TAG = BlackListActivity.class.getSimpleName();

    /**
     * The dialog is created in onCreate and dismissed both when loading ends and in onDestroy.
     */
    public ProgressDialog loadingDialog = null;
    /**
     * adapter and launcherActivities are assigned on the worker thread. They are read on the UI
     * thread only inside the task that runOnUiThread posts after they are set.
     */
    public AppAdapter adapter;
    public List<ResolveInfo> launcherActivities;
    public BlackList blacklist;
    /**
     * Scratch reference that is overwritten for each app while the list is built, while each list
     * entry remains a separate AppItem.
     */
    public AppItem currentItem;

    public void onClickCancelButton(View view){
        Log.d(TAG, "onClickCancelButton");
        blacklist = new BlackList(this);
        finish();
    }
    public void onClickOKButton(View view){
        Log.d(TAG, "onClickOKButton");
        // Saves with the application context, and onDestroy saves the same list a second time
        // after finish runs.
        blacklist.save(getApplicationContext());
        SettingsActivity.restartServiceIfRunning(getApplicationContext(), "black_list");
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);
        blacklist = new BlackList(this);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading Apps. Please wait...");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        new Thread(() -> {
            List<AppItem> list = new ArrayList<>();
            final PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherActivities = pm.queryIntentActivities(intent, 0);
            // Labels are loaded again on every comparison and compared case-sensitively. For
            // example, "Zoo" sorts before "apple" because uppercase letters come first in String
            // order.
            java.util.Comparator<ResolveInfo> byLabel = (item1, item2) -> {
                String label1 = item1.loadLabel(pm).toString();
                String label2 = item2.loadLabel(pm).toString();
                return label1.compareTo(label2);
            };
            Collections.sort(launcherActivities, byLabel);

            for (ResolveInfo launcherActivity : launcherActivities) {
                currentItem = new AppItem();
                currentItem.setLabel(launcherActivity.loadLabel(pm).toString());
                currentItem.setPackageName(launcherActivity.activityInfo.packageName);
                currentItem.setIcon(launcherActivity.loadIcon(pm));
                list.add(currentItem);
            }

            adapter = new AppAdapter(BlackListActivity.this, 0, list);

            runOnUiThread(() -> {

                ListView listView = BlackListActivity.this.findViewById(android.R.id.list);
                // Multiple-choice mode lets the ListView keep its own checked state for each
                // position, which getView falls back on when a package is not in the blacklist.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener((parent, view, position, id) -> {
                    // The row's checkbox is flipped by hand, and its new state decides whether the
                    // package is added to or removed from the blacklist.
                    CheckBox checkBox = view.findViewById(R.id.choice);
                    checkBox.setChecked(!checkBox.isChecked());
                    AppItem item = BlackListActivity.this.adapter.getItem(position);
                    if(item == null) {
                        Log.w(TAG, "OnItemClickListener : data is null.");
                        return;
                    }

                    if (checkBox.isChecked())
                        blacklist.add(item.getPackageName());
                    else
                        blacklist.remove(item.getPackageName());
                });

                loadingDialog.dismiss();

            });
        }).start();
    }

    @Override
    public void onDestroy() {
        // Dismissing first keeps the spinner from staying attached if the activity closes before
        // loading ends.
        loadingDialog.dismiss();
        blacklist.save(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
                super.onResume();
    }

    public class AppAdapter extends ArrayAdapter<AppItem> {
        public AppAdapter(Context context, int textViewResourceId, List<AppItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.recodedata_horizontal, parent, false);
            }

            // Rows are recycled through convertView, so the icon, label and checkbox are set again
            // for each position instead of keeping the previous item's values.
            AppItem item = getItem(position);

            if (item != null) {
                ImageView imageView = convertView.findViewById(R.id.image);
                imageView.setImageDrawable(item.getIcon());
                TextView tv = convertView.findViewById(R.id.appName);
                tv.setText(item.getLabel());

                ListView listView = (ListView)parent;
                CheckBox blackListed = convertView.findViewById(R.id.choice);
                // A blacklisted package is marked both on its checkbox and in the ListView's
                // checked state. Other rows take the ListView's own state for that position.
                if (blacklist.contains(item.getPackageName())) {
                    blackListed.setChecked(true);
                    listView.setItemChecked(position, true);
                } else {
                    blackListed.setChecked(listView.isItemChecked(position));
                }
            }
            return convertView;
        }
    }

    /**
     * Holder for one row: the label and icon are shown in the list, and the package name is the
     * blacklist key.
     */
    public class AppItem {
        public Drawable icon;
        public String label;
        public String packageName;

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }
}
