package di;

import app.di.ShiftModule;
import app.guides.GuidesContract;
import app.guides.GuidesPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class GuidesPresenterProvider {
    private GuidesPresenterProvider() {
    }

    public static GuidesContract provide(ShiftModule module) {
        return new GuidesPresenter(module.getContext());
    }
}
