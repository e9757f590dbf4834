package app.funds.filling;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import clientinfo.ClientInfoManager;

import analytics.AnalyticsManager;

import app.logging.Logger2;

/**
 * Static setters that fill the presenter's dependencies. A later call replaces the earlier value.
 */
public abstract class PaymentScreenInjector {
    public static void injectAnalyticsProvider(PaymentPresenter paymentActivity, AnalyticsManager analyticsProvider) {
        paymentActivity.analyticsProvider = analyticsProvider;
    }

    public static void injectClientInfoProvider(PaymentPresenter paymentActivity, ClientInfoManager clientInfoProvider) {
        paymentActivity.clientInfoProvider = clientInfoProvider;
    }

    public static void injectLoggingProvider(PaymentPresenter paymentActivity, Logger2 loggingProvider) {
        paymentActivity.loggingProvider = loggingProvider;
    }

    public static void injectOrderProvider(PaymentPresenter paymentActivity, OrderProvider orderProvider) {
        paymentActivity.orderProvider = orderProvider;
    }

    public static void injectPaymentProvider(PaymentPresenter paymentActivity, PaymentController paymentProvider) {
        paymentActivity.paymentProvider = paymentProvider;
    }

}
