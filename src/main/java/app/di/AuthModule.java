package app.di;

import android.content.Context;

/**
 * Gives the log-in screen's presenter and view the activity they run in.
 */
public class AuthModule {
    private final Context context;

    public AuthModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
