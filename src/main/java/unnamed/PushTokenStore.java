/*
 * Keeps push token records in the private push_token preferences file. from must run first,
 * because load reads the static preferences that from sets.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored push token records, one JSON string ({"token", "status"}) per key.
 */
public final class PushTokenStore {
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static void from(Context context) {
        preferences = context.getSharedPreferences("push_token", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /** The record under key, or null. */
    public static String load(String key) {
        return preferences.getString(key, null);
    }
}
