package app.di;

import app.renvilor.RenviLorDetailPresenter;
import app.renvilor.RenviLorPresenter;

/**
 * Makes the bundles history screen's presenter for the activity the module holds.
 */
public final class RenviLorPresenterProvider {
    private RenviLorPresenterProvider() {
    }

    public static RenviLorPresenter providePresenter(ShareModule module) {
        return new RenviLorDetailPresenter(module.getContext());
    }
}
