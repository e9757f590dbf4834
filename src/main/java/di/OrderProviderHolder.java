package di;

import app.order.OrderProvider;

/**
 * Hands the app's OrderProvider to the component.
 */
public class OrderProviderHolder {

    public OrderProvider provideOrderProvider() {
        return OrderProvider.getInstance();
    }
}
