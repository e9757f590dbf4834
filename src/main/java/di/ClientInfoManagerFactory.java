/*
 * Supplies the component with a ClientInfoManager by passing each get() through to a
 * ClientInfoManagerHolder, the factory's only state.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import clientinfo.ClientInfoManager;

/**
 * Reads the ClientInfoManager from its holder when the component first asks for it.
 */
public final class ClientInfoManagerFactory implements Factory<ClientInfoManager> {
    private final ClientInfoManagerHolder holder;

    public ClientInfoManagerFactory(ClientInfoManagerHolder holder) {
        this.holder = holder;
    }

    public static ClientInfoManagerFactory create(ClientInfoManagerHolder holder) {
        return new ClientInfoManagerFactory(holder);
    }

    @Override
    public ClientInfoManager get() {
        // The holder is asked again on every call, and nothing is cached here; a null result
        // becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(holder.provideClientInfoManager(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
