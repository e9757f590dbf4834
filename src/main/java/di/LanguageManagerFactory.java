/*
 * Supplies the component with a LanguageManager by passing each get() through to a
 * LanguageManagerHolder, its only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.language2.LanguageManager;

/**
 * Reads the LanguageManager from its holder when the component first asks for it.
 */
public final class LanguageManagerFactory implements Factory<LanguageManager> {
    private final LanguageManagerHolder holder;

    public LanguageManagerFactory(LanguageManagerHolder holder) {
        this.holder = holder;
    }

    public static LanguageManagerFactory create(LanguageManagerHolder holder) {
        return new LanguageManagerFactory(holder);
    }

    @Override
    public LanguageManager get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideLanguageManager(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
