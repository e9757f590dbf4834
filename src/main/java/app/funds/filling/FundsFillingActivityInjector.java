package app.funds.filling;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

/**
 * Static setters that fill the activity's fields.
 */
public abstract class FundsFillingActivityInjector {

    public static void injectPaymentView(FundsFillingActivity activity, PaymentFundsView paymentView) {
        // The view is stored in the presenter field as written.
        activity.presenter = paymentView;
    }

    public static void injectScreen(FundsFillingActivity activity, FundsFillingScreen screen) {
        activity.view = screen;
    }
}
