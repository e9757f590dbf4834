/*
 * Dagger factory whose get runs TMGeoserviceApiHolder.provideTMGeoserviceApiService every time it
 * is called. Each call therefore makes a new TMGeoserviceApiProvider.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

/**
 * Reads the TMGeoserviceApiService from its holder when the component first asks for it.
 */
public final class TMGeoserviceApiServiceFactory implements Factory<TMGeoserviceApiService> {
    private final TMGeoserviceApiHolder holder;

    public TMGeoserviceApiServiceFactory(TMGeoserviceApiHolder holder) {
        this.holder = holder;
    }

    public static TMGeoserviceApiServiceFactory create(TMGeoserviceApiHolder holder) {
        return new TMGeoserviceApiServiceFactory(holder);
    }

    @Override
    public TMGeoserviceApiService get() {
        // If the provider returns null, checkNotNull throws NullPointerException with this
        // message.
        return Preconditions.checkNotNull(holder.provideTMGeoserviceApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
