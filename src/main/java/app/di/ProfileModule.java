package app.di;

import android.content.Context;

/**
 * Gives the about screen's presenter and view the activity they run in.
 */
public class ProfileModule {
    private final Context context;

    public ProfileModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
