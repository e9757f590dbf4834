/*
 * Gives an AgreementActivity a presenter and a view built from one AddressModule, set through
 * AgreementInjector. The builder collects the module, and build() turns it into an injector that
 * holds it for its lifetime. Each inject call passes that same module to both providers, then sets
 * the presenter and then the view on the activity.
 */
package app.ui.injection;

import agreement.AgreementInjector;
import app.di.AddressModule;
import app.di.AgreementPresenterProvider;
import app.di.AgreementViewProvider;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

public abstract class AgreementActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AddressModule module;

        private Builder() {
        }

        public Builder addressModule(AddressModule module) {
            // The null check happens here rather than at build, so a null module fails at the call
            // that supplied it.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Throws if addressModule was never called; addressModule rejects null, so the module is always
         * present after build.
         */
        public AgreementActivityInjector build() {
            Preconditions.checkBuilderRequirement(module, AddressModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements AgreementActivityInjector {
        private final AddressModule module;
        private final Injector injector = this;

        private Injector(AddressModule module) {
            this.module = module;
        }

        @Override
        public void inject(AgreementActivity activity) {
            injectMembers(activity);
        }

        private AgreementActivity injectMembers(AgreementActivity activity) {
            // The providers are asked again on every inject call, and this class keeps no
            // presenter or view of its own.
            AgreementInjector.setPresenter(activity, AgreementPresenterProvider.providePresenter(module));
            AgreementInjector.setView(activity, AgreementViewProvider.provideView(module));
            return activity;
        }
    }
}
