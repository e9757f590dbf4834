/*
 * Wires a SelectLangActivity with a presenter and a view, each derived from one ChatModule and set
 * through SelectLangInjector. Call chatModule before build. The built SelectLangMembersInjector
 * keeps that module and calls both providers again whenever inject runs.
 */
package app.ui.injection;

import app.di.ChatModule;
import app.di.SelectLangPresenterProvider;
import app.di.SelectLangViewProvider;
import app.language.SelectLangInjector;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public abstract class SelectLangActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ChatModule module;

        private Builder() {}

        public Builder chatModule(ChatModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public SelectLangMembersInjector build() {
            // Stops a build without chatModule with IllegalStateException, since the field still
            // holds null.
            Preconditions.checkBuilderRequirement(module, ChatModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements SelectLangMembersInjector {
        private final ChatModule module;
        private final Injector injector = this;

        private Injector(ChatModule module) {
            this.module = module;
        }

        @Override
        public void inject(SelectLangActivity activity) {
            // Delegates to injectMembers4; the returned activity is the same object and is not
            // used here.
            injectMembers4(activity);
        }

        private SelectLangActivity injectMembers4(SelectLangActivity activity) {
            // The presenter is set before the view.
            SelectLangInjector.setPresenter(activity, SelectLangPresenterProvider.providePresenter(module));
            SelectLangInjector.setView(activity, SelectLangViewProvider.provideView(module));
            return activity;
        }
    }
}
