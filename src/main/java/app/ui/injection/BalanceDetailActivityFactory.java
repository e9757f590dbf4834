/*
 * Sets up a BalanceDetailActivity by giving it a presenter and a view, each created by a provider
 * from one DispatchModule. The builder accepts the module, build wraps it in an injector, and that
 * injector repeats the provider calls on every inject.
 */
package app.ui.injection;

import app.di.BalanceDetailPresenterProvider;
import app.di.BalanceDetailViewProvider;
import app.di.DispatchModule;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public abstract class BalanceDetailActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private DispatchModule module;

        private Builder() {
        }

        public Builder dispatchModule(DispatchModule module) {
            // A later call replaces the stored module, so the last non-null module given before
            // build is the one used.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public BalanceDetailActivityInjector build() {
            Preconditions.checkBuilderRequirement(module, DispatchModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements BalanceDetailActivityInjector {
        private final DispatchModule module;
        private final Injector injector = this;

        private Injector(DispatchModule module) {
            this.module = module;
        }

        @Override
        public void inject(BalanceDetailActivity activity) {
            injectMembers(activity);
        }

        private BalanceDetailActivity injectMembers(BalanceDetailActivity activity) {
            // The presenter is set before the view; both setters are static and take the activity
            // as their first argument.
            app.balance.BalanceDetailInjector.setPresenter(activity, BalanceDetailPresenterProvider.providePresenter(module));
            app.balance.BalanceDetailInjector.setView(activity, BalanceDetailViewProvider.provideView(module));
            return activity;
        }
    }
}
