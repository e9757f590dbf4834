package app.di;

import app.language.LanguagePresenter;
import app.language.TopBarPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class SelectLangPresenterProvider {
    private SelectLangPresenterProvider() {
    }

    public static TopBarPresenter providePresenter(ChatModule module) {
        return new LanguagePresenter(module.getContext());
    }
}
