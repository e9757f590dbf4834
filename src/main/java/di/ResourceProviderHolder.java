package di;

import app.order.OrderProvider;

/**
 * Hands the app's OrderProvider to the component (the component names it ResourceProvider).
 */
public class ResourceProviderHolder {

    public OrderProvider provideResourceProvider() {
        return OrderProvider.getInstance();
    }
}
