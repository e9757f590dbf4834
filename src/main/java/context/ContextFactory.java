package context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.context.ContextHolder;
import android.content.Context;

/**
 * Reads the Context from its holder when the component first asks for it.
 */
public final class ContextFactory implements Factory<Context> {
    private final ContextHolder holder;

    public ContextFactory(ContextHolder holder) {
        this.holder = holder;
    }

    public static ContextFactory create(ContextHolder holder) {
        return new ContextFactory(holder);
    }

    @Override
    public Context get() {
        return Preconditions.checkNotNull(holder.getContext(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
