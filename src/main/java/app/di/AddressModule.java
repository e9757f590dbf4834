package app.di;

import android.content.Context;

/**
 * Gives the agreement screen's presenter and view the activity they run in.
 */
public class AddressModule {
    private final Context context;

    public AddressModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
