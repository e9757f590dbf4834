/*
 * Turns company cards, the customization and service groups into JSON with one Gson configured
 * with their custom adapters, and stores the text under prefixed preference keys. Reads go through
 * read(), so a missing, empty or unparsable entry comes back as null and is never thrown. Saving a
 * company also records its VTM key, which is how loadBradaDex finds the most recent one.
 */
package storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.prefs.AppPrefs;
import customization.CustomizationDeserializer;
import customization.CustomizationSerializer;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import taxi.company.BradaDexTimestampedDeserializer;
import taxi.company.BradaDexTimestampedSerializer;

/**
 * Keeps the company card of each service (by its VTM key), the customization and the service group
 * (by its list key) between starts, as JSON in the app's preferences.
 */
public class TaxiCompanyStorage {
    private static final String COMPANY_PREFIX = "taxi_company_";
    private static final String LAST_COMPANY_KEY = "taxi_company_last_key";
    private static final String CUSTOMIZATION_KEY = "customization";
    private static final String GROUP_PREFIX = "garla_vex_";

    private static TaxiCompanyStorage instance;

    /**
     * Each model gets both a serializer and a deserializer, so what is written here can be read
     * back in the same form. The Gson object is built once per instance.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BradaDexTimestamped.class, new BradaDexTimestampedSerializer())
            .registerTypeAdapter(BradaDexTimestamped.class, new BradaDexTimestampedDeserializer())
            .registerTypeAdapter(Customization.class, new CustomizationSerializer())
            .registerTypeAdapter(Customization.class, new CustomizationDeserializer())
            .create();

    /**
     * Synchronized so that threads calling it at the same time share one instance.
     */
    public static synchronized TaxiCompanyStorage getInstance() {
        if (instance == null) {
            instance = new TaxiCompanyStorage();
        }
        return instance;
    }

    public void saveBradaDex(BradaDexTimestamped company, String vtmKey) {
        AppPrefs.putString(COMPANY_PREFIX + vtmKey, gson.toJson(company, BradaDexTimestamped.class));
        // Written after the card, so the last key always points at a card that has been saved.
        AppPrefs.putString(LAST_COMPANY_KEY, vtmKey);
    }

    public BradaDexTimestamped findBradaDex(String vtmKey) {
        // A null key, e.g. before any company is saved, gives null instead of reading
        // "taxi_company_null".
        if (vtmKey == null) {
            return null;
        }
        return read(AppPrefs.getString(COMPANY_PREFIX + vtmKey), BradaDexTimestamped.class);
    }

    /**
     * The company saved last, whatever its service.
     */
    public BradaDexTimestamped loadBradaDex() {
        return findBradaDex(AppPrefs.getString(LAST_COMPANY_KEY));
    }

    public void saveCustomization(Customization customization) {
        AppPrefs.putString(CUSTOMIZATION_KEY, gson.toJson(customization, Customization.class));
    }

    public Customization getCustomization() {
        return read(AppPrefs.getString(CUSTOMIZATION_KEY), Customization.class);
    }

    public void clearCustomization() {
        AppPrefs.remove(CUSTOMIZATION_KEY);
    }

    public void putGarlaVex(GarlaVexInfo garlaVex, String listKey) {
        AppPrefs.putString(GROUP_PREFIX + listKey, gson.toJson(garlaVex, GarlaVexInfo.class));
    }

    public GarlaVexInfo getGarlaVex(String listKey) {
        // A null list key gives null without reading the preferences.
        return listKey == null ? null : read(AppPrefs.getString(GROUP_PREFIX + listKey), GarlaVexInfo.class);
    }

    /**
     * Any RuntimeException from parsing, such as malformed JSON, gives null, so damaged stored
     * data reads as if nothing was saved.
     */
    private <T> T read(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
