/*
 * Runs the special-transport request form as a custom view and keeps its widgets in step with the
 * shared JaldaToService, OrderProvider and TimeProvider singletons. Data flows two ways.
 * refreshAll reads the work type, requirements, comment and departure time into the widgets, and
 * it runs again whenever loadBundle delivers a cars bundle. In the other direction, the duration
 * watcher writes hours into the selected WorkType and date callbacks write the departure time into
 * the uncreated order. Navigation goes out through JaldaToListener, and both background loads are
 * tied to window attachment through one CompositeDisposable.
 */
package ui.special_transport;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.map.model.OrderStep;

import app.order.OrderProvider;

import app.format.DateUtils2;
import app.format.LocaleUtils;

import app.transport.special.JaldaToService;

import base.BaseView;

import dialogs.DateTimePickerDialog;

import app.logging.Logger2;

import ordertime.TimeProvider;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

/**
 * Request form for special transport: work type, duration, attributes, comment and departure time.
 * Most state lives in JaldaToService and OrderProvider; this view reads it back in
 * refreshAll and writes duration and departure time into it.
 */
public class JaldaToRequestView extends BaseView implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.DateTimePickerCallback {
    /**
     * Holds the bundle and time-zone subscriptions. clear() in onDetachedFromWindow disposes them
     * but leaves the container usable, so a later attach can add new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView durationLabel;
    private TextView dateTimeText;
    private TextView commentHintText;
    private TextView commentText;
    private TextView titleText;
    private TextView workTypeHint;
    private TextView attrsHint;
    private EditText durationInput;
    private Group durationGroup;
    private ProgressBar loadingBar;
    private Group attrsGroup;
    private LinearLayout attrsContainer;
    /**
     * Built once in setupDuration. It is removed and re-added around programmatic setText calls so
     * that rewriting the field does not re-enter it.
     */
    private TextWatcher durationWatcher;
    /**
     * False only while setDurationValue writes a model value, so that text skips saving and skips
     * clearing transport item times, while user edits do both.
     */
    private boolean watcherEnabled = true;
    /**
     * Becomes true once the time zone is known, its request failed, or no request was needed; the
     * picker dialog receives it as its time-zone-loaded flag.
     */
    private boolean progressHidden;
    /**
     * Null until setListener is called; every navigation click and finishEditing check it first.
     */
    private JaldaToListener listener;
    private ImageView workTypeIcon;
    private ImageView attrsIcon;
    private ImageView commentHintIcon;
    private ImageView dateTimeIcon;
    private View commentHintArea;
    private View attrsHintArea;
    private View dateTimeArea;
    private TextView dateTimeLabel;

    public JaldaToRequestView(Context context) {
        super(context);
        initViews();
    }

