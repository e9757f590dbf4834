package di;

import app.di.FareModule;
import orders.CurrentOrdersView;
import orders.CurrentOrdersView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class CurrentOrdersInteractorProvider {
    private CurrentOrdersInteractorProvider() {
    }

    public static CurrentOrdersView provide(FareModule module) {
        return new CurrentOrdersView2(module.getContext());
    }
}
