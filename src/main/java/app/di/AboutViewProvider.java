package app.di;

import app.about.AboutContract;
import app.about.AboutView;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class AboutViewProvider {
    private AboutViewProvider() {
    }

    public static AboutContract provideView(ProfileModule module) {
        return new AboutView(module.getContext());
    }
}
