package app.menu;

import analytics.AnalyticsManager;

import app.logging.Logger2;

import tellato.VtmSelector;

/**
 * Getter names do not match their return types; rely on the types.
 */
public interface MainMenuPresenter {

     void initInjection();
     void setView(MainMenuView view);
     void start();
     void stop();
     void showLoading();
     void hideLoading();
     void setCallback(MainMenuCallback callback);
     MainMenuCallback getListener();
     AnalyticsManager getNavigator();
     Logger2 getLocationProvider();
     VtmSelector getSessionManager();

     /**
      * Receives the chosen value as an int.
      */
     interface MainMenuCallback {
          void onValueSelected(int value);
     }
}
