package guides;

import app.guides.GuidesContract;
import app.guides.GuidesViewContract;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

/**
 * Static setters that inject the presenter and view into a GuidesActivity's fields.
 */
public abstract class GuidesInjector {

    public static void injectPresenter(GuidesActivity activity, GuidesContract presenter) {
        activity.presenter = presenter;
    }

    public static void injectInteractor(GuidesActivity activity, GuidesViewContract view) {
        activity.view = view;
    }
}
