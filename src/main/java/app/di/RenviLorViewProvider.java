package app.di;

import app.renvilor.RenviLorView;
import app.renvilor.RenviLorView2;

/**
 * Makes the bundles history screen's view for the activity the module holds.
 */
public final class RenviLorViewProvider {
    private RenviLorViewProvider() {
    }

    public static RenviLorView provideView(ShareModule module) {
        return new RenviLorView2(module.getContext());
    }
}
