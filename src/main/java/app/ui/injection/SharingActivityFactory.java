/*
 * Supplies a SharingActivity with a presenter and a view built from one PaymentMethodModule and
 * set through SharingInjector. After builder and paymentMethodModule, build yields an injector
 * whose inject method reuses that module for every activity it receives.
 */
package app.ui.injection;

import app.di.PaymentMethodModule;
import app.di.SharingPresenterProvider;
import app.di.SharingViewProvider;
import app.referral.SharingInjector;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public abstract class SharingActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private PaymentMethodModule module;

        private Builder() {}

        public Builder paymentMethodModule(PaymentMethodModule module) {
            // Null is refused at once with a NullPointerException, and a repeated call overwrites
            // the stored module.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public SharingActivityInjector build() {
            Preconditions.checkBuilderRequirement(module, PaymentMethodModule.class);
            // Builds only when a module was given; otherwise checkBuilderRequirement throws
            // IllegalStateException.
            return new Injector(module);
        }
    }

    private static final class Injector implements SharingActivityInjector {
        private final PaymentMethodModule module;
        private final Injector injector = this;

        private Injector(PaymentMethodModule module) {
            this.module = module;
        }

        @Override
        public void inject(SharingActivity activity) {
            injectMembers(activity);
        }

        private SharingActivity injectMembers(SharingActivity activity) {
            // Both providers run on every inject call, presenter first.
            SharingInjector.setPresenter(activity, SharingPresenterProvider.providePresenter(module));
            SharingInjector.setView(activity, SharingViewProvider.provideView(module));
            return activity;
        }
    }
}