    /**
     * A stored duration of 0 counts as unset. It is replaced by the default and written back into
     * the WorkType, so getValidationError sees a non-zero duration after a work type is picked.
     */
    private void updateWorkType() {
        WorkType workType = JaldaToService.getInstance().getSelectedWorkType();
        CarsForOrderBundle carsForOrderBundle = JaldaToService.getInstance().getCarsForBundle();

        if (workType != null) {

            workTypeHint.setText(workType.getName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

            int durationHours;
            if (workType.getDuration() != 0) {
                durationHours = workType.getDuration();
            } else {
                workType.setDuration(workType.getDefaultDuration());
                durationHours = workType.getDefaultDuration();
            }
            setDurationValue(durationHours);
            // Without a loaded bundle both has and isSelectManual are false, so the row then
            // depends only on whether the duration can change.
            boolean has = carsForOrderBundle != null && !carsForOrderBundle.getTransportItems().isEmpty();
            boolean isSelectManual = carsForOrderBundle != null && carsForOrderBundle.isCanUseManualSelectMode();
            boolean isDurationAvailable = workType.isCanChangeDuration();

            durationInput.setEnabled(isDurationAvailable);

            // The duration row is hidden only when all three are false: duration fixed, no
            // transport items, no manual selection.
            if (!isDurationAvailable && !has && !isSelectManual)
                durationGroup.setVisibility(GONE);
            else
                durationGroup.setVisibility(VISIBLE);

            // The attribute row is clickable only while a work type is selected;
            // onAttrsHintClicked adds a further requirements check.
            attrsHintArea.setEnabled(true);
        } else {
            durationGroup.setVisibility(GONE);
            attrsHintArea.setEnabled(false);
            durationInput.setEnabled(false);
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));
            // The watcher is removed here so clearing the field neither stores a zero duration nor
            // clears transport item times.
            if (durationWatcher != null)
                durationInput.removeTextChangedListener(durationWatcher);
            durationInput.setText("");
            if (durationWatcher != null)
                durationInput.addTextChangedListener(durationWatcher);
        }
    }

    /**
     * Places the cursor at the first space of the formatted text, so in a value where the number
     * is followed by a space, typing edits the number rather than the unit text.
     */
    private void selectNumberPart() {
        if (durationInput.getText() != null) {
            String text = durationInput.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                int spacePosition = text.indexOf(" ");
                durationInput.setSelection(spacePosition);
            }
        }
    }

    private void setArrowIcons() {
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v);
        workTypeIcon.setImageDrawable(drawable);
        attrsIcon.setImageDrawable(drawable);
        commentHintIcon.setImageDrawable(drawable);
        dateTimeIcon.setImageDrawable(drawable);

        // The same arrow drawable is turned 180 degrees for right-to-left locales.
        if (LocaleUtils.isRtl()){
            workTypeIcon.setRotation(180f);
            attrsIcon.setRotation(180f);
            commentHintIcon.setRotation(180f);
            dateTimeIcon.setRotation(180f);
        }
    }

    /**
     * Stores the field's digits as hours in the selected WorkType. Text containing digits sets
     * that number. A digit run too long for int throws NumberFormatException and leaves the old
     * duration. Empty text or text without digits sets 0, which getValidationError reports as no
     * duration. With no work type nothing is stored.
     */
    private void saveDurationFromInput() {
        WorkType workType = JaldaToService.getInstance().getSelectedWorkType();
        JaldaToService.getInstance().setSelectedWorkType(workType);

        Editable inputText = durationInput.getText();
        if (!TextUtils.isEmpty(inputText.toString())) {
            String unitsOnly = inputText.toString().replaceAll("\\D", "");
            if (!TextUtils.isEmpty(unitsOnly)) {
                if (workType != null) {
                    try {
                        workType.setDuration(Integer.parseInt(unitsOnly));
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                return;
            } else if (workType == null)
                return;
        } else if (workType == null)
            return;
        workType.setDuration(0);
    }

    /**
     * Opens the dialog only when the context is an AppCompatActivity; otherwise the click does
     * nothing. The dialog starts at getPreOrderDate, and the callbacks come back to this view.
     */
    private void showDateTimePicker() {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setInitialCalendar(getPreOrderDate());
            // Passes progressHidden, so a failed zone request also counts as loaded here.
            dialog.setTimeZoneLoaded(progressHidden);
            dialog.setCallback(this);
            dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void hideProgress() {
        progressHidden = true;
        loadingBar.setVisibility(GONE);
    }

    /**
     * Failure ends the spinner the same way success does; the error is only logged and no retry is
     * made.
     */
    private void onLoadError(Throwable throwable) {
        hideProgress();
        Logger2.getInstance().logException(throwable);
    }

    private void showProgress() {
        progressHidden = false;
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Example: 4 hours becomes formatDuration("4"), which is the hours-abbreviation string filled
     * with "4".
     */
    private void setDurationValue(int hours) {
        watcherEnabled = false;
        durationInput.setText(formatDuration(String.valueOf(hours)));
        watcherEnabled = true;
    }

    /**
     * SRC_IN recolors the indeterminate spinner with the accent color while keeping the drawable's
     * own shape.
     */
    private void tintLoadingBar() {
        Drawable progressDrawable = loadingBar.getIndeterminateDrawable();
        if (progressDrawable != null)
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Three cases. With no work type, the group is shown in the disabled color. A work type
     * without requirements hides the group. Otherwise the group is shown in the accent color.
     */
    private void updateAttrsGroup() {
        WorkType workType = JaldaToService.getInstance().getSelectedWorkType();
        if (workType == null) {
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color));
            attrsGroup.setVisibility(VISIBLE);
        } else {
            List<Requirement> requirements = workType.getRequirements();
            boolean hasAttrs = requirements != null && !requirements.isEmpty();
            attrsGroup.setVisibility(hasAttrs ? VISIBLE : GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), hasAttrs ? R.color.secondary_accent_color : R.color.track_item_disable_text_color));
        }
    }

    /**
     * Rebuilds the attribute rows from the selected work type. A requirement gets a row only when
     * its value asks to be shown. A BOOL value also needs to be true. If no row results, the
     * container ends up holding just the hint text.
     */
    private void updateAttrsList() {
        WorkType workType = JaldaToService.getInstance().getSelectedWorkType();
        List<Requirement> requirements=null;
        if(workType != null)
            requirements = workType.getRequirements();
        boolean hasAttrs = workType != null && requirements != null && !requirements.isEmpty();

        if (hasAttrs) {
            attrsContainer.removeAllViews();

            boolean hasAtLeastOneVisibleRequirement = false;
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.getValue() != null && requirement.getValue().isNeedToShowAttr()) {
                    RequirementAttributeView requirementAttributeView;
                    if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
                        if (!requirement.getValue().getBooleanValue())
                            continue;
                        requirementAttributeView = new RequirementAttributeView(getContext());
                    } else {
                        requirementAttributeView = new RequirementAttributeView(getContext());
                    }
                    requirementAttributeView.setRequirement(requirement);
                    attrsContainer.addView(requirementAttributeView);
                    hasAtLeastOneVisibleRequirement = true;
                }
            }

            // At least one row was added, so the hint is left out.
            if (hasAtLeastOneVisibleRequirement)
                return;
        }

        // attrsHint has no parent except this container; removing all children first detaches it,
        // because adding a view that still has a parent throws.
        attrsContainer.removeAllViews();
        attrsContainer.addView(attrsHint);
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
    }

    /**
     * Inflated with a null root so the view has no parent and can later go into attrsContainer;
     * returns null when the layout's root is not a TextView.
     */
    private TextView createAttrsHintView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.layout_attr_hint, null);
        if (view instanceof TextView)
            return (TextView) view;

        return null;
    }

    /**
     * Keeps only digits, drops leading zeros, then fills the hours-abbreviation resource. "012x"
     * becomes "12" and is formatted. "0", "000" or "abc" become empty, so the result is "".
     */
    private String formatDuration(CharSequence text) {
        String result = "";
        if (!TextUtils.isEmpty(text)) {
            String unitsOnly = text.toString().replaceAll("\\D", "");
            unitsOnly = unitsOnly.replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(unitsOnly)) {
                result = String.format(getContext().getString(R.string.special_transport_request_hours_abbr), unitsOnly);
            }
        }
        return result;
    }

    /**
     * Inflation and attrsHint creation must come before bindViews and the setup calls that use
     * those views; updateDateTime runs once here before any listener exists.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);

        attrsHint= createAttrsHintView(inflater);

        bindViews();
        tintLoadingBar();
        setupWorkTypeHint();
        setupAttrsHint();
        setupTitle();
        updateDateTime();
        setupDateTimeClick();
        setupDuration();
        setupComment();
        setArrowIcons();
        setupDurationLabel();
    }

    /**
     * Reads the comment from OrderProvider and hides the text when it is empty.
     */
    private void updateComment() {
        String comment = OrderProvider.getInstance().getComment();
        commentText.setText(comment);
        if (!TextUtils.isEmpty(comment)) {
            commentText.setVisibility(VISIBLE);
            ellipsizeToLines(commentText, 2);
        } else {
            commentText.setVisibility(GONE);
        }
    }

    private void setupDuration() {
        durationLabel.setText(R.string.special_transport_request_work_duration);
        durationInput.setOnClickListener(this::onDurationClicked);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChanged);
        // The hint shows the formatted text for one hour.
        durationInput.setHint(formatDuration("1"));
        // The watcher is created before it is attached, since both callbacks refer to the
        // durationWatcher field.
        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    private void setupComment() {
        String commentHint = getResources().getString(R.string.finish_order_comment_hint);
        // The ellipsis character is stripped from the hint string before display.
        if (commentHint.contains("\u2026")) {
            commentHint = commentHint.replaceAll("\u2026", "");
        }

        commentHintText.setText(commentHint);
        commentHintArea.setOnClickListener(this::onCommentClicked);

        commentHintIcon.setVisibility(VISIBLE);
        commentHintArea.setVisibility(VISIBLE);
        commentHintText.setVisibility(VISIBLE);
    }

    private void setupDurationLabel() {
        durationLabel.setOnClickListener(this::onDurationLabelClicked);
    }

    /**
     * Gives the scheduled departure as a Date via the departure zone's calendar. It returns null
     * when there is no uncreated order or the departure is now; updateDateTime then falls back to
     * the picker minimum.
     */
    private Date getBundleTime() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow())
            return TimeProvider.getInstance().toZoneCalendar(uncreatedOrder.getDepartureTimeInDateFormat(), uncreatedOrder.getDepartureTimezone()).getTime();
        return null;
    }

    /**
     * Gives the picker's starting point: the current time, moved to a scheduled departure if there
     * is one.
     */
    private Calendar getPreOrderDate() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        Calendar calendar = TimeProvider.getInstance().toCalendar(TimeProvider.getInstance().getCurrentTime(false));

        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            Date departureTime = uncreatedOrder.getDepartureTimeInDateFormat();
            if (departureTime != null) // the departure zone's wall clock: the moment it stands for
                calendar.setTime(TimeProvider.getInstance().fromTimezone(departureTime, uncreatedOrder.getDepartureTimezone()));
        }

        // Converts into the departure time zone only when an uncreated order exists.
        if (uncreatedOrder != null) {
            TaxophoneTimeZone timeZone = uncreatedOrder.getDepartureTimezone();
            calendar = TimeProvider.getInstance().toZoneCalendar(calendar.getTime(), timeZone);
        }

        return calendar;
    }

    /**
     * Reformatting happens in onTextChanged, and saving happens in afterTextChanged.
     */
    private void createDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing itself stops the setText below from firing nested callbacks for the
                // rewritten text.
                durationInput.removeTextChangedListener(durationWatcher);

                String formattedDuration = formatDuration(s);

                durationInput.setText(formattedDuration);

                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only user edits reach the model; selectNumberPart below still runs after every
                // change.
                if (watcherEnabled) {
                    saveDurationFromInput();
                    JaldaToService.getInstance().clearTransportItemTimes();
                }

                selectNumberPart();
            }
        };
    }

    /**
     * Line count is known only after layout, so the check waits for the next global layout and
     * unregisters itself so that it runs once. When the text has more than maxLines lines, it is
     * cut near the end of line maxLines and "..." is appended.
     */
    private void ellipsizeToLines(TextView textView, int maxLines) {
        ViewTreeObserver observer = textView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (textView.getLineCount() > maxLines) {
                    int end = textView.getLayout().getLineEnd(maxLines - 1);
                    String text = textView.getText().subSequence(0, end - maxLines) + "...";
                    textView.setText(text);
                }
            }
        });
    }

    private void setupDateTimeClick() {
        dateTimeArea.setOnClickListener(this::onDateTimeClicked);
    }

    private void setupTitle() {
        titleText.setText(R.string.special_transport_request_title);
    }

    private void bindViews() {
        titleText = findViewById(R.id.view_title);
        workTypeHint = findViewById(R.id.work_type_hint);
        dateTimeText = findViewById(R.id.date_time);
        durationInput = findViewById(R.id.duration);
        durationLabel = findViewById(R.id.duration_label);
        loadingBar = findViewById(R.id.load_progressbar);
        attrsContainer = findViewById(R.id.attrs_list);
        commentHintText = findViewById(R.id.comment_hint);
        commentText = findViewById(R.id.comment);
        durationGroup = findViewById(R.id.duration_group);

        attrsHintArea = findViewById(R.id.work_attrs_hint_clickable);
        attrsGroup = findViewById(R.id.attrs_group);

        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeArea = findViewById(R.id.date_time_clickable_area);

        commentHintArea = findViewById(R.id.comment_hint_clickable);
        commentHintIcon = findViewById(R.id.comment_hint_icon);

        workTypeIcon = findViewById(R.id.work_type_hint_select_icon);
        attrsIcon = findViewById(R.id.work_attrs_hint_select_icon);
        dateTimeIcon = findViewById(R.id.date_time_hint_select_icon);
    }

    private void setupAttrsHint() {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        attrsHintArea.setOnClickListener(this::onAttrsHintClicked);
    }

    private void setupWorkTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClicked);
    }

