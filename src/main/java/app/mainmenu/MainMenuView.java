package app.mainmenu;

import app.base.Action;
import app.base.LoadingView;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Main menu screen contract; adds menu and top bar control to loading states.
 */
public interface MainMenuView extends LoadingView {

    /**
     * Notified when the menu is dismissed.
     */
    interface MenuListener {
        void onDismiss();
    }

    void setStatus(UpdateState state);
    void setupTopBar(TopBarView topBarView, Action action);
    void openMenu();
    void openScreen(androidx.appcompat.app.c_2 activity, Class scriptClass);
    boolean isShown();
    void setMenuListener(MenuListener menuListener);
}
