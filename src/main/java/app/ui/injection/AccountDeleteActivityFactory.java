/*
 * Supplies an AccountDeleteActivity with its presenter and view, both obtained from a single
 * DriverModule. The builder must receive the module before build(). The resulting injector keeps
 * that module and asks the two providers again on each inject call, so one injector can serve
 * several activity instances.
 */
package app.ui.injection;

import account.delete.AccountDeleteInjector;
import app.di.AccountDeletePresenterProvider;
import app.di.AccountDeleteViewProvider;
import app.di.DriverModule;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public abstract class AccountDeleteActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private DriverModule module;

        private Builder() {
        }

        public Builder driverModule(DriverModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AccountDeleteActivityInjector build() {
            // Throws IllegalStateException when driverModule was never called, since the field is
            // still null then.
            Preconditions.checkBuilderRequirement(module, DriverModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements AccountDeleteActivityInjector {
        private final DriverModule module;
        private final Injector injector = this;

        private Injector(DriverModule module) {
            this.module = module;
        }

        @Override
        public void inject(AccountDeleteActivity activity) {
            injectMembers(activity);
        }

        private AccountDeleteActivity injectMembers(AccountDeleteActivity activity) {
            // The presenter is assigned first, then the view, through AccountDeleteInjector's
            // static setters.
            AccountDeleteInjector.setPresenter(activity, AccountDeletePresenterProvider.providePresenter(module));
            AccountDeleteInjector.setView(activity, AccountDeleteViewProvider.provideView(module));
            return activity;
        }
    }
}
