package app.di;

import agreement.AgreementScreen;
import agreement.AgreementView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class AgreementViewProvider {
    private AgreementViewProvider() {
    }

    public static AgreementScreen provideView(AddressModule module) {
        return new AgreementView2(module.getContext());
    }
}
