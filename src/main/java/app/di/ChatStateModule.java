package app.di;

import android.content.Context;

/**
 * Gives the privacy policy screen's presenter and view the activity they run in.
 */
public class ChatStateModule {
    private final Context context;

    public ChatStateModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
