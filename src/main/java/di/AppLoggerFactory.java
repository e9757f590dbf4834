package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import logging.AppLogger;

/**
 * Reads the AppLogger from its holder when the component first asks for it.
 */
public final class AppLoggerFactory implements Factory<AppLogger> {
    private final AppLoggerHolder holder;

    public AppLoggerFactory(AppLoggerHolder holder) {
        this.holder = holder;
    }

    public static AppLoggerFactory create(AppLoggerHolder holder) {
        return new AppLoggerFactory(holder);
    }

    @Override
    public AppLogger get() {
        return Preconditions.checkNotNull(holder.provideAppLogger(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
