/*
 * Provides a PrivacyPolicyActivity with a presenter and a view created from one ChatStateModule,
 * written in through PrivacyPolicyInjector.injectPresenter and injectView. Obtain the builder,
 * pass the module to chatStateModule, build a PrivacyPolicyMembersInjector, then call inject with
 * each activity.
 */
package app.ui.injection;

import app.di.ChatStateModule;
import app.di.PrivacyPolicyPresenterProvider;
import app.di.PrivacyPolicyViewProvider;
import app.mainmenu.PrivacyPolicyInjector;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public abstract class PrivacyPolicyActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ChatStateModule module;

        private Builder() {
        }

        public Builder chatStateModule(ChatStateModule module) {
            // A null module throws NullPointerException here, before build is reached.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public PrivacyPolicyMembersInjector build() {
            Preconditions.checkBuilderRequirement(module, ChatStateModule.class);
            // Each built injector keeps its own module field, so building twice from one builder
            // yields two injectors sharing that module.
            return new Injector(module);
        }
    }

    private static final class Injector implements PrivacyPolicyMembersInjector {
        private final ChatStateModule module;
        private final Injector injector = this;

        private Injector(ChatStateModule module) {
            this.module = module;
        }

        @Override
        public void inject(PrivacyPolicyActivity activity) {
            injectMembers3(activity);
        }

        private PrivacyPolicyActivity injectMembers3(PrivacyPolicyActivity activity) {
            // Both providers are called on every inject, and nothing is cached.
            PrivacyPolicyInjector.injectPresenter(activity, PrivacyPolicyPresenterProvider.providePresenter(module));
            PrivacyPolicyInjector.injectView(activity, PrivacyPolicyViewProvider.provideView(module));
            return activity;
        }
    }
}
