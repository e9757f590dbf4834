/*
 * Contract for the current-orders screen presenter. It exposes the order, crew-type,
 * special-transport and analytics sources and switches between the CurrentOrdersTab values. It
 * reports loading progress and data changes to one Listener given through setListener.
 */
package orders;

import analytics.AnalyticsManager;

import androidx.annotation.NonNull;

import app.base.LoadingView;

import app.order.OrderProvider;

import app.tracking.CrewTypesCache;

import app.transport.special.JaldaToService;

public interface CurrentOrdersPresenter extends LoadingView {
	OrderProvider getOrders();
	CrewTypesCache getCrewTypes();
	JaldaToService getSpTransport();
	AnalyticsManager getAnalytics();

	String getTitle();
	void reset();

	void selectTab(CurrentOrdersTab tab);

	void setListener(Listener listener);

	/**
	 * Callbacks for the start, success and failure of loading, for data changes, retries and
	 * finishing. isActive lets the presenter query the listener.
	 */
	interface Listener {
		void onLoadStarted();
		void onLoadSucceeded();
		boolean onLoadFailed(@NonNull Throwable error);
		boolean isActive();
		void onFinish();
		void onDataChanged();
		void onRetry();
	}

	void stop();
}
