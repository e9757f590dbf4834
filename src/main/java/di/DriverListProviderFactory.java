/*
 * Supplies the component with the JaldaToService that the holder's provideDriverListProvider
 * returns, on each get().
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.transport.special.JaldaToService;

/**
 * Reads the JaldaToService from its holder when the component first asks for it.
 */
public final class DriverListProviderFactory implements Factory<JaldaToService> {
    private final DriverListProviderHolder holder;

    public DriverListProviderFactory(DriverListProviderHolder holder) {
        this.holder = holder;
    }

    public static DriverListProviderFactory create(DriverListProviderHolder holder) {
        return new DriverListProviderFactory(holder);
    }

    @Override
    public JaldaToService get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideDriverListProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
