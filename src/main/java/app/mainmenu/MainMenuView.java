package app.mainmenu;

import androidx.appcompat.app.AppCompatActivity;

import app.base.Action;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Privacy policy screen contract: the policy shown (current or updated), its top bar and acceptance.
 */
public interface MainMenuView {

    /**
     * Notified when the menu is dismissed.
     */
    interface MenuListener {
        void onDismiss();
    }

    void setMenuListener(MenuListener menuListener);
    void setStatus(UpdateState state);
    void setView(PrivacyPolicyView view);
    void injectDependencies();
    void showLoading();
    void hideLoading();
    void setupTopBar(TopBarView topBarView, Action action);
    void openMenu();
    void openScreen(AppCompatActivity activity, Class<?> scriptClass);
    boolean isShown();
}
