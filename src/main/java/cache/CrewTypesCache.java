package cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.prefs.AppPrefs;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.ListCrewTypesDeserializer;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.ListCrewTypesSerializer;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

/**
 * Keeps the company's crew types as last loaded, in memory and in the preferences (in the server's
 * own form, so the same parser reads them back after a restart).
 */
public class CrewTypesCache {

    private static final String CREW_TYPES_KEY = "crew_types";

    private static CrewTypesCache instance;

    private ListCrewTypes crewTypes;

    public static CrewTypesCache getInstance() {
        if (instance == null) {
            instance = new CrewTypesCache();
        }
        return instance;
    }

    private static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(ListCrewTypes.class, new ListCrewTypesSerializer())
                .registerTypeAdapter(ListCrewTypes.class, new ListCrewTypesDeserializer())
                .create();
    }

    /** The stored crew types, or null when none were loaded yet. */
    public ListCrewTypes getCrewTypes() {
        if (crewTypes == null) {
            String json = AppPrefs.getString(CREW_TYPES_KEY);
            if (!TextUtils.isEmpty(json)) {
                crewTypes = gson().fromJson(json, ListCrewTypes.class);
            }
        }
        return crewTypes;
    }

    public void setCrewTypes(ListCrewTypes crewTypes) {
        this.crewTypes = crewTypes;
        if (crewTypes != null) {
            AppPrefs.putString(CREW_TYPES_KEY, gson().toJson(crewTypes));
        } else {
            AppPrefs.remove(CREW_TYPES_KEY);
        }
    }
}
