/*
 * Each static setter writes one of the presenter's service fields directly, storing the value as
 * given, null included; setPhotoSelector fills contentProvider.
 */
package imageviewer;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import photos.PhotoSelector;

/**
 * Sets the ImageViewerPresenter's services, as the app component hands them over.
 */
public final class ImageViewerPresenterInjector {

    /**
     * No instances: the class only holds static setters.
     */
    private ImageViewerPresenterInjector() {
    }

    public static void setAnalytics(ImageViewerPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setLogger(ImageViewerPresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setPhotoSelector(ImageViewerPresenter instance, PhotoSelector value) {
        instance.contentProvider = value;
    }
}
