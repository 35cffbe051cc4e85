/*
 * Lets the user pick an installed launcher app and returns it as a shortcut result. onCreate shows
 * a blocking spinner and starts a worker thread on run(). The worker lists the launcher
 * activities, sorts them by label and builds one AppEntry per entry, preferring the icon pack's
 * icon. It stores the adapter and the sorted list in fields and posts to handler, which binds the
 * grid on the main thread and dismisses the spinner. A grid tap reads the same list by position,
 * so the adapter order must stay equal to the resolveInfos order.
 */
package jp.melremex.library.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.IconPackManager;
import app.common.DeviceUtils;
import app.res.IdRes;
import app.res.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ApplicationListActivity extends Activity implements Runnable {

	public AppListAdapter adapter;
	public ProgressDialog progressDialog = null;
	public List<ResolveInfo> resolveInfos;

    @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        setContentView(LayoutRes.activity_applicationlist);

		// The icon pack is loaded and its package set before the worker starts, because run() asks
		// IconPackManager for each app's icon.
		IconPackManager.getInstance().load(getApplicationContext(), false);
		IconPackManager.getInstance().setIconPackPackageName(DeviceUtils.getStringPref(getApplicationContext(), "icon_pack_package_name", null));
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading Apps. Please wait...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(this).start();
	}

	@Override
	public void onDestroy() {
		// A load still running when the screen goes would leave the dialog's window behind.
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void run() {
		List<AppEntry> dataList = new ArrayList<AppEntry>();

		PackageManager manager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// resolveInfos is later read by the click listener on the main thread, so it is assigned
		// before the message is sent.
		resolveInfos = manager.queryIntentActivities(intent, 0);
		// Sorting here fixes a single order for both the grid and the click lookup, because
		// dataList is filled in this same loop.
		Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(manager));
		for (ResolveInfo resolveInfo : resolveInfos) {
			AppEntry entry = new AppEntry();
			entry.setLabel(resolveInfo.loadLabel(manager).toString());

			Drawable icon = null;

			// activityInfo may be null; in that case, or when the pack has no icon for the
			// package, the app's own icon is loaded instead.
			if(resolveInfo.activityInfo!=null) {
				icon = IconPackManager.getInstance().getIcon(resolveInfo.activityInfo.packageName, null);
			}

			if(icon!=null) {
				entry.setIcon(icon);
			} else {
				entry.setIcon(resolveInfo.loadIcon(manager));
			}

			dataList.add(entry);
		}
		// Resource id 0 is never inflated, because AppListAdapter overrides getView and builds
		// each cell itself.
		adapter = new AppListAdapter(this, 0, dataList);

		// Must come after the adapter assignment, because handleMessage reads adapter and
		// resolveInfos directly.
		handler.sendEmptyMessage(0);
	}
	
	 /**
	  * Created while the activity object is constructed, so it binds to the main thread's looper
	  * and handleMessage runs there.
	  */
	 public Handler handler = new Handler() {
        @Override
		public void handleMessage(Message message) {
             ((GridView)findViewById(IdRes.grid)).setAdapter(adapter);
             ((GridView)findViewById(IdRes.grid)).setOnItemClickListener((parent, view, position, id) -> {
                 Intent fetchIntent = new Intent();

                 // position indexes resolveInfos directly. This holds because the adapter has one
                 // entry per ResolveInfo, in the same sorted order.
                 ResolveInfo resolveInfo = resolveInfos.get(position);

                 Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                 launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                 launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                 // setClassName targets this exact activity, so the shortcut opens it even when
                 // the package has several launcher activities.
                 launchIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);


                 PackageManager pm = getPackageManager();

                 String appName = resolveInfo.loadLabel(pm).toString();
                 String pkgName = resolveInfo.activityInfo.packageName;
                 int iconResId = resolveInfo.getIconResource();
                 String resName;


                 // If the package can't be found, resName stays null and the icon resource carries
                 // only the package name.
                 try {
                     resName = pm.getResourcesForApplication(pkgName).getResourceName(iconResId);
                 } catch (PackageManager.NameNotFoundException e) {
                     e.printStackTrace();
                     resName = null;
                 }
                 Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
                 icon.packageName = pkgName;
                 icon.resourceName = resName;

                 fetchIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
                 fetchIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                 fetchIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);

                 // The three EXTRA_SHORTCUT_* extras make up the result handed back to the caller
                 // before this screen closes.
                 setResult(RESULT_OK, fetchIntent);
                 finish();
             });
            progressDialog.dismiss();
        }
    };


    public class AppListAdapter extends ArrayAdapter<AppEntry> {

        public AppListAdapter(Context context, int textViewResourceId, List<AppEntry> objects) {
            super(context, textViewResourceId, objects);
         }

         @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             View view = convertView;
             AppEntry item = getItem(position);
             // A recycled convertView is reused and only a fresh cell is inflated. Image and label
             // are always reset, so no stale values show.
             if (view == null) {
                 view = View.inflate(getContext(), LayoutRes.recodedata, null);
             }
             if (item != null){
                 ((ImageView) view.findViewById(IdRes.image)).setImageDrawable(item.getIcon());
                 ((TextView) view.findViewById(IdRes.appName)).setText(item.getLabel());
             }
             return view;
        }
    }

    /**
     * Plain holder for the label and icon shown in one grid cell.
     */
    public class AppEntry
    {
        public String label;
        public Drawable icon;
        public void setIcon(Drawable icon) {
            this.icon = icon;
        }
        public void setLabel(String label) {
            this.label = label;
        }
        public Drawable getIcon() {
            return this.icon;
        }
        public String getLabel() {
            return label;
        }

    }

}
