package app.di;

import app.referral.ReferralSharePresenter;
import app.referral.SharingPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class SharingPresenterProvider {
    private SharingPresenterProvider() {
    }

    public static SharingPresenter providePresenter(PaymentMethodModule module) {
        return new ReferralSharePresenter(module.getContext());
    }
}
