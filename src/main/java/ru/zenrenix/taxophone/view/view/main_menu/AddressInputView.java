/*
 * Shows one editable address row (departure, arrival or stop) and turns edits into events on three
 * observables: text to search for as the user types, a submission on the keyboard's Done action,
 * and a clear from the delete icon or an emptied field. The view tag doubles as a flag: setTitle
 * sets it while writing text itself, so the shared text watcher can tell user typing (tag null)
 * from updates made by refresh. refresh() rebuilds the row from the inherited displayingAddress
 * and suggestedAddress fields, schedules a one-time delayed focus, and attaches the listeners
 * last. A pending focus callback is kept in two fields and cancelled when the view leaves the
 * window.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import events.AddressChangeObservable;

import events.AddressEventSubject;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.AnalyticsManager;

import geocoding.AddressSourceType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.format.ScreenUtils;

import views.CommentInputFilter;

import settings.AppSettings;

public class AddressInputView extends AddressPresentationView {
	private EditText addressInput;
	private ImageView deleteIcon;
	private ProgressBar progressBar;
	/**
	 * focusHandler and focusRunnable are set and cleared together by getFocus, onFocusDelayed and
	 * cancelFocusCallback; both null means no delayed focus request is pending.
	 */
	private Handler focusHandler;
	private Runnable focusRunnable;
	private TextWatcher addressTitleWatcher;
	/**
	 * Emits SuggestedAddress.getEmpty() when the address is cleared, either by the delete icon or
	 * by the user erasing all text.
	 */
	private AddressEventSubject<SuggestedAddress> addressClearObservable;
	private AddressEventSubject<SuggestedAddress> addressSubmitObservable;
	/**
	 * Receives the text to search for as the user types, with a "(city" fragment removed for
	 * DOUBLE_GIS suggestions.
	 */
	private AddressChangeObservable contentChangeObservable;

	public AddressInputView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Inflates into this view itself (attachToRoot true), so findViews can look up the
		// children directly; every later init step depends on those references.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);
		findViews();
		setupInputFilters();
		loadDeleteIcon();
		bindDeleteClick();
		// The observables must exist before the delete icon can be clicked, because onDeleteClick
		// emits on addressClearObservable.
		initObservables();
	}

	private void initObservables() {
		contentChangeObservable = AddressChangeObservable.create();
		addressSubmitObservable = AddressEventSubject.create();
		addressClearObservable = AddressEventSubject.create();
	}

	private void findViews() {
		addressInput = findViewById(R.id.address_name);
		// labelView, subtitleView, iconView and rootView are inherited fields, filled here from
		// this layout.
		labelView = findViewById(R.id.address_name_sup);
		subtitleView = findViewById(R.id.address_name_sub);
		iconView = findViewById(R.id.address_icon);
		progressBar = findViewById(R.id.progress_icon);
		deleteIcon = findViewById(R.id.icon_delete_address);
		rootView = findViewById(R.id.root_view);

	}

	@Override
	public void refresh() {
		// Order matters: updateAddressDisplay writes the title before attachTextListeners runs, so
		// on the first refresh no watcher sees it, and on later refreshes setTitle's tag keeps
		// that write from counting as user input.
		refreshSubtitle();
		updateAddressDisplay();
		getFocus();
		updateIcon();
		attachTextListeners();
	}

	@Override
	protected void updateBackground() {
		// isEdited chooses between the active and the disabled background.
		if (isEdited){
			rootView.setBackgroundResource(R.drawable.edited_address_background);
		}else{
			rootView.setBackgroundResource(R.drawable.edited_address_background_disabled);
		}
	}

	public void moveCursorToEnd() {
		addressInput.setSelection(addressInput.getText().length());
	}

	public AddressEventSubject<SuggestedAddress> getAddressClearObservable() {
		return addressClearObservable;
	}

	public AddressEventSubject<SuggestedAddress> getAddressSubmitObservable() {
		return addressSubmitObservable;
	}

	@Override
	public String getAddressTitle() {
		// Trimmed, so a field holding only spaces gives an empty title.
		return addressInput.getText().toString().trim();
	}

	public AddressChangeObservable getContentChangeObservable() {
		return contentChangeObservable;
	}

	public void getFocus() {
		// Schedules at most one pending focus request, and only while needsFocus is set; a second
		// refresh inside the 500 ms window does nothing.
		if (focusHandler == null && focusRunnable == null && needsFocus) {
			focusHandler = new Handler();
			focusRunnable = this::onFocusDelayed;
			focusHandler.postDelayed(focusRunnable, 500);
		}
	}

	protected void updateIcon() {
		// With NONE the icon is left as it was; departure and arrival icons get micro_margin
		// padding on all sides, while STOP resets the padding to 0.
		if (addressType != AddressType.NONE) {
			Drawable addressIcon = null;
			int padding = 0;
			switch (addressType) {
				case DEPARTURE:
					addressIcon = BitmapUtils.getDrawable(R.drawable.ic_departure);

					padding = (int) getResources().getDimension(R.dimen.micro_margin);
					break;
				case ARRIVAL:
					addressIcon = BitmapUtils.getDrawable(R.drawable.ic_arrival);

					padding = (int) getResources().getDimension(R.dimen.micro_margin);
					break;
				case STOP:
					addressIcon = BitmapUtils.getDrawable(R.drawable.ic_stop);
					break;
			}

			if (addressIcon != null) {
				iconView.setImageDrawable(addressIcon);
				iconView.setPadding(padding, padding, padding, padding);
			}
		}
	}

	private void bindDeleteClick() {
		deleteIcon.setOnClickListener(this::onDeleteClick);
	}

	/**
	 * Called on every refresh; the text watcher is added only once and reused afterwards.
	 */
	private void attachTextListeners() {
		if (addressTitleWatcher == null) {
			addressTitleWatcher = getAddressTitleWatcher();
			addressInput.addTextChangedListener(addressTitleWatcher);
		}
		// Unlike the watcher, the editor action listener is replaced with a new one on every call.
		addressInput.setOnEditorActionListener(getOnEditorActionListener());
	}

	public void setDeleteVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden icon takes no space in the row.
		int visibility = visible ? View.VISIBLE : View.GONE;
		deleteIcon.setVisibility(visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes a still-pending delayed focus so that onFocusDelayed never runs on a detached
		// view.
		cancelFocusCallback();
		super.onDetachedFromWindow();
	}

	private boolean isTagEmpty() {
		// A null tag means the current text change comes from the user; setTitle sets a tag around
		// its own writes.
		return getTag() == null;
	}

	/**
	 * Counts the view as visible only if it and its ancestors are shown and its on-screen
	 * rectangle overlaps the full screen bounds from ScreenUtils.
	 */
	private boolean isVisibleOnScreen(View view) {
		if (view == null) {
			return false;
		}

		if (!view.isShown()) {
			return false;
		}

		final Rect actualPosition = new Rect();
		view.getGlobalVisibleRect(actualPosition);
		final Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
		return actualPosition.intersect(screen);
	}

	private void onDeleteClick(View view) {
		// The clear event goes out before the fields are reset; setTitle(null) then runs with the
		// tag set, and because suggestedAddress is already null the watcher's non-user branch
		// emits nothing, so the click sends only this one event.
		addressClearObservable.emit(SuggestedAddress.getEmpty());

		displayingAddress = null;
		suggestedAddress = null;
		setTitle(null);
		setSubtitle(null);
		refreshSubtitle();

		AnalyticsManager.getInstance().trackCustomEvent("on_address_remove_by_x", new Bundle());
	}

	private TextWatcher getAddressTitleWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				// Runs for every change, including setTitle's own writes, because it does not
				// check the tag.
				AppSettings.getInstance().onAddressEditStarted();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String newAddress = editable.toString();
				// User edit: forward the text for search, then bring the delete icon, subtitle and
				// label in line with it.
				if (isTagEmpty()) {
					if (suggestedAddress != null
						&& suggestedAddress.getGeocodingType().equals(AddressSourceType.GeocodingType.DOUBLE_GIS) &&
						newAddress.contains("(" + suggestedAddress.getCity())) {
						// drop the "(city" fragment before searching
						String[] words = newAddress.split("\\(" + suggestedAddress.getCity());
						// Example: with city Moscow and text "Lenina 5 (Moscow", the split gives
						// ["Lenina 5 "], which is joined back into "Lenina 5 ".
						contentChangeObservable.emit(TextUtils.join(" ", words));
					} else {
						contentChangeObservable.emit(newAddress);
					}

					// Erasing the text also hides a stale subtitle left over from the address
					// chosen earlier.
					if (TextUtils.isEmpty(newAddress) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
						subtitleView.setText(null);
						subtitleView.setVisibility(INVISIBLE);
					}

					setDeleteVisible(!TextUtils.isEmpty(newAddress));
					AppSettings.getInstance().setEnteredAddress(newAddress);

					// An empty field counts as clearing the address, the same event the delete
					// icon sends.
					if (TextUtils.isEmpty(newAddress)) {
						addressClearObservable.emit(SuggestedAddress.getEmpty());
						clearSubtitle();
					} else {
						setSubtitleLabel();
					}

				} else {
					// Write made by setTitle: the text is forwarded only for street addresses
					// still waiting for a house number, so the house search keeps running after
					// the title is filled in.
					boolean isTitleEnabledForFreeTextEntry = suggestedAddress != null
						&& suggestedAddress.isStreetAddress()
						&&
						suggestedAddress.isNeedToSearchHouses();
					if (isTitleEnabledForFreeTextEntry) {
						if (suggestedAddress.getGeocodingType().equals(AddressSourceType.GeocodingType.DOUBLE_GIS)) {
							contentChangeObservable.emit(addressInput.getText().toString());
						} else {
							contentChangeObservable.emit(newAddress);
						}
					}
				}
			}
		};
	}

	private TextView.OnEditorActionListener getOnEditorActionListener() {
		return (TextView v, int actionId, KeyEvent event) -> onEditorAction(v, actionId, event);
	}

	private void clearSubtitle() {
		labelView.setText(null);
	}

	private void loadDeleteIcon() {
		deleteIcon.setImageDrawable(
			BitmapUtils.getColoredDrawable(R.drawable.ic_delete_addr, R.color.auth_view_toolbar_action_color,
				R.color.attrs_divider_color));
	}

	private void setupInputFilters() {
		// The layout's existing filters are kept and CommentInputFilter is appended to them,
		// because setFilters replaces the whole array.
		ArrayList<InputFilter> currentFilters = new ArrayList<>(Arrays.asList(addressInput.getFilters()));
		CommentInputFilter filter = new CommentInputFilter();
		currentFilters.add(filter);
		InputFilter[] filters = new InputFilter[currentFilters.size()];
		currentFilters.toArray(filters);
		addressInput.setFilters(filters);
	}

	private void refreshSubtitle() {
		// The label is set when either address is present and cleared only when both are null.
		if (displayingAddress != null || suggestedAddress != null) {
			setSubtitleLabel();
		} else {
			clearSubtitle();
		}
	}

	private void setSubtitleLabel() {
		// The label names the row's role: in delivery mode the departure row gets the delivery
		// label, and stops take their text from getStopTypeString.
		if (addressType == AddressType.DEPARTURE) {
			labelView.setText(isDeliveryMode() ? R.string.delivery_addr_label : R.string.departure_address_label);
		} else if (addressType == AddressType.ARRIVAL) {
			labelView.setText(R.string.arrival_address_label);
		} else if (addressType == AddressType.STOP) {
			labelView.setText(getStopTypeString());
		} else {
			labelView.setText(null);
		}
	}

	private void cancelFocusCallback() {
		if (focusHandler != null && focusRunnable != null) {
			// Removes the pending callback and clears both fields, so a later getFocus can
			// schedule again.
			focusHandler.removeCallbacks(focusRunnable);
			focusHandler = null;
			focusRunnable = null;
		}
	}

	private void onFocusDelayed() {
		// The pending-request fields are cleared first so a later getFocus can schedule again; if
		// the view is off screen, needsFocus stays true and the next refresh retries, and after a
		// successful focus (cursor at the end, keyboard shown) needsFocus is turned off so this
		// happens once.
		focusHandler = null;
		focusRunnable = null;
		if (isVisibleOnScreen(this) && needsFocus) {
			if (addressInput != null) {
				addressInput.requestFocus();
				addressInput.setSelection(addressInput.getText().length());

				showKeyboard();

				needsFocus = false;
			}
		}
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// On Done, displayingAddress takes priority over the typed text; otherwise the trimmed
		// text is sent, or an empty SuggestedAddress when the field is blank. Every path returns
		// false, leaving the action unconsumed.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (displayingAddress != null) {
				addressSubmitObservable.emit(toSuggestedAddress(displayingAddress));
			} else {
				if (!TextUtils.isEmpty(addressInput.getText())) {
					String address = addressInput.getText().toString().trim();
					addressSubmitObservable.emit(new SuggestedAddress(address));
				} else {
					if (getAddressTitle() == null || getAddressTitle().isEmpty()) {
						addressSubmitObservable.emit(new SuggestedAddress(""));
						return false;
					}

					String address = getAddressTitle().trim();
					addressSubmitObservable.emit(new SuggestedAddress(address));
				}
			}
		}

		return false;
	}

	private void setTitle(String title) {
		// setText notifies the text watcher synchronously, so the tag is set only for the duration
		// of this write, and isTagEmpty reports the change as not made by the user.
		setTag("TAG_NON_USER_EDITING");
		addressInput.setText(title);
		setTag(null);
	}

	private void updateAddressDisplay() {
		if (addressType == AddressType.DEPARTURE) {
			// The hint depends on the row type; STOP reuses the arrival hint, and NONE leaves the
			// hint unchanged.
			addressInput.setHint(isDeliveryMode() ? R.string.delivery_addr_label : R.string.departure_address_lable);
		} else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
			addressInput.setHint(R.string.arrival_address_lable);
		}

		// suggestedAddress wins over displayingAddress when both are set.
		if (suggestedAddress != null) {
			// When a street still needs a house number and has none, ", " is appended unless the
			// title already contains it, e.g. "Lenina street" becomes "Lenina street, ", ready for
			// the house to be typed.
			String addressTitle = suggestedAddress.isNeedToSearchHouses() && TextUtils.isEmpty(suggestedAddress.getHouse()) &&
				!suggestedAddress.getTitle().contains(", ") ? suggestedAddress.getTitle() + ", " : suggestedAddress.getTitle();
			setTitle(addressTitle);
			setDeleteVisible(!TextUtils.isEmpty(suggestedAddress.getTitle()));
			subtitleView.setText(suggestedAddress.getSubtitle());
			subtitleView.setVisibility(!TextUtils.isEmpty(suggestedAddress.getSubtitle()) ? VISIBLE : INVISIBLE);
		} else if (displayingAddress != null) {
			setTitle(displayingAddress.getTitle());
			setDeleteVisible(!TextUtils.isEmpty(displayingAddress.getTitle()));
			subtitleView.setText(displayingAddress.getSubtitle());
			subtitleView.setVisibility(!TextUtils.isEmpty(displayingAddress.getSubtitle()) ? VISIBLE : INVISIBLE);
		} else {
			setTitle(null);
			setDeleteVisible(false);
			subtitleView.setText(null);
		}
	}

	public void setLoading(boolean isLoading) {
		// The progress spinner and the type icon are toggled against each other, so only one of
		// them is visible.
		if (isLoading) {
			iconView.setVisibility(INVISIBLE);
			progressBar.setVisibility(VISIBLE);
		} else {
			progressBar.setVisibility(INVISIBLE);
			iconView.setVisibility(VISIBLE);
		}
	}
}
