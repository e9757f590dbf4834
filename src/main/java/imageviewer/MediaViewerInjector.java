/*
 * Two static setters write the given presenter and view straight into the activity's fields
 * without checks; injectInteractor fills view.
 */
package imageviewer;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

/**
 * Sets the media viewer screen's presenter and view.
 */
public final class MediaViewerInjector {
    private MediaViewerInjector() {
    }

    public static void injectPresenter(MediaViewerActivity activity, ImageViewerContract presenter) {
        activity.presenter = presenter;
    }

    public static void injectInteractor(MediaViewerActivity activity, ImageViewerView view) {
        activity.view = view;
    }
}
