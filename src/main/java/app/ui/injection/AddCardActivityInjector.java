/*
 * Single-method contract for filling an AddCardActivity, built by AddCardActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

public interface AddCardActivityInjector {
    void inject(AddCardActivity view);
}
