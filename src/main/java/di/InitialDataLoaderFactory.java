/*
 * Supplies the component with an InitialDataLoader by passing each get() through to an
 * InitialDataLoaderHolder, its only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import startup.InitialDataLoader;

/**
 * Reads the InitialDataLoader from its holder when the component first asks for it.
 */
public final class InitialDataLoaderFactory implements Factory<InitialDataLoader> {
    private final InitialDataLoaderHolder holder;

    public InitialDataLoaderFactory(InitialDataLoaderHolder holder) {
        this.holder = holder;
    }

    public static InitialDataLoaderFactory create(InitialDataLoaderHolder holder) {
        return new InitialDataLoaderFactory(holder);
    }

    @Override
    public InitialDataLoader get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideInitialDataLoader(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
