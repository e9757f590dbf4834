package di;

import app.di.ReceiptModule;
import imageviewer.ImageViewerContract;
import imageviewer.ImageViewerPresenter;

/**
 * Makes the media viewer's presenter for the activity the module holds.
 */
public final class MediaViewerPresenterProvider {
    private MediaViewerPresenterProvider() {
    }

    public static ImageViewerContract provide(ReceiptModule module) {
        return new ImageViewerPresenter(module.getContext());
    }
}
