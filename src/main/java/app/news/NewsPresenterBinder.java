/*
 * Stores each dependency into a field of a NewsPresenter2 without checks, so the last call wins
 * and a null is stored as given. All eight setters must run before the presenter reads the
 * matching field.
 */
package app.news;

import analytics.AnalyticsManager;

import app.logging.Logger2;

import app.order.OrderProvider;

import news.NewsManager;

import guides.GuidesProvider;

import city.CityResolver;

import push.PushProvider;

import tellato.VtmSelector;

public abstract class NewsPresenterBinder {

    public static void setAnalyticsProvider(NewsPresenter2 receiver, AnalyticsManager analyticsProvider) {
        receiver.analyticsProvider = analyticsProvider;
    }

    public static void setGuidesProvider(NewsPresenter2 receiver, GuidesProvider guidesProvider) {
        receiver.guidesProvider = guidesProvider;
    }

    /**
     * The locationProvider field receives a CityResolver.
     */
    public static void setLocationProvider(NewsPresenter2 receiver, CityResolver locationProvider) {
        receiver.locationProvider = locationProvider;
    }

    public static void setLoggingProvider(NewsPresenter2 receiver, Logger2 loggingProvider) {
        receiver.loggingProvider = loggingProvider;
    }

    /**
     * The newsProvider field receives a NewsManager.
     */
    public static void setNewsProvider(NewsPresenter2 receiver, NewsManager newsProvider) {
        receiver.newsProvider = newsProvider;
    }

    public static void setOrderProvider(NewsPresenter2 receiver, OrderProvider orderProvider) {
        receiver.orderProvider = orderProvider;
    }

    public static void setPushProvider(NewsPresenter2 receiver, PushProvider pushProvider) {
        receiver.pushProvider = pushProvider;
    }

    public static void setGarlaVexProvider(NewsPresenter2 receiver, VtmSelector garlaVexProvider) {
        receiver.garlaVexProvider = garlaVexProvider;
    }
}
