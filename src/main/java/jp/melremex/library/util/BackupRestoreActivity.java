/*
 * Settings screen that copies the app's private data directory to a folder on external storage,
 * and back. Each button first needs storage write permission. Once it is granted, either by the
 * helper's return value or in onRequestPermissionsResult, a confirm dialog opens whose id equals
 * the request code (1 for backup, 2 for restore). Confirming runs startBackup or startRestore,
 * which call copyDirectory on a worker thread and then save or load preferences through
 * DeviceUtils. ProgressView covers the screen until a toast on the main thread reports the
 * outcome.
 */
package jp.melremex.library.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import app.res.StringRes;
import app.res.XmlRes;
import app.common.PermissionHelper;
import app.common.DelegatedPreferenceActivity;
import app.common.ProgressView;
import app.common.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * バックアップ/リストア (設定画面)
 * 
 */
public class BackupRestoreActivity extends DelegatedPreferenceActivity {

	/** ログのタグ */
	public static final String TAG = BackupRestoreActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(XmlRes.preferences_backuprestore);
        
        // Backup/Restoreボタン
        findPreference("backup").setOnPreferenceClickListener(preference -> {
            // When the helper returns true the dialog opens at once. Otherwise request code 1
            // routes the grant through onRequestPermissionsResult to the same dialog.
            if(PermissionHelper.requestPermissionIfNotGranted(BackupRestoreActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(StringRes.require_storage_access), 1)) {
                showDialog(1);
            }
            return true;
        });

