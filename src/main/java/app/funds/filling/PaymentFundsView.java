/*
 * Declares what the payment side offers a screen: analytics, logging, the payment controller,
 * Google Pay card binding, token payment, order state and loading. Events come back through the
 * FundsFillingListener passed to setListener.
 */
package app.funds.filling;

import app.base.LoadingView;
import app.orders2.PaymentController;

import analytics.AnalyticsManager;

import app.logging.Logger2;

import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public interface PaymentFundsView extends LoadingView {

    AnalyticsManager getAnalytics();

    void dismiss();

    void bindGpayCard(PaymentOptions.GpayCardInfo gpayCard);

    void clearInput();

    void showOrderCreated();

    void payWithToken(String token);

    Logger2 getLogger();

    PaymentController getPaymentController();

    void setOrderState(OrderState state);

    void finishScreen();

    void load();

    void setListener(FundsFillingListener listener);

    interface FundsFillingListener {
        void onCardSelected(CommonCard card);
        void onFinish();
        /**
         * Takes a resource id, while onErrorMessage takes the message text itself.
         */
        void onMessage(int messageRes);
        void onErrorMessage(String message);
        void onRetry();
    }

    enum OrderState {UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT}

}
