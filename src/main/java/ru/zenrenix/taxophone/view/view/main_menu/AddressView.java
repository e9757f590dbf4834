/*
 * Renders one row of an address form for an order: the departure, a stop, the arrival, or a
 * suggested address in a list. The owner picks the row's kind with setDisplayingType, sets the
 * arrival index or suggested address and the click listeners, and adds the row. Content is built
 * only while the view is attached, on attach and on each later updateContent call. Each update
 * reads the current departure and destinations from the OrderProvider singleton and the selected
 * crew type from CrewTypesCache. It then fills the titles, icon, dividers, entrance fields, stops
 * label and add and delete buttons, changing margins, widths and ConstraintSet connections on the
 * inflated layout.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.format.LocaleUtils;
import app.map.model.AddressKind;
import app.map.model.DisplayingAddress;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import app.transport.special.JaldaToService;

import base.BaseView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A BaseView whose child views come from layout_address_view. Every view field below is bound once
 * in initViews during construction, before any setter can run, while the configuration fields keep
 * their defaults until the owner sets them.
 */
public class AddressView extends BaseView {

    /**
     * Chooses how the row fits its parent. LIST ends the title and subtitle at the layout's end
     * with a small margin and gives the icon a small start margin. USUAL ends the texts at the
     * icons barrier and uses a wider icon margin.
     */
    @Keep
    public enum DisplayType {
        LIST,
        USUAL
    }

    private ConstraintLayout rootLayout;
    private View addressClickableArea;
    private View entranceClickableArea;
    private TextView titleHolder;
    private TextView addressTitle;
    private TextView addressSubtitle;
    private TextView entranceNumber;
    private ImageView addressIcon;
    private View departureTitleDivider;
    private View entranceSeparator;
    private TextView entranceLabel;
    private TextView stopsLabel;
    private ImageView deleteAddressIcon;
    private TextView addAddressButton;
    private ProgressBar progressIcon;
    /**
     * Data for a SUGGESTED row. When it is null, that row's titles and icon are left as they were.
     */
    private DisplayingAddress suggestedAddress;
    /**
     * Index into the uncreated order's destinations, used by STOP and ARRIVAL rows; index 0 also
     * hides the delete icon.
     */
    private int arrivalIndex = 0;
    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Kind of row. While null, every per-kind step is skipped, and an update only clears
     * entranceNumber, sets the label margin and stops label, and applies the plain background.
     */
    @Nullable
    private AddressKind displayingType;

    /**
     * Icon size presets for setImageSize. SMALL adds padding inside the icon, while LARGE and
     * NORMAL have none.
     */
    @Keep
    private enum  ImageSize {SMALL, NORMAL, LARGE};

