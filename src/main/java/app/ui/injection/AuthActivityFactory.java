/*
 * Injects an AuthActivity with a presenter and a view from one AuthModule, through
 * AuthActivityBinder. Obtain a builder, pass the module to authModule, call build, then call
 * inject on the result for each activity instance.
 */
package app.ui.injection;

import app.auth.AuthActivityBinder;
import app.di.AuthModule;
import app.di.AuthPresenterProvider;
import app.di.AuthViewProvider;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public abstract class AuthActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AuthModule module;

        private Builder() {
        }

        public Builder authModule(AuthModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AuthActivityInjector build() {
            // An IllegalStateException here means authModule was skipped, because a null argument
            // would already have failed inside authModule.
            Preconditions.checkBuilderRequirement(module, AuthModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements AuthActivityInjector {
        private final AuthModule module;
        private final Injector injector = this;

        private Injector(AuthModule module) {
            this.module = module;
        }

        @Override
        public void inject(AuthActivity activity) {
            injectMembers(activity);
        }

        private AuthActivity injectMembers(AuthActivity activity) {
            // The presenter goes in before the view, and both come from the same module reference
            // captured at build.
            AuthActivityBinder.setPresenter(activity, AuthPresenterProvider.providePresenter(module));
            AuthActivityBinder.setView(activity, AuthViewProvider.provideView(module));
            return activity;
        }
    }
}
