/*
 * Dagger factory that hands out a PromotionFacade. It keeps the PromotionFacadeHolder it was
 * created with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.promotion.PromotionFacade;

/**
 * Reads the PromotionFacade from its holder when the component first asks for it.
 */
public final class PromotionFacadeFactory implements Factory<PromotionFacade> {
    private final PromotionFacadeHolder holder;

    public PromotionFacadeFactory(PromotionFacadeHolder holder) {
        this.holder = holder;
    }

    public static PromotionFacadeFactory create(PromotionFacadeHolder holder) {
        return new PromotionFacadeFactory(holder);
    }

    @Override
    public PromotionFacade get() {
        // The holder returns PromotionFacade.getInstance(). A null result throws
        // NullPointerException with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.providePromotionFacade(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
