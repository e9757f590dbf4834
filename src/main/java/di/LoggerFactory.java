package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.logging.Logger2;

/**
 * Reads the Logger2 from its holder when the component first asks for it.
 */
public final class LoggerFactory implements Factory<Logger2> {
    private final LoggerHolder holder;

    public LoggerFactory(LoggerHolder holder) {
        this.holder = holder;
    }

    public static LoggerFactory create(LoggerHolder holder) {
        return new LoggerFactory(holder);
    }

    @Override
    public Logger2 get() {
        return Preconditions.checkNotNull(holder.provideLogger(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
