package app.di;

import app.language.LanguageSelectView;
import app.language.TopBarListView;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class SelectLangViewProvider {
    private SelectLangViewProvider() {
    }

    public static TopBarListView provideView(ChatModule module) {
        return new LanguageSelectView(module.getContext());
    }
}
