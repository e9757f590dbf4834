/*
 * Presenter contract for the language screen: it binds the top bar, toggles loading, fills a
 * TopBarListView, saves the chosen language and opens other screens, and reports finish or back
 * through Callback.
 */
package app.language;

import androidx.appcompat.app.AppCompatActivity;

import app.base.Action;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface TopBarPresenter {
    void setCallback(Callback callback);

    void bindTopBar(TopBarView view, Action action);

    void showLoading();

    void hideLoading();

    void showData(TopBarListView view);

    void saveSelectedLanguage();

    void openScreen(AppCompatActivity activity, Class<?> screenClass);

    public interface Callback {
        void onDone();

        void onBack();
    }
}
