package app.referral;

import analytics.AnalyticsManager;

import app.base.LoadingView;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

/**
 * Presenter for the sharing screen; share results come back through the callback.
 */
public interface SharingPresenter extends LoadingView {
	void setCallback(Listener callback);
	void onStart();

	AnalyticsManager getProvider();
	/**
	 * Takes the start mode even though the name suggests a listener.
	 */
	void setListener(SharingActivity.StartMode startMode);

	void share();

	interface Listener {
		void onShared(String message);
	}
}
