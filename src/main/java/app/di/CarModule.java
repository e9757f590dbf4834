package app.di;

import android.content.Context;

/**
 * Gives the news screen's presenter and view the activity they run in.
 */
public class CarModule {
    private final Context context;

    public CarModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
