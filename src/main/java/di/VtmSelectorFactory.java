/*
 * Dagger factory that hands out a VtmSelector. It keeps the VtmSelectorHolder it was created with
 * and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import tellato.VtmSelector;

/**
 * Reads the VtmSelector from its holder when the component first asks for it.
 */
public final class VtmSelectorFactory implements Factory<VtmSelector> {
    private final VtmSelectorHolder holder;

    public VtmSelectorFactory(VtmSelectorHolder holder) {
        this.holder = holder;
    }

    public static VtmSelectorFactory create(VtmSelectorHolder holder) {
        return new VtmSelectorFactory(holder);
    }

    @Override
    public VtmSelector get() {
        // The holder returns VtmSelector.getInstance(). A null result throws NullPointerException
        // with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.provideVtmSelector(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
