/*
 * Lists the apps that answer the launcher theme intent as icon packs and, once one is picked,
 * serves that pack's drawables for apps. load must run first, because it stores the application
 * context that setIconPackPackageName later uses to reach the pack's resources.
 * setIconPackPackageName fills appFilter and packResources, and getIcon reads both, so icons
 * always come from the pack picked most recently. getInstance hands out one shared instance that
 * holds this state.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The installed icon packs, found by the theme intent that launchers use, and the icons of the
 * one picked. A pack's res/xml/appfilter maps "ComponentInfo{package/class}" to a drawable name.
 */
public class IconPackManager {
    public static final String TAG = IconPackManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and kept for the life of the process, so the picked pack stays
     * in place for every caller.
     */
    public static IconPackManager instance;

    public Context context;
    /**
     * Keyed by package name, so a package with several theme activities appears once, labelled by
     * the last one listed.
     */
    public HashMap<String, IconPackInfo> iconPacks = null;
    public Resources packResources;
    public String packPackageName;
    /**
     * Maps a component string to a drawable name. It is filled from the picked pack's appfilter
     * and emptied whenever a pack is picked.
     */
    public HashMap<String, String> appFilter = new HashMap<>();

    public static IconPackManager getInstance() {
        if (instance == null) {
            instance = new IconPackManager();
        }
        return instance;
    }

    /**
     * Finds the installed icon packs; again only when reload is true.
     */
    public void load(Context context, boolean reload) {
        // The application context is kept rather than the caller's, so the shared instance does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
        if (iconPacks != null && !reload) {
            return;
        }
        iconPacks = new HashMap<>();
        PackageManager pm = this.context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), 0)) {
            String packageName = info.activityInfo.packageName;
            iconPacks.put(packageName, new IconPackInfo(packageName, info.loadLabel(pm).toString()));
        }
    }

    public HashMap<String, IconPackInfo> getIconPacks() {
        return iconPacks;
    }

    /**
     * Picks the pack (null: none) and reads its appfilter.
     */
    public void setIconPackPackageName(String packageName) {
        // State is cleared first so nothing from the previous pack survives. A pack that cannot be
        // found, or that has no appfilter, leaves getIcon returning null.
        appFilter.clear();
        packResources = null;
        packPackageName = packageName;
        if (packageName == null) {
            return;
        }
        try {
            packResources = context.getPackageManager().getResourcesForApplication(packageName);
            // getIdentifier returns 0 when the pack has no res/xml/appfilter. In that case no
            // mapping is read and every getIcon lookup finds nothing.
            int id = packResources.getIdentifier("appfilter", "xml", packageName);
            if (id == 0) {
                return;
            }
            XmlResourceParser parser = packResources.getXml(id);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");
                    if (component != null && drawable != null) {
                        // When two items name the same component, the later one in the file wins.
                        appFilter.put(component, drawable);
                    }
                }
            }
            parser.close();
        } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * The picked pack's icon for the app, or null. A null className takes the first of the
     * package's entries.
     */
    public Drawable getIcon(String packageName, String className) {
        if (packResources == null || packageName == null) {
            return null;
        }
        String drawable = null;
        if (className != null) {
            drawable = appFilter.get("ComponentInfo{" + packageName + "/" + className + "}");
        } else {
            for (Map.Entry<String, String> entry : appFilter.entrySet()) {
                // HashMap iteration has no fixed order, so when the package has several
                // activities, any one of their drawables may be chosen.
                if (entry.getKey().startsWith("ComponentInfo{" + packageName + "/")) {
                    drawable = entry.getValue();
                    break;
                }
            }
        }
        // The name is looked up in the pack's own package, since drawable names belong to the pack
        // and not to the app. A name the pack lacks gives 0 and so null. Example: package p.q with
        // class p.q.Main looks up the key ComponentInfo{p.q/p.q.Main}.
        int id = drawable == null ? 0 : packResources.getIdentifier(drawable, "drawable", packPackageName);
        return id == 0 ? null : packResources.getDrawable(id);
    }

    public static class IconPackInfo {
        public final String packageName;
        public final String label;

        public IconPackInfo(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getLabel() {
            return label;
        }
    }
}
