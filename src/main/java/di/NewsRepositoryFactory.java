/*
 * Dagger factory that hands out a CityResolver. It keeps the NewsRepositoryHolder it was created
 * with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import city.CityResolver;

/**
 * Reads the CityResolver from its holder when the component first asks for it.
 */
public final class NewsRepositoryFactory implements Factory<CityResolver> {
    private final NewsRepositoryHolder holder;

    public NewsRepositoryFactory(NewsRepositoryHolder holder) {
        this.holder = holder;
    }

    public static NewsRepositoryFactory create(NewsRepositoryHolder holder) {
        return new NewsRepositoryFactory(holder);
    }

    @Override
    public CityResolver get() {
        // The holder returns CityResolver.getInstance(). A null result throws NullPointerException
        // with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.provideNewsRepository(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
