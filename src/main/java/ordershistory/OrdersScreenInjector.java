/*
 * Writes eleven collaborators straight into the fields of the OrdersHistoryPresenter class, one
 * static setter per field. The target is this class, not the OrdersHistoryPresenter2 interface.
 * Setter and parameter names do not follow the stored types: setMapController stores a
 * ClientInfoManager, setUserSession an OrderProvider and setDialogManager a TimeProvider. Pick a
 * setter by its parameter type and target field. Each call overwrites the field, and none checks
 * for null.
 */
package ordershistory;

import analytics.AnalyticsManager;
import app.crews.CrewsManager;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import app.transport.special.JaldaToService;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;
import photos.PhotoSelector;
import ordertime.TimeProvider;
import clientinfo.ClientInfoManager;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public abstract class OrdersScreenInjector {
    /**
     * The AnalyticsManager passed here lands in analyticsProvider.
     */
    public static void setOrdersData(OrdersHistoryPresenter ordersHistoryPresenter, AnalyticsManager ordersDataProvider) {
        ordersHistoryPresenter.analyticsProvider = ordersDataProvider;
    }

    public static void setMapController(OrdersHistoryPresenter ordersHistoryPresenter, ClientInfoManager mapControllerProvider) {
        ordersHistoryPresenter.clientInfoProvider = mapControllerProvider;
    }

    public static void setTimer(OrdersHistoryPresenter ordersHistoryPresenter, CrewTypesCache timerProvider) {
        ordersHistoryPresenter.crewTypesProvider = timerProvider;
    }

    public static void setNavigator(OrdersHistoryPresenter ordersHistoryPresenter, CrewsManager navigatorProvider) {
        ordersHistoryPresenter.crewsProvider = navigatorProvider;
    }

    public static void setLogger(OrdersHistoryPresenter ordersHistoryPresenter, Logger2 loggingProvider) {
        ordersHistoryPresenter.loggingProvider = loggingProvider;
    }

    /**
     * The PhotoSelector passed here lands in mediaContentProvider.
     */
    public static void setPreferences(OrdersHistoryPresenter ordersHistoryPresenter, PhotoSelector mediaContentProvider) {
        ordersHistoryPresenter.mediaContentProvider = mediaContentProvider;
    }

    public static void setUserSession(OrdersHistoryPresenter ordersHistoryPresenter, OrderProvider orderProvider) {
        ordersHistoryPresenter.orderProvider = orderProvider;
    }

    /**
     * The OrdersHistoryMapper passed here lands in ordersHistoryProvider.
     */
    public static void setResourceProvider(OrdersHistoryPresenter ordersHistoryPresenter, OrdersHistoryMapper ordersHistoryProvider) {
        ordersHistoryPresenter.ordersHistoryProvider = ordersHistoryProvider;
    }

    public static void setSavedAddressesProvider(OrdersHistoryPresenter ordersHistoryPresenter, SavedAddressesProvider savedAddressesProvider) {
        ordersHistoryPresenter.savedAddressesProvider = savedAddressesProvider;
    }

    /**
     * The JaldaToService passed here lands in jaldaToProvider.
     */
    public static void setOrderRepository(OrdersHistoryPresenter ordersHistoryPresenter, JaldaToService jaldaToProvider) {
        ordersHistoryPresenter.jaldaToProvider = jaldaToProvider;
    }

    public static void setDialogManager(OrdersHistoryPresenter ordersHistoryPresenter, TimeProvider timeProvider) {
        ordersHistoryPresenter.timeProvider = timeProvider;
    }
}
