/*
 * Covers rules that work outside the service: which launcher ids count as registered, and where
 * action intents are sent. It also checks how the ignore list and the preference backup are saved
 * and read back. The tests write rows or preferences first, then call static helpers and
 * constructors directly.
 */
package jp.melremex.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.BlackList;
import app.common.DeviceUtils;
import app.hotspot.launcher.LauncherShortcuts;
import app.launcher.ActionIntents;
import app.launcher.LauncherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import static jp.melremex.launcher.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void registeredLaunchersAreThoseThatAStoredRowOpens() {
        // Rows -1 and -2 open launchers: the first through the open_launcher function, the second
        // by naming launcher 3 in its extra.
        LauncherShortcuts.addSystemShortcut(app(), -1, 1, 0, "open_launcher");
        LauncherShortcuts.store(app(), -2, 1, 0, "Launcher 3", "jp.melremex.action.OPEN_LAUNCHER",
                new Intent("jp.melremex.action.OPEN_LAUNCHER").putExtra("launcher_id", 3), null, null);
        // Launcher 1's own rows only fill cells, and the expected set is exactly 1 and 3.
        LauncherShortcuts.addSystemShortcut(app(), 1, 1, 1, "home");
        LauncherShortcuts.addRecentAppShortcut(app(), 1, 2, 1, 1);
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), LauncherUtils.getRegisteredLauncherIds(app()));
    }

    @Test
    public void actionsGoToTheirServiceAndOnlyAScreenshotIsAGlobalActionIntent() {
        // Known actions get an intent aimed at the service that handles them; an unknown or null
        // action gives null.
        assertEquals(FunctionService.class.getName(),
                ActionIntents.createActionIntent(app(), "jp.melremex.action.KEY_EVENT").getComponent().getClassName());
        assertEquals(MainService.class.getName(),
                ActionIntents.createActionIntent(app(), "jp.melremex.action.HIDE_HOTSPOT").getComponent().getClassName());
        assertNull(ActionIntents.createActionIntent(app(), "jp.melremex.action.UNKNOWN"));
        assertNull(ActionIntents.createActionIntent(app(), null));

        String global = "jp.melremex.action.GLOBALACTION";
        // The outer action must be the global one, and its nested intent must carry globalaction
        // 9. The value 1, a missing extra or a different outer action each give false.
        Intent screenshot = new Intent(global).putExtra("intent", new Intent(global).putExtra("globalaction", 9).toUri(0));
        assertTrue(ActionIntents.isGlobalActionIntent(screenshot));
        assertFalse(ActionIntents.isGlobalActionIntent(
                new Intent(global).putExtra("intent", new Intent(global).putExtra("globalaction", 1).toUri(0))));
        assertFalse(ActionIntents.isGlobalActionIntent(new Intent(global)));
        assertFalse(ActionIntents.isGlobalActionIntent(new Intent(screenshot).setAction("jp.melremex.action.HOME")));
    }

    @Test
    public void theIgnoreListIsSavedAndLoadedAsAList() {
        // A list built from a context loads what was saved and is empty when nothing was; the
        // no-argument constructor loads nothing.
        assertTrue(new BlackList(app()).isEmpty());
        BlackList list = new BlackList();
        list.addAll(Arrays.asList("com.example.a", "com.example.b"));
        list.save(app());
        // The saved list reads back equal to what was saved.
        assertEquals(list, new BlackList(app()));
    }

    @Test
    public void restoringPreferencesRefusesAnUnexpectedClass() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putString("swipe_distance", "150").commit();
        File backup = File.createTempFile("preferences", null);
        // A backup taken at 150, then changed to 80, is restored to 150.
        assertTrue(DeviceUtils.backupPreferences(app(), backup));
        prefs.edit().putString("swipe_distance", "80").commit();
        assertTrue(DeviceUtils.restorePreferences(app(), backup));
        assertEquals("150", prefs.getString("swipe_distance", null));

        HashMap<String, Object> hostile = new HashMap<>();
        // The backup file is overwritten with a serialized HashMap whose only value is a Date.
        hostile.put("swipe_distance", new Date());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backup))) {
            out.writeObject(hostile);
        }
        // Restore refuses that file and returns false, leaving the stored 150 in place.
        assertFalse(DeviceUtils.restorePreferences(app(), backup));
        assertEquals("150", prefs.getString("swipe_distance", null));
    }
}
