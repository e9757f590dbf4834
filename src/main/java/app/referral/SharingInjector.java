/*
 * Static setters that put a presenter and a view straight into fields of a SharingActivity, so
 * wiring code outside the activity can fill them.
 */
package app.referral;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public abstract class SharingInjector {
	public static void setPresenter(SharingActivity instance, SharingPresenter presenter) {
		instance.presenter = presenter;
	}

	public static void setView(SharingActivity instance, SharingView view) {
		instance.view = view;
	}
}
