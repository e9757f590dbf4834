/*
 * Dagger factory that hands out a TaxophoneApiService. It keeps the TaxophoneApiHolder it was
 * created with and asks that holder again on every get(), so it stores no service of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.di.TaxophoneApiHolder;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Reads the TaxophoneApiService from its holder when the component first asks for it.
 */
public final class TaxophoneApiServiceFactory implements Factory<TaxophoneApiService> {
    private final TaxophoneApiHolder holder;

    public TaxophoneApiServiceFactory(TaxophoneApiHolder holder) {
        this.holder = holder;
    }

    public static TaxophoneApiServiceFactory create(TaxophoneApiHolder holder) {
        return new TaxophoneApiServiceFactory(holder);
    }

    @Override
    public TaxophoneApiService get() {
        // Whatever the holder's provideTaxophoneApiService() returns is passed on. A null result
        // throws NullPointerException with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.provideTaxophoneApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
