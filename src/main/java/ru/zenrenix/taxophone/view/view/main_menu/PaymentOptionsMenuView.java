/*
 * Builds the payment options menu page: a payment options list, a client type switcher and a
 * loading overlay, all relaying their events to one MenuListener set by the host.
 * loadPaymentOptions tells the host a load started, puts the list in its balance progress state
 * and requests options from ClientInfoManager on the IO scheduler. Success and failure both end in
 * onPaymentOptionsLoaded on the main thread, which tells the host and refreshes the list. The one
 * pending request is the only asynchronous state; it is replaced on each load and disposed on
 * detach. refresh redraws the title, list and switcher from ClientInfoManager's current data.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.map.model.ReturnScreen;

import io.reactivex.Single;

import io.reactivex.disposables.Disposable;

import java.util.List;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

import clientinfo.ClientInfoManager;

public class PaymentOptionsMenuView extends ActivatableMenuView implements PaymentOptionsListView.PaymentOptionsListener, ReferralEditTextView.StatusListener, ClientTypeHorizontalListView.Listener {
	private PaymentOptionsListView paymentOptionsList;
	private TextView title;
	private MenuListener listener;
	private ClientTypeHorizontalListView clientTypeButton;

	private View whiteFlap;
	private ProgressBar progressBar;

	/**
	 * The pending payment options request; there is at most one, since cancelRequest runs before
	 * each new subscription and on detach.
	 */
	private Disposable subscription;

	public PaymentOptionsMenuView(Context context) {
		super(context);
		setUp();
	}

	private void cancelRequest() {
		// The field is set to null only when a live request is disposed; a finished subscription
		// stays referenced until the next load replaces it.
		if (this.subscription != null && !this.subscription.isDisposed()) {
			this.subscription.dispose();
			this.subscription = null;
		}
	}

	private void setUp() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);
		findViews();
		initClientTypeButton();
		initPaymentOptionsList();
	}

	private void findViews() {
		this.title = findViewById(R.id.view_title);
		this.clientTypeButton = findViewById(R.id.client_type_button);
		this.paymentOptionsList = findViewById(R.id.payment_options_list);
		this.paymentOptionsList.setViewState(ReturnScreen.MAIN_SCREEN);

		this.whiteFlap = findViewById(R.id.white_flap);
		this.progressBar = findViewById(R.id.load_progress);
	}

	/**
	 * Runs on the main thread for success and, with null, for failure: the host is told first,
	 * then the list view is asked to refresh itself.
	 */
	private void onPaymentOptionsLoaded(List<ClientInfo.EPaymentType> payments) {
		if (this.listener != null) {
			this.listener.onOptionsRefreshed();
		}
		this.paymentOptionsList.onResumeRefresh();
	}

	private void onPaymentOptionsFailed(Throwable throwable) {
		// A failure is logged and then takes the success path, so the host and the list leave
		// their loading state either way.
		Logger2.getInstance().logException(throwable);
		onPaymentOptionsLoaded(null);
	}

	private void initClientTypeButton() {
		this.clientTypeButton.setSelectable(true);
		this.clientTypeButton.setListener(this);
	}

	private void initPaymentOptionsList() {
		this.paymentOptionsList.setViewState(ReturnScreen.MAIN_SCREEN);
		this.paymentOptionsList.setListener(this);
	}

	private void updateTitle() {
		this.title.setText(R.string.nav_item_payments_methods);
		// The title is hidden when this menu sits inside PaymentOptionsActivity and shown in any
		// other context.
		this.title.setVisibility(getContext() instanceof PaymentOptionsActivity ? GONE : VISIBLE);
	}

	/**
	 * True only when client info exists and ClientInfoManager reports at least two client types;
	 * e.g. one type gives false, which hides the switcher in refresh.
	 */
	public boolean hasMultiplePaymentOptions() {
		final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
		if (clientInfo == null) {
			return false;
		}

		final List<?> availablePaymentOptions = ClientInfoManager.getInstance().getClientTypes();
		if (availablePaymentOptions == null) {
			return false;
		}

		return availablePaymentOptions.size() > 1;
	}

	private void setClientTypeButtonVisibility(boolean visibility) {
		this.clientTypeButton.setVisibility(visibility ? VISIBLE : GONE);
	}


	// region API
	public interface MenuListener {
		void onPaymentOptionsUpdated();

		void onEntityRefillRequested();

		void onRefillRequested();

		void onBonusOpened();

		void onTouchStarted();

		void onOptionsRefreshed();

		void onLoadStart();

		void onClientChanged();

		void onAuthorizationPath(String path);

		void onFamilyEditRequested();

		void onCodesOpened();

		void onScrollPositionChanged(boolean up, boolean down);

		void onTouchEnded();
	}

	@Override
	public void refresh() {
		// The switcher's content is refreshed before its visibility is decided from the current
		// client types.
		updateTitle();
		this.paymentOptionsList.updateView();
		this.clientTypeButton.refresh();
		setClientTypeButtonVisibility(hasMultiplePaymentOptions());
	}

	public void reset() {
		// Reset passes on to the list's onCardAddStarted.
		this.paymentOptionsList.onCardAddStarted();
	}

	// endregion

	// region PaymentOptionsListView.PaymentOptionsListener
	@Override
	public void onRefillRequested() {
		// Each list callback is relayed to the host listener when one is set; with no listener it
		// is dropped.
		if (this.listener != null) {
			this.listener.onRefillRequested();
		}
	}

	@Override
	public void onEntityRefillRequested() {
		if (this.listener != null) {
			this.listener.onEntityRefillRequested();
		}
	}

	@Override
	public void onTouchStarted() {
		if (this.listener != null) {
			this.listener.onTouchStarted();
		}
	}

	@Override
	public void onTouchEnded() {
		if (this.listener != null) {
			this.listener.onTouchEnded();
		}
	}

	@Override
	public void onScrollPositionChanged(boolean canScrollUp, boolean canScrollDown) {
		if (this.listener != null) {
			this.listener.onScrollPositionChanged(canScrollUp, canScrollDown);
		}
	}

	/**
	 * Payment type and cash changes are not relayed from this page.
	 */
	@Override
	public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType type) {

	}

	@Override
	public void onFinishOrderCashChanged() {

	}

	@Override
	public void onAuthorizationPath(String path) {
		if (this.listener != null) {
			this.listener.onAuthorizationPath(path);
		}
	}

	@Override
	public void onBonusOpened() {
		if (this.listener != null) {
			this.listener.onBonusOpened();
		}
	}

	@Override
	public void onCodesOpened() {
		if (this.listener != null) {
			this.listener.onCodesOpened();
		}
	}

	@Override
	public void onPaymentOptionsUpdated() {
		if (this.listener != null) {
			this.listener.onPaymentOptionsUpdated();
		}
	}

	@Override
	public void onFamilyEditRequested() {
		if (this.listener != null) {
			this.listener.onFamilyEditRequested();
		}
	}

	// endregion

	// region ReferralEditTextView.StatusListener
	@Override
	public void onStatusUpdated() {
		// A referral status update reaches the host as a payment options update.
		if (this.listener != null) {
			this.listener.onPaymentOptionsUpdated();
		}
	}
	// endregion

	// region ClientTypeHorizontalListView.Listener
	@Override
	public void onClientChanged() {
		// The page refreshes first, so the list and switcher already match the new client when the
		// host is told.
		refresh();

		if (this.listener != null) {
			this.listener.onClientChanged();
		}
	}
	// endregion

	// region Base methods
	@Override
	protected void onDetachedFromWindow() {
		// The pending load is cancelled before detaching, so its result cannot reach views of a
		// detached page.
		cancelRequest();
		super.onDetachedFromWindow();
	}

	@Override
	public void reload() {
		if (this.clientTypeButton != null) {
			// Reload disposes the client type switcher.
			this.clientTypeButton.dispose();
		}
	}
	// endregion Base methods

	// region Getters and setters
	public boolean isListReady() {
		// Readiness is taken from the list's isPaymentTypeChanged flag.
		return this.paymentOptionsList.isPaymentTypeChanged();
	}

	public void loadPaymentOptions() {
		if (this.listener != null) {
			this.listener.onLoadStart();
		}

		this.paymentOptionsList.showBalanceProgressState();
		// Network work runs on the IO scheduler and results come back on the main thread, because
		// onPaymentOptionsLoaded touches views; an error is logged and ends the load the same way,
		// so the balance progress state does not stay.
		final Single<List<ClientInfo.EPaymentType>> paymentOptions = ClientInfoManager.getInstance().loadPaymentOptions();
		// The old request is disposed just before the new subscription, so only the latest load
		// can call back.
		cancelRequest();
		this.subscription = paymentOptions
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onPaymentOptionsLoaded, this::onPaymentOptionsFailed);
	}

	@Override
	public void setActive(boolean active) {
		this.paymentOptionsList.setActive(active);
	}

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void setLoadingState(boolean loading) {
		// The progress bar and the white flap are always shown or hidden together.
		this.progressBar.setVisibility(loading ? VISIBLE : GONE);
		this.whiteFlap.setVisibility(loading ? VISIBLE : GONE);
	}
	// endregion
}
