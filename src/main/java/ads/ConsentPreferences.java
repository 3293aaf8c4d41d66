/*
 * Stores one boolean consent flag in a private SharedPreferences file; the flag reads as false
 * until it is first written, and writes are applied asynchronously.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether ad consent has been obtained, so the consent flow runs only until it has.
 */
public class ConsentPreferences {
    private final SharedPreferences preferences;

    private ConsentPreferences(Context context) {
        // Going through the application context means this object keeps no activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("ads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentPreferences getInstance(Context context) {
        // Returns a new wrapper on every call; all of them read and write the same preferences
        // file.
        return new ConsentPreferences(context);
    }

    public boolean isConsentObtained() {
        return preferences.getBoolean("consent_obtained", false);
    }

    public void setConsentObtained(boolean obtained) {
        preferences.edit().putBoolean("consent_obtained", obtained).apply();
    }
}
