/*
 * Supplies the component with the AppSettings that the holder's provideFavoriteAddressDelegate
 * returns, on each get(), keeping no state but the holder.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import settings.AppSettings;

/**
 * Reads the AppSettings from its holder when the component first asks for it.
 */
public final class FavoriteAddressDelegateFactory implements Factory<AppSettings> {
    private final FavoriteAddressDelegateHolder holder;

    public FavoriteAddressDelegateFactory(FavoriteAddressDelegateHolder holder) {
        this.holder = holder;
    }

    public static FavoriteAddressDelegateFactory create(FavoriteAddressDelegateHolder holder) {
        return new FavoriteAddressDelegateFactory(holder);
    }

    @Override
    public AppSettings get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideFavoriteAddressDelegate(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
