package info.dravarix.cloudflaremanager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes string settings in the default shared preferences, the same store that the
 * settings screen's preferences write to.
 */
public class PrefUtils {

    public static String getFromPrefs(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void saveToPrefs(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