        findPreference("restore").setOnPreferenceClickListener(preference -> {
            if(PermissionHelper.requestPermissionIfNotGranted(BackupRestoreActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(StringRes.require_storage_access), 2)) {
                showDialog(2);
            }
            return true;
        });
    }

    @Deprecated
    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(final int id) {
    	// Managed dialogs: showDialog builds each id here once and reuses it afterwards. The path
    	// shown is external storage plus the app name, the same folder startBackup and
    	// startRestore use.
    	switch (id) {
    	case 1:
    		final AlertDialog.Builder builder_BackupConfirm = new AlertDialog.Builder(this);
    		builder_BackupConfirm.setTitle(getString(StringRes.Backup));
    		builder_BackupConfirm.setMessage(getString(StringRes.confirm_backup) + "\n\nPath:\n" + Environment.getExternalStorageDirectory() + "/" + getString(StringRes.app_name));
    		builder_BackupConfirm.setPositiveButton(StringRes.Backup, (dialogInterface, i) -> {
	            startBackup();
	        });
    		builder_BackupConfirm.setNegativeButton(android.R.string.cancel, null);
    		return builder_BackupConfirm.create();
    	case 2:
    		final AlertDialog.Builder builder_RestoreConfirm = new AlertDialog.Builder(this);
    		builder_RestoreConfirm.setTitle(getString(StringRes.Restore));
    		builder_RestoreConfirm.setMessage(getString(StringRes.confirm_restore) + "\n\nPath:\n" + Environment.getExternalStorageDirectory() + "/" + getString(StringRes.app_name));
    		builder_RestoreConfirm.setPositiveButton(StringRes.Restore, (dialogInterface, i) -> {
	            startRestore();
	        });
    		builder_RestoreConfirm.setNegativeButton(android.R.string.cancel, null);
    		return builder_RestoreConfirm.create();
    	// Any other id gets an empty dialog, so this method never returns null.
    	default:
    		return new AlertDialog.Builder(this).create();
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // An empty grantResults means the request was interrupted. No dialog opens then,
                // and the user has to tap the button again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(1);
                }
                return;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialog(2);
                }
                return;
            }
        }
    }

    /**
     * バックアップを開始する
     */
    public final void startBackup() {
		// The overlay is shown on the main thread before the worker starts, and it is hidden on
		// both the success and the error path.
		ProgressView.show(this);
		new Thread(() -> {
            // This rebuilds the app's data directory from getFilesDir(). For example, with
            // /data/user/0/pkg/files the parent is /data/user/0/pkg, so this becomes
            // File("/data/user/0", "pkg"), the same path.
            File source = new File(getFilesDir().getParentFile().getParentFile(), getFilesDir().getParentFile().getName());
            File dest = new File(Environment.getExternalStorageDirectory(), getString(StringRes.app_name));
            DeviceUtils.logDebug(TAG, "Backup : source = " + source.toString() + ", dest = " + dest.toString());
            try {
                copyDirectory(source, dest);
                DeviceUtils.createNoMediaFile(dest);
                // Preferences are written after the copy, into a file named preferences inside the
                // backup folder. A false result becomes an IOException, so the error toast shows.
                if (!DeviceUtils.backupPreferences(BackupRestoreActivity.this, new File(dest, "preferences"))) {
                    throw new IOException("Cannot back up preferences");
                }
                // Toast and ProgressView must be used on the main thread, hence runOnUiThread from
                // the worker.
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), getString(StringRes.Success), Toast.LENGTH_LONG).show();
                    ProgressView.hide();
                });
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), getString(StringRes.Error_occurred) + "\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    ProgressView.hide();
                });
            }
        }).start();
    }

    /**
     * Recursively mirrors source into dest and overwrites files with the same name. Files in dest
     * that are absent from source are left alone.
     */
    public void copyDirectory(final File source, final File dest) throws IOException {
        Log.v(TAG, "copyDirectory(" + source + ", " + dest + ")");
        if (source.isDirectory()) {
            if (!dest.exists()) {
                if (!dest.mkdirs()) {
                    throw new IOException("Cannot create dir " + dest.getAbsolutePath());
                }
            }
            // This check runs after the mkdirs above, so a directory named cache at any depth is
            // created empty in dest, but its contents are never copied.
            if(source.getName().equals("cache")) return;
            final String[] children = source.list();
            // list() returns null when the directory can't be read, and that is reported as an
            // error rather than treated as empty.
            if (children == null) {
                throw new IOException("Cannot list dir " + source.getAbsolutePath());
            }
            for (String child : children) {
                copyDirectory(new File(source, child),
                        new File(dest, child));
            }
        } else {
            // Parent folders are created here as well, so copying a single file to a new path
            // works without going through the directory branch.
            final File parentDir = dest.getParentFile();
            if (parentDir != null) {
                if (!parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
                    }
                }
            }

            try (final InputStream in = new FileInputStream(source)) {
                try (final OutputStream out = new FileOutputStream(dest)) {
                    // Transfer bytes from in to out
                    final byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop. Each pass writes only
                    // the len bytes actually read, at most 1024.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is an IOException, so after this warning it still aborts
                // the whole copy and reaches the caller's error toast.
                Log.w(TAG, e.getMessage());
                throw e;
            }
        }
    }


    /**
     * リストアを開始する
     */
    public final void startRestore() {
		ProgressView.show(this);
		new Thread(() -> {
            // Source and destination are swapped relative to startBackup. The whole backup folder,
            // including its preferences file, is copied into the data directory before preferences
            // are restored from that file.
            File source = new File(Environment.getExternalStorageDirectory(), getString(StringRes.app_name));
            File dest = new File(getFilesDir().getParentFile().getParentFile(), getFilesDir().getParentFile().getName());
            DeviceUtils.logDebug(TAG, "Restore : source = " + source.toString() + ", dest = " + dest.toString());
            try {
                copyDirectory(source, dest);
                if (!DeviceUtils.restorePreferences(BackupRestoreActivity.this, new File(source, "preferences"))) {
                    throw new IOException("Cannot restore preferences");
                }
                runOnUiThread(() -> {
                    // The restored files are only on disk at this point, so the message asks for a
                    // restart.
                    Toast.makeText(getBaseContext(), getString(StringRes.Success) + getString(StringRes.line_break) + getString(StringRes.Please_restart), Toast.LENGTH_LONG).show();
                    ProgressView.hide();
                });
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), getString(StringRes.Error_occurred) + "\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    ProgressView.hide();
                });
            }
        }).start();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// There is no break or return after finish(), so the home item still falls through to the
    	// superclass handler, whose result is returned.
    	switch (item.getItemId()) {
    	case android.R.id.home: {
    		finish();
    	}
    	}
    	return super.onOptionsItemSelected(item);
    }
}
