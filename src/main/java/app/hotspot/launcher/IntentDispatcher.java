/*
 * Receives each launched intent together with the title of the cell it came from.
 */
package app.hotspot.launcher;

import android.content.Intent;

/**
 * Told of every action a launcher cell runs, with the cell's title.
 */
public interface IntentDispatcher {
    void dispatch(String title, Intent intent);
}
