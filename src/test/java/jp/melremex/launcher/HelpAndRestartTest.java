/*
 * Robolectric tests of the settings menu's help and restart items, of RestartService, and of the
 * package-event receiver. Help is followed through two screens: the menu starts WebViewActivity,
 * which is then built from that intent so its loaded URL can be checked and the asset behind it
 * opened. Restart goes from a confirmation dialog to RestartService, which stops MainService when
 * it runs and otherwise starts it again when the is_running preference is set. A removal or
 * replacement of this app's own package restarts MainService, while another package's event starts
 * nothing.
 */
package jp.melremex.launcher;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import app.res.IdRes;
import jp.melremex.library.util.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.mainServiceRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpAndRestartTest {
    @Test
    public void theHelpItemOpensTheHelpPageFromTheAssets() throws Exception {
        // Setup runs the whole start-up, so the options menu exists before its help item is
        // clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(settings).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        // The shadow WebView records the last URL given to the view, which is read here in place
        // of a loaded page.
        String url = shadowOf((WebView) activity.findViewById(IdRes.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/help/index.html", url);
        // Cutting the "/android_asset/" prefix from the URL path gives the asset name
        // html/help/index.html, so the page the URL names is really in the app's assets and has a
        // heading.
        try (InputStream page = app().getAssets().open(Uri.parse(url).getPath().substring("/android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h1>"));
        }
    }

    @Test
    public void theRestartItemAsksAndItsYesStartsTheRestartService() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_restart);
        // The item shows a dialog first and starts nothing until its positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work queued by the click run before the started service
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(RestartService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void restartStopsARunningServiceAndStartsAStoppedOne() {
        // Marks MainService as running, so RestartService takes its stop branch.
        mainServiceRunning();
        RestartService running = Robolectric.buildService(RestartService.class).create().startCommand(0, 1).get();
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent, since more than one service may be stopped, and
        // checks only that .MainService is among the short class names.
        for (Intent stop; (stop = shadowOf(running).getNextStoppedService()) != null; ) {
            stopped.add(stop.getComponent().getShortClassName());
        }
        assertTrue(stopped.contains(".MainService"));
        // A running service is only stopped; nothing is started in the same command.
        assertNull(shadowOf(running).getNextStartedService());
    }

    @Test
    public void aStoppedServiceStartsAgainWhenItShouldRun() {
        // MainService is not running here, and is_running set to true is what makes RestartService
        // start it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_running", true).commit();
        RestartService stopped = Robolectric.buildService(RestartService.class).create().startCommand(0, 1).get();
        assertEquals(MainService.class.getName(), shadowOf(stopped).getNextStartedService().getComponent().getClassName());
        // RestartService stops itself after starting MainService.
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    /** Delivers the event to the receivers that the manifest declares for it. */
    private static void broadcast(Intent event) throws ReflectiveOperationException {
        // Exactly one receiver must be declared for the event. It is built by reflection through
        // its no-argument constructor and called directly, so the system plays no part in
        // delivery.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(event, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app(), event);
    }

    @Test
    public void theAppsOwnPackageEventRestartsTheService() throws ReflectiveOperationException {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_running", true).commit();
        // Another app's package event starts nothing, even with is_running set.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        assertNull(shadowOf(app()).getNextStartedService());

        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app().getPackageName())));
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(MainService.class.getName(), restart.getComponent().getClassName());
        // Only the presence of the "restart" extra is checked, not its value.
        assertTrue(restart.hasExtra("restart"));

        // An update of the app replaces its package.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName())));
        // A replacement starts MainService the same way a removal does.
        assertEquals(MainService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
