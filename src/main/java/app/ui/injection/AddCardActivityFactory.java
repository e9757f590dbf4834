/*
 * Fills an AddCardActivity with a presenter and a view drawn from one CallModule, through
 * AddCardActivityFieldSetter. Usage is builder(), setModule(module), build(), then
 * inject(activity). setModule rejects null at once, and build rejects a builder whose module was
 * never set.
 */
package app.ui.injection;

import app.di.AddCardPresenterProvider;
import app.di.AddCardViewProvider;
import app.di.CallModule;
import app.mainmenu2.AddCardActivityFieldSetter;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

public abstract class AddCardActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private CallModule module;

        private Builder() {
        }

        public Builder setModule(CallModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AddCardActivityInjector build() {
            Preconditions.checkBuilderRequirement(module, CallModule.class);
            // The module is captured here and shared by every later inject call on the returned
            // injector.
            return new Injector(module);
        }
    }

    private static final class Injector implements AddCardActivityInjector {
        private final CallModule module;
        private final Injector injector = this;

        private Injector(CallModule module) {
            this.module = module;
        }

        @Override
        public void inject(AddCardActivity activity) {
            injectMembers(activity);
        }

        private AddCardActivity injectMembers(AddCardActivity activity) {
            // This injector caches nothing: each call asks both providers again, presenter first
            // and view second.
            AddCardActivityFieldSetter.setPresenter(activity, AddCardPresenterProvider.providePresenter(module));
            AddCardActivityFieldSetter.setView(activity, AddCardViewProvider.provideView(module));
            return activity;
        }
    }
}
