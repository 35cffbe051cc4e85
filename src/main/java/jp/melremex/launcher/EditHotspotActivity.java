/*
 * Shows the settings screen for one hotspot, chosen by the "hotspot_id" intent extra, by loading
 * that hotspot's preference XML, binding summaries and gating some toggles. Gesture entries take
 * their current app titles from the launcher content provider, where hotspot N's rows are stored
 * under launcherId -N and each gesture is a (cellX, cellY) pair. Clicking a gesture opens
 * RegisterAppActivity with the same negative id and cell, and the returned title is written into
 * the clicked preference through pendingPreference. A shared-preference listener, registered in
 * onCreate and removed in onDestroy, passes each changed key to
 * SettingsActivity.restartServiceIfRunning.
 */
package jp.melremex.launcher;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import app.common.DelegatedPreferenceActivity;
import app.common.DeviceUtils;
import app.common.UsageStatsHelper;
import app.hotspot.launcher.HotspotView;
import app.hotspot.launcher.LauncherContract;

public class EditHotspotActivity extends DelegatedPreferenceActivity {

	public static final String TAG = EditHotspotActivity.class.getSimpleName();

	public int hotspotId;
	/**
	 * Kept in a field so the same instance is registered and later unregistered; it also stays
	 * reachable for as long as the activity lives.
	 */
	public final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = (prefs, key) -> {
		Log.d(TAG, "Preference Changed : " + key);
		SettingsActivity.restartServiceIfRunning(getBaseContext(), key);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		// A missing extra falls back to hotspot 1.
		this.hotspotId = intent.getIntExtra("hotspot_id", 1);

		switch (hotspotId) {
			case 1:
				addPreferencesFromResource(R.xml.preferences_hotspot_1);
				SettingsActivity.bindSummary(findPreference("vibration_time"));
				// Only hotspot 1 has the ignore list. Returning false rejects the change, so the
				// box stays off. Below Lollipop only a toast is shown. On later versions the app
				// must hold usage access for its own package, and the usage access settings screen
				// is opened when it does not.
				findPreference("ignore_list_enabled").setOnPreferenceChangeListener((preference, newValue) -> {
					boolean ignoreListEnabled = (boolean)newValue;
					if (ignoreListEnabled) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							Toast.makeText(getApplicationContext(), getString(R.string.feature_for_android5_1), Toast.LENGTH_LONG).show();
							return false;
						} else if (!UsageStatsHelper.hasUsageAccessForPackage(getApplicationContext(), getApplicationContext().getPackageName())) {
							Toast.makeText(getApplicationContext(), getString(R.string.require_app_with_usage_access), Toast.LENGTH_LONG).show();
							UsageStatsHelper.openUsageAccessSettings(this);
							return false;
						}
					}

					return true;
				});
				break;
			case 2:
				addPreferencesFromResource(R.xml.preferences_hotspot_2);
				break;
			case 3:
				addPreferencesFromResource(R.xml.preferences_hotspot_3);
				break;
			case 4:
				addPreferencesFromResource(R.xml.preferences_hotspot_4);
				break;
			case 5:
				addPreferencesFromResource(R.xml.preferences_hotspot_5);
				break;
			case 6:
				addPreferencesFromResource(R.xml.preferences_hotspot_6);
				break;
			case 7:
				addPreferencesFromResource(R.xml.preferences_hotspot_7);
				break;
			case 8:
				addPreferencesFromResource(R.xml.preferences_hotspot_8);
				break;
			default:
				addPreferencesFromResource(R.xml.preferences_hotspot_1);
				break;
		}

		// Keys carry the hotspot id as a suffix, so hotspot 3 binds "hotspot_width_3",
		// "hotspot_length_3" and so on.
		SettingsActivity.bindSummary(findPreference("hotspot_width_"+hotspotId));
		SettingsActivity.bindSummary(findPreference("hotspot_length_"+hotspotId));
		SettingsActivity.bindSummary(findPreference("hotspot_position_"+hotspotId));
		SettingsActivity.bindSummary(findPreference("hotspot_margin_"+hotspotId));

		bindGestureSummaries(hotspotId);

		// Hotspot 1 can always be switched on or off. For the others a pro_status of 0, which is
		// also the default when the key is absent, rejects the toggle with a toast.
		if (hotspotId > 1 ) {
			findPreference("hotspot_state_"+hotspotId).setOnPreferenceChangeListener((preference, newValue) -> {
				// Check Pro Status
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int proStatus = prefs.getInt("pro_status", 0);

				if (proStatus == 0) {
					Toast.makeText(getApplicationContext() , getString(R.string.this_feature_is_for_pro), Toast.LENGTH_LONG).show();

					return false;
				}

				return true;
			});
		}

		//register onSharedPreferencesChangeListener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//unregister onSharedPreferencesChangeListener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The action bar's up arrow closes this screen.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The gesture preference whose app picker is open. It is set just before the picker starts, so
	 * onActivityResult knows which summary to update. It stays null until the first gesture click.
	 */
	public Preference pendingPreference = null;

	public Preference.OnPreferenceClickListener gestureClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getApplicationContext(), RegisterAppActivity.class);
			// Negating the hotspot id gives the same launcherId that bindGestureSummaries queries,
			// so hotspot 2 stores its gestures under -2. The cell coordinates are parsed from the
			// clicked preference's key.
			intent.putExtra("launcher_id", -hotspotId);
			intent.putExtra("cell_x", HotspotView.GestureMapper.parseGestureCellX(preference.getKey()));
			intent.putExtra("cell_y", HotspotView.GestureMapper.parseGestureCellY(preference.getKey()));
			pendingPreference = preference;
			startActivityForResult(intent, 1);

			return false;
		}
	};

	/**
	 * Fills each gesture preference's summary with the title stored for its cell, then attaches
	 * the shared click listener to all eleven gesture preferences.
	 */
	public final void bindGestureSummaries(int hotspotId) {

		String selection = "launcherId=?";
		String[] selectionArgs = { String.valueOf(-hotspotId) };
		ContentValues values = new ContentValues();
		Cursor cursor = getContentResolver().query(LauncherContract.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// One ContentValues is reused for every row, and copyCursorToValues refills it
					// from the current row.
					LauncherProvider.copyCursorToValues(cursor, values);
					int x = values.getAsInteger("cellX");
					int y = values.getAsInteger("cellY");
					String title = values.getAsString("title");

					// Swipes use unit offsets: (-1,0) is left, (0,-1) is up, and (1,1) is lower
					// right. Taps use ±10 codes: (10,10) is a single tap, (-10,-10) is a double
					// tap and (10,-10) is a long press. Rows with any other cell are ignored. If
					// two rows share a cell, the later row's title wins.
					if (x == -1 && y == 0) {
						findPreference("gesture_swipeleft_" + hotspotId).setSummary(title);
					} else 	if (x == 1 && y == 0) {
						findPreference("gesture_swiperight_" + hotspotId).setSummary(title);
					} else 	if (x == 0 && y == -1) {
						findPreference("gesture_swipeup_" + hotspotId).setSummary(title);
					} else 	if (x == 0 && y == 1) {
						findPreference("gesture_swipedown_" + hotspotId).setSummary(title);
					} else 	if (x == 10 && y == 10) {
						findPreference("gesture_singletap_" + hotspotId).setSummary(title);
					} else 	if (x == -10 && y == -10) {
						findPreference("gesture_doubletap_" + hotspotId).setSummary(title);
					} else 	if (x == 10 && y == -10) {
						findPreference("gesture_longpress_" + hotspotId).setSummary(title);
					} else 	if (x == -1 && y == -1) {
						findPreference("gesture_swipeupperleft_" + hotspotId).setSummary(title);
					} else 	if (x == -1 && y == 1) {
						findPreference("gesture_swipelowerleft_" + hotspotId).setSummary(title);
					} else 	if (x == 1 && y == -1) {
						findPreference("gesture_swipeupperright_" + hotspotId).setSummary(title);
					} else 	if (x == 1 && y == 1) {
						findPreference("gesture_swipelowerright_" + hotspotId).setSummary(title);
					}
				} while (cursor.moveToNext());
			}
			// The cursor is closed only when the query returned one. A null cursor skips the
			// summaries, but the listeners below are still attached.
			cursor.close();
		}
		// Listeners are attached whether or not a row exists, so an unassigned gesture can still
		// be clicked to assign an app.
		findPreference("gesture_swipeleft_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swiperight_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swipedown_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swipeup_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_singletap_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_doubletap_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_longpress_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swipeupperleft_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swipelowerleft_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swipeupperright_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
		findPreference("gesture_swipelowerright_" + hotspotId).setOnPreferenceClickListener(gestureClickListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DeviceUtils.logDebug(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// A cancelled picker or a missing title leaves the summary unchanged. Request code 1
		// matches the code passed to startActivityForResult in gestureClickListener.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					String title = data.getStringExtra("title");
					if (pendingPreference != null && title != null) {
						pendingPreference.setSummary(title);
					}
					break;
			}
		}
	}

}
