package app.di;

import android.content.Context;

/**
 * Gives the media viewer's presenter and view the activity they run in.
 */
public class ReceiptModule {
    private final Context context;

    public ReceiptModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
