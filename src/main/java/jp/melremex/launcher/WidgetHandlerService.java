/*
 * Receives requests to open a widget and starts WidgetActivity with the request's extras plus a
 * width and height. The first request for a widget id reads the size from the provider row keyed
 * by launcher id and cell, falling back to 200x200, and caches it in widgetSizes. Later requests
 * for that id reuse the cached size without querying. The service stops itself at creation if the
 * main service is not running.
 */
package jp.melremex.launcher;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.Toast;

import app.hotspot.launcher.LauncherContract;
import app.common.DeviceUtils;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class WidgetHandlerService extends Service {
	/**
	 * Maps widget id to its first-read size; entries are never removed, so they last as long as
	 * this service instance.
	 */
	public HashMap<Integer, WidgetSize> widgetSizes = new HashMap<Integer, WidgetSize>();
	public int launcherId;
	public int cellX;
	public int cellY;
	
	public class WidgetSize {
		public int width, height;
		public WidgetSize(int id, int w, int h) {
			width = w;
			height = h;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs only alongside the main service; otherwise it stops at once.
		if(!DeviceUtils.isServiceRunning(this, getPackageName() + ".MainService")) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DeviceUtils.logDebug("WidgetHandlerService", "onStartCommand : " + intent);
		// A null intent carries no widget to open, so the service stops.
		if (intent == null) {
			stopSelf();
			return super.onStartCommand(null, flags, startId);
		}
		final int widgetId = intent.getIntExtra("widget_id", -1);
		launcherId = intent.getIntExtra("launcher_id", -1);
		if (widgetId == -1) {
			Toast.makeText(this, "Widget not found", Toast.LENGTH_LONG).show();
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		if (widgetSizes.containsKey(widgetId)) {
			WidgetSize s = widgetSizes.get(widgetId);
			Intent i = new Intent(getApplicationContext(), WidgetActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Copying every incoming extra passes keys WidgetActivity reads, such as launcher_id,
			// cell_x, cell_y and touched_y, through unchanged.
			i.putExtras(intent.getExtras());
			i.putExtra("widget_width", s.width);
			i.putExtra("widget_height", s.height);
			startActivity(i);
		} else {
			cellX = intent.getIntExtra("cell_x", -1);
			cellY = intent.getIntExtra("cell_y", -1);

			Cursor c = getContentResolver().query(LauncherContract.CONTENT_URI, null, "launcherId=? and cellX=? and cellY=?",
					new String[] { String.valueOf(launcherId), String.valueOf(cellX), String.valueOf(cellY) }, null);
			// Used when no row matches the cell, for example a widget whose size was never saved.
			int w = 200, h = 200;
			if (c.moveToFirst()) {
				w = c.getInt(c.getColumnIndex("widgetWidth"));
				h = c.getInt(c.getColumnIndex("widgetHeight"));				
			}
			c.close();

			WidgetSize s = new WidgetSize(widgetId, w, h);
			widgetSizes.put(widgetId, s);

			Intent i = new Intent(getApplicationContext(), WidgetActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(intent.getExtras());
			i.putExtra("widget_width", w);
			i.putExtra("widget_height", h);

			startActivity(i);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
