package app.renvilor;

import analytics.AnalyticsManager;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import app.logging.Logger2;

import ordertime.TimeProvider;

/**
 * Assigns dependencies into the detail presenter's fields; setter names do not match the field
 * each one fills, so go by the assignment.
 */
public abstract class DetailInjector {
    public static void setDataSource(RenviLorDetailPresenter impl, AnalyticsManager provider) {
        impl.analyticsProvider = provider;
    }

    public static void setNavigator(RenviLorDetailPresenter impl, Logger2 provider) {
        impl.loggingProvider = provider;
    }

    public static void setLocator(RenviLorDetailPresenter impl, OrderProvider provider) {
        impl.orderProvider = provider;
    }

    public static void setRouter(RenviLorDetailPresenter impl, JaldaToService provider) {
        impl.jaldaToProvider = provider;
    }

    public static void setController(RenviLorDetailPresenter impl, TimeProvider provider) {
        impl.timeProvider = provider;
    }
}
