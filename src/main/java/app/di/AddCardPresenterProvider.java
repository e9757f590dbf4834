/*
 * Builds an AddCardPresenter for the module's activity and fills its analytics, payment and
 * logging fields with the shared singletons before returning it as a MainScreenView.
 */
package app.di;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.mainmenu2.AddCardPresenter;
import app.mainmenu2.MainScreenView;
import app.mainmenu2.ScreenFieldInjector;
import app.orders2.PaymentController;

/**
 * Makes the add-card presenter for the module's activity, with the app's singletons set.
 */
public final class AddCardPresenterProvider {

    private AddCardPresenterProvider() {
    }

    public static MainScreenView providePresenter(CallModule module) {
        AddCardPresenter presenter = new AddCardPresenter(module.getActivity());
        // These fields are set only after construction, so the presenter's constructor cannot rely
        // on them.
        ScreenFieldInjector.setAnalyticsProvider(presenter, AnalyticsManager.getInstance());
        ScreenFieldInjector.setPaymentProvider(presenter, PaymentController.getInstance());
        ScreenFieldInjector.setLoggingProvider(presenter, Logger2.getInstance());
        return presenter;
    }
}
