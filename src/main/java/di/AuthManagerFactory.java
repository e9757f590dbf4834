package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import auth.AuthManager;

/**
 * Reads the AuthManager from its holder when the component first asks for it.
 */
public final class AuthManagerFactory implements Factory<AuthManager> {
    private final AuthManagerHolder holder;

    public AuthManagerFactory(AuthManagerHolder holder) {
        this.holder = holder;
    }

    public static AuthManagerFactory create(AuthManagerHolder holder) {
        return new AuthManagerFactory(holder);
    }

    @Override
    public AuthManager get() {
        return Preconditions.checkNotNull(holder.provideAuthManager(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
