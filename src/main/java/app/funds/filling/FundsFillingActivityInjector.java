/*
 * Writes a presenter and a view straight into the activity's fields, so the activity has both
 * before it uses either one.
 */
package app.funds.filling;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public abstract class FundsFillingActivityInjector {

    public static void injectPresenter(FundsFillingActivity activity, PaymentFundsView presenter) {
        activity.presenter = presenter;
    }

    public static void injectView(FundsFillingActivity activity, FundsFillingScreen view) {
        activity.view = view;
    }
}