    /**
     * Both constructors inflate and bind the layout at once, so the setters below can reach their
     * views right after construction.
     */
    @SuppressWarnings("unused")
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    @SuppressWarnings("unused")
    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The icon margin and the title end constraints depend on displayType. They are read here, so
     * a setDisplayType call made after attachment takes effect only on the next attach. The texts
     * are filled here too: the rows' owners set a row up and add it without filling it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These two run before updateContent because its later steps, such as resetConstraints,
        // may change the same end connections again.
        updateIconMargin();
        updateTextConstraints();
        updateContent();
    }

    /**
     * Stored only; the row reads it on the next updateContent.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    /**
     * The delete icon is only visible for rows with arrivalIndex above 0, so the listener fires
     * only there.
     */
    public void setDeleteAddressClickListener(OnClickListener listener) {
        deleteAddressIcon.setOnClickListener(listener);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Stored only; nothing is redrawn until updateContent runs or the view is attached again.
     */
    public void setDisplayingType(@Nullable AddressKind displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * The spinner and the address icon share one slot and swap places. INVISIBLE keeps each view's
     * space in the layout, so the slot keeps its size.
     */
    public void setLoadingIndicator(boolean isLoading){
        if(isLoading) {
            progressIcon.setVisibility(View.VISIBLE);
            addressIcon.setVisibility(View.INVISIBLE);
        } else {
            progressIcon.setVisibility(View.INVISIBLE);
            addressIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setOnAddAddressClickListener(OnClickListener listener){
        addAddressButton.setOnClickListener(listener);
    }

    /**
     * Covers the address text area; the entrance part has its own clickable area and listener
     * below.
     */
    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickableArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    public void setSuggestedDisplayingAddress(DisplayingAddress suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }

    /**
     * Does nothing while detached; onAttachedToWindow calls it again, so data set before attaching
     * is still shown. The order of steps matters. updateIconAndDividers sets entranceLabel's text
     * before updateEntranceVisibility shows or hides it. updateAddButton sets the add button's
     * visibility before its own last step, updateDeleteButtonMargin, reads it.
     */
    @Override
    protected void updateContent() {
        if (isAttachedToWindow()) {
            updateTitles();
            updateIconAndDividers();
            updateEntranceVisibility();
            updateAdditionalInfo();
            updateLabelMargin();
            updateStopsLabel();
            updateAddButton();
            updateEntranceLayout();

            // Only suggestion rows get touch feedback from the theme; every other kind, and a null
            // kind, gets plain white.
            if (displayingType == AddressKind.SUGGESTED) {
                applySelectableBackground();
            } else {
                applyPlainBackground();
            }
        }
    }

    /**
     * resolveAttribute with resolveRefs true follows the theme reference, so value.resourceId
     * names the drawable resource to apply.
     */
    public void applySelectableBackground() {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        rootLayout.setBackgroundResource(value.resourceId);
    }

    /**
     * Always returns two elements: the departure divider, then the entrance separator or null when
     * the type-two entrance field is off. Callers must skip null entries.
     */
    public View[] getDividers() {
        return new View[] {departureTitleDivider, isEntranceFieldTypeTwoEnabled() ? entranceSeparator : null};
    }

    public void applyPlainBackground() {
        rootLayout.setBackgroundColor(Color.WHITE);
    }
    //region : icons

    private void updateIconAndDividers() {
        // Every kind first gets the small icon size; a SUGGESTED row may enlarge it in
        // updateSuggestedIcon. Each case also resets entranceLabel's text, which
        // updateEntranceVisibility later shows or hides.
        if (displayingType != null) {
            setImageSize(ImageSize.SMALL);
            switch (displayingType) {
                case DEPARTURE:
                    // The entrance hint appears only when the departure has no additional info yet
                    // and the type-two entrance field is on. Otherwise the label is cleared and
                    // any entered info in entranceNumber stands alone.
                    if (isAdditionalInfoEmpty() && isEntranceFieldTypeTwoEnabled()) {
                        String entranceHintLabel = getEntranceHint();
                        entranceLabel.setText(entranceHintLabel);
                    } else {
                        entranceLabel.setText(null);
                    }

                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));

                    // A null selected crew type counts as neither delivery nor partner.
                    CrewType departureType = CrewTypesCache.getInstance().getSelectedCrewType();

                    boolean isDeliveryType = false;
                    boolean isPartnerType = false;
                    if(departureType != null) {
                        isDeliveryType = departureType.isDeliveryType();
                        isPartnerType = departureType.isPartnerType();
                    }

                    // Example: stops allowed, JaldaToService destinations off and a plain crew
                    // type give true. Any delivery or partner type, or destinations on, gives
                    // false, and both dividers become INVISIBLE.
                    boolean shouldShowDividers =
                            OrderProvider.getInstance().canAddStops() &&
                            !JaldaToService.getInstance().areDestinationsEnabled() &&
                            !isDeliveryType &&
                            !isPartnerType;

                    if (shouldShowDividers) {
                        if(isEntranceFieldTypeTwoEnabled()) {
                            departureTitleDivider.setVisibility(VISIBLE);
                            entranceSeparator.setVisibility(VISIBLE);
                        }else {
                            entranceSeparator.setVisibility(View.GONE);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addressSubtitle.getLayoutParams();
                            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            addressSubtitle.setLayoutParams(params);
                            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) addressTitle.getLayoutParams();
                            titleParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            addressTitle.setLayoutParams(titleParams);
                        }
                    } else {
                        // INVISIBLE keeps the dividers' space, unlike the GONE that the ARRIVAL
                        // and SUGGESTED cases use.
                        departureTitleDivider.setVisibility(INVISIBLE);
                        entranceSeparator.setVisibility(INVISIBLE);
                    }
                    break;

                case STOP:
                    entranceLabel.setText(null);
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    entranceSeparator.setVisibility(View.GONE);
                    break;

                case ARRIVAL:
                    entranceLabel.setText(null);
                    // ARRIVAL is the only kind that sets the stops label text; updateStopsLabel
                    // decides whether it shows.
                    stopsLabel.setText(R.string.address_editable_stops);
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    departureTitleDivider.setVisibility(View.GONE);
                    entranceSeparator.setVisibility(View.GONE);
                    break;

                case SUGGESTED:
                    entranceLabel.setText(null);
                    // The suggested icon replaces the small one only when suggestedAddress is set;
                    // otherwise the previous drawable stays.
                    updateSuggestedIcon();
                    departureTitleDivider.setVisibility(View.GONE);
                    entranceSeparator.setVisibility(View.GONE);
                    break;
            }
        }
    }
    /**
     * Only a DEPARTURE row shows the departure's additional info in entranceNumber. For other
     * kinds, or when the info is null or empty, the text is cleared, so a reused row shows nothing
     * stale.
     */
    private void updateAdditionalInfo() {
        String additionalInfo = null;

        AddressBeforeCreating departureAddressBeforeCreating = OrderProvider.getInstance().getDepartureAddress();
        if ((departureAddressBeforeCreating != null) && (displayingType == AddressKind.DEPARTURE))
            additionalInfo = departureAddressBeforeCreating.getAdditionalInfo();

        if (!TextUtils.isEmpty(additionalInfo)) {
            entranceNumber.setText(additionalInfo);
        } else {
            entranceNumber.setText(null);
        }
    }

    /**
     * The check reads the departure address whatever displayingType is. Non-empty additional info
     * gives entranceLabel a normal_margin top margin; a missing address or missing or empty info
     * gives 0.
     */
    private void updateLabelMargin() {
        AddressBeforeCreating departureAddressBeforeCreating = OrderProvider.getInstance().getDepartureAddress();
        if ((departureAddressBeforeCreating != null)
        && (departureAddressBeforeCreating.getAdditionalInfo() != null)
        && (!departureAddressBeforeCreating.getAdditionalInfo().isEmpty())
        ){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            params.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            entranceLabel.setLayoutParams(params);
            entranceLabel.requestLayout();
        }else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            params.topMargin = 0;
            entranceLabel.setLayoutParams(params);
            entranceLabel.requestLayout();
        }
    }
    /**
     * Favorites take precedence over the address type. Every branch uses the large size with
     * FIT_CENTER scaling, and a type other than HOUSE, STREET or POINT falls back to the house
     * icon.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress == null)
            return;

        addressIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (suggestedAddress.isFavorite()) {
            setImageSize(ImageSize.LARGE);
            addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.accent));
        } else if (suggestedAddress.getAddressType() != null){
            setImageSize(ImageSize.LARGE);
            if(suggestedAddress.getAddressType().equals(DisplayingAddress.AddressType.HOUSE)) {
                addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
            } else if(suggestedAddress.getAddressType().equals(DisplayingAddress.AddressType.STREET)) {
                addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_street, R.color.auth_view_toolbar_action_color));
            } else if(suggestedAddress.getAddressType().equals(DisplayingAddress.AddressType.POINT)) {
                addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_point, R.color.auth_view_toolbar_action_color));
            }else {
                addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
            }
        } else {
            // An address without a type gets the history icon
            setImageSize(ImageSize.LARGE);
            addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_history, R.color.auth_view_toolbar_action_color));
        }
    }
    //endregion

    //region : titles

    private void updateTitles() {
        // Two text arrangements are used: titleHolder alone for one line, or addressTitle plus
        // addressSubtitle for two. Each branch makes one arrangement visible and hides the other,
        // with INVISIBLE in most places and GONE in a few. A new case must keep both arrangements
        // consistent the same way.
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    // A departure whose title is empty counts as absent and gets the hint text
                    // below.
                    AddressBeforeCreating address = OrderProvider.getInstance().getDepartureAddress();
                    if ((address != null) && !TextUtils.isEmpty(address.getTitle())) {
                        if (address.isFavorite()) {
                            // For favorites the user's name wins over the title. For example, an
                            // empty name with the title "Main St 5" yields "Main St 5".
                            String title = TextUtils.isEmpty(address.getName())
                                    ? address.getTitle()
                                    : address.getName();
                            String subtitle = address.getSubtitleForFavorite();

                            // With a favorite subtitle both lines are shown; without one, the
                            // title moves to the single-line holder.
                            if (!TextUtils.isEmpty(subtitle)) {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);

                                addressTitle.setText(title);
                                addressTitle.setVisibility(VISIBLE);

                                addressSubtitle.setText(subtitle);
                                addressSubtitle.setVisibility(VISIBLE);
                            } else {
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressTitle.setVisibility(INVISIBLE);
                                addressSubtitle.setVisibility(INVISIBLE);

                                titleHolder.setText(title);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else {
                            // Non-favorites are wrapped in DisplayingAddress to get their title
                            // and subtitle. An address that is only a coordinate gets a fixed
                            // title string instead.
                            DisplayingAddress displayingAddress = new DisplayingAddress(address);

                            if (displayingAddress.isCoordinate()) {
                                displayingAddress.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }

                            if (!TextUtils.isEmpty(displayingAddress.getSubtitle())) {
                                titleHolder.setVisibility(GONE);
                                titleHolder.setText(null);

                                addressTitle.setText(displayingAddress.getTitle());
                                addressSubtitle.setText(displayingAddress.getSubtitle());
                                addressTitle.setVisibility(VISIBLE);
                                addressSubtitle.setVisibility(VISIBLE);
                                addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressTitle.setVisibility(INVISIBLE);
                                addressSubtitle.setVisibility(INVISIBLE);

                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setText(displayingAddress.getTitle());
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));

                                // Posted so titleHolder is measured again after the current pass
                                // has applied its new text and visibility.
                                titleHolder.post(this::relayoutTitle);
                            }
                        }
                    } else {
                        // No departure yet: the hint is drawn in the secondary color and reads
                        // delivery or departure, depending on the selected crew type.
                        titleHolder.setText(getDepartureString());
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));

                        titleHolder.post(this::relayoutDepartureTitle);

                        addressTitle.setText(null);
                        addressSubtitle.setText(null);
                        addressTitle.setVisibility(INVISIBLE);
                        addressSubtitle.setVisibility(INVISIBLE);
                    }
                    break;

                case STOP:
                case ARRIVAL:
                    // STOP and ARRIVAL share this branch and both read the destination at
                    // arrivalIndex, so one stored index drives the title, the add button and the
                    // entrance layout.
                    AddressBeforeCreating destination = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
                    if ((destination != null) && !TextUtils.isEmpty(destination.getTitle())) {
                        if (destination.isFavorite()) {
                            String title = TextUtils.isEmpty(destination.getName())
                                    ? destination.getTitle()
                                    : destination.getName();
                            String subtitle = destination.getSubtitleForFavorite();

                            if (!TextUtils.isEmpty(subtitle)) {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);

                                addressTitle.setText(title);
                                addressTitle.setVisibility(VISIBLE);

                                addressSubtitle.setText(subtitle);
                                addressSubtitle.setVisibility(VISIBLE);
                            } else {
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressTitle.setVisibility(INVISIBLE);
                                addressSubtitle.setVisibility(INVISIBLE);

                                titleHolder.setText(title);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else {
                            DisplayingAddress displayingAddress = new DisplayingAddress(destination);

                            if (displayingAddress.isCoordinate()) {
                                // Same coordinate-only substitution as for the departure.
                                displayingAddress.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }

                            if (!TextUtils.isEmpty(displayingAddress.getSubtitle())) {
                                titleHolder.setVisibility(GONE);
                                titleHolder.setText(null);

                                addressTitle.setText(displayingAddress.getTitle());
                                addressTitle.setVisibility(VISIBLE);
                                addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                addressTitle.setVisibility(INVISIBLE);

                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setText(displayingAddress.getTitle());
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));

                                titleHolder.post(this::relayoutArrivalTitle);
                            }

                            // Both outcomes above end here. The subtitle is set and made VISIBLE
                            // even when it is empty, next to the single-line title.
                            addressSubtitle.setText(displayingAddress.getSubtitle());
                            addressSubtitle.setVisibility(VISIBLE);
                        }
                    } else {
                        // Empty destination: the arrival hint is shown, and the two-line views are
                        // hidden but keep whatever text they had.
                        titleHolder.setText(getContext().getString(R.string.arrival_address_lable));
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));

                        titleHolder.post(this::relayoutArrivalHint);

                        addressTitle.setVisibility(INVISIBLE);
                        addressSubtitle.setVisibility(INVISIBLE);
                    }
                    break;

                case SUGGESTED:
                    // With no suggested address nothing changes, so the row keeps its previous
                    // texts.
                    if (suggestedAddress != null) {
                        if (suggestedAddress.isFavorite()) {
                            // The same name-over-title rule as above: the name when it is not
                            // empty, otherwise the title. The favorite's display text serves as
                            // the subtitle.
                            String title = !TextUtils.isEmpty(suggestedAddress.getName())
                                    ? suggestedAddress.getName()
                                    : suggestedAddress.getTitle();
                            String subtitle = suggestedAddress.getDisplayText();

                            if (!TextUtils.isEmpty(subtitle)) {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);

                                addressTitle.setText(title);
                                addressTitle.setVisibility(VISIBLE);

                                addressSubtitle.setText(subtitle);
                                addressSubtitle.setVisibility(VISIBLE);
                            } else {
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressTitle.setVisibility(INVISIBLE);
                                addressSubtitle.setVisibility(INVISIBLE);

                                titleHolder.setText(title);
                                titleHolder.setVisibility(VISIBLE);
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else {
                            // Non-favorite suggestions use their own title and subtitle directly,
                            // with both lines in the primary color.
                            if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                addressTitle.setVisibility(VISIBLE);
                                addressSubtitle.setVisibility(VISIBLE);

                                addressTitle.setText(suggestedAddress.getTitle());
                                addressSubtitle.setText(suggestedAddress.getSubtitle());
                                addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                addressSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolder.setText(null);
                                titleHolder.setVisibility(INVISIBLE);
                            } else {
                                addressTitle.setVisibility(INVISIBLE);
                                addressSubtitle.setVisibility(INVISIBLE);

                                titleHolder.setText(suggestedAddress.getTitle());
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolder.setVisibility(VISIBLE);

                                titleHolder.post(this::relayoutSuggestedTitle);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets entranceNumber's width: a fixed dimension where the type-two entrance column is used,
     * otherwise half of this row's current width. For example, a 720 px wide row gives a 360 px
     * entranceNumber. STOP rows are not handled here, so their width is left as it was.
     */
    private void updateEntranceLayout() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    if (isEntranceFieldTypeTwoEnabled()) {
                        applySuggestedEntranceWidth();
                    } else {
                        updateEntranceNumberWidth();
                    }
                    break;

                case ARRIVAL:
                    // When stops are not allowed, the arrival row's text ends are also reset to
                    // the parent's end, replacing the icons barrier connection set by
                    // updateTextConstraints.
                    if (!OrderProvider.getInstance().canAddStops()) {
                        updateEntranceNumberWidth();
                        resetConstraints();
                        return;
                    }
                    UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
                    int destinationsCount = uncreatedOrder.getDestinationAddressesCount();
                    // Only the last destination row is adjusted. Example: with 3 destinations only
                    // arrivalIndex 2 passes; it gets the fixed width if the slot has an address,
                    // and the half width with reset constraints if the slot is empty.
                    if (arrivalIndex == destinationsCount - 1) {
                        AddressBeforeCreating address = uncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);
                        if (address != null) {
                            applySuggestedEntranceWidth();
                        } else {
                            updateEntranceNumberWidth();
                            resetConstraints();
                        }
                    }
                    break;

                case SUGGESTED:
                    updateEntranceNumberWidth();
                    break;
            }
        }
    }

    /**
     * DEPARTURE shows both entrance views only when the type-two field is on. STOP and ARRIVAL
     * always hide them as INVISIBLE, keeping their space. SUGGESTED hides them as GONE only when
     * the field is off, and otherwise leaves them as they are.
     */
    private void updateEntranceVisibility() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    entranceNumber.setVisibility(VISIBLE);
                    entranceLabel.setVisibility(VISIBLE);

                    if (!isEntranceFieldTypeTwoEnabled()) {
                        entranceNumber.setVisibility(GONE);
                        entranceLabel.setVisibility(GONE);
                    }
                    break;

                case STOP:
                case ARRIVAL:
                    boolean entranceEnabled = isEntranceFieldTypeTwoEnabled();
                    entranceNumber.setVisibility(INVISIBLE);
                    entranceLabel.setVisibility(INVISIBLE);
                    break;

                case SUGGESTED:
                    if (!isEntranceFieldTypeTwoEnabled()) {
                        entranceNumber.setVisibility(GONE);
                        entranceLabel.setVisibility(GONE);
                    }
                    break;
            }
        }
    }

    /**
     * The label shows only when stops are allowed and the order has at least two destinations,
     * that is, at least one stop before the arrival. Example: 1 destination hides it and 2 show
     * it.
     */
    private void updateStopsLabel() {
        if(!OrderProvider.getInstance().canAddStops()) {
            stopsLabel.setVisibility(GONE);
            return;
        }

        int addressesCount = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount();
        stopsLabel.setVisibility(addressesCount >= 2 ? VISIBLE : GONE);
    }

    /**
     * Uses this row's current width. Before the row is laid out, getWidth() returns 0, so the
     * width set here is 0.
     */
    private void updateEntranceNumberWidth() {
        int halfWidth = getWidth() / 2;
        entranceNumber.setWidth(halfWidth);
    }

    /**
     * Clones the current constraints so only the four END connections listed change. They pin the
     * clickable area and all three text views to the root's end; the set is then applied back.
     */
    private void resetConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.applyTo(rootLayout);
        requestLayout();
    }

    //endregion

    private void initViews() {
        // Inflating with attachToRoot true returns this view itself, so lookups through view and
        // through this find the same children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, true);
        rootLayout = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);
        addressTitle = findViewById(R.id.address_title);
        titleHolder = findViewById(R.id.title_holder);
        addressSubtitle = findViewById(R.id.address_subtitle);
        entranceNumber = findViewById(R.id.entrance_number);
        addressIcon = findViewById(R.id.address_icon);
        departureTitleDivider = view.findViewById(R.id.departure_address_title_divider);
        entranceSeparator = view.findViewById(R.id.entrance_vertical_separator);
        entranceLabel = view.findViewById(R.id.entrance_label);
        stopsLabel = view.findViewById(R.id.stops_label);
        deleteAddressIcon = view.findViewById(R.id.icon_delete_address);
        progressIcon = view.findViewById(R.id.progress_icon);
        addAddressButton = view.findViewById(R.id.add_address);
        // The add button's background is built in code from the accent color instead of coming
        // from the layout.
        addAddressButton.setBackground(BitmapUtils.createBackground(R.color.accent, 0.75f));
    }

    /**
     * Switches the delete icon between two looks by destination count. With two or more
     * destinations it shows a tinted edit pin with small padding, and both it and the add button
     * get normal_margin at the bottom, with top padding on the add button. With fewer destinations
     * it uses the delete selector with micro padding, zero bottom margins, and bottom padding on
     * the add button.
     */
    private void updateDeleteButtonState() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        int addressCount = uncreatedOrder.getDestinationAddressesCount();
        int microMargin = (int) (getContext().getResources().getDimension(R.dimen.really_smallest_margin));
        if(addressCount >= 2) {
            deleteAddressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            deleteAddressIcon.setPadding(microMargin, microMargin, microMargin, microMargin);

            int normalMargin = (int) (getResources().getDimension(R.dimen.normal_margin));

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = normalMargin;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addAddressParams = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            addAddressParams.bottomMargin = normalMargin;
            addAddressButton.setLayoutParams(addAddressParams);
            addAddressButton.requestLayout();

            addAddressButton.setPadding(
                    addAddressButton.getPaddingLeft(),
                    (int)getResources().getDimension(R.dimen.really_smallest_margin),
                    addAddressButton.getPaddingRight(),
                    0
            );
        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            // microMargin is reused here with a different dimension for the selector icon.
            microMargin = (int) (getContext().getResources().getDimension(R.dimen.micro_margin));
            deleteAddressIcon.setPadding(microMargin, microMargin, microMargin, microMargin);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addAddressParams = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            addAddressParams.bottomMargin = 0;
            addAddressButton.setLayoutParams(addAddressParams);
            addAddressButton.requestLayout();

            addAddressButton.setPadding(
                    addAddressButton.getPaddingLeft(),
                    0,
                    addAddressButton.getPaddingRight(),
                    (int)getResources().getDimension(R.dimen.really_smallest_margin)
            );
        }

        // The first destination row never shows the delete icon; any later index shows it.
        if(arrivalIndex == 0) {
            uncreatedOrder.getDestinationAddress();
            deleteAddressIcon.setVisibility(INVISIBLE);
        } else {
            deleteAddressIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * DEPARTURE and SUGGESTED rows never show the add button, and a null kind leaves it untouched.
     * For STOP and ARRIVAL with stops allowed, the three calls must stay in this order, because
     * updateDeleteButtonMargin reads the visibility that updateArrivalAddButton sets.
     */
    private void updateAddButton() {
        if (displayingType == null) return;
        switch (displayingType) {
            case DEPARTURE:
            case SUGGESTED:
                addAddressButton.setVisibility(View.GONE);
                break;

            case STOP:
            case ARRIVAL:
                if(!OrderProvider.getInstance().canAddStops()) {
                    addAddressButton.setText(null);
                    addAddressButton.setVisibility(GONE);
                } else {
                    updateArrivalAddButton();
                    updateDeleteButtonState();
                    updateDeleteButtonMargin();
                }
        }
    }

    // Shows the number of stops, or a plus sign when there are none
    private void updateArrivalAddButton() {
        // The final destination is not a stop. Example: 3 destinations give 2 stops and the button
        // shows "2"; 1 destination gives 0, and 0 destinations give -1, both of which take the
        // plus-sign branch.
        int addressCount = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount();
        int stopsCount =  addressCount - 1;
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.applyTo(rootLayout);
        requestLayout();
        int padding = (int) (getContext().getResources().getDimension(R.dimen.really_smallest_margin));

        if (stopsCount >= 1) {
            addAddressButton.setText(String.valueOf(stopsCount));
            addAddressButton.setPaddingRelative(0, padding, 0,0);
        } else{
            // In right-to-left locales the plus sign gets a negative top padding and a positive
            // bottom padding; left-to-right locales get top padding only.
            if(LocaleUtils.isRtl()) {
                addAddressButton.setPaddingRelative(0, -padding, 0, padding);
            } else {
                addAddressButton.setPaddingRelative(0, padding, 0,0);
            }
            addAddressButton.setText("\uff0b");
        }

        // The button is hidden when this row's destination slot is empty, whatever the count
        // above.
        AddressBeforeCreating arrivalAddressAtIndex = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
        addAddressButton.setVisibility(arrivalAddressAtIndex == null ? GONE : VISIBLE);
    }

    /**
     * LIST ends the title and subtitle at the root's end with small_margin; USUAL ends them at the
     * start of icons_barrier with no margin. Only these two connections change, and titleHolder
     * keeps the constraints from the layout.
     */
    private void updateTextConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        if (displayType == DisplayType.LIST) {
            set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, padding);
            set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, padding);
            set.applyTo(rootLayout);
        } else if (displayType == DisplayType.USUAL) {
            set.connect(R.id.address_title, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            set.applyTo(rootLayout);
        }
        requestLayout();
    }

    //region : layout helpers
    private void updateIconMargin() {
        // The icon's start margin is octa_2_margin in USUAL mode and small_margin in LIST mode. If
        // the icon has no layout params yet, nothing changes.
        ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) addressIcon.getLayoutParams();
        if (iconLayoutParams != null) {
            int margin;
            if (displayType == DisplayType.USUAL) {
                margin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            } else {
                margin = (int) getResources().getDimension(R.dimen.small_margin);
            }
            iconLayoutParams.setMarginStart(margin);
            addressIcon.setLayoutParams(iconLayoutParams);
            addressIcon.requestLayout();
        }
    }

    /**
     * Picks the delete icon's right margin from three cases, checked in order. A GONE add button
     * gives medium_margin; otherwise two or more destinations give edit_address_buttons_margin;
     * otherwise delete_address_bnt_margin is used.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
        int margin;
        if(addAddressButton.getVisibility() == GONE) {
            margin = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if(OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2) {
            margin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            margin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        iconLayoutParams.rightMargin = margin;
        deleteAddressIcon.setLayoutParams(iconLayoutParams);
        deleteAddressIcon.requestLayout();
    }

    private void setImageSize(ImageSize size) {
        // All sizes are square, with the width copied from the height. Without layout params
        // nothing changes, padding included, because the padding is set inside the switch.
        ViewGroup.LayoutParams imageLayoutParams = addressIcon.getLayoutParams();
        if (imageLayoutParams != null) {
            int height, width, padding;
            switch (size) {
                case SMALL:
                    height = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    width = height;
                    padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    addressIcon.setPadding(padding, padding, padding, padding);
                    break;

                case LARGE:
                    height = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    width = height;
                    addressIcon.setPadding(0,0,0,0);
                    break;

                case NORMAL:
                default:
                    height = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    width = height;
                    addressIcon.setPadding(0,0,0,0);
            }
            imageLayoutParams.height = height;
            imageLayoutParams.width = width;
            addressIcon.setLayoutParams(imageLayoutParams);
            addressIcon.requestLayout();
        }
    }


    /**
     * Each relayout method is posted from a different branch of updateTitles. Every one of them
     * does the same thing: it requests a new layout of titleHolder.
     */
    private void relayoutTitle() {
        titleHolder.requestLayout();
    }
    private void relayoutDepartureTitle() {
        titleHolder.requestLayout();
    }
    private void relayoutArrivalTitle() {
        titleHolder.requestLayout();
    }
    private void relayoutArrivalHint() {
        titleHolder.requestLayout();
    }
    private void relayoutSuggestedTitle() {
        titleHolder.requestLayout();
    }
    /**
     * A fixed entrance width, used where the type-two entrance column is shown, in place of half
     * the row's width.
     */
    private void applySuggestedEntranceWidth() {
        entranceNumber.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Returns true for any row that is not DEPARTURE, and whenever there is no departure. Only a
     * departure row whose address has non-empty info returns false.
     */
    private boolean isAdditionalInfoEmpty() {
        AddressBeforeCreating address = OrderProvider.getInstance().getDepartureAddress();

        if ((address == null) || !(displayingType == AddressKind.DEPARTURE)) {
            return true;
        }

        return TextUtils.isEmpty(address.getAdditionalInfo());
    }

    /**
     * A null crew type counts as non-delivery and gives the departure label.
     */
    private String getDepartureString() {
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isDeliveryType = type != null && type.isDeliveryType();

        return isDeliveryType
                ? getContext().getString(R.string.delivery_addr_label)
                : getContext().getString(R.string.departure_address_lable);
    }

    /**
     * Chooses the entrance hint from the global app settings and the order provider's flags, and
     * returns an empty string when no case matches. It has a side effect: for a non-delivery type
     * with none of the fields enabled, it hides entranceClickableArea, and nothing in this class
     * shows that area again.
     */
    private String getEntranceHint() {
        String entranceTxt = getContext().getString(R.string.address_editable_entrance);
        String entranceReqTxt = getContext().getString(R.string.address_editable_entrance_required);
        String appartmentTxt = getContext().getString(R.string.apartment_label);
        String appartmentReqTxt = getContext().getString(R.string.address_editable_entrance_comment);

        String entranceLabelTxt = "";

        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isDeliveryType = type != null && type.isDeliveryType();

        // Non-delivery types check the global AppSettings first. Type two gives the
        // required-entrance text and type one the plain entrance text; after that, the apartment
        // flag gives the apartment label.
        if (!isDeliveryType) {
            if (app.orders.AppSettings.isEntranceFieldTypeTwo()) {
                entranceLabelTxt = entranceReqTxt;
            } else if (app.orders.AppSettings.isEntranceFieldTypeOne()) {
                entranceLabelTxt = entranceTxt;
            } else  if(orderProvider.isApartmentFieldEnabled()) {
                entranceLabelTxt = appartmentTxt;
            } else {
                if(orderProvider.isEntranceFieldTypeTwoEnabled() || orderProvider.isApartmentFieldEnabled()) {
                    entranceLabelTxt = appartmentReqTxt;
                } else {
                    entranceClickableArea.setVisibility(GONE);
                }
            }
        } else {
            // Delivery types use only the order provider's flags. With both fields on, the
            // entrance and apartment labels are joined on two lines through the positional format.
            if(orderProvider.isEntranceFieldTypeTwoEnabled() && orderProvider.isApartmentFieldEnabled()) {
                entranceLabelTxt = String.format("%1$s\n%2$s", entranceTxt, appartmentTxt);
            }else if (orderProvider.isEntranceFieldTypeTwoEnabled()) {
                entranceLabelTxt = entranceTxt;
            } else if(orderProvider.isEntranceFieldTypeTwoEnabled() || orderProvider.isApartmentFieldEnabled()) {
                entranceLabelTxt = appartmentReqTxt;
            }
        }

        return entranceLabelTxt;
    }

    /**
     * Reads the order provider's flag on every call without caching it, so each update follows the
     * flag's current value.
     */
    private boolean isEntranceFieldTypeTwoEnabled() {
        return OrderProvider.getInstance().isEntranceFieldTypeTwoEnabled();
    }

    //endregion
}
