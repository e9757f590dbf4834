/*
 * Supplies the component with an AnalyticsManager by passing each get() through to an
 * AnalyticsManagerHolder, the factory's only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import analytics.AnalyticsManager;

/**
 * Reads the AnalyticsManager from its holder when the component first asks for it.
 */
public final class AnalyticsManagerFactory implements Factory<AnalyticsManager> {
    private final AnalyticsManagerHolder holder;

    public AnalyticsManagerFactory(AnalyticsManagerHolder holder) {
        this.holder = holder;
    }

    public static AnalyticsManagerFactory create(AnalyticsManagerHolder holder) {
        return new AnalyticsManagerFactory(holder);
    }

    @Override
    public AnalyticsManager get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideAnalyticsManager(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
