/*
 * Gives a UserInfoActivity its presenter and view, each produced from one MapModule and set
 * through UserInfoActivityBinder. The usual sequence is builder, mapModule, build, then inject for
 * each activity. The module chosen before build is the one every inject on that injector uses.
 */
package app.ui.injection;

import app.di.MapModule;
import app.di.UserInfoPresenterProvider;
import app.di.UserInfoViewProvider;
import app.profile.UserInfoActivityBinder;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public abstract class UserInfoActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private MapModule module;

        private Builder() {
        }

        public Builder mapModule(MapModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public UserInfoActivityInjector build() {
            // An IllegalStateException here signals that mapModule was never called.
            Preconditions.checkBuilderRequirement(module, MapModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements UserInfoActivityInjector {
        private final MapModule module;
        private final Injector injector = this;

        private Injector(MapModule module) {
            this.module = module;
        }

        @Override
        public void inject(UserInfoActivity activity) {
            injectMembers(activity);
        }

        private UserInfoActivity injectMembers(UserInfoActivity activity) {
            // The presenter is set first, then the view, and both providers are called on every
            // inject.
            UserInfoActivityBinder.setPresenter(activity, UserInfoPresenterProvider.providePresenter(module));
            UserInfoActivityBinder.setView(activity, UserInfoViewProvider.provideView(module));
            return activity;
        }
    }
}
