package app.mainmenu;

import android.text.Spanned;

import app.base.Action;

import app.funds.model.Callback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Privacy policy screen: top bar and formatted text, optionally with an action callback.
 */
public interface PrivacyPolicyView {
    void showTopBar(TopBarView topBarView, Action action, String title, boolean withProgress);
    void showText(Spanned text);
    void showTextWithAction(Spanned text, Callback callback);
}
