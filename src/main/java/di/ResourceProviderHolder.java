package di;

import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;

/**
 * Hands the app's OrdersHistoryMapper to the component (the component names it ResourceProvider):
 * the orders history screen reads its orders through it.
 */
public class ResourceProviderHolder {

    public OrdersHistoryMapper provideResourceProvider() {
        return OrdersHistoryMapper.getInstance();
    }
}
