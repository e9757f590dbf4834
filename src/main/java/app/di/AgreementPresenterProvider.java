package app.di;

import agreement.AgreementPresenter;
import agreement.AgreementPresenter2;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class AgreementPresenterProvider {
    private AgreementPresenterProvider() {
    }

    public static AgreementPresenter providePresenter(AddressModule module) {
        return new AgreementPresenter2(module.getContext());
    }
}
