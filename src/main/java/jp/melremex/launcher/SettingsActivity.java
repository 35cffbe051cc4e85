/*
 * Hosts the preference screen that drives the launcher's background service. On creation it seeds
 * default hot-spot shortcuts once, loads the preference XML, wires the running checkbox to start
 * or stop MainService, and runs the pro-version license check. Preference edits made while the
 * screen is resumed reach prefChangeListener, which restarts MainService with the changed key
 * whenever the stored is_running flag is true. The license check opens a pro app through a custom
 * URI under request code 2. onActivityResult then updates the shared counters and, on failure,
 * resets the pro-only preferences, while a modal progress dialog covers the wait.
 */
package jp.melremex.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import app.hotspot.launcher.LauncherShortcuts;
import app.common.DelegatedPreferenceActivity;
import app.common.ProgressView;
import app.common.DeviceUtils;

import jp.melremex.library.util.WebViewActivity;

/**
 * This is the settings of Overlay Launcher.
 */
public class SettingsActivity extends DelegatedPreferenceActivity {

    /** This tag used to output debug log. */
    public static final String TAG_SETTINGS = SettingsActivity.class.getSimpleName();

    /**
     *  A preference value change listener that updates the preference's summary
     *  to reflect its new value.
     */
    public static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref, Object value) {

            // The value must not be null; bindSummary always passes the stored string, or "" when
            // the key is absent.
            String newValue = value.toString();
            Log.d(TAG_SETTINGS, "onPreferenceChange : " + pref.getKey()
                    + " = " + newValue);

            if (pref instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPref = (ListPreference) pref;
                // findIndexOfValue gives -1 when the value is not one of the entry values, which
                // leaves the summary empty instead of indexing out of range; for example a stored
                // value no longer listed in entryValues clears the summary.
                int index = listPref.findIndexOfValue(newValue);

                // Set the summary to reflect the new value.
                pref.setSummary(
                        index >= 0
                        ? listPref.getEntries()[index]
                        : null);

            } else if (pref instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(newValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    pref.setSummary("Silent");

                } else {
                    // A non-empty value is parsed as a ringtone URI; getRingtone returns null when
                    // it cannot resolve it, which the next branch turns into an empty summary.
                    Ringtone ringtone =
                            RingtoneManager.getRingtone(pref.getContext(), Uri.parse(newValue));
                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        pref.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display name.
                        String name = ringtone.getTitle(pref.getContext());
                        pref.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                pref.setSummary(newValue);
            }
            // Returning true lets the framework store the new value; this listener never vetoes a
            // change, it only rewrites the summary.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value.
     * More specifically, when the preference's value is changed,
     * its summary (line of text below the preference title) is updated to
     * reflect the value. The summary is also immediately updated upon calling
     * this method. The exact display format is dependent on the
     * type of preference.
     */
    public static void bindSummary(Preference pref) {

        // Set the listener to watch for value changes.
        pref.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryUpdater.onPreferenceChange(pref, PreferenceManager
                .getDefaultSharedPreferences(pref.getContext()).getString(
                        pref.getKey(), ""));
    }

    /**
     * Sends a restart only when the stored is_running flag is true, and passes the changed key in
     * the restart extra so MainService receives which setting triggered it; when the flag is false
     * nothing is sent.
     */
    public static void restartServiceIfRunning(Context context, String key) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean running = pref.getBoolean("is_running", false);

        if (running) {
            Intent intent = new Intent(context.getApplicationContext(), MainService.class);
            intent.putExtra("restart", key);
            context.startService(intent);
        }
    }

    /**
     * Registered at the end of onResume and unregistered in onPause, so only edits made while this
     * screen is in the foreground can restart the service.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = (sharedPreferences, key) -> {
        DeviceUtils.logDebug(TAG_SETTINGS, "Preference Changed : " + key);
        // is_running is skipped because that key records whether the service runs, and the
        // checkbox listener in onCreate already starts or stops the service for it.
        if (!key.equals("is_running")) {
            restartServiceIfRunning(getBaseContext(), key);
        }
    };

    /** You can know what version of launcher pro installed. */
    public static int proStatus = 0;
    /** This field counts the license checks of launcher pro. */
    public int licenseCheckCount;
    /** This field count the number of when retry to request can not connected license. */
    public int licenseRetryCount;
    /** Default shared preferences of this app. */
    public SharedPreferences prefs;
    /** This preference gets the title returned for request code 1 as its summary. */
    public Preference ringtonePreference = null;

    /**
     * To check what version of Overlay Launcher Pro is installed,
     * so you can request certification to it.
     * And count number of times to verify that installed "Pro" version.
     */
    public final void checkProStatus() {

        // proStatus is static, and onActivityResult stores this detected value as pro_status after
        // a licensed result.
        proStatus = DeviceUtils.detectLauncherPro(this);
        // pro_status holds the status stored by the last licensed result or reset; when the
        // detected status differs, a check or reset happens at once instead of waiting for the
        // counter.
        int lastProStatus = prefs.getInt("pro_status", 0);
        Uri uri = null;

        if (proStatus != lastProStatus) {
            // Statuses 1 and 2 pick different URI schemes for the pro app; for any other detected
            // status the else branch resets the pro-only settings and stores 0 without launching
            // anything.
            if (proStatus == 1) {
                uri = Uri.parse("launcherpro://jp.melremex/");
            } else if (proStatus == 2) {
                uri = Uri.parse("overlaylauncherpro://jp.melremex/");
            } else {
                // Turns off hot-spots 2 through 8 and launcher_state, clears the icon pack choice
                // and records pro_status 0; onActivityResult repeats this same reset for failed
                // checks.
                SharedPreferences.Editor editor = prefs.edit();
                for (int i = 2; i <= 8; ++i) {
                    editor.putBoolean("hotspot_state_" + i, false);
                }
                editor.putBoolean("launcher_state", false);
                editor.putString("icon_pack_app_name", null);
                editor.putString("icon_pack_package_name", null);
                editor.putInt("pro_status", 0);
                editor.apply();
            }

            // showDialog(2) puts up the non-cancelable spinner built in onCreateDialog, and
            // onActivityResult always calls removeDialog(2) when any result comes back.
            if (uri != null) {
                showDialog(2);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The reply for request code 2 is read in onActivityResult from its certification
                // extra.
                intent.putExtra("checkpro", true);
                startActivityForResult(intent, 2);
            }
        } else {
            // With an unchanged nonzero status the count counter grows by one per call; a status
            // of 0 matching the stored 0 only logs OK.
            if (proStatus == prefs.getInt("pro_status", 0)
                    && proStatus != 0) {
                // count is reset to 0 only by a licensed result, so it climbs by one per onCreate
                // between successful checks; retry is loaded here for onActivityResult to compare
                // against.
                licenseCheckCount = prefs.getInt("count", 0) + 1;
                licenseRetryCount = prefs.getInt("retry", 0);
                DeviceUtils.logDebug(TAG_SETTINGS,
                        "count = " + licenseCheckCount + ", retry = " + licenseRetryCount);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("count", licenseCheckCount);
                editor.apply();

                // Checks resume once count reaches 8: after a licensed result the first seven
                // launches pass quietly and the eighth opens the pro app, as does every later
                // launch until another licensed result zeroes count.
                if (licenseCheckCount >= 8) {
                    showDialog(2);
                    if (proStatus == 1) {
                        uri = Uri.parse("launcherpro://jp.melremex/");
                    } else if (proStatus == 2) {
                        uri = Uri.parse("overlaylauncherpro://jp.melremex/");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra("checkpro", true);
                    startActivityForResult(intent, 2);
                }
            } else {
                DeviceUtils.logDebug(TAG_SETTINGS, "OK");
            }
        }
    }

    /**
     * Set up default setting for first boot.
     *
     * @param prefs  {@link android.content.SharedPreferences} to check status of first boot.
     */
    public final void setUpForFirstLaunch(SharedPreferences prefs) {

        // firsttime defaults to true, so the shortcuts are seeded on the first run only; once the
        // flag is cleared below, later calls do nothing.
        if (prefs.getBoolean("firsttime", true)) {
            // The progress view stays up across all the shortcut writes and is hidden at the end
            // of this block.
            ProgressView.show(this);
            Log.i(TAG_SETTINGS, "setUpForFirstLaunch : First launch. Initializing started.");
            // Main-Hot-Spot
            LauncherShortcuts.addAppShortcut(
                    this, 1, 1, 1, "com.android.chrome");
            LauncherShortcuts.addAppShortcut(
                    this, 1, 2, 1, "com.google.android.googlequicksearchbox");
            LauncherShortcuts.addAppShortcut(
                    this, 1, 3, 1, "com.google.android.gm");
            LauncherShortcuts.addAppShortcut(
                    this, 1, 4, 1, "com.google.android.apps.maps");

            // For the main hot-spot the first integer stays 1 while the second runs 1 to 4 and the
            // third 1 to 3, giving twelve default entries in all.
            LauncherShortcuts.addAppShortcut(
                    this, 1, 1, 2, "com.android.settings");
            LauncherShortcuts.addAppShortcut(
                    this, 1, 2, 2, "com.google.android.apps.photos");
            LauncherShortcuts.addAppShortcut(
                    this, 1, 3, 2, "com.android.camera2");
            LauncherShortcuts.addAppShortcut(
                    this, 1, 4, 2, "com.android.calculator2");

            LauncherShortcuts.addAppShortcut(
                    this, 1, 1, 3,
                    "jp.melremex.launcher");
            LauncherShortcuts.addSystemShortcut(
                    this, 1, 2, 3, "recents");
            // addRecentAppShortcut takes a trailing index, 1 and 2 here, in place of a package or
            // system action name.
            LauncherShortcuts.addRecentAppShortcut(
                    this, 1, 3, 3, 1);
            LauncherShortcuts.addRecentAppShortcut(
                    this, 1, 4, 3, 2);

            // Sub-Hot-Spots
            for (int i = -1; i >= -8; --i) {

                // Each negative id from -1 down to -8 gets the same eleven entries, so all eight
                // sub-hot-spots start with one shared default layout.
                LauncherShortcuts.addSystemShortcut(this, i, 1, 0, "open_launcher");
                LauncherShortcuts.addSystemShortcut(this, i, 1, 1, "open_launcher");
                LauncherShortcuts.addSystemShortcut(this, i, -1, 1, "open_launcher");
                LauncherShortcuts.addSystemShortcut(this, i, -1, 0, "open_launcher");
                LauncherShortcuts.addSystemShortcut(this, i, -1, -1, "open_launcher");
                LauncherShortcuts.addSystemShortcut(this, i, 1, -1, "open_launcher");
                LauncherShortcuts.addSystemShortcut(this, i, 0, 1, "notifications");
                LauncherShortcuts.addRecentAppShortcut(this, i, 0, -1, 1);
                LauncherShortcuts.addSystemShortcut(this, i, -10, -10, "hide_hotspot_3");
                LauncherShortcuts.addSystemShortcut(this, i, 10, -10, "home");
                // On API 16 and later the (10, 10) entry is back; older releases get
                // hide_hotspot_3 there, the same action as at (-10, -10).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    LauncherShortcuts.addSystemShortcut(this, i, 10, 10, "back");
                } else {
                    LauncherShortcuts.addSystemShortcut(this, i, 10, 10, "hide_hotspot_3");
                }
            }
            // firsttime is cleared only after every shortcut has been added, so an exception
            // midway leaves it true and seeding runs again on the next launch.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firsttime", false);
            editor.apply();
            Log.i(TAG_SETTINGS, "setUpForFirstLaunch : initialized.");
            ProgressView.hide();
        }
    }

    /**
     * Handles request 1, a title for ringtonePreference, and request 2, the pro certification
     * reply; every path ends at removeDialog(2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String title = data.getStringExtra("title");
                    // The summary changes only when the preference field is set and the reply
                    // carries a title.
                    if (ringtonePreference != null && title != null) {
                        ringtonePreference.setSummary(title);
                    }
                    break;

                case 2:
                    SharedPreferences.Editor editor = prefs.edit();

                    // certification defaults to 1 when the extra is missing, which falls to the
                    // final else and is handled as not licensed.
                    int certification = data.getIntExtra("certification", 1);
                    String toast = "";

                    // A 0 clears both counters and stores the detected proStatus, so
                    // checkProStatus next sees a matching status and counts from zero again.
                    if (certification == 0) {
                        Log.i(TAG_SETTINGS, "Licensed");
                        editor.putInt("count", 0);
                        editor.putInt("retry", 0);
                        editor.putInt("pro_status", proStatus);
                    } else if (certification == 2 || certification == 3) {
                        Log.i(TAG_SETTINGS, "Retry");
                        // Codes 2 and 3 are retries: with licenseRetryCount at 10 or more the
                        // pro-only settings are reset and a toast asks for a network connection,
                        // and the counter is stored one higher either way, for example 10 becomes
                        // 11.
                        if (licenseRetryCount >= 10) {
                            Toast.makeText(getBaseContext(),
                                    "Failed to certification\n"
                                            + "\"Please connect to Network\"",
                                    Toast.LENGTH_LONG).show();

                            for (int i = 2; i <= 8; ++i) {
                                editor.putBoolean("hotspot_state_" + i, false);
                            }
                            editor.putBoolean("launcher_state", false);
                            editor.putString("icon_pack_app_name", null);
                            editor.putString("icon_pack_package_name", null);
                            editor.putInt("pro_status", 0);
                        }
                        editor.putInt("retry", licenseRetryCount + 1);
                    } else {
                        // Any other code, the default 1 included, shows two toasts and resets the
                        // same pro-only keys as checkProStatus.
                        Log.i(TAG_SETTINGS, "Not Licensed");
                        toast = "Failed to certification of PRO version!";
                        Toast.makeText(getApplicationContext(),
                                toast, Toast.LENGTH_LONG).show();
                        toast = "Update \"PRO version\"";
                        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();

                        for (int i = 2; i <= 8; ++i) {
                            editor.putBoolean("hotspot_state_" + i, false);
                        }
                        editor.putBoolean("launcher_state", false);
                        editor.putString("icon_pack_app_name", null);
                        editor.putString("icon_pack_package_name", null);
                        editor.putInt("pro_status", 0);
                    }
                    // All three branches write through one editor, committed here in a single
                    // apply.
                    editor.apply();
                    break;

                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 2:
                    DeviceUtils.logDebug(TAG_SETTINGS, "Not Licensed : resultCode = cancel");
                    Toast.makeText(getApplicationContext(),
                            "Failed to certification of PRO version...",
                            Toast.LENGTH_LONG).show();
                    // A cancelled check only shows a toast until licenseCheckCount reaches 13;
                    // since checks start at 8, cancels at counts 8 to 12 pass and the one at 13
                    // also resets the pro-only settings.
                    if (licenseCheckCount >= 13) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Update \"PRO version\"",
                                Toast.LENGTH_LONG).show();

                        SharedPreferences.Editor editor = prefs.edit();
                        for (int i = 2; i <= 8; ++i) {
                            editor.putBoolean("hotspot_state_" + i, false);
                        }
                        editor.putBoolean("launcher_state", false);
                        editor.putString("icon_pack_app_name", null);
                        editor.putString("icon_pack_package_name", null);
                        editor.putInt("pro_status", 0);
                        editor.apply();
                    }
                    break;

                default:
                    break;
            }
        }

        // Runs for every result, so the spinner from showDialog(2) is dismissed even for request 1
        // or unknown codes; removeDialog also drops the cached dialog, so the next showDialog(2)
        // builds a new one.
        removeDialog(2);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs must be assigned before setUpForFirstLaunch and checkProStatus, which both read
        // it, and before onResume registers the listener on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // To get notch information
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout(){
                        // The listener removes itself on its first call, so the cutout check runs
                        // once per creation, after the first layout pass, and its result is stored
                        // as is_notch_device.
                        findViewById(android.R.id.content).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        boolean isNotch = DeviceUtils.hasDisplayCutout(SettingsActivity.this);
                        DeviceUtils.putBooleanPref(getApplicationContext(), "is_notch_device", isNotch);
                    }
                });

        // Seeding runs before the preference screen is loaded; it only does work while firsttime
        // is still true.
        setUpForFirstLaunch(prefs);
        addPreferencesFromResource(R.xml.preferences);

        CheckBoxPreference isRunningPref =
                (CheckBoxPreference) findPreference("is_running");
        // The checkbox starts or stops MainService directly; returning true lets the new value be
        // stored, which prefChangeListener then ignores because its key is is_running.
        isRunningPref
                .setOnPreferenceChangeListener((preference, newValue) -> {
                    String summary;
                    if ((Boolean) newValue) {
                        summary = getString(R.string.is_running_summary_start);
                        startService(new Intent(getApplicationContext(),
                                MainService.class));
                    } else {
                        summary = getString(R.string.is_running_summary_stop);
                        stopService(new Intent(getApplicationContext(),
                                MainService.class));
                    }
                    preference.setSummary(summary);
                    return true;
                });

        // Runs on every creation, so each new instance of this screen counts one more license
        // check.
        checkProStatus();
    }

    @SuppressLint({ "NewApi", "InlinedApi" })
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(int id) {

        // Unknown ids return null, so showDialog displays nothing for them.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        switch (id) {
            case 1:
                builder.setTitle(getString(R.string.restart));
                builder.setMessage(getString(R.string.confirm_restart));
                // Confirming starts RestartService; the cancel button only closes the dialog.
                builder.setPositiveButton(
                        getString(android.R.string.yes),
                        (dialog1, which1) ->
                                startService(new Intent(getApplicationContext(), RestartService.class)));
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                break;

            case 2:
                // Request 2 uses a non-cancelable spinner so the screen stays blocked until
                // onActivityResult removes it.
                ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceUtils.logDebug(TAG_SETTINGS, "onDestroy()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help opens WebViewActivity and restart shows dialog 1 for confirmation; any other item
        // goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            startActivity(new Intent(getApplicationContext(), WebViewActivity.class));
            return true;
        }
        if (id == R.id.action_restart) {
            showDialog(1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so service restarts follow only edits made
        // while this screen is visible.
        prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // app_resume_count grows by one on every resume and is never reset here; it is only logged
        // and stored.
        int nResume = DeviceUtils.getIntPref(this, "app_resume_count", 0) + 1;
        Log.i(TAG_SETTINGS, "App resume count = " + nResume);
        DeviceUtils.putIntPref(this, "app_resume_count", nResume);

        // The checkbox, its summary and the stored is_running flag are synced to the actual
        // service state, which restartServiceIfRunning reads.
        boolean isServiceRunning = DeviceUtils.isServiceRunning(
                this, getPackageName() + ".MainService");
        CheckBoxPreference isRunningPref =
                (CheckBoxPreference) findPreference("is_running");
        isRunningPref.setChecked(isServiceRunning);
        SharedPreferences.Editor editor = prefs.edit();
        if (isServiceRunning) {
            editor.putBoolean("is_running", true)
            .apply();
            isRunningPref.setSummary(getString(R.string.is_running_summary_start));
        } else {
            editor.putBoolean("is_running", false)
            .apply();
            isRunningPref.setSummary(getString(R.string.is_running_summary_stop));
        }

        // Only when the pro status is 1 is the buy_pro_version entry taken out of the pro_version
        // category; both lookups may return null and are checked.
        if (DeviceUtils.detectLauncherPro(this) == 1) {

            Preference pref = findPreference("buy_pro_version");
            if (pref != null) {
                PreferenceCategory pc = (PreferenceCategory) findPreference("pro_version");
                if (pc != null) {
                    pc.removePreference(pref);
                }
            }
        }

        Preference appName = findPreference("icon_pack_app_name");
        // A key set to null by the pro reset is removed, so the summary then shows the "" default.
        appName.setSummary(prefs.getString("icon_pack_app_name", ""));

        // Registered last so the is_running write above does not reach prefChangeListener and
        // trigger a restart.
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }
}
