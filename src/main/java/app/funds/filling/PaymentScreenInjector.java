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
    public static void injectPaymentSettings(PaymentPresenter paymentActivity, AnalyticsManager paymentSettings) {
        paymentActivity.analyticsProvider = paymentSettings;
    }

    public static void injectProfileRepository(PaymentPresenter paymentActivity, ClientInfoManager clientInfoProvider) {
        paymentActivity.clientInfoProvider = clientInfoProvider;
    }

    public static void injectNavigator(PaymentPresenter paymentActivity, Logger2 loggingProvider) {
        paymentActivity.loggingProvider = loggingProvider;
    }

    public static void injectTariffRepository(PaymentPresenter paymentActivity, OrderProvider orderProvider) {
        paymentActivity.orderProvider = orderProvider;
    }

    public static void injectOrderManager(PaymentPresenter paymentActivity, PaymentController controller) {
        // The controller goes into paymentProvider, not a field named after the method.
        paymentActivity.paymentProvider = controller;
    }

}
