package app.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public static final String PERMISSION_TAG = PermissionHelper.class.getSimpleName();

    // Requests the permission unless it is granted; returns true if it is already granted.
    public static boolean requestPermissionIfNotGranted(
            final Activity activity,
            final String permission,
            final String explanationMessage,
            final int requestCode) {

        Log.d(PERMISSION_TAG, "requestPermissionIfNotGranted"
                + "(activity = " + activity
                + ", permission = " + permission
                + ", explanationMessage = " + explanationMessage
                + ", requestCode = " + requestCode + ")");

        // do nothing(already granted) unless API level is 23 or later.
        if (Build.VERSION.SDK_INT
                < Build.VERSION_CODES.M) {
            return true;
        }

        // check and only request the permission if it has not been granted.
        if (ContextCompat.checkSelfPermission(
                activity,
                permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            Log.d(PERMISSION_TAG,
                    permission + " is not granted.");
        }

        // When this check is true the explanation is shown as a toast, but the request below is
        // still made either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission)) {

            Log.d(PERMISSION_TAG,
                    "shouldShowRequestPermissionRationale returns true.");

            // display toast instead of opening dialog.
            Toast.makeText(
                    activity.getApplicationContext(),
                    explanationMessage,
                    Toast.LENGTH_LONG).show();
        }

        Log.d(PERMISSION_TAG,
                "requestPermissions");
        // Runs for every missing permission, toast or not, so the method returns false even if the
        // permission is granted right after.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{ permission },
                requestCode );

        return false;
    }
}
