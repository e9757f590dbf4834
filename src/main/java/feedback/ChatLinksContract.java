package feedback;

import analytics.AnalyticsManager;
import app.base.LoadingView;

/**
 * Adds dismissal and access to the analytics manager on top of LoadingView.
 */
public interface ChatLinksContract extends LoadingView {
    void dismiss();

    AnalyticsManager getHandler();
}
