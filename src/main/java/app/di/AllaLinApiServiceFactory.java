/*
 * Dagger factory that hands out the service its holder makes, checking the result for null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

/**
 * Reads the AllaLinApiService from its holder when the component first asks for it.
 */
public final class AllaLinApiServiceFactory implements Factory<AllaLinApiService> {
    private final AllaLinApiHolder holder;

    public AllaLinApiServiceFactory(AllaLinApiHolder holder) {
        this.holder = holder;
    }

    public static AllaLinApiServiceFactory create(AllaLinApiHolder holder) {
        return new AllaLinApiServiceFactory(holder);
    }

    @Override
    public AllaLinApiService get() {
        // Each get() asks the holder again, and the holder builds a new service on every call. A
        // null result throws NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideAllaLinApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
