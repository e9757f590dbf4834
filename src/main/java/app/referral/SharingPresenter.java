/*
 * Contract for the sharing screen's presenter. It is given a SharingView, a start mode and a
 * Listener, and passes a message string to the Listener's onShared.
 */
package app.referral;

import analytics.AnalyticsManager;


import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingPresenter {
	void showLoading();
	void hideLoading();
	void setView(SharingView view);
	void inject();
	void setCallback(Listener callback);
	void onStart();

	AnalyticsManager getAnalyticsManager();
	void setStartMode(SharingActivity.StartMode startMode);

	void share();

	interface Listener {
		void onShared(String message);
	}
}
