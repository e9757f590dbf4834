/*
 * Wires an AboutActivity by handing it a presenter and a view that both come from one
 * ProfileModule. Callers go builder(), profileModule(module), build(), then inject(activity) on
 * the result. The module is captured once at build time and reused for every later inject call.
 */
package app.ui.injection;

import app.about.AboutInjector;
import app.di.AboutPresenterProvider;
import app.di.AboutViewProvider;
import app.di.ProfileModule;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

public abstract class AboutActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ProfileModule module;

        private Builder() {
        }

        public Builder profileModule(ProfileModule module) {
            // Null is rejected here with a NullPointerException, so a module stored in the builder
            // is never null.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AboutActivityInjector build() {
            Preconditions.checkBuilderRequirement(module, ProfileModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements AboutActivityInjector {
        private final ProfileModule module;
        private final Injector injector = this;

        private Injector(ProfileModule module) {
            this.module = module;
        }

        @Override
        public void inject(AboutActivity activity) {
            injectMembers(activity);
        }

        private AboutActivity injectMembers(AboutActivity activity) {
            // The presenter is set before the view, and both providers receive the same module
            // instance held by this injector.
            AboutInjector.setPresenter(activity, AboutPresenterProvider.providePresenter(module));
            AboutInjector.setView(activity, AboutViewProvider.provideView(module));
            return activity;
        }
    }
}