// region Click Listeners
    private void onCommentClicked(View view) {
        if (listener != null) {
            listener.onRequest(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    /**
     * Clearing then requesting focus makes the focus listener fire again, and the whole value is
     * selected so typing replaces it.
     */
    private void onDurationClicked(View view) {
        if (durationInput.getText() != null) {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    private void onDurationFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && durationInput.getText() != null) {
            durationInput.selectAll();
        }
    }

    private void onDurationLabelClicked(View view) {
        durationInput.requestFocus();
        showKeyboard();
    }

    private void onDateTimeClicked(View view) {
        // The keyboard is hidden before the dialog opens over the form.
        hideKeyboard(durationInput);
        showDateTimePicker();
    }

    /**
     * Ignored when there is no uncreated order or the date is null. Any accepted date also marks
     * the departure as scheduled rather than now.
     */
    private void setDepartureTime(Date date) {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && date != null) {
            uncreatedOrder.setDepartureTime(date);
            uncreatedOrder.setDepartureTimeNow(false);
            dateTimeText.setText(DateUtils2.formatDateTime(date));
        }
    }

    private void onAttrsHintClicked(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            WorkType selectedWorkType = JaldaToService.getInstance().getSelectedWorkType();
            // Navigation happens only when the work type has requirements; the keyboard is hidden
            // whenever a listener is set.
            if (selectedWorkType != null && selectedWorkType.getRequirements() != null && !selectedWorkType.getRequirements().isEmpty()) {
                listener.onRequest(OrderStep.SELECTING_WORK_ATTRS);
            }
        }
    }

    private void onWorkTypeClicked(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            listener.onRequest(OrderStep.SELECTING_WORK_TYPE);
        }
    }
    //endregion

    private void onBundleLoaded(CarsForOrderBundle value) {
        // The bundle argument is unused; refreshAll reads everything back from the service.
        refreshAll();
    }

    private void onTimeZoneLoaded(TaxophoneTimeZone taxophoneTimeZone) {
        // The zone value is not kept here; the call only ends the progress state.
        hideProgress();
    }

    /**
     * Runs only while a work type is selected. The request runs on the io scheduler and results
     * arrive on the main thread, because refreshAll touches views. Errors are only logged and
     * leave the form as it is.
     */
    private void loadBundle() {
        if (JaldaToService.getInstance().getSelectedWorkType() != null) {
            Disposable disposable = JaldaToService.getInstance()
                    .loadCarsForBundleAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBundleLoaded, Logger2.getInstance()::logException);

            disposables.add(disposable);
        }
    }

    private void loadTimeZone() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        // A request is made only when an order exists but has no departure zone; in every other
        // case the spinner is hidden at once.
        if (uncreatedOrder != null && uncreatedOrder.getDepartureTimezone() == null) {
            showProgress();
            Disposable disposable = TimeProvider.getInstance()
                    .requestTimeZone()
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onTimeZoneLoaded, this::onLoadError);

            disposables.add(disposable);
        } else {
            hideProgress();
        }
    }

    @Override
    public void onDateSelected(Date departureDate) {
        setDepartureTime(departureDate);
        loadBundle();
        JaldaToService.getInstance().clearTransportItemTimes();
    }

    /**
     * refreshAll also runs after each bundle load, so while the zone is still missing it can start
     * another time-zone request.
     */
    protected void refreshAll() {
        loadTimeZone();
        updateWorkType();
        updateAttrsGroup();
        updateAttrsList();
        updateComment();
        updateDateTime();
        hideKeyboard(this);
    }

    /**
     * Returns the string resource of the first problem, or -1 when the form is valid. The work
     * type is checked before duration; an empty or zero duration field leaves a duration of 0.
     */
    public int getValidationError() {
        WorkType workType = JaldaToService.getInstance().getSelectedWorkType();
        if (workType == null)
            return R.string.special_transport_request_type_not_selected;

        if (workType.getDuration() == 0)
            return R.string.special_transport_request_duration_not_selected;

        return -1;
    }

    /**
     * Cancelling keeps whatever departure time was last stored.
     */
    public void onPickerCancelled() {

    }

    /**
     * Acts only while destinations are enabled. It uses the scheduled time or else the picker
     * minimum, and stores it through setDepartureTime, so the departure becomes scheduled.
     */
    public void updateDateTime() {
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            dateTimeLabel.setText(R.string.special_transport_request_time_label);

            Date bundleTime = getBundleTime();
            bundleTime = bundleTime != null ? bundleTime : MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
            setDepartureTime(bundleTime);
            // Sets the text even when setDepartureTime skipped it because there is no uncreated
            // order.
            dateTimeText.setText(DateUtils2.formatDateTime(bundleTime));
        }
    }

    @Override
    public void onDateChanged(String displayedDate, Date dateToSet) {
        Date minDate = MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
        Date maxDate = MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false).getTime();

        // The date is applied only when it lies within the minimum and the maximum.
        if (dateToSet.compareTo(minDate) >= 0
                && dateToSet.compareTo(maxDate) <= 0)
            setDepartureTime(dateToSet);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach requests the bundle again, since detaching cleared earlier subscriptions.
        loadBundle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending loads are dropped before detaching, so no refresh reaches a detached view.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    public void setListener(JaldaToListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the back action was consumed, which needs a listener and this view on top;
     * false leaves it to the caller.
     */
    public boolean finishEditing() {
        if (listener != null && isOnTop()) {
            hideKeyboard(durationInput);
            listener.onCancel();
            return true;
        } else {
            return false;
        }
    }

    public interface JaldaToListener {
        void onRequest(OrderStep step);
        void onCancel();
    }
}
