/*
 * Builds a new PaymentPresenter for the module's activity, fills its five providers from the app's
 * getInstance() objects, and hands it back typed as a PaymentFundsView.
 */
package di;

import analytics.AnalyticsManager;
import app.di.ParkingModule;
import app.funds.filling.PaymentFundsView;
import app.funds.filling.PaymentPresenter;
import app.funds.filling.PaymentScreenInjector;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import clientinfo.ClientInfoManager;

/**
 * Makes the fill-up presenter for the module's activity, with the app's singletons set.
 */
public final class FundsFillingPresenterProvider {

    /**
     * The class holds only the static provide method, so it is never instantiated.
     */
    private FundsFillingPresenterProvider() {
    }

    public static PaymentFundsView provide(ParkingModule module) {
        PaymentPresenter presenter = new PaymentPresenter(module.getActivity());
        // All five injections run before the presenter is returned, so callers never see it half
        // set up; each call makes a fresh presenter, but the injected objects are whatever each
        // getInstance() returns.
        PaymentScreenInjector.injectAnalyticsProvider(presenter, AnalyticsManager.getInstance());
        PaymentScreenInjector.injectClientInfoProvider(presenter, ClientInfoManager.getInstance());
        PaymentScreenInjector.injectLoggingProvider(presenter, Logger2.getInstance());
        PaymentScreenInjector.injectOrderProvider(presenter, OrderProvider.getInstance());
        PaymentScreenInjector.injectPaymentProvider(presenter, PaymentController.getInstance());
        return presenter;
    }
}
