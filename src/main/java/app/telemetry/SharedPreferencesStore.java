/*
 * Wraps one private SharedPreferences file and writes single string values to it.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStore implements ConfigStore {
    private static final String SHARED_PREFERENCES_NAME = "TUCPPSharedPreferences";
    public final SharedPreferences preferences;

    public SharedPreferencesStore(Context context) {
        if (context == null) {
            // A null context fails fast with RuntimeException instead of a later
            // NullPointerException.
            throw new RuntimeException("TUCPPSharedPreferences requires valid context to initialize.");
        }
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }


    public void saveString(String key, String storedValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, storedValue);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }
}
