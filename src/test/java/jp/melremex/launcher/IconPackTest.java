/*
 * Robolectric tests of icon packs, using a fake pack set up by installIconPack. The pack is an app
 * whose activity answers the org.adw.launcher.THEMES action, and whose resources in
 * ShadowPackageManager are swapped for a subclass serving one appfilter and one drawable.
 * IconPackActivity lists the installed packs but refuses a choice without the pro feature: it
 * shows a toast and finishes after a delay. IconPackManager finds the pack when it loads. Once the
 * pack is selected, it maps a package, and optionally an activity class, to the pack's drawable
 * through the appfilter entries.
 */
package jp.melremex.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.ListAdapter;

import app.common.IconPackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import static java.util.concurrent.TimeUnit.SECONDS;
import static jp.melremex.launcher.TestSupport.app;
import static jp.melremex.launcher.TestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
    /**
     * An opaque color, so the drawable returned for Mail can be recognised by getColor.
     */
    static final int PACK_COLOR = 0xff123456;

    /** An installed icon pack whose appfilter gives Mail an icon. */
    static void installIconPack() {
        ComponentName pack = installApp("com.example.icons", "Icons");
        IntentFilter themes = new IntentFilter("org.adw.launcher.THEMES");
        themes.addCategory(Intent.CATEGORY_DEFAULT);
        // The pack is found through this intent filter; the DEFAULT category is added because
        // implicit activity resolution requires it.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(pack, themes);
        Resources own = app().getResources();
        // Resources put here for the package are returned by the package manager for it. The
        // subclass reuses this app's assets, display metrics and configuration and overrides only
        // three lookups.
        ShadowPackageManager.resources.put("com.example.icons",
                new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String packageName) {
                        // Ids 1 and 2 only tell the appfilter xml apart from Mail's drawable; any
                        // other name or type gives 0, the not-found id.
                        return name.equals("appfilter") && type.equals("xml") ? 1
                                : name.equals("mail_icon") && type.equals("drawable") ? 2 : 0;
                    }

                    @Override
                    public XmlResourceParser getXml(int id) {
                        XmlPullParser parser = Xml.newPullParser();
                        try {
                            // The appfilter names Mail's Main activity as a ComponentInfo string
                            // and points it at the mail_icon drawable.
                            parser.setInput(new StringReader("<resources><item component=\"ComponentInfo{"
                                    + "com.example.mail/com.example.mail.Main}\" drawable=\"mail_icon\"/></resources>"));
                        } catch (Exception e) {
                            // Turns a checked exception from setInput into an immediate test
                            // failure.
                            throw new AssertionError(e);
                        }
                        // A plain pull parser is not an XmlResourceParser, so a dynamic proxy
                        // exposes it as one: each call goes to the parser by reflection, except
                        // close, which returns null and does nothing.
                        return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) ->
                                        method.getName().equals("close") ? null : method.invoke(parser, args));
                    }

                    @Override
                    public Drawable getDrawable(int id) {
                        // Only id 2 has a drawable; any other id gives null.
                        return id == 2 ? new ColorDrawable(PACK_COLOR) : null;
                    }
                });
    }

    @Test
    public void installedPacksAreListedButCannotBeChosenWithoutPro() {
        installIconPack();
        IconPackActivity activity = Robolectric.buildActivity(IconPackActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter packs = dialog.getListView().getAdapter();
        // Two rows appear for the one installed pack, and only the first, Icons, is checked.
        assertEquals(2, packs.getCount());
        assertEquals("Icons", ((IconPackActivity.IconItem) packs.getItem(0)).label);
        // The row and the adapter as a whole both report disabled, and the toast appears on
        // opening, before any click.
        assertFalse(packs.isEnabled(0));
        assertFalse(packs.areAllItemsEnabled());
        assertEquals(app().getString(R.string.this_feature_is_for_pro), ShadowToast.getTextOfLatestToast());
        // Three seconds of main-looper time lets the delayed finish run, and no chosen pack has
        // been stored.
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertTrue(activity.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("icon_pack_package_name", null));
    }

    @Test
    public void aPicksAppFilterGivesTheIconsOfTheAppsItNames() {
        installIconPack();
        IconPackManager manager = IconPackManager.getInstance();
        // The pack list is read only after load has filled it.
        manager.load(app(), true);
        assertTrue(manager.getIconPacks().containsKey("com.example.icons"));

        manager.setIconPackPackageName("com.example.icons");
        // With the pack selected, Mail resolves with or without its activity class: null matches
        // on the package alone, while a class must equal the appfilter's Main.
        assertEquals(PACK_COLOR, ((ColorDrawable) manager.getIcon("com.example.mail", null)).getColor());
        assertEquals(PACK_COLOR, ((ColorDrawable) manager.getIcon("com.example.mail", "com.example.mail.Main")).getColor());
        assertNull(manager.getIcon("com.example.mail", "com.example.mail.Other"));
        // A package the appfilter does not name gives null.
        assertNull(manager.getIcon("com.example.zoo", null));

        // Clearing the selection turns the lookup off, even for Mail.
        manager.setIconPackPackageName(null);
        assertNull(manager.getIcon("com.example.mail", null));
    }
}
