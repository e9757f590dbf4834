/*
 * Contract for the main menu presenter. It receives a MainMenuView and a MainMenuCallback, has
 * start, stop and loading hooks, and exposes its analytics, logger and VtmSelector.
 */
package app.menu;

import analytics.AnalyticsManager;

import app.logging.Logger2;

import tellato.VtmSelector;

public interface MainMenuPresenter {

     void initInjection();
     void setView(MainMenuView view);
     void start();
     void stop();
     void showLoading();
     void hideLoading();
     void setCallback(MainMenuCallback callback);
     MainMenuCallback getListener();
     AnalyticsManager getAnalytics();
     Logger2 getLogger();
     VtmSelector getVtmSelector();

     interface MainMenuCallback {
          void onValueSelected(int value);
     }
}
