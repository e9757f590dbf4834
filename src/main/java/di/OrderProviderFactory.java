/*
 * Dagger factory that hands out an OrderProvider. It keeps the OrderProviderHolder it was created
 * with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.order.OrderProvider;

/**
 * Reads the OrderProvider from its holder when the component first asks for it.
 */
public final class OrderProviderFactory implements Factory<OrderProvider> {
    private final OrderProviderHolder holder;

    public OrderProviderFactory(OrderProviderHolder holder) {
        this.holder = holder;
    }

    public static OrderProviderFactory create(OrderProviderHolder holder) {
        return new OrderProviderFactory(holder);
    }

    @Override
    public OrderProvider get() {
        // The holder returns OrderProvider.getInstance(). A null result throws
        // NullPointerException with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.provideOrderProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
