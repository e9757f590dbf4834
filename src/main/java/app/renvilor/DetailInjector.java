/*
 * One static setter for each presenter dependency: analytics, logging, orders, the JaldaTo service
 * and time. Each writes its argument straight into the matching field and replaces any earlier
 * value. The setters can run in any order, but a dependency is usable only after its setter has
 * run.
 */
package app.renvilor;

import analytics.AnalyticsManager;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import app.logging.Logger2;

import ordertime.TimeProvider;

/**
 * Assigns dependencies into the detail presenter's fields.
 */
public abstract class DetailInjector {
    public static void setAnalyticsProvider(RenviLorDetailPresenter impl, AnalyticsManager analyticsProvider) {
        impl.analyticsProvider = analyticsProvider;
    }

    public static void setLoggingProvider(RenviLorDetailPresenter impl, Logger2 loggingProvider) {
        impl.loggingProvider = loggingProvider;
    }

    public static void setOrderProvider(RenviLorDetailPresenter impl, OrderProvider orderProvider) {
        impl.orderProvider = orderProvider;
    }

    public static void setJaldaToProvider(RenviLorDetailPresenter impl, JaldaToService jaldaToProvider) {
        impl.jaldaToProvider = jaldaToProvider;
    }

    public static void setTimeProvider(RenviLorDetailPresenter impl, TimeProvider timeProvider) {
        impl.timeProvider = timeProvider;
    }
}
