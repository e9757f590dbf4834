/*
 * Shows a crew's requirements (order attributes) in a RecyclerView, either for the order being
 * composed or for an existing order passed in through setUpdatedOrder. refresh() builds a new
 * adapter and picks the crew type by work mode. It loads that crew's requirements, hides
 * configured ones while the order has no stops, and stores the result in both the adapter and
 * RequirementsRepository. Taps open a list dialog or a date picker; chosen values are written into
 * the adapter's Requirement objects and then passed through onRequirementChanged. needsRestore and
 * pendingRequirements carry hidden items between refreshes, and the order-update and VTM
 * subscriptions reset them. Call setWorkMode and setUpdatedOrder before refresh when working with
 * a created order.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.CrewTypesCache;

import dialogs.AttributeListDialog;
import dialogs.DateTimePickerDialog;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.logging.Logger2;

import app.order.OrderProvider;

import recycler.ItemDividerDecoration;

import requirements.RequirementsRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;

import ordertime.TimeProvider;

import tellato.VtmSelector;

/**
 * Receives edits from two sources: AttributeListDialog calls onValueSelected, and
 * RequirementsAdapter2 calls onRequirementChanged for changes it makes itself.
 */
public class MenuSelectRequirementsListView extends ActivatableMenuView implements AttributeListDialog.AttributeListDialogListener, RequirementsAdapter2.RequirementsAdapterListener {

    /**
     * Host callbacks: onPrevClicked and onNextClicked fire from the adapter's sentinel click
     * positions -100 and -200, and onRequirementsChanged fires after each stored edit.
     */
    public interface RequirementsListListener {
         void onPrevClicked();

        void onNextClicked();

        void onRequirementsChanged();

        /**
         * canScrollVertically means the list can still scroll down (direction 1), and canScrollUp
         * means direction -1.
         */
        void onScrollPositionChanged(boolean canScrollVertically, boolean canScrollUp);
    }

    /**
     * Decides where the crew type and order come from: UNCREATED_ORDER reads CrewTypesCache and
     * OrderProvider's uncreated order, CREATED_ORDER reads updatedOrder.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    private RequirementsAdapter2 adapter;
    private TextView titleView;
    private RecyclerView requirementsRecycler;
    /**
     * Holds the order-update subscription and is also handed to every adapter, so clearing it on
     * detach stops both; clear() rather than dispose() keeps the container usable afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RequirementsListListener listener;
    /**
     * The VTM subscription is kept outside disposables, so a detach does not stop it; only
     * reload() disposes it.
     */
    private Disposable subscription;
    /**
     * Scroll positions are reported only while this is true; detaching sets it false.
     */
    private boolean active = false;

    /**
     * Requirements hidden during a collecting pass of excludeHiddenRequirements; applyRequirements
     * saves or re-adds them, and only onVtmChanged empties the list.
     */
    private final List pendingRequirements = new ArrayList();
    /**
     * When true, the next exclude pass copies hidden items into pendingRequirements; every pass
     * resets it. It is set again only at construction, after an order update, or after a VTM
     * change, so repeated refreshes do not add the same item twice.
     */
    private boolean needsRestore = true;

