/*
 * Holds the content URI through which HotspotView reads the launcher rows and LauncherShortcuts
 * writes them.
 */
package app.hotspot.launcher;

import android.net.Uri;

/**
 * The launcher table of LauncherProvider: one row per launcher cell or hotspot gesture.
 */
public final class LauncherContract {
    public static final Uri CONTENT_URI = Uri.parse("content://jp.melremex.launcher.launcherprovider/launcher");
}
