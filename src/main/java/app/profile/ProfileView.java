package app.profile;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.base.Action;
import app.funds.model.Callback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface ProfileView {
   void setCommonLoadProgress(boolean visible);

   void setRefreshing(boolean visible);

   /**
    * Arguments pair up by position: previous with previousHandler, visible with handler.
    */
   void setPhotoButtons(boolean previous, boolean visible, Callback previousHandler, Callback handler);

   void setTopBar(TopBarView view, Action action, TopBarView.ActionListener actionListener);

   /**
    * The four card methods share the same visible, title, icon, subtitle order.
    */
   void showClientCard(boolean visible, String title, Drawable icon, String subtitle);

   void showDriverCard(boolean visible, String title, Drawable icon, String subtitle);

   void showPassengerCard(boolean visible, String title, Drawable icon, String subtitle);

   void showPhoto(Bitmap photo, String name, String phone, Callback handler);

   void showProfileCard(boolean visible, String title, Drawable icon, String subtitle);

   void showTitle(String title);
}
