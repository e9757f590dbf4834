/*
 * Contract for the balance detail presenter: it holds the selected payment type, exposes
 * analytics, refreshes data and inherits the LoadingView callbacks.
 */
package app.balance;

import analytics.AnalyticsManager;
import app.base.LoadingView;

public interface BalanceDetailPresenter extends LoadingView {
    enum PaymentType {
        USUAL,
        CASHLESS,
        BONUS,
    }

    PaymentType getPaymentType();

    AnalyticsManager getAnalytics();

    void refresh();

    void setPaymentType(PaymentType paymentType);

    void initInjection();

}
