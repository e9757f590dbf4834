package app.di;

import android.content.Context;

/**
 * Gives the language selection screen's presenter and view the activity they run in.
 */
public class ChatModule {
    private final Context context;

    public ChatModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
