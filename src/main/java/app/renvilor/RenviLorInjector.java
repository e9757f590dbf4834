/*
 * Static setters that place the presenter and view into RenviLorActivity fields, overwriting
 * earlier values.
 */
package app.renvilor;

import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

public abstract class RenviLorInjector {
    public static void setPresenter(RenviLorActivity impl, RenviLorPresenter presenter) {
        impl.presenter = presenter;
    }

    public static void setView(RenviLorActivity impl, RenviLorView view) {
        impl.view = view;
    }
}
