/*
 * Dagger factory whose get goes to SavedAddressesHolder, which returns
 * SavedAddressesProvider.getInstance(). Nothing is cached here, so each call returns whatever
 * getInstance gives at that moment.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

/**
 * Reads the SavedAddressesProvider from its holder when the component first asks for it.
 */
public final class SavedAddressesProviderFactory implements Factory<SavedAddressesProvider> {
    private final SavedAddressesHolder holder;

    public SavedAddressesProviderFactory(SavedAddressesHolder holder) {
        this.holder = holder;
    }

    public static SavedAddressesProviderFactory create(SavedAddressesHolder holder) {
        return new SavedAddressesProviderFactory(holder);
    }

    @Override
    public SavedAddressesProvider get() {
        // If getInstance returns null, checkNotNull throws NullPointerException with this message
        // rather than passing null into the graph.
        return Preconditions.checkNotNull(holder.provideSavedAddressesProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
