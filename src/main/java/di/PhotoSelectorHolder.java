package di;

import photos.PhotoSelector;

/**
 * Hands the app's PhotoSelector to the component.
 */
public class PhotoSelectorHolder {

    public PhotoSelector providePhotoSelector() {
        return PhotoSelector.getInstance();
    }
}
