/*
 * Supplies the component with a CrewsManager by passing each get() through to a
 * CrewsManagerHolder, its only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.crews.CrewsManager;

/**
 * Reads the CrewsManager from its holder when the component first asks for it.
 */
public final class CrewsManagerFactory implements Factory<CrewsManager> {
    private final CrewsManagerHolder holder;

    public CrewsManagerFactory(CrewsManagerHolder holder) {
        this.holder = holder;
    }

    public static CrewsManagerFactory create(CrewsManagerHolder holder) {
        return new CrewsManagerFactory(holder);
    }

    @Override
    public CrewsManager get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideCrewsManager(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
