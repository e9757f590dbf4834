/*
 * Fills a SettingsActivity with a presenter and a view, each obtained from one RideModule. The
 * builder stores the module, and build returns this package's SettingsActivityInjector. inject
 * passes the stored module to both providers on every call.
 */
package app.ui.injection;

import app.di.RideModule;
import app.di.SettingsPresenterProvider;
import app.di.SettingsViewProvider;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

public abstract class SettingsActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private RideModule module;

        private Builder() {}

        public Builder rideModule(RideModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public SettingsActivityInjector build() {
            // Throws IllegalStateException if rideModule was never called.
            Preconditions.checkBuilderRequirement(module, RideModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements SettingsActivityInjector {
        private final RideModule module;
        private final Injector injector = this;

        private Injector(RideModule module) {
            this.module = module;
        }

        @Override
        public void inject(SettingsActivity activity) {
            injectMembers(activity);
        }

        private SettingsActivity injectMembers(SettingsActivity activity) {
            // The name is fully qualified because app.menu.SettingsActivityInjector shares its
            // simple name with this package's SettingsActivityInjector interface, which the simple
            // name would resolve to.
            app.menu.SettingsActivityInjector.injectPresenter(activity, SettingsPresenterProvider.providePresenter(module));
            app.menu.SettingsActivityInjector.injectView(activity, SettingsViewProvider.provideView(module));
            return activity;
        }
    }
}
