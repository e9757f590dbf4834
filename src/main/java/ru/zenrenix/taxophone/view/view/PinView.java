/*
 * Draws the map pin that marks the address being chosen for an order. The pin has a round point
 * whose icon depends on the point type, an optional minutes badge for the departure, and a panel
 * with a label, title and subtitle that collapses to the point or expands. updateView reads the
 * current address from the uncreated order (CREATE_ORDER) or the updated-order work copy
 * (UPDATE_ORDER), fills the text, then recomputes the point and the label. startMinutesProgress
 * and updatePinPoint form a pair: the first shows a spinner and marks a request pending, and the
 * second, once unblocked, works out minutesTag from the preliminary cost info and calls setPoint.
 * Point type 4 shows its own icon, while address lookups and labels keep using lastPointType.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.crews.CrewsManager;

import app.format.ScreenUtils;

import app.order.OrderProvider;

import app.tracking.CrewTypesCache;

import app.transport.special.JaldaToService;

import app.logging.Logger2;

import ordertime.TimeProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import base.BaseView;

public class PinView extends BaseView {

    /**
     * Shared by all instances and loaded once at class initialization. It is indexed by point
     * type, so setPoint needs a type from 0 to 4.
     */
    private static final Drawable[] pinIcons;

    static {
        pinIcons = new Drawable[5];
        pinIcons[0] = BitmapUtils.loadDrawable(R.drawable.ic_departure_for_pin);
        pinIcons[1] = BitmapUtils.loadDrawable(R.drawable.ic_arrival_for_pin);
        pinIcons[2] = BitmapUtils.loadDrawable(R.drawable.ic_stop);
        pinIcons[3] = BitmapUtils.loadDrawable(R.drawable.icon_favorites);
        pinIcons[4] = BitmapUtils.loadDrawable(R.drawable.ic_forbidden);
    }

    private ImageView pinPoint;
    private ImageView pinPointRound;
    private TextView addressTitle;
    private TextView addressSupTitle;
    private TextView addressSubtitle;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    private ImageView editIcon;
    private ConstraintLayout pinRoot;
    private View pinBackground;
    private View clickableArea;

    /**
     * Read from the interactable attribute (default true) in the two-argument constructor. When
     * false, onPinTouch consumes touches and setOnClickListener attaches nothing.
     */
    private boolean interactable;
    private boolean addressShown;
    /**
     * While true, updateView leaves the address texts alone, so a running geocode's result is not
     * overwritten.
     */
    private boolean geocodeInProgress;
    /**
     * Set by startMinutesProgress. While it is true and the point type is 0, updatePinPoint
     * returns early unless forced, which keeps the spinner visible.
     */
    private boolean requestPending;

    private UpdatedOrder updatedOrder;
    private boolean needToShowTimeInPin = true;
    /**
     * Captured at construction; 75% of it is the expanded panel width used by the show and hide
     * animations.
     */
    private final int maxPinWidth = ScreenUtils.getScreenWidth();
    /**
     * Minutes shown in the departure badge, or -1 for no badge; updatePinPoint keeps it between 1
     * and 15 otherwise.
     */
    private int minutesTag = -1;

    /**
     * Last point type other than 4. Address lookups and labels use it while pointType is 4.
     */
    private int lastPointType = 0;
    private int pointType = 0;
    private DisplayType displayType = DisplayType.CREATE_ORDER;
    private boolean showPencil = true;

    /**
     * This constructor reads no attributes, so interactable keeps its default false and no touch
     * listener is installed.
     */
    public PinView(Context context) {
        super(context);
        initLayout();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initLayout();
    }

    /**
     * Renders the minutes layout for the current minutesTag into a bitmap so it can be set as the
     * pin point's image.
     */
    private Drawable createTimeDrawable() {
        Bitmap bitmap = BitmapUtils.getBitmapFromView(createTimeView(minutesTag));
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private View createTimeView(final int minutes) {
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is only turned into a bitmap and is never
        // attached here.
        final View timeLayout = layoutInflater.inflate(R.layout.layout_pin_view_time, null);

        final TextView timeTextView = timeLayout.findViewById(R.id.time_value);
        timeTextView.setText(String.valueOf(minutes));

        final TextView minTextView = timeLayout.findViewById(R.id.time_unit);
        minTextView.setText(R.string.pin_view_minutes_abbr);

        return timeLayout;
    }

    /**
     * Inflates into this view itself before looking up children; findViews must run after the
     * inflate, or every lookup returns null.
     */
    private void initLayout() {
        inflate(getContext(), R.layout.layout_pin_view, this);
        findViews();
        setUpTopLayer();
    }

    private void findViews() {
        pinPointRound = findViewById(R.id.pre_screen_position_pin_point_round);
        pinRoot = findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editIcon = findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = findViewById(R.id.pre_screen_position_pin_background);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        interactable = typedArray.getBoolean(R.styleable.PinView_interactable, true);
        typedArray.recycle();

        setTouchListener();
    }

    /**
     * Restores the pencil. Its alpha goes back to 1 only when pencils are allowed, because
     * setShowPencil drops it to 0. The progress is hidden in either case.
     */
    private void showPencilHideProgress() {
        if (editIcon.getAlpha() != 1F && showPencil) {
            editIcon.setAlpha(1);
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Shrinks the subtitle and label text as the subtitle wraps. One line uses the small size and
     * margin, two lines use the micro size and a smaller margin, and any other count changes
     * nothing. The line count is only known after layout, which is why setAddress posts this call.
     */
    private void adjustAddressTextSize() {
        int linesCount = addressSubtitle.getLineCount();

        switch (linesCount) {
            case 1: {
                int textSize = (int) getResources().getDimension(R.dimen.small_text_size);
                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
                addressSubtitle.setPadding(0, 0, 0, padding);
                break;
            }
            case 2: {
                int textSize = (int) getResources().getDimension(R.dimen.micro_text_size);
                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                addressSubtitle.setPadding(0, 0, 0, padding);
                break;

            }
        }
    }

    /**
     * Returning true consumes the touch, so a non-interactable pin swallows every touch on its
     * root.
     */
    private boolean onPinTouch(View v, MotionEvent event) {
        return !interactable;
    }

    /**
     * True only when time display is enabled and the uncreated order has a departure with
     * coordinates; setPoint uses it to decide on the minutes badge.
     */
    private boolean hasDepartureWithCoordinates() {
        if (!needToShowTimeInPin) {
            return false;
        }

        UncreatedOrder currentOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (currentOrder == null) {
            return false;
        }

        AddressBeforeCreating departure = currentOrder.getDepartureAddress();
        return departure != null
                && departure.withCoordinates();
    }

    private void setUpTopLayer() {
        ImageView upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayer.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    private void setTouchListener() {
        setOnTouchListener(
                (v, event) ->
                    onPinTouch(v, event)
        );
    }

    /**
     * Picks the uncreated order's address for the point type, treating type 4 as lastPointType: 0
     * is the departure, 1 the destination, 2 the destination at the current rating index, and 3
     * the pending saved address. Returns null when there is no uncreated order (even for type 3)
     * and for any other type.
     */
    private AddressBeforeCreating getAddressForCreatingOrder() {
        AddressBeforeCreating result = null;
        UncreatedOrder usedOrder = OrderProvider.getInstance().getUncreatedOrder();
        int type = pointType == 4 ? lastPointType : pointType;

        if (usedOrder != null) {
            if (type == 0) {
                result = usedOrder.getDepartureAddress();
            } else if (type == 1) {
                result = usedOrder.getDestinationAddress();
            } else if (type == 2) {
                result = usedOrder.getDestinationAddressAtIndex(OrderProvider.getInstance().getCurrentRating());
            } else if (type == 3) {
                result = SavedAddressesProvider.getInstance().getPendingAddress();
            }
        }
        return result;
    }

    /**
     * Chooses the source by display type: the uncreated order when creating, and the updated-order
     * work copy otherwise.
     */
    private AddressBeforeCreating getCurrentAddress() {
        AddressBeforeCreating currentAddress;
        if (displayType == DisplayType.CREATE_ORDER) {
            currentAddress = getAddressForCreatingOrder();
        } else {
            currentAddress = getAddressForUpdatingOrder();
        }

        return currentAddress;
    }

    /**
     * Fills in the stop label's number. It is 1 when there is no order or no stops; otherwise it
     * is the zero-based current rating plus one, so a rating of 1 gives 2.
     */
    private String getStopAddressLabel() {
        String baseText = getContext().getString(R.string.stop_address_label);
        UncreatedOrder currentOrder = OrderProvider.getInstance().getUncreatedOrder();

        if (currentOrder == null || currentOrder.getStopsAddress().isEmpty()) {
            return String.format(baseText, 1);
        } else {
            return String.format(baseText, OrderProvider.getInstance().getCurrentRating() + 1);
        }
    }

    /**
     * Sets the bottom padding back to small_margin and the label's top margin to smallest_margin,
     * undoing adjustAddressTextSize. It is used when no label is shown.
     */
    public void resetSubtitlePadding() {
        addressSubtitle.setPadding(addressSubtitle.getPaddingStart(),
                addressSubtitle.getPaddingTop(),
                addressSubtitle.getPaddingLeft(),
                (int) getResources().getDimension(R.dimen.small_margin)
        );
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();
        if (params != null) {
            params.topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressSupTitle.setLayoutParams(params);
            addressSupTitle.requestLayout();
        }
    }

    /**
     * Acts only for the departure (type 0). It switches once to FIT_CENTER with the pin padding,
     * then shows the minutes badge.
     */
    private void setDepartureImage(int type) {
        if (type != 0) {
            return;
        }

        if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
            final int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
            pinPoint.setPadding(padding, padding, padding, padding);
            pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        pinPoint.setImageDrawable(createTimeDrawable());
    }

    @Override
    public void updateView() {
        // Does nothing when there is no current address. Otherwise it refreshes the text unless a
        // geocode is running, recomputes the point without forcing, brings the pencil back after a
        // delay and sets the label.
        AddressBeforeCreating currentAddress = getCurrentAddress();

        if (currentAddress != null) {
            if (!geocodeInProgress) {
                setAddress(currentAddress);
            }
            updatePinPoint(false);
            showPencilDelayed();
            updatePointLabel();
        }
    }

    /**
     * Minutes until the selected crew type is estimated to arrive. Falls back to 1 when there is
     * no crew type or preliminary info, or when parsing fails. The yyyyMMddHHmmss string is
     * converted to local time, now is subtracted, and the result is divided down to whole minutes
     * with truncation: 420000 ms ahead gives 7. A time already past gives zero or less, which
     * updatePinPoint raises to 1.
     */
    public int getEstimatedMinutes() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (crewType == null) {
            return 1;
        }

        OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return 1;
        }

        String estimatedTimeString = preliminaryInfo.getCostForCrewGroup(crewType).getEstimatedSourceTime();
        if (estimatedTimeString == null || estimatedTimeString.isEmpty()) {
            return 16; // above the 15-minute limit, so no time is shown in the pin
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date date = format.parse(estimatedTimeString);
            date = TimeProvider.getInstance().toLocalTime(date);
            Date current = new Date();

            long timeDif = date.getTime() - current.getTime();

            return (int) timeDif / 1000 / 60;
        } catch (ParseException e) {
            Logger2.getInstance().logException(e);
        }
        return 1;
    }

    /**
     * Clears the pending flag and recomputes the point, ending a spinner started by
     * startMinutesProgress.
     */
    public void resetRequest() {
        requestPending = false;
        updatePinPoint(false);
    }

    public void hideAddress(boolean animate) {
        hideAddressWithListener(animate, null);
    }

    /**
     * Clears all three texts first. Without animation, the panel collapses at once to the round
     * point's width, or to pin_min_size while that width is still 0 before layout, and the
     * callback runs immediately. With animation, the callback is handed to animatePin, which
     * animates from 75% of the screen width down to the point's width.
     */
    public void hideAddressWithListener(boolean animate, HideCallback callback) {
        addressShown = false;
        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (!animate) {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            editIcon.setVisibility(GONE);
            pinBackground.getLayoutParams().width = pinPointRound.getWidth();
            pinBackground.setVisibility(GONE);

            ViewGroup.LayoutParams params = pinRoot.getLayoutParams();
            params.width = pinPointRound.getWidth() == 0 ? (int) getResources().getDimension(R.dimen.pin_min_size) : pinPointRound.getWidth();
            pinRoot.setLayoutParams(params);
            pinRoot.requestLayout();

            if (callback != null) {
                callback.onDone();
            }
        } else {
            ViewAnimUtils.animatePin(pinBackground,
                    addressTitle, addressSubtitle, requestProgress, editIcon, pinRoot, (int) (maxPinWidth * 0.75F),
                    pinPointRound.getWidth(), callback);
        }
    }

    /**
     * Marks the address shown and makes the views visible before animating from the point's width
     * up to 75% of the screen width. The callback goes to animatePinGroup.
     */
    public void showAddress(final HideCallback callback) {
        addressShown = true;
        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        pinBackground.setVisibility(VISIBLE);

        ViewAnimUtils.animatePinGroup(pinBackground, addressTitle, addressSubtitle, pinRoot,
                pinPointRound.getWidth(), (int) (maxPinWidth * 0.75), callback);
    }

    /** Collapses the address panel to the point and opens it again, through the same animations. */
    public void bounce() {
        hideAddressWithListener(true, () -> showAddress(null));
    }

    /** While the current location is looked up the pin shows the request progress in place of the pencil. */
    public void setLocating(boolean locating) {
        if (locating) {
            showRequestProgress();
        } else {
            showPencilHideProgress();
        }
    }

    public boolean isAddressUpdateMode() {
        return displayType == DisplayType.UPDATE_ORDER;
    }

    public void hideLayers() {
        findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(GONE);
        findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(GONE);
    }

    /**
     * Waits 250 ms on the calling thread's looper, then shows the pencil and hides the progress.
     * The Handler is created here, so the caller's thread needs a looper.
     */
    public void showPencilDelayed() {
        new Handler().postDelayed(
                () -> showPencilHideProgress(), 250
        );
    }

    public boolean isAddressHidden() {
        return !addressShown;
    }

    public boolean isAddressShown() {
        return addressShown;
    }

    /**
     * Starts only for the departure, and only when tracking and crews are available, the estimate
     * is not suppressed and destinations are disabled. It hides the point behind the crews
     * spinner, drops the badge, and blocks non-forced updatePinPoint calls until a forced call or
     * resetRequest.
     */
    public void startMinutesProgress() {
        if (pointType == 0 && OrderProvider.getInstance().isOrderTrackingEnabled() && CrewsManager.getInstance().isAvailable()
                && !OrderProvider.getInstance().isEstimateSuppressed()
                && !JaldaToService.getInstance().areDestinationsEnabled()) {
            pinPoint.setAlpha(0);
            crewsProgress.setVisibility(VISIBLE);
            minutesTag = -1;
            requestPending = true;
        }
    }

    /**
     * Sets the label above the title from the effective point type, with 4 mapped to
     * lastPointType. Type 0 reads as delivery or departure depending on the selected crew type.
     * Any type outside 0 to 3 removes the label and resets the subtitle padding.
     */
    public void updatePointLabel() {
        int type = pointType == 4 ? lastPointType : pointType;
        {
            switch (type) {
                case 0:
                    if (CrewTypesCache.getInstance().isDeliverySelected()) {
                        addressSupTitle.setText(R.string.delivery_addr_label);
                    } else {
                        addressSupTitle.setText(R.string.departure_address_label);
                    }
                    addressSupTitle.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    addressSupTitle.setText(R.string.arrival_address_label);
                    addressSupTitle.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    addressSupTitle.setText(getStopAddressLabel());
                    addressSupTitle.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    addressSupTitle.setText(R.string.favorite_address_label);
                    addressSupTitle.setVisibility(View.VISIBLE);
                    break;
                default:
                    resetSubtitlePadding();
                    addressSupTitle.setText(null);
                    addressSupTitle.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Shows the spinner at full alpha and hides the pencil while keeping its space (INVISIBLE).
     */
    public void showRequestProgress() {
        if (requestProgress.getAlpha() != 1) {
            requestProgress.setAlpha(1);
        }
        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    /**
     * Uses the same mapping as for creating, read from the work copy set by
     * setUpdatedOrderWorkCopy. Returns null when there is no work copy, for type 2 with no
     * selected arrival (-1), and for type 3 or any other type.
     */
    public AddressBeforeCreating getAddressForUpdatingOrder() {
        if (updatedOrder != null) {
            int type = pointType == 4 ? lastPointType : pointType;
            if (type == 0) {
                return updatedOrder.getDepartureAddress();
            } else if (type == 1) {
                return updatedOrder.getDestinationAddress();
            } else if (type == 2) {
                int index = updatedOrder.getSelectedArrivalIndex();
                if (index != -1) {
                    return updatedOrder.getDestinationAddressAtIndex(index);
                }
            }
        }
        return null;
    }

    public Integer getMinutesTag() {
        return minutesTag;
    }

    /**
     * While a request is pending for the departure, only a forced call goes on. Otherwise the
     * spinner is removed and minutesTag is worked out. It is -1 when tracking is off, destinations
     * are on, or there is no departure with coordinates; otherwise the estimate is clamped up to 1
     * and dropped to -1 above 15. An empty estimate returns 16 and so also ends as -1. setPoint
     * then redraws the current type.
     */
    public void updatePinPoint(boolean forced) {
        if (requestPending && !forced && pointType == 0) {
            return;
        }

        pinPoint.setAlpha(1);
        crewsProgress.setVisibility(GONE);
        requestPending = false;

        if (!OrderProvider.getInstance().isOrderTrackingEnabled() ||
                JaldaToService.getInstance().areDestinationsEnabled()) {
            minutesTag = -1;
        } else {
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            if (order == null) {
                minutesTag = -1;
            } else {
                AddressBeforeCreating departure = order.getDepartureAddress();
                if (departure == null || !departure.withCoordinates()) {
                    minutesTag = -1;
                } else {
                    minutesTag = Math.max(getEstimatedMinutes(), 1);
                    if (minutesTag > 15.0F) {
                        minutesTag = -1;
                    }
                }
            }
        }

        setPoint(pointType);
    }

    /**
     * Zoom 2 gets the large stroke width and every other value the normal one. The point's
     * drawable must be a GradientDrawable for the cast.
     */
    public void updateStrokeWidth(int zoom) {
        int width = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);

        if (zoom == 2) {
            width = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }

        GradientDrawable backgroundDrawable = (GradientDrawable) pinPointRound.getDrawable();
        if (backgroundDrawable != null) {
            backgroundDrawable.setStroke(width, androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    /**
     * When there is a title, shows either the coordinates-only string for location-based addresses
     * or the title itself; an empty title leaves the previous title text in place. The subtitle is
     * cleared when empty. Text size is adjusted after the next layout pass through post.
     */
    public void setAddress(AddressBeforeCreating address) {
        if (address != null) {
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());
                addressTitle.setText(address.isByLocationAddress() ?
                        getResources().getString(R.string.address_view_only_coordinates)
                        : address.getTitle());
            }

            if (!TextUtils.isEmpty(address.getSubtitle())) {
                addressSubtitle.setText(address.getSubtitle());
            } else {
                addressSubtitle.setText(null);
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }

        addressSubtitle.post(
                () -> adjustAddressTextSize()
        );
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.needToShowTimeInPin = needToShowTimeInPin;
    }

    /**
     * The listener goes to the clickable area only if the pin is interactable at call time. A
     * later setInteractable(true) does not attach it.
     */
    @Override
    public void setOnClickListener(final OnClickListener onClickListener) {
        if (interactable) {
            clickableArea.setOnClickListener(onClickListener);
        }
    }

    /**
     * Type 0 shows the minutes badge when time display is on, the departure has coordinates and
     * minutesTag is set. Every other case shows pinIcons[type] in CENTER with small_margin
     * padding, so type must lie in 0 to 4. Scale type and padding are only touched when the mode
     * changes.
     */
    public void setPoint(int type) {
        if (type == 0 && hasDepartureWithCoordinates() && minutesTag != -1) {
            setDepartureImage(type);
        } else {
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                final int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }
            pinPoint.setImageDrawable(pinIcons[type]);
        }

        // Type 4 leaves lastPointType alone, so lookups keep the type that was shown before it.
        if (type != 4) {
            lastPointType = type;
        }

        pointType = type;
    }

    /**
     * Hides the pencil by alpha at once; showPencilHideProgress only restores it when the new
     * value is true.
     */
    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        editIcon.setAlpha(0);
    }

    /**
     * Read by getAddressForUpdatingOrder in UPDATE_ORDER mode.
     */
    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public enum DisplayType {
        CREATE_ORDER, UPDATE_ORDER
    }

    /**
     * Called when a hide or show finishes; the non-animated hide calls it directly.
     */
    public static interface HideCallback {
        public void onDone();
    }

}
