package app.di;

import android.content.Context;

/**
 * Gives the account deletion screen's presenter and view the activity they run in.
 */
public class DriverModule {
    private final Context context;

    public DriverModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
