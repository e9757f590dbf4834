package app.profile;

import analytics.AnalyticsManager;
import app.base.Action;
import app.base.LoadingView;
import app.funds.model.Callback;
import auth.AuthManager;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Presenter side of the profile screen, held in UserInfoActivity's presenter field.
 */
public interface ProfileContract extends LoadingView {
   AnalyticsManager getAddress();

   AuthManager getProfile();

   void onBack();

   void onSave();

   void setListener(ProfileContract.Listener listener);

   void setTopBar(TopBarView view, Action action);

   void hideProgress();

   public interface Listener {
      void onAction(Callback handler);

      void onSelected(int position);

      void onDismiss();

      public abstract static class Defaults {
         /**
          * Bit 0 of ver replaces handler with null, e.g. ver 1 passes null and ver 0 passes
          * handler; any non-null handler2 throws UnsupportedOperationException instead.
          */
         public static void onAction(ProfileContract.Listener listener, Callback handler, int ver, Object handler2) {
            if (handler2 != null) {
               throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onHideTomMenu");
            } else {
               listener.onAction((ver & 1) != 0 ? null : handler);
            }
         }
      }
   }
}
