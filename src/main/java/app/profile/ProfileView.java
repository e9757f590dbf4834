package app.profile;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.base.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The profile screen's view: photo, name and rating, the counters (trips, bonuses, invites,
 * friends' bonuses) and the links to the balance history and the promo page.
 */
public interface ProfileView {
   void bindLinks(boolean showBalance, boolean showBonus, Function0<Unit> balanceClickHandler, Function0<Unit> bonusClickHandler);

   void bindProfile(Bitmap photo, String name, String rating, Function0<Unit> clickHandler);

   void setCommonLoadProgress(boolean visible);

   void showLoading(boolean visible);

   void showBonuses(boolean visible, String title, Drawable iconDrawable, String value);

   void showTrips(boolean visible, String title, Drawable iconDrawable, String value);

   void showInvite(boolean visible, String title, Drawable iconDrawable, String value);

   void showFriendsBonuses(boolean visible, String title, Drawable iconDrawable, String value);

   void showError(String errorMessage);

   void configureTopBar(TopBarView topBarView, Action backAction, TopBarView.ActionListener actionListener);
}
