package app.di;

import android.content.Context;

/**
 * Gives the user profile screen's presenter and view the activity they run in.
 */
public class MapModule {
    private final Context context;

    public MapModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
