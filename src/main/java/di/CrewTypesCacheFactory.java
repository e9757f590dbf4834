/*
 * Supplies the component with a CrewTypesCache by passing each get() through to a
 * CrewTypesCacheHolder, its only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.tracking.CrewTypesCache;

/**
 * Reads the CrewTypesCache from its holder when the component first asks for it.
 */
public final class CrewTypesCacheFactory implements Factory<CrewTypesCache> {
    private final CrewTypesCacheHolder holder;

    public CrewTypesCacheFactory(CrewTypesCacheHolder holder) {
        this.holder = holder;
    }

    public static CrewTypesCacheFactory create(CrewTypesCacheHolder holder) {
        return new CrewTypesCacheFactory(holder);
    }

    @Override
    public CrewTypesCache get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideCrewTypesCache(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
