package di;

import app.di.ShiftModule;
import app.guides.GuidesView;
import app.guides.GuidesViewContract;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class GuidesInteractorProvider {
    private GuidesInteractorProvider() {
    }

    public static GuidesViewContract provide(ShiftModule module) {
        return new GuidesView(module.getContext());
    }
}
