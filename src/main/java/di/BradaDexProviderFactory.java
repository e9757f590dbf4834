/*
 * Supplies the component with a BradaDexProvider by passing each get() through to a
 * BradaDexProviderHolder, the factory's only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import bradadex.cache.BradaDexProvider;

/**
 * Reads the BradaDexProvider from its holder when the component first asks for it.
 */
public final class BradaDexProviderFactory implements Factory<BradaDexProvider> {
    private final BradaDexProviderHolder holder;

    public BradaDexProviderFactory(BradaDexProviderHolder holder) {
        this.holder = holder;
    }

    public static BradaDexProviderFactory create(BradaDexProviderHolder holder) {
        return new BradaDexProviderFactory(holder);
    }

    @Override
    public BradaDexProvider get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideBradaDexProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
