/*
 * Static setters that write each given service into a ChatLinksPresenter field; setVtmSelector
 * stores its value in garlaVexProvider, and the presenter receives whatever is passed, null
 * included.
 */
package chatlinks;

import analytics.AnalyticsManager;
import bradadex.cache.BradaDexProvider;
import feedback.ChatLinksPresenter;
import tellato.VtmSelector;

/**
 * Sets the ChatLinksPresenter's services, as the app component hands them over.
 */
public final class ChatLinksPresenterInjector {

    private ChatLinksPresenterInjector() {
    }

    public static void setVtmSelector(ChatLinksPresenter instance, VtmSelector value) {
        instance.garlaVexProvider = value;
    }

    public static void setBradaDexProvider(ChatLinksPresenter instance, BradaDexProvider value) {
        instance.bradaDexProvider = value;
    }

    public static void setAnalytics(ChatLinksPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }
}
