/*
 * Dagger factory that hands out an OrdersHistoryMapper. It keeps the ResourceProviderHolder it was
 * created with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;

/**
 * Reads the OrdersHistoryMapper from its holder when the component first asks for it.
 */
public final class ResourceProviderFactory implements Factory<OrdersHistoryMapper> {
    private final ResourceProviderHolder holder;

    public ResourceProviderFactory(ResourceProviderHolder holder) {
        this.holder = holder;
    }

    public static ResourceProviderFactory create(ResourceProviderHolder holder) {
        return new ResourceProviderFactory(holder);
    }

    @Override
    public OrdersHistoryMapper get() {
        // The holder returns OrdersHistoryMapper.getInstance(). A null result throws
        // NullPointerException with this message, so the component never receives a null mapper.
        return Preconditions.checkNotNull(holder.provideResourceProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
