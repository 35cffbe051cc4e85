/*
 * Runs the system shortcut picker in two steps and passes the chosen shortcut back to its own
 * caller. First, ACTION_PICK_ACTIVITY lists the activities that handle ACTION_CREATE_SHORTCUT
 * (request 256). The chosen intent is then started (request 512), and its shortcut result is
 * returned with RESULT_OK. A cancel at either step finishes the screen with no result set.
 */
package jp.melremex.library.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.res.StringRes;
import app.common.PermissionHelper;
import app.common.DeviceUtils;

public class ShortcutListActivity extends Activity {
    /** ログ出力用のタグ */
    public String TAG = ShortcutListActivity.class.getSimpleName();




    @Override
    public void onCreate(Bundle savedInstanceState) {
        DeviceUtils.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Intent i = new Intent(Intent.ACTION_PICK_ACTIVITY);
        i.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        i.putExtra(Intent.EXTRA_TITLE, getString(StringRes.Select)); // ショートカット一覧を表示するダイアログのタイトル
        startActivityForResult(i,256);

        // Asked alongside the picker; the answer does not change the picker flow.
        PermissionHelper.requestPermissionIfNotGranted(this, Manifest.permission.CALL_PHONE, getString(StringRes.require_call_phone_if_you_use), 1);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    boolean callPhoneGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        DeviceUtils.logDebug(TAG, "onActivityResult : requestCode " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case (256):
                    // data here is the intent of the chosen shortcut-creating activity, which is
                    // started in turn.
                    startActivityForResult(data, 512);
                    break;
                case(512 ):
                    // data now holds the shortcut extras produced by that activity.
                    setResult(RESULT_OK,data);
                    finish();
                    break ;
            }
        } else {
            DeviceUtils.logDebug(TAG, "canceled");
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
