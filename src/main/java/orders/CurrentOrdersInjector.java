/*
 * Static setters that assign a presenter and a view directly to fields of a CurrentOrdersActivity,
 * so wiring code outside the activity can supply both.
 */
package orders;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public abstract class CurrentOrdersInjector {
	public static void setPresenter(CurrentOrdersActivity instance, CurrentOrdersPresenter presenter) {
		instance.presenter = presenter;
	}

	public static void setView(CurrentOrdersActivity instance, CurrentOrdersView view) {
		instance.view = view;
	}
}
