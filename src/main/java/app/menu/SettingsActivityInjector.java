/*
 * Sets a SettingsActivity's presenter and view. Because that activity lives in another package,
 * both fields must be public.
 */
package app.menu;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

public abstract class SettingsActivityInjector {

    public static void injectPresenter(SettingsActivity activity, MainMenuPresenter presenter){
        activity.presenter = presenter;
    }

    public static void injectView(SettingsActivity activity, MainMenuView view){
        activity.view = view;
    }

}
