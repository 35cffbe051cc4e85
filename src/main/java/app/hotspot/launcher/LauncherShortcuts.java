/*
 * Builds launcher rows for apps, built-in functions and recent-app slots, and writes them to
 * LauncherProvider. addAppShortcut and addSystemShortcut build a target intent and pass it to
 * store, which wraps it in an intent for DummyShortcutActivity. addRecentAppShortcut stores its
 * own intent directly. Every path ends in cell, which fills the common columns, and then write,
 * which replaces the row already at the same launcherId, cellX and cellY, so writing a cell again
 * overwrites it rather than adding a row.
 */
package app.hotspot.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import jp.melremex.launcher.DummyShortcutActivity;
import jp.melremex.launcher.R;

/**
 * Writes the default rows of the first launch, each the same row the app stores when the user
 * makes that choice in RegisterAppActivity.
 */
public class LauncherShortcuts {

    /**
     * An application, as an ApplicationListActivity result is stored. Nothing is written when the
     * package has no launch intent.
     */
    public static void addAppShortcut(Context context, int launcherId, int cellX, int cellY, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        // resolveActivity finds the concrete activity the launch intent points at. Its package and
        // class name supply the stored intent, label and icon.
        ResolveInfo info = launch == null ? null : pm.resolveActivity(launch, 0);
        if (info == null) {
            return;
        }
        // A fresh MAIN/LAUNCHER intent with an explicit class is stored, not the launch intent
        // itself, so only the component and these flags are kept.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        String iconResource;
        try {
            // getResourceName gives the full name, package:type/entry, so the icon can be found
            // again by name. An activity with no icon resource gives id 0, which throws
            // NotFoundException and leaves the name null.
            iconResource = pm.getResourcesForApplication(packageName).getResourceName(info.getIconResource());
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            iconResource = null;
        }
        store(context, launcherId, cellX, cellY, info.loadLabel(pm).toString(), "jp.melremex.action.APP",
                intent, packageName, iconResource);
    }

    /**
     * A function of CreateShortcutActivity: "open_launcher" (launcher 1), "back", "home",
     * "recents", "notifications" or "hide_hotspot_3".
     */
    public static void addSystemShortcut(Context context, int launcherId, int cellX, int cellY, String name) {
        Intent intent = new Intent(context.getApplicationContext(), DummyShortcutActivity.class);
        int icon;
        String title;
        switch (name) {
            case "open_launcher":
                intent.setAction("jp.melremex.action.OPEN_LAUNCHER");
                intent.putExtra("launcher_id", 1);
                icon = R.drawable.ic_launcher;
                title = context.getString(R.string.launcher) + " 1";
                break;
            case "back":
                intent.setAction("jp.melremex.action.GLOBALACTION");
                intent.putExtra("globalaction", 1);
                icon = R.drawable.b;
                title = context.getString(R.string.key_back_jb);
                break;
            case "home":
                intent.setAction("jp.melremex.action.HOME");
                icon = R.drawable.h;
                title = context.getString(R.string.Home);
                break;
            case "recents":
                intent.setAction("jp.melremex.action.GLOBALACTION");
                intent.putExtra("globalaction", 3);
                icon = R.drawable.r;
                title = context.getString(R.string.key_recents_jb);
                break;
            case "notifications":
                intent.setAction("jp.melremex.action.GLOBALACTION");
                intent.putExtra("globalaction", 4);
                icon = R.drawable.n;
                title = context.getString(R.string.notifications);
                break;
            case "hide_hotspot_3":
                intent.setAction("jp.melremex.action.HIDE_HOTSPOT");
                intent.putExtra("time", 3000);
                icon = R.drawable.ic_launcher_outline;
                title = context.getString(R.string.hide_hotspot_3);
                break;
            default:
                // An unknown name throws before any row is written.
                throw new IllegalArgumentException("Unknown shortcut: " + name);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The icon is stored by package and resource name, which stay valid when resource ids
        // change between builds.
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, icon);
        // The wrapper takes the same action as the inner intent.
        store(context, launcherId, cellX, cellY, title, intent.getAction(), intent,
                iconResource.packageName, iconResource.resourceName);
    }

    /**
     * A slot showing the order-th recent app (1 to 9), as RegisterAppActivity's recent-app
     * dialog stores it.
     */
    public static void addRecentAppShortcut(Context context, int launcherId, int cellX, int cellY, int order) {
        Intent global = new Intent(context.getApplicationContext(), DummyShortcutActivity.class);
        global.setAction("jp.melremex.action.RECENT_APP");
        global.putExtra("order", order);
        global.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Gives 1st, 2nd and 3rd, then th from 4 on, so order 2 is titled Recent 2nd App.
        String suffix = order == 1 ? "st" : order == 2 ? "nd" : order == 3 ? "rd" : "th";
        // Stored as item type 3, and its intent goes in directly instead of through store's
        // wrapper.
        ContentValues values = cell(launcherId, cellX, cellY, 3, "Recent " + order + suffix + " App",
                context.getPackageName(), context.getResources().getResourceName(R.drawable.transprant));
        values.put("intent", global.toUri(0));
        write(context, values);
    }

    /**
     * An item of type 1 wraps its target as RegisterAppActivity does: an intent for
     * DummyShortcutActivity with the action given, carrying the target's URI as "intent".
     */
    public static void store(Context context, int launcherId, int cellX, int cellY, String title,
                             String action, Intent target, String iconPackage, String iconResource) {
        Intent global = new Intent(context.getApplicationContext(), DummyShortcutActivity.class);
        global.setAction(action);
        // The target travels as a URI string inside the wrapper, so the row's intent column holds
        // it only as part of the wrapper.
        global.putExtra("intent", target.toUri(0));
        ContentValues values = cell(launcherId, cellX, cellY, 1, title, iconPackage, iconResource);
        values.put("intent", global.toUri(0));
        write(context, values);
    }

    public static ContentValues cell(int launcherId, int cellX, int cellY, int itemType, String title,
                                     String iconPackage, String iconResource) {
        ContentValues values = new ContentValues();
        values.put("launcherId", launcherId);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("itemType", itemType);
        values.put("title", title);
        // iconType is 0 for every row these methods write.
        values.put("iconType", 0);
        values.put("iconPackage", iconPackage);
        values.put("iconResource", iconResource);
        return values;
    }

    /**
     * Updates the cell's row, or inserts it when there is none.
     */
    public static void write(Context context, ContentValues values) {
        // The key columns are read back as strings for the selection arguments, so the update
        // matches exactly the cell being written.
        String[] args = {values.getAsString("launcherId"), values.getAsString("cellX"), values.getAsString("cellY")};
        // update returns how many rows matched, and only 0 leads to an insert. If several rows
        // share the key, all of them are overwritten.
        if (context.getContentResolver().update(LauncherContract.CONTENT_URI, values,
                "launcherId=? and cellX=? and cellY=?", args) == 0) {
            context.getContentResolver().insert(LauncherContract.CONTENT_URI, values);
        }
    }
}
