/*
 * Drives the cell editor for launcher 2's cell (3, 1). Each test opens the editor, clicks through
 * its menu dialogs and answers the activity it starts for a result. It then reads the stored row
 * back through cell(), which reads it again on every call. The menu positions used are 0 function,
 * 1 application, 2 shortcut, 3 widget, 4 recent app, 5 rename, 6 change icon and 7 delete.
 */
package jp.melremex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;

import app.hotspot.launcher.LauncherShortcuts;
import jp.melremex.library.util.ApplicationListActivity;
import jp.melremex.utils.WidgetListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static jp.melremex.launcher.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterAppActivityTest {
    /**
     * Replaced on every choose(), so after several calls it holds the last editor opened.
     */
    private RegisterAppActivity activity;

    /** Opens the editor of launcher 2's cell (3, 1) and picks the menu items given. */
    private void choose(int... items) {
        // A new activity is built on every call, with the launcher and cell passed as the extras
        // the editor reads.
        activity = Robolectric.buildActivity(RegisterAppActivity.class, new Intent(app(), RegisterAppActivity.class)
                .putExtra("launcher_id", 2).putExtra("cell_x", 3).putExtra("cell_y", 1)).setup().get();
        for (int item : items) {
            // Each click goes to the newest dialog, so a second item picks from the submenu that
            // the first one opened.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        }
    }

    /** Answers the activity that the choice started, with the result given. */
    private Intent answer(Intent result) {
        // Takes the oldest request not yet answered; answering it with RESULT_OK must make the
        // editor store the result and finish.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue(activity.isFinishing());
        // Returned so a test can check which activity was asked.
        return request.intent;
    }

    private static ContentValues cell() {
        // Null once the row is gone, as after a delete.
        return row(2, 3, 1);
    }

    @Test
    public void aFunctionIsStoredAsTheShortcutThatCreateShortcutActivityReturns() {
        // The function list is opened on its own first, with item 2 picked there; its result
        // intent is then handed to the editor as the answer.
        CreateShortcutActivity functions = Robolectric.buildActivity(CreateShortcutActivity.class).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        choose(0);
        assertEquals(CreateShortcutActivity.class.getName(), answer(shadowOf(functions).getResultIntent()).getComponent().getClassName());
        // The stored row takes the Home title, the HOME action inside its intent and this app's
        // package for the icon.
        assertEquals("Home", cell().getAsString("title"));
        assertTrue(cell().getAsString("intent").contains("action=jp.melremex.action.HOME"));
        assertEquals(app().getPackageName(), cell().getAsString("iconPackage"));
    }

    @Test
    public void anApplicationAndAShortcutAreStoredAsAppItems() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Main");
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(app(), R.drawable.h);
        choose(1);
        // The answer also confirms that item 1 started the application list.
        assertEquals(ApplicationListActivity.class.getName(), answer(new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail").putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon)).getComponent().getClassName());
        assertEquals("Mail", cell().getAsString("title"));
        assertTrue(cell().getAsString("intent").contains("action=jp.melremex.action.APP"));
        // An icon given as a resource is stored as icon type 0.
        assertEquals(0, (int) cell().getAsInteger("iconType"));

        choose(2);
        answer(new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call home")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("Call home", cell().getAsString("title"));
        // A bitmap icon is stored as type 1, with its bytes in the icon column.
        assertEquals(1, (int) cell().getAsInteger("iconType"));
        assertTrue(cell().getAsByteArray("icon").length > 0);
    }

    @Test
    public void aWidgetIsStoredWithItsIdAndSize() {
        installApp("com.example.clock", "Clock");
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        info.label = "Clock";
        info.icon = android.R.drawable.sym_def_app_icon;
        info.minWidth = 150;
        info.minHeight = 100;
        // The widget is bound under id 12 before the editor asks for it, so its provider details
        // can be found when the id comes back.
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(12, info);
        choose(3);
        assertEquals(WidgetListActivity.class.getName(),
                answer(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12)).getComponent().getClassName());
        // A widget row has item type 2 and keeps the widget id and the provider's minimum width.
        assertEquals(2, (int) cell().getAsInteger("itemType"));
        assertEquals(12, (int) cell().getAsInteger("appWidgetId"));
        assertEquals(150, (int) cell().getAsInteger("widgetWidth"));
        assertTrue(cell().getAsString("intent").contains("action=jp.melremex.action.WIDGET"));
    }

    @Test
    public void aRecentAppSlotStoresItsOrder() {
        // Item 4 opens the recent-app choices, and item 2 there picks the third slot. It is stored
        // as item type 3, with an int extra order of 3 in its intent URI.
        choose(4, 2);
        assertEquals(3, (int) cell().getAsInteger("itemType"));
        assertEquals("Recent 3rd App", cell().getAsString("title"));
        assertTrue(cell().getAsString("intent").contains("i.order=3"));
    }

    @Test
    public void renameRefusesAnEmptyName() {
        // Rename works on an existing row, so the home function is stored in the cell first.
        LauncherShortcuts.addSystemShortcut(app(), 2, 3, 1, "home");
        // Each pass opens a fresh editor; the empty name comes first, so its refusal is checked
        // before the valid name is stored.
        for (String name : new String[] {"", "Start"}) {
            choose(5);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
            // The positive button submits the text typed into the dialog's first child view.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (name.isEmpty()) {
                // An empty name brings a toast and leaves the Home title in place.
                assertEquals("Enter something", ShadowToast.getTextOfLatestToast());
                assertEquals("Home", cell().getAsString("title"));
            }
        }
        // The second editor stored the new name and finished.
        assertEquals("Start", cell().getAsString("title"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeIconTakesAnImageOrAnAppsIcon() {
        LauncherShortcuts.addSystemShortcut(app(), 2, 3, 1, "home");
        // Item 6 opens the icon choices. Choice 0 sends a GET_CONTENT request, and a bitmap
        // returned under data is stored as type 1.
        choose(6, 0);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals("android.intent.action.GET_CONTENT", answer(new Intent().putExtra("data", image)).getAction());
        assertEquals(1, (int) cell().getAsInteger("iconType"));

        // Choice 1 takes an icon resource, stored as type 0 with its resource name; the title is
        // left as it was.
        choose(6, 1);
        answer(new Intent().putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(app(), R.drawable.b)));
        assertEquals(0, (int) cell().getAsInteger("iconType"));
        assertEquals(app().getResources().getResourceName(R.drawable.b), cell().getAsString("iconResource"));
        assertEquals("Home", cell().getAsString("title"));
    }

    @Test
    public void deleteRemovesTheRow() {
        LauncherShortcuts.addSystemShortcut(app(), 2, 3, 1, "home");
        // Delete needs no further answer: the row is removed and the editor reports RESULT_OK.
        choose(7);
        assertNull(cell());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
