/*
 * Abstract BaseView for menus that adds two operations each subclass must supply: turning an
 * active state on or off and reloading its content.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import base.BaseView;

public abstract class ActivatableMenuView extends BaseView {

  public ActivatableMenuView(Context context) {
    super(context);
  }

  public ActivatableMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public abstract void setActive(boolean flag);

  public abstract void reload();

}
