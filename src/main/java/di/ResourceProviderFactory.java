package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.order.OrderProvider;

/**
 * Reads the OrderProvider from its holder when the component first asks for it.
 */
public final class ResourceProviderFactory implements Factory<OrderProvider> {
    private final ResourceProviderHolder holder;

    public ResourceProviderFactory(ResourceProviderHolder holder) {
        this.holder = holder;
    }

    public static ResourceProviderFactory create(ResourceProviderHolder holder) {
        return new ResourceProviderFactory(holder);
    }

    @Override
    public OrderProvider get() {
        return Preconditions.checkNotNull(holder.provideResourceProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
