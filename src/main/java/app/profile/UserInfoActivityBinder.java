/*
 * Assigns a UserInfoActivity's profile view and presenter fields directly, one per static method.
 */
package app.profile;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public abstract class UserInfoActivityBinder {
   public static void setView(UserInfoActivity screen, ProfileView view) {
      screen.view = view;
   }

   public static void setPresenter(UserInfoActivity screen, ProfileContract presenter) {
      screen.presenter = presenter;
   }
}
