package app.di;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

/**
 * Hands the client's saved addresses to the component.
 */
public class SavedAddressesHolder {

    public SavedAddressesProvider provideSavedAddressesProvider() {
        return SavedAddressesProvider.getInstance();
    }
}
