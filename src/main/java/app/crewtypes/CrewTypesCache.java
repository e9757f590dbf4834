package app.crewtypes;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

import app.logging.Logger2;
import app.prefs.AppPrefs;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

/**
 * Keeps each service group's info (its services and cities) as last loaded, keyed by the group's
 * key, in memory and in the preferences, so the group is known again after a restart.
 */
public class CrewTypesCache {

    private static final String KEY_PREFIX = "garla_vex_";

    private static CrewTypesCache instance;

    private final Map<String, GarlaVexInfo> groups = new HashMap<>();
    private final Gson gson = new Gson();

    public static synchronized CrewTypesCache getInstance() {
        if (instance == null) {
            instance = new CrewTypesCache();
        }
        return instance;
    }

    /** The stored group for the key, or null when none was stored or it can't be read. */
    public synchronized GarlaVexInfo getGarlaVex(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        GarlaVexInfo group = groups.get(key);
        if (group == null) {
            String json = AppPrefs.getString(KEY_PREFIX + key);
            if (!TextUtils.isEmpty(json)) {
                try {
                    group = gson.fromJson(json, GarlaVexInfo.class);
                    groups.put(key, group);
                } catch (JsonParseException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }
        return group;
    }

    /** Stores the group under the key; a null group forgets the stored one. */
    public synchronized void putGarlaVex(GarlaVexInfo group, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (group == null) {
            groups.remove(key);
            AppPrefs.remove(KEY_PREFIX + key);
        } else {
            groups.put(key, group);
            AppPrefs.putString(KEY_PREFIX + key, gson.toJson(group));
        }
    }
}
