/*
 * Builds the promo and referral code page: a code input, a list of the client's available codes
 * and a progress overlay shown while codes are checked. All code data and the chosen code live in
 * the PromotionFacade singleton; this view reads from it and writes choices back. refresh starts
 * an asynchronous reload of codes for the current client and redraws at once from the facade's
 * current data; when the reload succeeds, a chosen code missing from the new list is cleared and
 * the list, message and input are redrawn again. While a check runs, the input and the list ignore
 * taps. A tapped code becomes the selected code for kind "promo" or the linked code for kind
 * "referral".
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import io.reactivex.Completable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.PromoCodeAdapter;

import analytics.AnalyticsManager;

import app.format.ScreenUtils;

import app.promotion.PromotionFacade;

import app.logging.Logger2;

import clientinfo.ClientInfoManager;

import base.BaseView;

public class PromoCodeMenuView  extends BaseView implements ReferralEditTextView.CodeAddListener{
	private Listener listener;

	private ReferralEditTextView promoInput;
	private TextView availableMsg;
	private RecyclerView codesList;
	private ProgressBar checkProgress;
	private View checkBackground;
	private TextView title;
	/**
	 * Set to false while a check runs; the list's touch interceptor reads it to block taps.
	 */
	private boolean interactive = true;

	/**
	 * The pending codes reload; a new check disposes the old one and detaching disposes it too.
	 */
	private Disposable codesSubscription;
	private Disposable checkSubscription;
	private PromoCodeAdapter codesAdapter;

	public PromoCodeMenuView(Context context) {
		super(context);
		initViews();
	}

	private void startCodeCheck() {
		// The overlay goes up and the facade's bonus is reset before the request; disposing any
		// earlier request leaves only the newest one to finish and hide the overlay.
		showCheckProgress();
		PromotionFacade.getInstance().resetBonus();
		if (codesSubscription != null && !codesSubscription.isDisposed()) {
			codesSubscription.dispose();
		}
		codesSubscription = buildCodesRequest()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						this::onCodeCheckSuccess,
						this::onCodeCheckError
				);
	}

	/**
	 * Clears the selection when there are no codes, keeps an empty selection, and keeps a
	 * selection that matches any code ignoring case; e.g. "SPRING" stays with ["spring"] but is
	 * cleared with ["WINTER"].
	 */
	private void validateSelectedCode() {
		String selectedCode = PromotionFacade.getInstance().getCodeTitle();
		List<PromoCode> codes = PromotionFacade.getInstance().getPromoCodes();
		if (codes == null || codes.isEmpty()) {
			PromotionFacade.getInstance().setSelectedCode("");
			return;
		}

		if (selectedCode.isEmpty()) {
			return;
		}
		for (final PromoCode promoCode : codes) {
			if (promoCode == null || promoCode.getCode() == null) {
				continue;
			}

			if (promoCode.getCode().equalsIgnoreCase(selectedCode)) {
				return;
			}
		}

		PromotionFacade.getInstance().setSelectedCode("");
	}

	private void showCheckProgress() {
		this.checkProgress.setVisibility(VISIBLE);
		this.checkBackground.setVisibility(VISIBLE);
		this.promoInput.setInteractionEnabled(false);
		this.interactive = false;
	}
	private void hideCheckProgress() {
		this.checkProgress.setVisibility(GONE);
		this.checkBackground.setVisibility(GONE);
		this.promoInput.setInteractionEnabled(true);
		this.interactive = true;
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view, this, true);
		this.title = findViewById(R.id.view_title);
		this.promoInput = findViewById(R.id.payment_options_referral_edit);
		this.promoInput.setCodeAddListener(this);
		this.availableMsg = findViewById(R.id.payment_options_referral_available_msg);
		this.codesList = findViewById(R.id.payment_options_referral_codes_available);
		this.checkProgress = findViewById(R.id.code_check_wait_bar);
		this.checkBackground = findViewById(R.id.code_check_background);
		// The adapter is filled from the facade before the recycler is attached, so codes the
		// facade already holds show at once.
		initAdapter();
		initRecycler();
		updateTopMargin();
	}

	private void initAdapter() {
		codesAdapter = new PromoCodeAdapter();
		reloadCodes();
		codesAdapter.setClickListener(this::onCodeClicked);
	}

	private void initRecycler() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		this.codesList.setLayoutManager(layoutManager);
		this.codesList.setAdapter(codesAdapter);
		// Returning true while not interactive intercepts every touch, so no code can be tapped
		// during a check.
		this.codesList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				return !interactive;
			}
		});

		// Item spacing reuses the chat list's item decoration with a margin read from a dimension
		// resource.
		int margin = (int) getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
		ChatAdapter.ChatItemDecoration chatDecorator = new ChatAdapter.ChatItemDecoration(margin, 0);
		this.codesList.addItemDecoration(chatDecorator);
	}

	private void onCodeCheckSuccess() {
		// The selection is checked against the newly loaded codes before the list, message and
		// input are redrawn from the facade, and the overlay goes down after that.
		validateSelectedCode();
		reloadCodes();
		updateAvailableMessage();
		hideCheckProgress();
		this.promoInput.refresh();
	}

	private void onCodeCheckError(Throwable error) {
		// On error the overlay is removed and the list keeps the codes it showed before the check.
		hideCheckProgress();
		Logger2.getInstance().logException(error);
	}

	private void onCodeClicked(int position) {
		// An out-of-range position skips applying the code and the analytics event, but the host
		// is still told onChanged.
		if (position < PromotionFacade.getInstance().getPromoCodes().size() && position >= 0) {
			this.applyCode(position);

			sendCodeSelectedEvent();
		}

		if (this.listener != null) {
			this.listener.onChanged();
		}
	}

	private void sendCodeSelectedEvent() {
		// The bundle is empty, so the event carries only its name.
		final String ACTION = "on_code_selected";
		Bundle bundle = new Bundle();
		AnalyticsManager.getInstance().trackCustomEvent(ACTION, bundle);
	}

	private void scrollToSelectedCode() {
		int position = this.getSelectedCodePosition();
		// -1 means there is no selection or the selected code is not in the list; nothing scrolls
		// then.
		if (position > -1) {
			this.codesList.scrollToPosition(position);
		}
	}

	private void updateTopMargin() {
		int screenHeight = ScreenUtils.getScreenHeight();
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.availableMsg.getLayoutParams();
		if (mlp != null) {
			int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height);
			int bottomHeight = (int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height);
			// The message sits 1/2.5 of the space between header and bottom from the top; e.g.
			// screen 2000, header 200, bottom 300 gives 1500 / 2.5 = 600 px.
			mlp.topMargin = (int) ((screenHeight - headerHeight - bottomHeight) / 2.5);
			this.availableMsg.setLayoutParams(mlp);
			this.availableMsg.requestLayout();
		}
	}

	private void updateAvailableMessage() {
		List<PromoCode> currentCodes = PromotionFacade.getInstance().getPromoCodes();
		if (currentCodes != null && !currentCodes.isEmpty()) {
			this.availableMsg.setText(R.string.link_to_payment_option_promo_available_msg);
			this.availableMsg.setVisibility(VISIBLE);
		} else {
			this.availableMsg.setText(null);
			// INVISIBLE rather than GONE keeps the space the message takes in the layout.
			this.availableMsg.setVisibility(INVISIBLE);
		}
	}

	private void updateTitle() {
		this.title.setText(R.string.link_to_payment_option_promo_title_plurals);
		this.title.setVisibility(getContext() instanceof PaymentOptionsActivity ? GONE : VISIBLE);
	}

	private void reloadCodes() {
		List<PromoCode> currentCodes = PromotionFacade.getInstance().getPromoCodes();
		this.codesAdapter.setPromoCodes(currentCodes);
		this.codesAdapter.notifyDataSetChanged();
		// After each data change the host is told whether the list is now taller than its view.
		notifyCodesCount();
	}

	private Completable buildCodesRequest() {
		// With no client info the request completes at once, so the check still ends through
		// onCodeCheckSuccess; ignoreElement drops the loaded value because the callbacks read the
		// facade afterwards.
		ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
		if (clientInfo != null) {
			return PromotionFacade.getInstance().loadPromoCodes(clientInfo.getId()).ignoreElement();

		} else {
			return Completable.complete();
		}
	}

	private void notifyCodesCount() {
		if (this.listener != null) {
			listener.onCodesAvailabilityChanged(isListScrollable());
		}
	}

	/**
	 * Returns the index of the first code matching the selection ignoring case, skipping entries
	 * with no code, or -1 when there is none.
	 */
	private int getSelectedCodePosition() {
		String selectedCode = PromotionFacade.getInstance().getCodeTitle();
		List<PromoCode> codes = PromotionFacade.getInstance().getPromoCodes();
		if (codes == null || codes.isEmpty() || selectedCode.isEmpty()) {
			return -1;
		}

		int codesCount = codes.size();
		for (int i = 0; i < codesCount; i++) {
			PromoCode code = codes.get(i);
			if (code.getCode() == null) {
				continue;
			}

			if (code.getCode().equalsIgnoreCase(selectedCode)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public void refresh() {
		// startCodeCheck is asynchronous, so the steps after it redraw from the codes the facade
		// holds now, and onCodeCheckSuccess redraws again when the load ends.
		startCodeCheck();
		updateVisibility();
		updateAvailableMessage();
		reloadCodes();
		scrollToSelectedCode();
		updateTitle();
	}

	@Override
	public void onCodeRemoved() {
		// After a code is removed in the input, the list and message are redrawn from the facade.
		reloadCodes();
		updateAvailableMessage();
	}

	@Override
	public void onCodeApplied() {
		if (this.listener != null) {
			this.listener.onChanged();
		}
	}

	// region API

	public interface Listener {
		void onChanged();

		void onBack();

		void onCodesAvailabilityChanged(boolean canScroll);
	}

	public boolean isListScrollable() {
		// True when the list's content is taller than its visible height at the time of the call.
		return this.codesList.computeVerticalScrollRange() > this.codesList.getHeight();
	}

	/**
	 * Back is consumed only when a listener is set and this view is on top; otherwise the caller
	 * handles it.
	 */
	public boolean handleBack() {
		if (this.listener == null) {
			return false;
		}
		if (this.isOnTop()) {
			listener.onBack();
			return true;
		}

		return false;
	}

	/**
	 * Closes the code input's keyboard when the host leaves the code page; a typed code that was
	 * not applied stays in the field.
	 */
	public void close() {
		hideKeyboard(this.promoInput);
	}

	public void applyCode(int position) {
		PromotionFacade promotionFacade = PromotionFacade.getInstance();
		List<PromoCode> promoCodes = promotionFacade.getPromoCodes();
		// Positions outside the facade's code list and codes with empty text change nothing.
		if (position >= promoCodes.size() || position < 0) {
			return;
		}

		PromoCode promoCode = promoCodes.get(position);
		if (promoCode == null || TextUtils.isEmpty(promoCode.getCode())) {
			return;
		}

		// A referral code becomes the linked code and clears the selection; a promo code becomes
		// the selected code and clears the linked one; any other kind leaves the facade unchanged,
		// but the list and input below are still refreshed.
		if (promoCode.getKind().equals("referral")) {
			promotionFacade.setLinkedCode(promoCode.getCode());
			promotionFacade.clearSelectedCode();
		} else if (promoCode.getKind().equals("promo")) {
			promotionFacade.setSelectedCode(promoCode.getCode());
			promotionFacade.setLinkedCode("");
		}

		codesAdapter.notifyDataSetChanged();

		// The input is told to check its code again, then refreshed so it shows the new choice.
		promoInput.setNeedToCheckCode(true);
		promoInput.refresh();
	}

	public void updateVisibility() {
		final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
		boolean isPromoAvailable = clientInfo != null && clientInfo.isCanUsePromoCodes();
		boolean isReferralAvailable = clientInfo != null && clientInfo.isCanUseReferralCodes();
		boolean isReferralLinkAvailable = PromotionFacade.getInstance().isLinkAvailable();

		// The input shows when promo codes are allowed, or when referral codes are allowed and no
		// referral link exists; e.g. promo off, referral on, link present hides it.
		if (isPromoAvailable || (isReferralAvailable && !isReferralLinkAvailable)) {
			this.promoInput.refresh();
			this.promoInput.setVisibility(VISIBLE);
		} else {
			this.promoInput.setVisibility(GONE);
		}
	}
	// endregion

	// region Base
	@Override
	protected void onDetachedFromWindow() {
		// Both requests are disposed before detaching, so their callbacks cannot reach views of a
		// detached page.
		if (this.codesSubscription != null && !this.codesSubscription.isDisposed()) {
			this.codesSubscription.dispose();
			this.codesSubscription = null;
		}

		if (this.checkSubscription != null && !this.checkSubscription.isDisposed()) {
			this.checkSubscription.dispose();
			this.checkSubscription = null;
		}

		super.onDetachedFromWindow();
	}
	// endregion

	//region Setters and Getters
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	//endregion
}
