/*
 * Lets the user choose between departing now and a scheduled pre-order time, pick that time within
 * computed bounds, and enter a flight number, writing each change into either the provider's
 * uncreated order or the held UpdatedOrder, depending on the work mode. Control runs from
 * refreshState into a time-zone load, which may be asynchronous through RxJava, then into
 * showPicker, which configures the picker and switch and posts onPickerReady so sizing and date
 * loading happen after layout. Picker changes, switch toggles and flight-number edits all write to
 * the order and then notify the OrderChangeListener. Callers must set the work mode and updated
 * order before refreshState, because nearly every branch reads them.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import app.format.DateUtils2;
import app.format.ScreenUtils;
import app.logging.Logger2;
import app.order.OrderProvider;

import analytics.AnalyticsManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

public class MenuSelectPreOrderView extends ActivatableMenuView implements SingleDateAndTimePicker.OnDateChangedListener {
    /**
     * Used only as the tag class for the debug messages in OrderDateLogger.
     */
    public static final Class pickerClass = SingleDateAndTimePicker.class;

    /**
     * Holds the time-zone subscriptions so they can be dropped when the view leaves the window.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Defaults to the uncreated-order mode, so everything run from the constructor, including
     * setupViews, sees that mode.
     */
    private MenuCommentView.CommentMode workMode = MenuCommentView.CommentMode.UNCREATED_ORDER;

    private TextView viewTitle;
    private SingleDateAndTimePicker dateTimePicker;
    private ProgressBar timeZoneLoadProgress;
    private SwitchCompat requirementsSwitch;
    private ViewGroup requirementsRoot;
    private View divider;
    private TextView warningText;

    private EditText flightNumberEdit;
    private LinearLayout flightNumberLayout;
    /**
     * Layout-param height saved by updateFlightNumberLayoutHeight and used as the target when
     * showFlightNumberLayout expands the row.
     */
    private int flightNumberLayoutHeight;
    /**
     * Natural height of the picker, measured once in onPickerReady; zero means not yet measured.
     */
    private int pickerHeight;

    private OrderChangeListener listener;

    /**
     * Order being edited in the created-order mode; stays null in the other mode, and every
     * created-mode path checks for that.
     */
    private UpdatedOrder updatedOrder;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach resets the picker's selection to the current moment; the stored order date
        // is applied later by the posted updatePickerDate.
        dateTimePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear, unlike dispose, leaves the CompositeDisposable usable, so a later attach and
        // refresh can add new subscriptions; pending zone callbacks are dropped so they do not
        // touch a detached view.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void reload() {

    }

    @Override
    public void refreshState() {
        // Loads the zone first; showPicker, reached from it either at once or after the load, is
        // what rebuilds the picker and switch.
        loadTimeZone();
        updateTitleVisibility();

        if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            // Only the created-order mode recomputes the flight row here; the uncreated mode opens
            // or collapses it through the switch handlers instead.
            updateFlightNumberLayoutHeight();
            flightNumberLayout.setVisibility(isFlightNumberVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setActive(boolean active) {
    }

    public void setupViews() {
        // Runs from the constructor, so the flight-number check sees the default uncreated mode
        // and the provider's current uncreated order.
        if (ScreenUtils.isWideScreen() && isFlightNumberVisible()) {
            applyCompactStyle();
        }

        updateFlightNumberLayoutHeight();
        setupFlightNumberField();
        setupFlightNumberTitle();
    }

    public void restoreSwitchDelayed() {
        // After half a second the switch is forced on if it is off, which through its listener
        // turns the order into a pre-order and opens the picker.
        requirementsSwitch.postDelayed(this::ensureSwitchChecked, 500);
    }

    public void setListener(OrderChangeListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(MenuCommentView.CommentMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void onDateChanged(String displayedDate, Date date) {
        // Bounds are recomputed on each change, so they follow the clock rather than the values
        // given to the picker at setup.
        Date minimumDepartureDate = PickerDateBounds.getMinDate().getTime();
        Date maximumDepartureDate = PickerDateBounds.getMaxDate(true).getTime();

        // Both ends are inclusive; a date outside them is ignored and the order keeps its previous
        // departure time.
        if (date.compareTo(minimumDepartureDate) >= 0 && date.compareTo(maximumDepartureDate) <= 0) {
            setDepartureTime(date);
        }
    }

    private void initView() {
        // Inflated with this view as the attached parent, so findViewById on this view reaches the
        // layout's children.
        LayoutInflater
            .from(getContext())
            .inflate(R.layout.layout_requirements_pre_order, this, true);

        // Views must be looked up before setupViews, which reads and changes them.
        findViews();
        setupViews();
    }

    private void findViews() {
        viewTitle = findViewById(R.id.view_title);
        timeZoneLoadProgress = findViewById(R.id.time_zone_load_progress);
        requirementsRoot = findViewById(R.id.requirements_pre_order_root);
        dateTimePicker = findViewById(R.id.requirements_datetime);

        requirementsSwitch = findViewById(R.id.requirements_switch);
        requirementsSwitch.setText(R.string.requirements_views_pre_order_title);

        flightNumberEdit = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        warningText = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
    }

    private void loadTimeZone() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            loadUncreatedOrderTimeZone();
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            loadCreatedOrderTimeZone();
        }
    }

    private void loadUncreatedOrderTimeZone() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        // With no order, or with its departure zone already known, there is nothing to fetch and
        // the picker is shown at once.
        if (uncreatedOrder == null || uncreatedOrder.getDepartureTimezone() != null) {
            showPicker();

        } else {
            showPickerLoading();
            // The zone source is subscribed on the IO scheduler and observed on the main thread,
            // so both callbacks can change views directly.
            Disposable disposable = ((Single<?>) TimeProvider
                .getInstance()
                .getUncreatedTimezoneSource())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> onUncreatedTimeZoneLoaded((TaxophoneTimeZone) zone), this::onTimeZoneError);
            disposables.add(disposable);
        }
    }

    private void loadCreatedOrderTimeZone() {
        // Same rule as for the uncreated order, applied to the held UpdatedOrder.
        if (updatedOrder == null || updatedOrder.getDepartureTimezone() != null) {
            showPicker();

        } else {
            showPickerLoading();
            Disposable disposable = ((Single<?>) TimeProvider
                .getInstance()
                .getCreatedTimezoneSource())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> onCreatedTimeZoneLoaded((TaxophoneTimeZone) zone), this::onTimeZoneError);
            disposables.add(disposable);
        }
    }

    /**
     * A failed zone load still shows the picker, so the user is not left with only the spinner.
     */
    private void onTimeZoneError(Throwable error) {
        showPicker();
        Logger2.getInstance().logException(error);
    }

    private void onCreatedTimeZoneLoaded(TaxophoneTimeZone timeZone) {
        showPicker();

        // The listener attached by the showPicker call just above fires if this changes the state,
        // switching the uncreated order to a pre-order; the switch and divider are then hidden, so
        // this mode offers no way back.
        requirementsSwitch.setChecked(true);
        requirementsSwitch.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    private void onUncreatedTimeZoneLoaded(TaxophoneTimeZone timeZone) {
        showPicker();
    }

    private void showPicker() {
        timeZoneLoadProgress.setVisibility(View.GONE);
        dateTimePicker.setVisibility(View.VISIBLE);
        dateTimePicker.setEnabled(true);

        // Runs on every show, so picker settings and the switch listener are reapplied on each
        // refresh.
        setupDatePicker();
        setupSwitch();

        showWarning();
        dateTimePicker.invalidate();
    }

    private void showPickerLoading() {
        // INVISIBLE rather than GONE keeps the picker's space in the layout while the spinner is
        // shown.
        dateTimePicker.setVisibility(View.INVISIBLE);
        dateTimePicker.setEnabled(false);

        timeZoneLoadProgress.setVisibility(View.VISIBLE);
    }

    private void setupDatePicker() {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        // Minutes move in steps of five; the range comes from PickerDateBounds at this moment.
        dateTimePicker.setStepSizeMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setVisibleItemCount(5);
        dateTimePicker.setMinDate(PickerDateBounds.getMinDate().getTime());
        dateTimePicker.setMaxDate(PickerDateBounds.getMaxDate(true).getTime());
        dateTimePicker.r(this);
        dateTimePicker.j(this);
        // Posted so that onPickerReady runs after the picker has been laid out.
        dateTimePicker.post(() -> onPickerReady(orderProvider));
    }

    private void showWarning() {
        if (warningText != null) {
            // Sets only the text; show and hide of the warning happen in showDateTimeViews and
            // hideDateTimeViews, and only when prior orders are flagged as not guaranteed.
            warningText.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    private void setupSwitch() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        // A missing uncreated order counts as departure "now", in either mode.
        boolean departureTimeNow = uncreatedOrder == null || uncreatedOrder.isDepartureTimeNow();
        requirementsSwitch.setOnCheckedChangeListener(null);
        requirementsSwitch.setChecked(!departureTimeNow);
        requirementsSwitch.setVisibility(workMode == MenuCommentView.CommentMode.UNCREATED_ORDER ? View.VISIBLE : View.GONE);
        // The listener of an earlier refresh is detached and the new one attached after
        // setChecked, so setting the state does not count as a user change.
        requirementsSwitch.setOnCheckedChangeListener((buttonView, v) -> onPreOrderSwitchChanged(buttonView, v));
    }

    private void ensureSwitchChecked() {
        if (!requirementsSwitch.isChecked()) {
            requirementsSwitch.setChecked(true);
        }
    }

    private void onPickerReady(OrderProvider orderProvider) {
        // Measuring with unspecified specs gives the picker's natural height, even when it is
        // currently collapsed.
        dateTimePicker.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        );

        // Only the first measurement is kept, so later refreshes animate to the same height.
        if (pickerHeight == 0) {
            pickerHeight = dateTimePicker.getMeasuredHeight();
        }

        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        // A departure-now uncreated order collapses the picker to zero height with the animate
        // flag off; any other case, including the created-order mode, opens it.
        if((uncreatedOrder == null || uncreatedOrder.isDepartureTimeNow()) && workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            dateTimePicker.setVisibility(View.GONE);
            hideDateTimeViews(false);
            dateTimePicker.setVisibility(View.VISIBLE);
        } else {
            showDateTimeViews();
        }

        // Posted once more so that the stored date is selected after the open or collapse has been
        // applied.
        updatePickerDateLater();
    }

    private void updateTitleVisibility() {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        // The title is shown when remote orders are enabled or whenever the view works on a
        // created order.
        boolean visible = orderProvider.isRemoteOrderEnabled() || isCreatedOrderMode();
        if (!visible) {
            viewTitle.setText(null);
            viewTitle.setVisibility(View.GONE);
        } else {
            viewTitle.setText(R.string.requirements_views_pre_order_time);
            viewTitle.setVisibility(View.VISIBLE);
        }
    }

    private void updatePickerDateLater() {
        dateTimePicker.post(this::updatePickerDate);
    }

    private void updatePickerDate() {
        // Reads the date stored on the order for the current mode, or the present time in the
        // resolved zone when none is stored.
        Calendar calendar = getPreOrderDate();
        setCurrentPickerDate(calendar);
    }

    private void setCurrentPickerDate(Calendar calendar) {
        if (dateTimePicker != null && calendar != null) {
            // Worked case: a stored 12:10 with a minimum of 12:30 is raised to 12:30; a stored
            // date after the maximum is lowered to it.
            Calendar minDate = PickerDateBounds.getMinDate();
            Calendar maxDate = PickerDateBounds.getMaxDate(true);

            // Keep the date inside the picker's allowed range
            if (calendar.compareTo(minDate) < 0) {
                calendar = minDate;
            } else if (calendar.compareTo(maxDate) > 0) {
                calendar = maxDate;
            }

            dateTimePicker.selectDate(calendar);
            // The clamped value is written back to the order, so loading the picker can itself
            // change the order and notify the listener.
            setDepartureTime(calendar.getTime());
        }
    }

    private void setDepartureTime(Date date) {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    private void setUncreatedOrderDateTime(Date date) {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

        // With no uncreated order the picked time is dropped and the listener is not told.
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTime(date);
            OrderDateLogger.logSetOrderDate(date);

            if (listener != null) {
                listener.onOrderChanged();
            }
        }
    }

    private void setCreatedOrderDateTime(Date date) {
        if (updatedOrder != null && date != null) {
            TaxophoneTimeZone updatedOrdersZone = updatedOrder.getDepartureTimezone();
            TaxophoneTimeZone currentZone = TimeProvider.getInstance().getCurrentZone();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Convert the picked time from the current zone back to the order's zone
            if (updatedOrdersZone != null && currentZone != null) {
                // Inverse of the shift in getPreOrderDateForCreatedOrder. Worked case: with a
                // current offset of 180 and an order offset of 300, a picked 10:00 becomes 08:00.
                calendar.add(Calendar.MINUTE, currentZone.getOffset() - updatedOrdersZone.getOffset());
                date = calendar.getTime();
            }

            // Nothing is written when the order's zone is unknown, and nothing is written when the
            // ISO conversion yields an empty string.
            if (updatedOrdersZone != null) {
                // The string is built with the current zone, falling back to
                // TaxophoneTimeZone.CURRENT when none is known.
                String sourceTimeIso = DateUtils2.toIsoString(date, currentZone == null ? TaxophoneTimeZone.CURRENT : currentZone);

                if (!sourceTimeIso.isEmpty()) {
                    updatedOrder.setSourceTimeIso(sourceTimeIso);

                    if (listener != null) {
                        listener.onOrderChanged();
                    }
                }
            }
        }
    }

    private Calendar getPreOrderDate() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        } else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    private Calendar getPreOrderDateForCreatedOrder() {
        try {
            final TimeProvider timeProvider = TimeProvider.getInstance();
            final Calendar zoneCalendar = timeProvider.resolveZone(isCreatedOrderMode());
            final Calendar calendar = timeProvider.getCalendarInZone(zoneCalendar);

            if (updatedOrder != null) {
                // The flag is a nullable object; null counts like departing now and falls through
                // to the uncreated-order path.
                if (updatedOrder.getSourceTimeIsNow() != null && !updatedOrder.getSourceTimeIsNow()) {
                    calendar.setTime(updatedOrder.getDepartureTimeInDateFormat());

                    TaxophoneTimeZone updatedOrdersZone = updatedOrder.getDepartureTimezone();
                    TaxophoneTimeZone currentZone = TimeProvider.getInstance().getCurrentZone();

                    if (updatedOrdersZone != null && currentZone != null) {
                        int updatedOrdersZoneOffsetFromGMT = updatedOrdersZone.getOffset();
                        int currentZoneOffsetFromGMT = currentZone.getOffset();
                        // Worked case: an order offset of 300 and a current offset of 180 give
                        // 120, so a stored 08:00 is shown as 10:00.
                        int shiftMinutes = updatedOrdersZoneOffsetFromGMT - currentZoneOffsetFromGMT;
                        calendar.add(Calendar.MINUTE, shiftMinutes);
                    }

                    return calendar;
                }
            }
        } catch (NullPointerException e) {}

        return getPreOrderDateForUncreatedOrder();
    }

    private Calendar getPreOrderDateForUncreatedOrder() {
        final TimeProvider timeProvider = TimeProvider.getInstance();
        final Calendar zoneCalendar = timeProvider.resolveZone(isCreatedOrderMode());
        // Starts from the present time in the zone that TimeProvider resolves for this mode.
        final Calendar calendar = timeProvider.getCalendarInZone(zoneCalendar);

        final OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        // The stored time replaces the present one only for a pre-order with a non-null date.
        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            Date date = uncreatedOrder.getDepartureTimeInDateFormat();
            if(date != null) {
                calendar.setTime(date);
            }
        }

        OrderDateLogger.logOrderDate(calendar);

        return calendar;
    }

    private void showDateTimeViews() {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        if (app.orders.AppSettings.isPriorOrderNotGuaranteed()) {
            warningText.setVisibility(View.VISIBLE);
        }

        // Uses the height cached in onPickerReady; if it has not been measured yet it is still
        // zero.
        int animationHeight = pickerHeight;

        ViewAnimUtils.setHeightWithTransition(
            requirementsRoot,
            dateTimePicker,
            animationHeight,
            true
        );

        divider.setVisibility(View.VISIBLE);
    }

    private void hideDateTimeViews(boolean animate) {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        if (app.orders.AppSettings.isPriorOrderNotGuaranteed()) {
            warningText.setVisibility(View.GONE);
        }

        // Collapses the picker by animating its height to zero inside the root; the animate flag
        // lets onPickerReady collapse it at once.
        ViewAnimUtils.setHeightWithTransition(
            requirementsRoot,
            dateTimePicker,
            0,
            animate
        );
        divider.setVisibility(View.GONE);
    }

    private void onPreOrderSwitchChanged(CompoundButton compoundButton, boolean checked) {
        final OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        if (checked) {
            // Both handlers dereference the uncreated order without a null check.
            setPreOrdersAllowed(uncreatedOrder);

            final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            // Only turning the switch on is tracked, with an empty event bundle.
            analyticsManager.trackCustomEvent("on_pre_order_check", new Bundle());
        } else {
            setPreOrdersNotAllowed(uncreatedOrder);
        }

        if (listener != null) {
            listener.onOrderChanged();
        }
    }

    private void setPreOrdersAllowed(UncreatedOrder uncreatedOrder) {
        uncreatedOrder.setDepartureTimeNow(false);
        // The departure time starts at the present moment in the resolved zone; the posted
        // updatePickerDate then raises it to the picker minimum. Worked case: now 12:00 with a
        // minimum of 12:30 leaves the order at 12:30.
        uncreatedOrder.setDepartureTime(TimeProvider.getInstance().getCalendarInZone(TimeProvider.getInstance().resolveZone(isCreatedOrderMode())).getTime());

        updatePickerDateLater();
        showDateTimeViews();

        // The changed order is handed back to the provider after the views have been updated.
        OrderProvider.getInstance().setUncreatedOrder(uncreatedOrder);

        // Checked after departure-now is cleared, so the row can open as soon as flight numbers
        // are allowed.
        if (isFlightNumberVisible()) {
            showFlightNumberLayout();
        }
    }

    private void setPreOrdersNotAllowed(UncreatedOrder uncreatedOrder) {
        uncreatedOrder.setDepartureTimeNow(true);
        uncreatedOrder.setDepartureTime(TimeProvider.getInstance().getCalendarInZone(TimeProvider.getInstance().resolveZone(isCreatedOrderMode())).getTime());

        hideDateTimeViews(true);

        // Clearing the field fires the text watcher, which writes an empty string to the order and
        // notifies the listener; resetFlightNumber and the next line then leave the flight number
        // null.
        flightNumberEdit.setText(null);
        resetFlightNumber();
        uncreatedOrder.setFlightNumber(null);

        OrderProvider.getInstance().setUncreatedOrder(uncreatedOrder);
    }

    private boolean isCreatedOrderMode() {
        return workMode != null && workMode == MenuCommentView.CommentMode.CREATED_ORDER;
    }

    /**
     * Applied only on wide screens with a visible flight number: it removes the picker padding,
     * sets its text size and tightens the switch padding.
     */
    private void applyCompactStyle() {
        dateTimePicker.setPadding(0, 0, 0, 0);
        int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(textSize);

        int smallMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
        int margin = (int) getResources().getDimension(R.dimen.medium_margin);

        requirementsSwitch.setPadding(margin, smallMargin, margin, smallMargin);
    }

    private void resetFlightNumber() {
        ViewAnimUtils.setHeightWithTransition(
            requirementsRoot,
            flightNumberLayout,
            0,
            true
        );

        // Clears the uncreated order's flight number only; the created-mode UpdatedOrder is not
        // touched here.
        setFlightNumberText(null);

        if (listener != null) {
            listener.onOrderChanged();
        }
    }

    private void showFlightNumberLayout() {
        // Checked again, so the row opens only when the order currently allows a flight number.
        if (isFlightNumberVisible()) {
            ViewAnimUtils.setHeightWithTransition(
                requirementsRoot,
                flightNumberLayout,
                flightNumberLayoutHeight,
                true
            );
        }
    }

    private void updateFlightNumberLayoutHeight() {
        ViewGroup.LayoutParams layoutParams = flightNumberLayout.getLayoutParams();
        // Saves the height the params held before this call; after a first call that is the value
        // this method set, WRAP_CONTENT or zero.
        flightNumberLayoutHeight = layoutParams.height;
        // Visible rows size to their content; hidden ones get zero height rather than GONE.
        layoutParams.height = isFlightNumberVisible() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        flightNumberLayout.setLayoutParams(layoutParams);
    }

    private boolean isFlightNumberVisible() {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
            // Needs flight numbers allowed in the provider and an uncreated order that is a
            // pre-order.
            return uncreatedOrder != null && orderProvider.isFlightNumberAllowed() && !uncreatedOrder.isDepartureTimeNow();
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            CreatedOrder createdOrder = orderProvider.getActiveOrder();
            // In the created mode the provider's active order is checked, not the held
            // UpdatedOrder.
            return createdOrder != null && orderProvider.isFlightNumberAllowed() && createdOrder.isPrior();
        } else {
            return false;
        }
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
                    // The uncreated mode stores the trimmed upper-case text even when empty, then
                    // notifies the listener.
                    setFlightNumberText(s.toString().trim().toUpperCase());

                    if (listener != null) {
                        listener.onOrderChanged();
                    }
                } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER && updatedOrder != null) {
                    String flightNumber = s.toString().trim().toUpperCase();
                    // The created mode stores null for empty text and does not notify the
                    // listener.
                    updatedOrder.setFlightNumber(flightNumber.isEmpty() ? null : flightNumber);
                }
            }
        };
    }

    private void setupFlightNumberField() {
        // The text is set before the watcher is added, so filling the field here does not write
        // back to the order.
        flightNumberEdit.setText(getFlightNumberText());
        flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
    }

    private void setFlightNumberText(String flightNumber) {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setFlightNumber(flightNumber);
        }
    }

    private String getFlightNumberText() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            // Each branch returns null when its order is missing.
            return uncreatedOrder != null ? uncreatedOrder.getFlightNumber() : null;
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            // The created mode tries the held UpdatedOrder, then the provider's active order, then
            // the uncreated order.
            if (updatedOrder != null) {
                return updatedOrder.getFlightNumber();
            } else {
                CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
                if (createdOrder != null) {
                    return createdOrder.getFlightNumber();
                }
                UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
                return uncreatedOrder != null ? uncreatedOrder.getFlightNumber() : null;
            }
        }

        return null;
    }

    private void setupFlightNumberTitle() {
        TextView flightNumberTitleTextView = findViewById(R.id.flight_number_title);
        flightNumberTitleTextView.setText(R.string.menu_select_flight_number_title);
    }

    /**
     * Debug logging for the date calculations, all tagged with the picker class.
     */
    static abstract class OrderDateLogger {
        static void logOrderDate(Calendar date) {
            Logger2.getInstance().debug(pickerClass, String.format("Get order date: %s", date.getTime()));
        }

        static void logMaxDate(Calendar date) {
            Logger2.getInstance().debug(pickerClass, String.format("Max date: %s", date.getTime()));
        }

        static void logSetOrderDate(Date date) {
            Logger2.getInstance().debug(pickerClass, String.format("Set order date: %s", date));
        }

        static void logMinDate(Calendar date, int offsetMinutes) {
            // Locale.US fixes how the minute offset is formatted whatever the device locale.
            Logger2.getInstance().debug(pickerClass, String.format(Locale.US, "Min date: %1$s offset: %2$d mins", date.getTime(), offsetMinutes));
        }
    }

    public interface OrderChangeListener {
        void onOrderChanged();
    }

    public static abstract class PickerDateBounds {
        public static Calendar getMinDate() {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

            // Without an uncreated order there is no zone to shift to, even when the view works
            // on a created order.
            TaxophoneTimeZone uncreatedOrderTimezone = uncreatedOrder != null ? uncreatedOrder.getDepartureTimezone() : null;

            // The present time as seen in TimeProvider's zone, copied into a fresh Calendar that
            // is then shifted.
            Date defaultDate = TimeProvider.getInstance().getCalendarInZone(Calendar.getInstance()).getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(defaultDate);

            int minutesToAdd = 0;
            // Offset of that calendar in minutes, compared with the order zone's offset below.
            int currentZoneOffsetFromGMT = TimeProvider.getInstance().getOffsetMinutes(calendar);

            // Shift to the departure time zone when it differs from the current one
            if (uncreatedOrderTimezone != null) {
                int orderTimezoneOffsetFromGMT = uncreatedOrderTimezone.getOffset();

                if (orderTimezoneOffsetFromGMT != currentZoneOffsetFromGMT) {
                    minutesToAdd = orderTimezoneOffsetFromGMT - currentZoneOffsetFromGMT;
                    calendar.add(Calendar.MINUTE, minutesToAdd);
                }
            }

            // Worked case: a current offset of 180, an order offset of 240 and an auction limit of
            // 30 turn 12:00 into 13:30.
            calendar.add(Calendar.MINUTE, OrderProvider.getInstance().getAuctionLimit());

            OrderDateLogger.logMinDate(calendar, minutesToAdd);

            return calendar;
        }

        public static Calendar getMaxDate(boolean setMaxTime) {
            // Built on the minimum, so any zone shift and the auction limit carry over.
            Calendar calendar = getMinDate();

            if (setMaxTime) {
                // Calendar is lenient by default, so second 60 rolls over: a minimum of 13:30 on
                // some day becomes 00:00 of the next day.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 60);
            }

            // Then adds the auction timeout in days; a timeout of 2 takes that midnight two days
            // further on.
            calendar.add(Calendar.DATE, OrderProvider.getInstance().getAuctionTimeout());

            OrderDateLogger.logMaxDate(calendar);

            return calendar;
        }
    }
}
