/*
 * Storage seeds the in-memory value and the processor at construction. setCustomization updates
 * both, saveToStorage writes only to storage, and clear empties storage and memory without
 * emitting anything.
 */
package customization;

import io.reactivex.processors.BehaviorProcessor;
import storage.TaxiCompanyStorage;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

/**
 * Keeps the customization in memory, loads it lazily from TaxiCompanyStorage, and puts each non-null
 * value into the store processor.
 */
public class CustomizationManager {
    /**
     * As a BehaviorProcessor it replays the latest emitted Customization to each new subscriber;
     * it stays empty until a non-null value arrives.
     */
    private final BehaviorProcessor<Customization> store = BehaviorProcessor.create();

    private Customization customization;

    public CustomizationManager() {
        customization = TaxiCompanyStorage.getInstance().getCustomization();
        if (customization != null) {
            store.onNext(customization);
        }
    }

    public static void saveToStorage(Customization customization) {
        TaxiCompanyStorage.getInstance().saveCustomization(customization);
    }

    public void clear() {
        TaxiCompanyStorage.getInstance().clearCustomization();
        // The store is not told, so subscribers keep the last value; the next getCustomization
        // reads storage again.
        customization = null;
    }

    public Customization getCustomization() {
        if (customization == null) {
            customization = TaxiCompanyStorage.getInstance().getCustomization();
        }
        return customization;
    }

    public BehaviorProcessor<Customization> getStore() {
        return store;
    }

    public void setCustomization(final Customization customization) {
        this.customization = customization;
        if (customization != null) {
            store.onNext(customization);
        }
    }
}
