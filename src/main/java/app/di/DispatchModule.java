package app.di;

import android.content.Context;

/**
 * Gives the balance history screen's presenter and view the activity they run in.
 */
public class DispatchModule {
    private final Context context;

    public DispatchModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
