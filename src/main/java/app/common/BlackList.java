/*
 * Keeps a list of strings in the default shared preferences under "black_list" as one comma-joined
 * string. save writes each element followed by a comma, and the Context constructor splits that
 * string back into elements.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class BlackList extends ArrayList<String> {
    public static final String BLACK_LIST_TAG = BlackList.class.getSimpleName();
    public BlackList() {}
    /**
     * Builds the stored string so that ["a", "b"] becomes "a,b,". On load, String.split drops the
     * trailing empty piece, so the list comes back as ["a", "b"]. apply() writes asynchronously.
     */
    public void save(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = size();
        for (int i = 0; i < size; ++i) {
            stringBuilder.append(get(i));
            stringBuilder.append(",");
        }

        Log.d(BLACK_LIST_TAG, stringBuilder.toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("black_list", stringBuilder.toString());
        editor.apply();
    }

    public BlackList(Context context) {
        String savedBlacklist = PreferenceManager.getDefaultSharedPreferences(context).getString("black_list", "");

        // An absent or empty value leaves the list empty, since splitting "" would add one
        // empty-string element.
        if (savedBlacklist.length() == 0) {
            return;
        }

        Collections.addAll(this, savedBlacklist.split(","));
    }
}
