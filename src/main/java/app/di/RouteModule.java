package app.di;

import android.content.Context;

/**
 * Gives the orders history screen's presenter and view the activity they run in.
 */
public class RouteModule {
    private final Context context;

    public RouteModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
