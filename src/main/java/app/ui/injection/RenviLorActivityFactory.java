/*
 * Usage is builder(), setModule(module), build(), then inject(activity) on the returned injector
 * for each RenviLorActivity. The module is stored once at build. Every inject passes it to
 * RenviLorPresenterProvider and RenviLorViewProvider, then hands their results to
 * RenviLorInjector.
 */
package app.ui.injection;

import app.renvilor.RenviLorInjector;
import app.di.RenviLorPresenterProvider;
import app.di.RenviLorViewProvider;
import app.di.ShareModule;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

/**
 * Builds the RenviLorActivityInjector, which sets the presenter and the view from one
 * ShareModule.
 */
public abstract class RenviLorActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ShareModule module;

        private Builder() {
        }

        public Builder setModule(ShareModule module) {
            // Null is rejected with a NullPointerException, so the builder never holds a null
            // module after a successful call.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public RenviLorActivityInjector build() {
            // Throws IllegalStateException when setModule was never called.
            Preconditions.checkBuilderRequirement(module, ShareModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements RenviLorActivityInjector {
        private final ShareModule module;
        private final Injector injector = this;

        private Injector(ShareModule module) {
            this.module = module;
        }

        @Override
        public void inject(RenviLorActivity activity) {
            injectMembers(activity);
        }

        private RenviLorActivity injectMembers(RenviLorActivity activity) {
            // The presenter is set first and the view second.
            RenviLorInjector.setPresenter(activity, RenviLorPresenterProvider.providePresenter(module));
            RenviLorInjector.setView(activity, RenviLorViewProvider.provideView(module));
            return activity;
        }
    }
}
