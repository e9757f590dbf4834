/*
 * Gives one random UUID string per installation and keeps it in the default shared preferences so
 * that later calls return the same value.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * A random id made once per installation and kept in the preferences.
 */
public class DeviceIdHelper {
    private static final String KEY = "device_id";

    /**
     * The first call creates and stores the id. Because the method is synchronized on the helper,
     * two callers on the same instance cannot both make one, and apply() updates the in-memory
     * preferences at once.
     */
    public synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
