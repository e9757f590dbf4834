/*
 * Supplies the component with the TimeProvider that the holder's provideHistoryNavigator returns,
 * on each get().
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ordertime.TimeProvider;

/**
 * Reads the TimeProvider from its holder when the component first asks for it.
 */
public final class HistoryNavigatorFactory implements Factory<TimeProvider> {
    private final HistoryNavigatorHolder holder;

    public HistoryNavigatorFactory(HistoryNavigatorHolder holder) {
        this.holder = holder;
    }

    public static HistoryNavigatorFactory create(HistoryNavigatorHolder holder) {
        return new HistoryNavigatorFactory(holder);
    }

    @Override
    public TimeProvider get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideHistoryNavigator(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
