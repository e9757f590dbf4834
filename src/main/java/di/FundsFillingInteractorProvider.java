package di;

import app.di.ParkingModule;
import app.funds.filling.FundsFillingScreen;
import app.funds.filling.FundsFillingView;

/**
 * Makes the fill-up view for the module's activity.
 */
public final class FundsFillingInteractorProvider {

    private FundsFillingInteractorProvider() {
    }

    public static FundsFillingScreen provide(ParkingModule module) {
        return new FundsFillingView(module.getActivity());
    }
}
