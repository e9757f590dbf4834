/*
 * Dagger factory that hands out a TaxophoneApiService. It keeps the TaxophoneApiHolderB it was
 * created with and asks that holder again on every get(), so it stores no service of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.di.TaxophoneApiHolderB;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Reads the TaxophoneApiService from its holder when the component first asks for it.
 */
public final class TaxophoneApiServiceBFactory implements Factory<TaxophoneApiService> {
    private final TaxophoneApiHolderB holder;

    public TaxophoneApiServiceBFactory(TaxophoneApiHolderB holder) {
        this.holder = holder;
    }

    public static TaxophoneApiServiceBFactory create(TaxophoneApiHolderB holder) {
        return new TaxophoneApiServiceBFactory(holder);
    }

    @Override
    public TaxophoneApiService get() {
        // Whatever the B holder's provideTaxophoneApiService() returns is passed on. A null result
        // throws NullPointerException with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.provideTaxophoneApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
