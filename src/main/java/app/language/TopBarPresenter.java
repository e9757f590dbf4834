package app.language;

import app.base.Action;

import app.base.LoadingView;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Presenter contract for the language selection screen with its top bar.
 */
public interface TopBarPresenter extends LoadingView {
    void setCallback(Callback callback);

    void bindTopBar(TopBarView view, Action action);

    void showLanguages();

    void openScreen(androidx.appcompat.app.c_2 activity, Class screenClass);

    /**
     * Receives screen close and back-navigation events.
     */
    public interface Callback {
        void hideScreen();

        void onBack();
    }
}
