package app.menu;

import analytics.AnalyticsManager;

import app.base.LoadingView;
import app.logging.Logger2;

import tellato.VtmSelector;

/**
 * Getter names do not match their return types; rely on the types.
 */
public interface MainMenuPresenter extends LoadingView {

     void start();
     void stop();
     void setCallback(MainMenuCallback callback);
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
