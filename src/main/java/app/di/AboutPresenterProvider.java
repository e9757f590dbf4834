package app.di;

import app.about.AboutPresenter;
import app.about.AboutPresenter2;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class AboutPresenterProvider {
    private AboutPresenterProvider() {
    }

    public static AboutPresenter providePresenter(ProfileModule module) {
        return new AboutPresenter2(module.getContext());
    }
}
