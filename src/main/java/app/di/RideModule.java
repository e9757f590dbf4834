package app.di;

import android.content.Context;

/**
 * Gives the settings screen's presenter and view the activity they run in.
 */
public class RideModule {
    private final Context context;

    public RideModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
