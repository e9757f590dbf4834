package app.di;

import app.referral.CodeSharingView;
import app.referral.SharingView;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class SharingViewProvider {
    private SharingViewProvider() {
    }

    public static SharingView provideView(PaymentMethodModule module) {
        return new CodeSharingView(module.getContext());
    }
}
