package app.di;

import android.content.Context;

/**
 * Gives the referral sharing screen's presenter and view the activity they run in.
 */
public class PaymentMethodModule {
    private final Context context;

    public PaymentMethodModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
