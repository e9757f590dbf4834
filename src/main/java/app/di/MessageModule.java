package app.di;

import android.content.Context;

/**
 * Gives the family payments screen's presenter and view the activity they run in.
 */
public class MessageModule {
    private final Context context;

    public MessageModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
