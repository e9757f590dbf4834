package app.di;

import android.content.Context;

/**
 * Gives the current orders screen's presenter and view the activity they run in.
 */
public class FareModule {
    private final Context context;

    public FareModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
