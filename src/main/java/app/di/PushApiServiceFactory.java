/*
 * Dagger factory whose get asks PushApiHolder for a service on every call. That holder builds a
 * new PushApiClient each time.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.api.push.PushApiService;

/**
 * Reads the PushApiService from its holder when the component first asks for it.
 */
public final class PushApiServiceFactory implements Factory<PushApiService> {
    private final PushApiHolder holder;

    public PushApiServiceFactory(PushApiHolder holder) {
        this.holder = holder;
    }

    public static PushApiServiceFactory create(PushApiHolder holder) {
        return new PushApiServiceFactory(holder);
    }

    @Override
    public PushApiService get() {
        // A null from the holder becomes a NullPointerException here, so callers never receive
        // null.
        return Preconditions.checkNotNull(holder.providePushApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
