/*
 * Assigns a presenter and a view straight into an AddCardActivity's fields through static calls,
 * holding no state itself.
 */
package app.mainmenu2;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

public abstract class AddCardActivityFieldSetter {
    public static void setPresenter(AddCardActivity target, MainScreenView presenter) {
        target.presenter = presenter;
    }

    public static void setView(AddCardActivity target, ActionButtonView view) {
        target.view = view;
    }
}
