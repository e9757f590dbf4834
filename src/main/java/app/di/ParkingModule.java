package app.di;

import android.app.Activity;

/**
 * The fill-up screen's module: the activity that its presenter and view are made for.
 */
public class ParkingModule {

    private final Activity activity;

    public ParkingModule(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
