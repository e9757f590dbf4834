package app.di;

import android.content.Context;

/**
 * Gives the guides screen's presenter and view the activity they run in.
 */
public class ShiftModule {
    private final Context context;

    public ShiftModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
