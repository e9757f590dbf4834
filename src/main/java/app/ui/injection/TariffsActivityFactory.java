/*
 * Puts a presenter and a view into a TariffsActivity, both coming from one SupportModule and set
 * via TariffsInjector. Callers chain builder, setModule and build, then call inject on the
 * returned TariffsActivityInjector for each activity.
 */
package app.ui.injection;

import app.di.SupportModule;
import app.di.TariffsPresenterProvider;
import app.di.TariffsViewProvider;

import dagger.internal.Preconditions;

import tariffs.TariffsInjector;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public abstract class TariffsActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SupportModule module;

        private Builder() {
        }

        public Builder setModule(SupportModule module) {
            // Null throws NullPointerException here, so build's requirement check only catches a
            // skipped setModule.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public TariffsActivityInjector build() {
            Preconditions.checkBuilderRequirement(module, SupportModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements TariffsActivityInjector {
        private final SupportModule module;
        private final Injector injector = this;

        private Injector(SupportModule module) {
            this.module = module;
        }

        @Override
        public void inject(TariffsActivity activity) {
            injectMembers(activity);
        }

        private TariffsActivity injectMembers(TariffsActivity activity) {
            // The providers are called again on each inject, and the presenter is set before the
            // view.
            TariffsInjector.setPresenter(activity, TariffsPresenterProvider.providePresenter(module));
            TariffsInjector.setView(activity, TariffsViewProvider.provideView(module));
            return activity;
        }
    }
}
