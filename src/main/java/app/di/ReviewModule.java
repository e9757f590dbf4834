package app.di;

import android.content.Context;

/**
 * Gives the feedback screen's presenter and view the activity they run in.
 */
public class ReviewModule {
    private final Context context;

    public ReviewModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
