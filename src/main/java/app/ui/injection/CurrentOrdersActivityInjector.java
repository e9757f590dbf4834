/*
 * Contract with one method that takes a CurrentOrdersActivity to inject.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public interface CurrentOrdersActivityInjector {
    void inject(CurrentOrdersActivity view);
}
