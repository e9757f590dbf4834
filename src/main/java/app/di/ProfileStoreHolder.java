package app.di;

import guides.GuidesProvider;

/**
 * Hands the app's GuidesProvider to the component (the component names it ProfileStore).
 */
public class ProfileStoreHolder {

    public GuidesProvider provideProfileStore() {
        return GuidesProvider.getInstance();
    }
}
