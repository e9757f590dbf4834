/*
 * Dagger factory that hands out a GuidesProvider. It keeps the ProfileStoreHolder it was created
 * with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.di.ProfileStoreHolder;
import guides.GuidesProvider;

/**
 * Reads the GuidesProvider from its holder when the component first asks for it.
 */
public final class ProfileStoreFactory implements Factory<GuidesProvider> {
    private final ProfileStoreHolder holder;

    public ProfileStoreFactory(ProfileStoreHolder holder) {
        this.holder = holder;
    }

    public static ProfileStoreFactory create(ProfileStoreHolder holder) {
        return new ProfileStoreFactory(holder);
    }

    @Override
    public GuidesProvider get() {
        // Whatever provideProfileStore() returns is passed on. A null result throws
        // NullPointerException with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.provideProfileStore(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
