package app.di;

import app.mainmenu.MainMenuView;
import app.mainmenu.PrivacyPolicyPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class PrivacyPolicyPresenterProvider {
    private PrivacyPolicyPresenterProvider() {
    }

    public static MainMenuView providePresenter(ChatStateModule module) {
        return new PrivacyPolicyPresenter(module.getContext());
    }
}
