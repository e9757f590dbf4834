package app.di;

import android.content.Context;

/**
 * Module of the tariffs screen: the screen's context, from which its presenter and view are made.
 */
public class SupportModule {

    private final Context context;

    public SupportModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
