package di;

import app.di.OrderFlowModule;
import favorite.address.FavoriteAddressScreen;
import favorite.address.FavoriteAddressView;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class FavoriteInteractorProvider {
    private FavoriteInteractorProvider() {
    }

    public static FavoriteAddressScreen provide(OrderFlowModule module) {
        return new FavoriteAddressView(module.getContext());
    }
}
