/*
 * Opens the private preferences file named after the package plus _preferences, the same name that
 * PreferenceManager's default preferences use.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file; the editors keep their tutorial flags in it.
 */
public class PrefsHelper {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
