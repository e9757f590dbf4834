package di;

import app.di.ReceiptModule;
import imageviewer.ImageViewerView;
import imageviewer.MediaViewerView;

/**
 * Makes the media viewer's view for the activity the module holds.
 */
public final class MediaViewerInteractorProvider {
    private MediaViewerInteractorProvider() {
    }

    public static ImageViewerView provide(ReceiptModule module) {
        return new MediaViewerView(module.getContext());
    }
}
