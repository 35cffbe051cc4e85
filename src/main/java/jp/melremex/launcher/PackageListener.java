/*
 * Restarts the launcher service through SettingsActivity, after a short "Restarting Service"
 * toast, when this app's own package is removed or replaced. Broadcasts that lack an action, a
 * data URI or a package name are ignored.
 */
package jp.melremex.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.common.DeviceUtils;

/** パッケージのイベントを受け取るレシーバ */
public class PackageListener extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    DeviceUtils.logDebug("PackageListener", "onReceive : " + intent);
    String action = intent.getAction();
    Uri uri = intent.getData();
    if (action == null || uri == null) return;
    // Package broadcasts carry a URI of the form package:<name>, so the scheme-specific part is
    // the package name.
    String packageName = uri.getSchemeSpecificPart();
    if (packageName == null) return;
    // Only removal or replacement of this app's own package restarts the service; other packages
    // and actions do nothing.
    if (packageName.equals(context.getPackageName())) { // 自アプリに対する操作
      switch (action) {
        // Both actions fall through to the same restart; any other action matches no case.
        case Intent.ACTION_PACKAGE_REMOVED:
        case Intent.ACTION_PACKAGE_REPLACED:
          Toast t = Toast.makeText(context, "Restarting Service", Toast.LENGTH_SHORT);
          t.show();
          SettingsActivity.restartServiceIfRunning(context, null);
      }
    }
  }
}
