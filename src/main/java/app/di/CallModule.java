package app.di;

import android.app.Activity;

/**
 * The add-card screen's module: the activity that its presenter and view are made for.
 */
public class CallModule {

    private final Activity activity;

    public CallModule(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
