/*
 * Interface of four no-argument callbacks named for showing, hiding, resetting and refreshing.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

public interface MenuActionListener {

  void onShow();

  void onHide();

  void onReset();

  void onRefresh();

}
