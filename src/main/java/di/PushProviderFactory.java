/*
 * Dagger factory that hands out a PushProvider. It keeps the PushProviderHolder it was created
 * with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import push.PushProvider;

/**
 * Reads the PushProvider from its holder when the component first asks for it.
 */
public final class PushProviderFactory implements Factory<PushProvider> {
    private final PushProviderHolder holder;

    public PushProviderFactory(PushProviderHolder holder) {
        this.holder = holder;
    }

    public static PushProviderFactory create(PushProviderHolder holder) {
        return new PushProviderFactory(holder);
    }

    @Override
    public PushProvider get() {
        // The holder returns PushProvider.getInstance(). A null result throws NullPointerException
        // with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.providePushProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
