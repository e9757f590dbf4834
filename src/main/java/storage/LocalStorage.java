package storage;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.prefs.AppPrefs;
import ru.zenrenix.taxophone.provider.requirements_provider.internal.ListRequirementsDeserializer;
import ru.zenrenix.taxophone.provider.requirements_provider.internal.ListRequirementsSerializer;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;

/**
 * Keeps the company's requirements as last loaded, in the preferences (in the server's own form,
 * so the same parser reads them back after a restart).
 */
public class LocalStorage {

    private static final String REQUIREMENTS_KEY = "requirements";

    private static LocalStorage instance;

    private ListRequirements requirements;

    public static LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage();
        }
        return instance;
    }

    private static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(ListRequirements.class, new ListRequirementsSerializer())
                .registerTypeAdapter(ListRequirements.class, new ListRequirementsDeserializer())
                .create();
    }

    /** The stored requirements, or null when none were loaded yet. */
    public ListRequirements getRequirements() {
        if (requirements == null) {
            String json = AppPrefs.getString(REQUIREMENTS_KEY);
            if (!TextUtils.isEmpty(json)) {
                requirements = gson().fromJson(json, ListRequirements.class);
            }
        }
        return requirements;
    }

    public void saveRequirements(ListRequirements requirements) {
        this.requirements = requirements;
        if (requirements != null) {
            AppPrefs.putString(REQUIREMENTS_KEY, gson().toJson(requirements));
        } else {
            AppPrefs.remove(REQUIREMENTS_KEY);
        }
    }
}
