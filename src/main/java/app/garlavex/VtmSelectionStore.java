/*
 * Persists the chosen company key and city name in AppPrefs and mirrors them in a static
 * CachedGarlaVexPreferences. It also manages a restart flag and reads one customization flag. The
 * plain save methods write through apply, which is asynchronous, and skip the write when the value
 * equals the cached one. The Commit and removeNow paths write synchronously.
 */
package app.garlavex;

import app.customization.CustomizationCache;
import app.prefs.AppPrefs;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CachedGarlaVexPreferences;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

public abstract class VtmSelectionStore {

    /**
     * This cache decides whether a save writes at all. It is updated only by this class, so prefs
     * changed through AppPrefs directly are not reflected in it.
     */
    private static final CachedGarlaVexPreferences cache = new CachedGarlaVexPreferences();

    public static boolean isRestartNeeded() {
        return AppPrefs.getBooleanOrDefault("need_to_restart", false);
    }

    public static String getSavedVtmKey() {
        return AppPrefs.getString("LastProgramKey");
    }

    public static String getSavedCityName() {
        return AppPrefs.getString("selectedCity");
    }

    public static boolean isCompanyChoosingRequired() {
        CustomizationCache customizationCache = CustomizationCache.getInstance();
        return customizationCache.getBoolean("company_choosing_is_required");
    }

    //region Modifications
    public static void clearRestartFlag() {
        AppPrefs.remove("need_to_restart");
    }

    public static void clearSavedVtmKey() {
        // The cache is cleared after the synchronous removal, so the next save of any key writes
        // again.
        AppPrefs.removeNow("LastProgramKey");
        cache.setSelectedVtmKey(null);
    }

    public static void clearSavedCityName() {
        AppPrefs.removeNow("selectedCity");
        cache.setSelectedCityName(null);
    }

    public static void setRestartNeeded() {
        AppPrefs.putBoolean("need_to_restart", true);
    }

    public static void saveCity(CityInfo city) {
        if ((city != null) && (city.getName() != null)) {
            String name = city.getName();
            // Saving "Kazan" twice writes only once, because the second call finds the cache
            // already equal.
            if (!name.equals(cache.getSelectedCityName())) {
                AppPrefs.putString("selectedCity", name);
                cache.setSelectedCityName(name);
            }
        } else {
            // A null city or name stores null, which SharedPreferences treats as removing the key.
            AppPrefs.putString("selectedCity", null);
            cache.setSelectedCityName(null);
        }
    }

    public static void saveCityCommit(CityInfo city) {
        if ((city != null) && (city.getName() != null)) {
            // Unlike saveCity, this always writes, synchronously, and never touches the cache.
            AppPrefs.putStringNow("selectedCity", city.getName());
        }
    }

    public static void saveVtm(VtmInfo vtm) {
        if ((vtm != null) && (vtm.getKey() != null)) {
            String key = vtm.getKey();
            if (!key.equals(cache.getSelectedVtmKey())) {
                AppPrefs.putString("LastProgramKey", key);
                cache.setSelectedVtmKey(key);
            }
        } else {
            AppPrefs.putString("LastProgramKey", null);
            cache.setSelectedVtmKey(null);
        }
    }

    public static void saveVtmCommit(VtmInfo vtm) {
        if ((vtm != null) && (vtm.getKey() != null)) {
            String key = vtm.getKey();
            // This uses the same cache check as saveVtm, but the write is committed before the
            // cache is updated.
            if (!key.equals(cache.getSelectedVtmKey())) {
                AppPrefs.putStringNow("LastProgramKey", key);
                cache.setSelectedVtmKey(key);
            }
        } else {
            AppPrefs.putStringNow("LastProgramKey", null);
            cache.setSelectedVtmKey(null);
        }
    }
    //endregion
}
