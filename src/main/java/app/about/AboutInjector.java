package app.about;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

/**
 * Static setters that inject the presenter and view into an AboutActivity's fields.
 */
public abstract class AboutInjector {

    public static void setPresenter(AboutActivity activity, AboutPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AboutActivity activity, AboutContract view) {
        activity.view = view;
    }
}
