/*
 * Declares what the main screen offers callers: loading and menu state, messages, opening another
 * screen from an activity, top bar setup, refresh, and a listener for finish, back and close
 * events.
 */
package app.mainmenu2;

import app.base.Action;

import dialogs.CardAuthDialog;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface MainScreenView {

    /**
     * Three content kinds, with NONE meaning no content.
     */
    enum ContentType {
        TYPE_WEB, TYPE_APP, NONE
    }

    void showLoading();
    void hideLoading();
    void setView(ActionButtonView view);
    void setTopBar(TopBarView view, Action action);

    void showMenu();
    void showMessage(String message);
    void openScreen(androidx.appcompat.app.AppCompatActivity activity, Class screen);
    boolean isMenuOpen();

    void setNavigationListener(NavigationListener listener);

    CardAuthDialog.CardAuthDialogListener getSlideState();
    boolean isVisible();
    void refreshScreen();

    public interface NavigationListener {
        void onFinish();
        void onBack();
        void onClose();
    }
}
