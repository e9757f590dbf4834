/*
 * Supplies the component with the RequirementsRepository that the holder's provideConnectionState
 * returns, on each get().
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import requirements.RequirementsRepository;

/**
 * Reads the RequirementsRepository from its holder when the component first asks for it.
 */
public final class ConnectionStateFactory implements Factory<RequirementsRepository> {
    private final ConnectionStateHolder holder;

    public ConnectionStateFactory(ConnectionStateHolder holder) {
        this.holder = holder;
    }

    public static ConnectionStateFactory create(ConnectionStateHolder holder) {
        return new ConnectionStateFactory(holder);
    }

    @Override
    public RequirementsRepository get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideConnectionState(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
