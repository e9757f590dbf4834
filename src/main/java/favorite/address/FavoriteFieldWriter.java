/*
 * Static setters that write dependencies straight into FavoriteAddressPresenter fields. The method
 * names do not match the fields they set: setFavoriteDelegate, setFavoriteSettings and
 * setFavoriteCallback fill the geocoding, order and logging fields. Each setter overwrites its
 * field without checks.
 */
package favorite.address;

import analytics.AnalyticsManager;

import app.logging.Logger2;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import settings.AppSettings;

public abstract class FavoriteFieldWriter {
    public static void setFavoriteSource(FavoriteAddressPresenter target, AnalyticsManager source) {
        target.analyticsProvider = source;
    }

    /**
     * An AppSettings instance goes into the geocodingProvider field.
     */
    public static void setFavoriteDelegate(FavoriteAddressPresenter target, AppSettings delegate) {
        target.geocodingProvider = delegate;
    }

    public static void setFavoriteCallback(FavoriteAddressPresenter target, Logger2 callback) {
        target.loggingProvider = callback;
    }

    public static void setFavoriteSettings(FavoriteAddressPresenter target, OrderProvider orderProvider) {
        target.orderProvider = orderProvider;
    }

    public static void setSavedAddressesProvider(FavoriteAddressPresenter target, SavedAddressesProvider provider) {
        target.savedAddressProvider = provider;
    }

    /**
     * The JaldaToService instance is stored in jaldaToProvider.
     */
    public static void setFavoriteRouter(FavoriteAddressPresenter target, JaldaToService router) {
        target.jaldaToProvider = router;
    }
}
