/*
 * Declares the calls a presenter makes on the card action-button screen: loading and input state,
 * button refresh and visibility, title bar setup, keyboard hiding, and result, option, alert and
 * progress dialogs that report back through the given callbacks.
 */
package app.mainmenu2;

import app.base.Action;
import app.cardweb.AddCardWebView;
import app.cardweb.CardInputSource;
import app.funds.model.Callback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface ActionButtonView {
    void setLoading(boolean loading);

    void setInputEnabled(boolean enabled);

    void refreshButtons();

    void setActionButtonState(boolean add);

    void setTitleBar(TopBarView topBarView, Action title, String titletext);

    void setVisible(boolean isActive2);

    void showResult(CardInputSource.CardInputListener callback);

    void showOptions(String title, AddCardWebView.Listener callback);

    void showAlert(String title, String message, Callback callback);

    void showDialog(String progressLabel, boolean indeterminate, Callback callback);

    void hideKeyboard();
}
