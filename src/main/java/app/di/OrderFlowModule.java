package app.di;

import android.content.Context;

/**
 * Gives the favourite addresses screen's presenter and view the activity they run in.
 */
public class OrderFlowModule {
    private final Context context;

    public OrderFlowModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
