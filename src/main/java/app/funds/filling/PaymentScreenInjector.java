/*
 * Static setters that put each of the presenter's five collaborators into its fields: analytics,
 * client info, logging, orders and payments. None of them checks for null, and a later call
 * overwrites an earlier one, so the presenter keeps whichever value was injected last.
 */
package app.funds.filling;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import clientinfo.ClientInfoManager;

import analytics.AnalyticsManager;

import app.logging.Logger2;

public abstract class PaymentScreenInjector {
    public static void injectAnalyticsProvider(PaymentPresenter presenter, AnalyticsManager analyticsProvider) {
        presenter.analyticsProvider = analyticsProvider;
    }

    public static void injectClientInfoProvider(PaymentPresenter presenter, ClientInfoManager clientInfoProvider) {
        presenter.clientInfoProvider = clientInfoProvider;
    }

    public static void injectLoggingProvider(PaymentPresenter presenter, Logger2 loggingProvider) {
        presenter.loggingProvider = loggingProvider;
    }

    public static void injectOrderProvider(PaymentPresenter presenter, OrderProvider orderProvider) {
        presenter.orderProvider = orderProvider;
    }

    /**
     * The PaymentController goes into the field named paymentProvider.
     */
    public static void injectPaymentProvider(PaymentPresenter presenter, PaymentController paymentProvider) {
        presenter.paymentProvider = paymentProvider;
    }

}
