/*
 * Each setter writes its argument straight into a ChatLinksPresenter field: setProvider fills
 * analyticsProvider, setTracker fills bradaDexProvider, and setSettings fills garlaVexProvider,
 * which holds a VtmSelector.
 */
package feedback;

import analytics.AnalyticsManager;
import bradadex.cache.BradaDexProvider;
import tellato.VtmSelector;

public abstract class FeedbacksSetter {

    public static void setProvider(ChatLinksPresenter presenter, AnalyticsManager analyticsManager) {
        presenter.analyticsProvider = analyticsManager;
    }

    public static void setTracker(ChatLinksPresenter presenter, BradaDexProvider bradaDexProvider) {
        presenter.bradaDexProvider = bradaDexProvider;
    }

    public static void setSettings(ChatLinksPresenter presenter, VtmSelector vtmSelector) {
        presenter.garlaVexProvider = vtmSelector;
    }
}
