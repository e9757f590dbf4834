package app.profile;

import analytics.AnalyticsManager;
import app.base.Action;
import auth.AuthManager;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The profile screen's logic: loads the user's data into the view, logs out and opens the account
 * deletion.
 */
public interface ProfileContract {
   AuthManager getAuthManager();

   void setView(ProfileView view);

   void start();

   void bindTopBar(TopBarView topBarView, Action action);

   void clearDisposables();

   void setListener(ProfileContract.Listener listener);

   AnalyticsManager getAnalytics();

   void onDestroy();

   void onLogoutClicked();

   void deleteAccount();

   /**
    * The activity's part: the top menu (log out, delete account) and messages.
    */
   public interface Listener {
      void onClose();

      void onError(int messageId);
   }
}