    private UpdatedOrder updatedOrder;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    /**
     * Both constructors run the same initView setup.
     */
    public MenuSelectRequirementsListView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void setupScrollListener() {
        requirementsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 1 asks whether the list can scroll down and -1 whether it can scroll up.
                boolean canScrollVertically = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null && active) {
                    // A list that cannot scroll at all is reported as scrollable down
                    boolean hasMoreItems = (canScrollVertically || canScrollUp) ? canScrollVertically : true;
                    // Example: a short list that fits on screen gives (false, false), which is
                    // reported as (true, false).
                    listener.onScrollPositionChanged(hasMoreItems, canScrollUp);
                }
            }
        });
    }

    /**
     * Called on every refresh, so each refresh replaces the previous adapter and its state; a null
     * workMode is passed on as UNCREATED_ORDER.
     */
    private void setupAdapter() {
        adapter = new RequirementsAdapter2();
        // Sharing the view's container means the adapter's subscriptions are cleared together with
        // the view's on detach.
        adapter.setSubscriptions(disposables);
        adapter.setOrder(workMode == null ? WorkMode.UNCREATED_ORDER : workMode);
        adapter.setMode(RequirementAdapter.DisplayMode.PARAMS);
        adapter.setListener(this);
        adapter.setOnItemClickListener(this::onAdapterItemClick);
        requirementsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        requirementsRecycler.setAdapter(adapter);
    }

    /**
     * Makes a deep copy with the Requirement copy constructor; a null or empty list comes back as
     * the same instance.
     */
    private List copyRequirements(List requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return requirements;
        }
        List copy = new ArrayList();
        for (Object r : requirements) {
            Requirement req = (Requirement) r;
            copy.add(new Requirement(req));
        }
        return copy;
    }

    // Hides requirements listed in the order answer ids while the order has no stops
    private List excludeHiddenRequirements(List requirements) {
        // Nothing is filtered when the order has stops, no order exists, the list is empty, the
        // setting is off or no ids are configured. Otherwise requirements are split by id.
        // Example: configured ids [5] and requirement ids 3, 5, 7 return 3 and 7, and 5 goes into
        // pendingRequirements on a collecting pass. Every path clears needsRestore.
        if (!hasNoStops() || requirements == null || requirements.isEmpty()) {
            needsRestore = false;
            return requirements;
        }
        List visible = new ArrayList();
        boolean useAnswers = app.orders.AppSettings.isHideAttributesUnlessUseStops();
        List answerIds = OrderProvider.getInstance().getConfiguredIdList();
        if (useAnswers && answerIds != null && !answerIds.isEmpty()) {
            Iterator it = requirements.iterator();
            while (it.hasNext()) {
                Requirement req = (Requirement) it.next();
                // Membership is decided by equals on the id objects held in the configured list.
                if (answerIds.contains(req.getRequirementId())) {
                    if (needsRestore) {
                        pendingRequirements.add(req);
                    }
                } else {
                    visible.add(req);
                }
            }
            needsRestore = false;
            return visible;
        }
        needsRestore = false;
        return requirements;
    }

    /**
     * The callback captures the tapped requirement and its adapter position. It writes into the
     * first adapter item equal to that requirement, then redraws the row and forwards the captured
     * requirement as the change.
     */
    private DateTimePickerDialog.DateTimePickerCallback createDateCallback(final Requirement requirement, final int position) {
        return new DateTimePickerDialog.DateTimePickerCallback() {
            @Override
            public void onDateSelected(Date date) {
                List current = adapter.getRequirements();
                if (current != null && !current.isEmpty() && date != null) {
                    int size = current.size();
                    for (int i = 0; i < size; i++) {
                        Requirement r = (Requirement) current.get(i);
                        if (r != null && r.equals(requirement)) {
                            Requirement.Value val = r.getValue();

                            if (val != null) {
                                Requirement.ValueType type = val.getValueType();
                                if (type == Requirement.ValueType.DATE || type == Requirement.ValueType.DATE_TIME) {
                                    // Stores epoch milliseconds after normalizeDate truncates to
                                    // the precision of the value type; other value types are left
                                    // untouched.
                                    Date adjusted = normalizeDate(date, requirement);
                                    val.setCurrentValue(adjusted.getTime());
                                }
                            }
                            break;
                        }
                    }
                }
                // Payload Boolean.FALSE asks for a partial rebind; the redraw and change report
                // happen even when no matching item was found or the date was null.
                adapter.notifyItemChanged(position, Boolean.FALSE);
                onRequirementChanged(requirement);
            }

            @Override
            public void onDateCleared() {
                List current = adapter.getRequirements();
                if (current != null && !current.isEmpty()) {
                    int size = current.size();
                    for (int i = 0; i < size; i++) {
                        Requirement r = (Requirement) current.get(i);
                        if (r != null && r.equals(requirement)) {
                            Requirement.Value val = r.getValue();
                            if (val != null) {
                                // Zero marks the value as unset; getInitialCalendar treats
                                // anything not above zero as "use now".
                                val.setCurrentValue(0);
                            }
                            break;
                        }
                    }
                }
                adapter.notifyItemChanged(position, Boolean.FALSE);
                onRequirementChanged(requirement);
            }
        };
    }

    /**
     * Falls back to DATE_TIME for a null requirement or value and for any other value type; only a
     * DATE value gives a date-only picker.
     */
    private DateTimePickerDialog.DateTimePickerMode getPickerType(Requirement requirement) {
        DateTimePickerDialog.DateTimePickerMode mode = DateTimePickerDialog.DateTimePickerMode.DATE_TIME;
        if (requirement != null) {
            Requirement.Value val = requirement.getValue();
            if (val != null) {
                Requirement.ValueType type = val.getValueType();
                if (type == Requirement.ValueType.DATE) {
                    mode = DateTimePickerDialog.DateTimePickerMode.DATE;
                } else if (type == Requirement.ValueType.DATE_TIME) {
                    mode = DateTimePickerDialog.DateTimePickerMode.DATE_TIME;
                }
            }
        }
        return mode;
    }

    /**
     * Starts at the current time and switches to the stored value only when it is positive,
     * reading it as epoch milliseconds in the same form the date callback writes.
     */
    private Calendar getInitialCalendar(Requirement requirement) {
        Calendar cal = Calendar.getInstance();
        if (requirement != null) {
            Requirement.Value val = requirement.getValue();
            if (val != null) {
                long value = val.getNumberValue();
                Date date = value > 0L ? new Date() : new Date();
                if (value > 0L) {
                    date.setTime(value);
                }
                cal.setTime(date);
            }
        }
        return cal;
    }

    /**
     * Prefers the requirements already saved for this crew. Only when none exist does it copy the
     * base set and overlay the created order's states. The result is copied again with nulls
     * dropped, so it is never null and shares no Requirement instances with the repository.
     */
    private List loadRequirements(CrewType crewType) {
        List requirements = RequirementsRepository.getInstance().getCrewRequirements(crewType, false, true);
        if (requirements == null || requirements.isEmpty()) {
            requirements = copyRequirements(RequirementsRepository.getInstance().getRequirementsCopy(crewType));
            applyOrderStates(requirements);
        }

        List processed = new ArrayList();
        if (requirements != null && !requirements.isEmpty()) {
            Iterator it = requirements.iterator();
            while (it.hasNext()) {
                Requirement r = (Requirement) it.next();
                if (r != null) {
                    processed.add(new Requirement(r));
                }
            }
        }
        return processed;
    }

    /**
     * Example for 14:35:27.400: DATE gives 00:00:00.000 on the same day; DATE_TIME gives
     * 14:35:00.000, or 14:35:27.000 when seconds are used. Any other value type returns
     * TimeProvider's adjusted date. A null date, requirement or value returns the input unchanged.
     */
    private Date normalizeDate(Date date, Requirement requirement) {
        if (requirement != null && date != null) {
            Requirement.Value val = requirement.getValue();
            if (val != null) {
                Requirement.ValueType type = val.getValueType();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                Date adjusted = TimeProvider.getInstance().adjustDate(date);
                if (type == Requirement.ValueType.DATE) {
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                } else {
                    if (type != Requirement.ValueType.DATE_TIME) {
                        return adjusted;
                    }
                    if (!val.isUseSecondsForDateTime()) {
                        cal.set(Calendar.SECOND, 0);
                    }
                }

                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTime();
            }
        }

        return date;
    }

    /**
     * The layout must be inflated before findViewById can find the recycler and title. Both
     * subscriptions start here, once per view instance, before any work mode is set.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);
        requirementsRecycler = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);
        setupDivider();
        subscribeVtm();
        subscribeSettings();
        setupScrollListener();
        bindRecyclerView(requirementsRecycler);
    }

    private void setupDivider() {
        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        if (divider != null) {
            ItemDividerDecoration decoration = new ItemDividerDecoration(divider);
            requirementsRecycler.addItemDecoration(decoration);
        }
    }

    /**
     * Non-negative positions index real rows and open a dialog by value type: NUM_LIST and ENUM
     * open the list dialog, DATE and DATE_TIME open the picker, and other types do nothing here.
     * The sentinels -100 and -200 reach the listener only when OrderProvider permits them and the
     * adapter list is non-null.
     */
    private void onAdapterItemClick(int position) {
        List items = adapter.getRequirements();
        if (items != null) {
            if (position >= 0) {
                if (items.size() >= position) {
                    Requirement r = (Requirement) items.get(position);
                    Requirement.Value val = r.getValue();
                    if (val != null) {
                        if (val.getValueType() == Requirement.ValueType.NUM_LIST || val.getValueType() == Requirement.ValueType.ENUM) {
                            showAttributeDialog(r);
                        } else if (val.getValueType() == Requirement.ValueType.DATE || val.getValueType() == Requirement.ValueType.DATE_TIME) {
                            showDateTimePicker(r, position);
                        }
                    }
                }
            } else if (position == -100) {
                if (OrderProvider.getInstance().isCommentAllowed() && listener != null) {
                    listener.onPrevClicked();
                }
            } else if (position == -200 && OrderProvider.getInstance().isFriendOrderAllowed() && listener != null) {
                listener.onNextClicked();
            }
        }
    }

    /**
     * An order update arms the restore pass. The list is rebuilt at once only for an uncreated
     * order; in created mode the flag waits for the next refresh.
     */
    private void onSettingsChanged(Object ignored) {
        needsRestore = true;
        if (workMode == WorkMode.UNCREATED_ORDER) {
            refresh();
        }
    }

    /**
     * A VTM change drops the remembered hidden items and arms a new collecting pass, but does not
     * rebuild the list.
     */
    private void onVtmChanged(VtmInfo ignored) {
        needsRestore = true;
        pendingRequirements.clear();
    }

    /**
     * Returns false when the relevant order is missing or the mode matches neither value, which
     * turns off hiding in excludeHiddenRequirements.
     */
    private boolean hasNoStops() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            if (order != null) {
                return !order.isStopsExists();
            }
        } else if (workMode == WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                return !updatedOrder.isStopsExists();
            }
        }
        return false;
    }

    /**
     * In created mode without an order, nothing is loaded and the new adapter from setupAdapter
     * never receives a list.
     */
    private void loadCrewRequirements() {
        CrewType type = null;
        if (workMode == WorkMode.UNCREATED_ORDER) {
            type = CrewTypesCache.getInstance().getSelectedCrewType();
        } else {
            if (workMode != WorkMode.CREATED_ORDER) {
                return;
            }
            if (updatedOrder == null) {
                return;
            }
            type = updatedOrder.getUsedCrewType();
        }
        applyRequirements(type);
    }

    /**
     * A null crew type leaves the adapter untouched. With the setting on and hidden items pending,
     * the branch depends on stops. With no stops, pending items are saved to the repository even
     * though they stay hidden. With stops, they are shown again.
     */
    private void applyRequirements(CrewType crewType) {
        if (crewType != null) {
            List processed = loadRequirements(crewType);
            List filtered = excludeHiddenRequirements(processed);
            boolean useAnswers = app.orders.AppSettings.isHideAttributesUnlessUseStops();
            List answerIds = OrderProvider.getInstance().getConfiguredIdList();
            if (useAnswers && answerIds != null && !answerIds.isEmpty()
                    && pendingRequirements != null && !pendingRequirements.isEmpty()) {
                if (hasNoStops()) {
                    RequirementsRepository.getInstance().addRequirementsForCrew(crewType, pendingRequirements);
                } else {
                    Iterator it = pendingRequirements.iterator();
                    while (it.hasNext()) {
                        Requirement r = (Requirement) it.next();
                        // contains() prevents duplicates. restoreDefault() brings a re-shown
                        // attribute back at its default value. Example: pending id 5 after stops
                        // were added is reset, appended, and then ordered by the repository
                        // comparator with the rest.
                        if (r != null && !filtered.contains(r)) {
                            r.restoreDefault();
                            filtered.add(r);
                        }
                    }
                    Collections.sort(filtered, RequirementsRepository.getInstance().getComparator());
                }
            }
            adapter.setRequirements(filtered);
            adapter.notifyDataSetChanged();
            // The repository gets its own ArrayList, so later changes to the adapter's list
            // structure do not affect it, though both lists hold the same Requirement objects.
            RequirementsRepository.getInstance().addRequirements(crewType, new ArrayList(filtered));
        }
    }

    /**
     * The title is shown when remote orders are enabled or an existing order is being edited;
     * otherwise the title is cleared and its space collapsed.
     */
    private void updateTitleVisibility() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled() || workMode == WorkMode.CREATED_ORDER) {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Opens only when the context is an AppCompatActivity; otherwise the tap is ignored.
     * Auto-dismiss follows whether this view is currently shown.
     */
    private void showDateTimePicker(Requirement requirement, int position) {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            DateTimePickerDialog dialog = new DateTimePickerDialog();
            dialog.setMode(getPickerType(requirement));
            dialog.setShowClear(false);
            dialog.setShowNow(false);
            dialog.setFullscreen(true);
            dialog.setInitialCalendar(getInitialCalendar(requirement));
            dialog.setAutoDismiss(isShown());
            dialog.setCallback(createDateCallback(requirement, position));
            dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Opens only when the context is an AppCompatActivity; the chosen index comes back through
     * onValueSelected.
     */
    private void showAttributeDialog(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(requirement);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Order updates are delivered on the main thread and errors go to the logger. The subscription
     * lives in disposables, so the first detach ends it.
     */
    private void subscribeSettings() {
        Disposable d = ((Observable<?>) OrderProvider.getInstance().getUpdatedOrderSubject())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSettingsChanged, Logger2.getInstance()::logException);
        disposables.add(d);
    }

    /**
     * The guard makes this a no-op while a subscription exists; work runs on the io scheduler and
     * results arrive on the main thread.
     */
    private void subscribeVtm() {
        if (subscription == null) {
            subscription = ((Observable<VtmInfo>) VtmSelector.getInstance().getAnalytics())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onVtmChanged, Logger2.getInstance()::logException);
        }
    }

    /**
     * Applies only to a created order with states and a non-empty list. Each state's value is
     * written into every requirement it matches, converted by value type. BOOL, NUM and STR copy
     * the value directly. NUM_LIST takes the number.
     */
    private void applyOrderStates(List requirements) {
        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }
        if (requirements == null || requirements.isEmpty()) {
            return;
        }
        if (updatedOrder == null) {
            return;
        }
        List states = updatedOrder.getRequirementsStates();
        if (states != null && !states.isEmpty()) {
            Iterator it = states.iterator();
            while (it.hasNext()) {
                RequirementState state = (RequirementState) it.next();
                if (state != null) {
                    Iterator rit = requirements.iterator();
                    while (rit.hasNext()) {
                        Requirement req = (Requirement) rit.next();
                        if (req != null && state.isTheSameRequirement(req)) {
                            Requirement.Value val = req.getValue();
                            if (val != null) {
                                Object value = null;

                                switch (val.getValueType()) {
                                    case BOOL:
                                        value = state.getBooleanValue();
                                        break;

                                    case NUM:
                                    case NUM_LIST:
                                        value = state.getNumberValue();
                                        break;

                                    // ENUM reads the number as an index and stores that entry's
                                    // name. A null number means index 0. Example: index 2 with
                                    // three entries stores the third name. An out-of-range index
                                    // or missing entries skip the write.
                                    case ENUM:
                                        List enumValues = val.getTypeEnumValues();
                                        if (enumValues != null && !enumValues.isEmpty()) {
                                            int index = 0;
                                            if (state.getNumberValue() != null) {
                                                index = state.getNumberValue().intValue();
                                            }
                                            if (index < enumValues.size()) {
                                                value = ((Requirement.EnumValue) enumValues.get(index)).getName();
                                                break;
                                            }
                                        }
                                        // This continue moves to the next requirement in the inner
                                        // loop, so setCurrentValue is skipped.
                                        continue;

                                    case STR:
                                        value = state.getStringValue();
                                        break;

                                    case DATE:
                                    case DATE_TIME:
                                        if (state.getNumberValue() != null) {
                                            // Server seconds shifted by the server time difference, in milliseconds
                                            long serverSeconds = state.getNumberValue().longValue();
                                            long offset = TimeProvider.getInstance().getServerTimeDiff();
                                            // Example: 1000 server seconds with a difference of 30
                                            // give 970000 milliseconds.
                                            value = (serverSeconds - offset) * 1000L;
                                            break;
                                        }
                                        // Without a number the date value keeps its current
                                        // contents.
                                        continue;

                                    default:
                                        continue;
                                }

                                val.setCurrentValue(value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the edit on the created order. A changed value goes into the added temp attributes.
     * An unchanged value is moved from added to removed. Nothing happens without an order or a
     * value.
     */
    private void updateTempAttributes(Requirement requirement) {
        if (requirement == null) {
            return;
        }
        if (updatedOrder == null) {
            return;
        }
        RequirementState state = new RequirementState(requirement);
        Requirement.Value val = requirement.getValue();
        if (val != null) {
            if (val.isValueChanged()) {
                updatedOrder.addAddedTempAttr(state);
            } else {
                updatedOrder.addRemovedTempAttr(state);
                updatedOrder.removeAddedTempAttr(state);
            }
        }
    }

    /**
     * The adapter must be rebuilt first so that loadCrewRequirements fills the new one; the title
     * is then shown or hidden for the current mode.
     */
    @Override
    public void refresh() {
        setupAdapter();
        loadCrewRequirements();
        updateTitleVisibility();
    }

    /**
     * Only ends the VTM subscription; because subscribeVtm runs only from initView, VTM changes
     * are not observed again on this instance.
     */
    @Override
    public void reload() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Nothing is stored unless a listener is set. In created mode the crew type is looked up by
     * the order's crew group id, using 0 when it is null, and the edit is also recorded as a temp
     * attribute.
     */
    @Override
    public void onRequirementChanged(Requirement requirement) {
        if (listener != null) {
            if (workMode == WorkMode.UNCREATED_ORDER) {
                CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
                RequirementsRepository.getInstance().addRequirement(type, requirement);
            } else if (workMode == WorkMode.CREATED_ORDER && updatedOrder != null) {
                int groupId = 0;
                if (updatedOrder.getCrewGroupId() != null) {
                    groupId = updatedOrder.getCrewGroupId();
                }
                CrewType type = CrewTypesCache.getInstance().findCrewType(groupId);
                RequirementsRepository.getInstance().addRequirement(type, requirement);
                updateTempAttributes(requirement);
            }

            listener.onRequirementsChanged();
        }
    }

    /**
     * Clearing instead of disposing lets the container accept new subscriptions, and marking
     * inactive stops scroll reports.
     */
    @Override
    protected void onDetachedFromWindow() {
        unbindRecyclerView(requirementsRecycler);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        setActive(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(RequirementsListListener listener) {
        this.listener = listener;
    }

    /**
     * Needed before refresh in created mode; both loading and temp-attribute tracking read this
     * order.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Takes effect on the next refresh; a null mode becomes UNCREATED_ORDER in setupAdapter but
     * matches neither mode anywhere else.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * which indexes the number list for NUM_LIST or the string list for ENUM. The element itself
     * is stored, so ENUM holds a name just as applyOrderStates does. Example: which 1 over [10,
     * 20, 30] stores 20. Only the first equal item with a value is updated and reported.
     */
    @Override
    public void onValueSelected(Requirement requirement, int which) {
        List current = adapter.getRequirements();
        if (current != null && !current.isEmpty()) {
            int size = current.size();
            for (int i = 0; i < size; i++) {
                Requirement item = (Requirement) current.get(i);
                if (item != null && item.equals(requirement)) {
                    Requirement.Value val = item.getValue();
                    if (val != null) {
                        Requirement.ValueType type = val.getValueType();
                        List values;
                        if (type == Requirement.ValueType.NUM_LIST) {
                            values = val.getTypeNumListValues();
                            if (values != null && !values.isEmpty()) {
                                val.setCurrentValue(values.get(which));
                            }
                        } else if (type == Requirement.ValueType.ENUM) {
                            values = val.getTypeStrListValues();
                            if (values != null && !values.isEmpty()) {
                                val.setCurrentValue(values.get(which));
                            }
                        }
                        adapter.notifyItemChanged(i, Boolean.FALSE);
                        onRequirementChanged(item);
                        return;
                    }
                }
            }
        }
    }
}
