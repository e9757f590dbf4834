package di;

import app.di.MessageModule;
import family.payments.FamilyPaymentsContract;
import family.payments.FamilyPaymentsPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class FamilyPresenterProvider {
    private FamilyPresenterProvider() {
    }

    public static FamilyPaymentsContract provide(MessageModule module) {
        return new FamilyPaymentsPresenter(module.getContext());
    }
}
