package customization;

import cache.TaxiCompanyCache;
import storage.CrewTypesCache;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

/**
 * Keeps the customization in memory, loads it lazily from CrewTypesCache, and puts each non-null
 * value into the TaxiCompanyCache.
 */
public class CustomizationManager {
    private TaxiCompanyCache store = TaxiCompanyCache.getInstance();

    private Customization customization;

    public CustomizationManager() {
        // A stored value is pushed into the store at construction; when there is none, the store
        // is left as it is.
        customization = CrewTypesCache.getInstance().getCustomization();
        if (customization != null) {
            store.put(customization);
        }
    }

    public static void saveToStorage(Customization customization) {
        CrewTypesCache.getInstance().saveCustomization(customization);
    }

    public void clear() {
        // Clears the stored copy and the in-memory copy, but not the store, so the store keeps its
        // last value.
        CrewTypesCache.getInstance().clearCustomization();
        customization = null;
    }

    public Customization getCustomization() {
        if (customization == null) {
            // Reloads after clear() or an empty start, so null is returned only when the cache
            // also has nothing.
            customization = CrewTypesCache.getInstance().getCustomization();
        }
        return customization;
    }

    public TaxiCompanyCache getStore() {
        return store;
    }

    public void setCustomization(final Customization customization) {
        this.customization = customization;
        // A null value clears only the in-memory copy; the store keeps its previous entry, and
        // nothing is saved to storage.
        if (customization != null) {
            store.put(customization);
        }
    }
}
