package app.di;

import android.content.Context;

/**
 * Gives the bundles history screen's presenter and view the activity they run in.
 */
public class ShareModule {
    private final Context context;

    public ShareModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
