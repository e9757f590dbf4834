/*
 * Presenter contract for the bundles history screen: it exposes analytics and the JaldaTo service,
 * tracks list or detail mode, and refreshes or hides content.
 */
package app.renvilor;

import analytics.AnalyticsManager;

import app.base.LoadingView;

import app.transport.special.JaldaToService;

public interface RenviLorPresenter extends LoadingView {
    void setCallback(RenviLorPresenter.Callback callback);

    AnalyticsManager getAnalytics();

    JaldaToService getJaldaToService();

    RenviLorMode getMode();

    void setMode(RenviLorMode mode);

    boolean isLoading();

    void refresh();

    void showList();

    void hideContent();

    public interface Callback {
        void call();
    }
}
