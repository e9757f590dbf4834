/*
 * Dagger factory that hands out a PhotoSelector. It keeps the PhotoSelectorHolder it was created
 * with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import photos.PhotoSelector;

/**
 * Reads the PhotoSelector from its holder when the component first asks for it.
 */
public final class PhotoSelectorFactory implements Factory<PhotoSelector> {
    private final PhotoSelectorHolder holder;

    public PhotoSelectorFactory(PhotoSelectorHolder holder) {
        this.holder = holder;
    }

    public static PhotoSelectorFactory create(PhotoSelectorHolder holder) {
        return new PhotoSelectorFactory(holder);
    }

    @Override
    public PhotoSelector get() {
        // The holder returns PhotoSelector.getInstance(). A null result throws
        // NullPointerException with this message instead of reaching the component.
        return Preconditions.checkNotNull(holder.providePhotoSelector(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
