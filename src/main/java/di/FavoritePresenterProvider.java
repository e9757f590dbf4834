package di;

import app.di.OrderFlowModule;
import favorite.address.FavoriteAddressPresenter;
import favorite.address.FavoriteView;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class FavoritePresenterProvider {
    private FavoritePresenterProvider() {
    }

    public static FavoriteView provide(OrderFlowModule module) {
        return new FavoriteAddressPresenter(module.getContext());
    }
}
