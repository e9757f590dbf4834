/*
 * Shows the requirements of the current special-transport context in a RecyclerView and lets the
 * user edit their values through dialogs. The hosting activity's type sets the display mode. That
 * mode decides which object on the JaldaToService singleton supplies the list: the selected work
 * type, the order bundle or the history item. Each attach builds a new adapter, sorts the list
 * with the repository comparator and binds it, or shows an empty message instead. A list dialog
 * edits NUM_LIST and ENUM values and a date-time picker edits DATE and DATE_TIME values; their
 * callbacks write the chosen value into the matching Requirement and refresh its row.
 */
package ui.special_transport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import requirements.RequirementsRepository;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.map.model.OrderStep;
import app.transport.special.JaldaToService;
import dialogs.AttributeListDialog;
import dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter;
import base.BaseView;

/**
 * The view is itself the AttributeListDialog listener, so choices made in that dialog come back
 * through onValueSelected.
 */
public class RequirementsListView extends BaseView implements AttributeListDialog.AttributeListDialogListener {
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Replaced on each rebuildAdapter call; the date callbacks read this field when they fire, so
     * they act on whichever adapter is current at that moment.
     */
    private RequirementAdapter adapter;
    /**
     * getRequirementsList switches on this value, so it must be set before any lookup;
     * setupRecycler sets it during construction.
     */
    private RequirementAdapter.DisplayMode displayMode;
    /**
     * Optional; while it is null, handleBack returns false and does nothing.
     */
    private RequestListener listener;
    private TextView titleView;

    /**
     * Views, adapter and display mode are all set up here, before the view is ever attached.
     */
    public RequirementsListView(final Context context) {
        super(context);
        initViews();
    }

    /**
     * The row position is captured when the callback is built and is used only for the change
     * notification; the value itself is found by equals() in the adapter's current items.
     */
    private DateTimePickerDialog.DateTimePickerCallback createDateListener(
            final Requirement requirement,
            final int position
    ) {
        return new DateTimePickerDialog.DateTimePickerCallback() {
            @Override
            public void onDateSelected(Date date) {
                final List<Requirement> items = adapter.getItems();

                // A null date or an empty item list leaves every value unchanged, but the row is
                // still notified below.
                if ((items != null) && (!items.isEmpty()) && (date != null)) {
                    final int size = items.size();

                    for (int index = 0; index < size; index++) {
                        final Requirement item = items.get(index);
                        // The loop has no break, so each item equal to the requirement gets the
                        // new value.
                        if ((item != null) && (item.equals(requirement))) {
                            final Requirement.Value value = item.getValue();

                            if (value != null) {
                                final Requirement.ValueType valueType = value.getValueType();

                                // Only date values are written; a matching item of any other type
                                // keeps its value.
                                if ((valueType == Requirement.ValueType.DATE) || (valueType == Requirement.ValueType.DATE_TIME)) {
                                    // Stored as epoch milliseconds after normalizing, e.g. a DATE
                                    // pick at 14:35:20 is stored as midnight of that day.
                                    value.setCurrentValue(normalizeDate(date, requirement).getTime());
                                }
                            }
                        }
                    }
                }

                // The non-null payload marks this as a partial change, which RecyclerView hands to
                // the adapter's payload bind for that row.
                adapter.notifyItemChanged(position, Boolean.FALSE);
            }

            @Override
            public void onDateCleared() {
                final List<Requirement> items = adapter.getItems();

                if ((items != null) && (!items.isEmpty())) {
                    final int size = items.size();

                    for (int index = 0; index < size; index++) {
                        final Requirement item = items.get(index);
                        if ((item != null) && (item.equals(requirement))) {
                            final Requirement.Value value = item.getValue();

                            if (value != null) {
                                // Clearing restores the value's default rather than leaving it
                                // empty.
                                value.setCurrentValue(value.getDefaultValue());
                            }

                            // Unlike onDateSelected, this loop stops at the first equal item.
                            break;
                        }
                    }
                }

                adapter.notifyItemChanged(position, Boolean.FALSE);
            }
        };
    }

    /**
     * Only a DATE value gets the date-only picker; a null requirement, a null value and every
     * other type fall back to DATE_TIME.
     */
    private DateTimePickerDialog.DateTimePickerMode resolvePickerType(final Requirement requirement) {
        if (requirement == null) {
            return DateTimePickerDialog.DateTimePickerMode.DATE_TIME;
        }

        final Requirement.Value value = requirement.getValue();
        if (value == null) {
            return DateTimePickerDialog.DateTimePickerMode.DATE_TIME;
        }

        final Requirement.ValueType valueType = value.getValueType();
        if (valueType == Requirement.ValueType.DATE) {
            return DateTimePickerDialog.DateTimePickerMode.DATE;
        }

        if (valueType == Requirement.ValueType.DATE_TIME) {
            return DateTimePickerDialog.DateTimePickerMode.DATE_TIME;
        }

        return DateTimePickerDialog.DateTimePickerMode.DATE_TIME;
    }

    /**
     * The stored number value is read as epoch milliseconds; zero, a negative number, a null
     * requirement or a null value all open the picker at the current time.
     */
    private Calendar buildCalendar(final Requirement requirement) {
        final Calendar calendar = Calendar.getInstance();

        if (requirement != null) {
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                final long milliseconds = value.getNumberValue();
                final Date date = new Date();

                if (milliseconds > 0) {
                    date.setTime(milliseconds);
                }

                calendar.setTime(date);
            }
        }

        return calendar;
    }

    // Drops the time part for DATE values and the seconds for DATE_TIME values unless seconds are used.
    private Date normalizeDate(final Date date, final Requirement requirement) {
        // Null inputs, and types other than DATE and DATE_TIME, come back as the same Date
        // instance, untouched.
        if ((requirement == null) || (date == null)) {
            return date;
        }

        final Requirement.Value value = requirement.getValue();
        if (value == null) {
            return date;
        }

        final Requirement.ValueType valueType = value.getValueType();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // E.g. 14:35:20.500 becomes 00:00:00.000 of the same day in the device's default time
        // zone.
        if (valueType == Requirement.ValueType.DATE) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (valueType == Requirement.ValueType.DATE_TIME) {
            // With seconds enabled, a DATE_TIME keeps its seconds; the milliseconds are still
            // cleared below.
            if (!value.isUseSecondsForDateTime()) {
                calendar.set(Calendar.SECOND, 0);
            }
        } else {
            return date;
        }

        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private void hideEmptyView() {
        emptyView.setVisibility(GONE);
    }

    /**
     * bindViews must fill the view fields first, because the title and recycler setup use them.
     */
    private void initViews() {
        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);

        bindViews(rootView);

        setTitleText();

        setupRecycler();
    }

    /**
     * The choice rests on the context's concrete class, so the view must be created with the
     * activity itself; any other context, such as a wrapper, yields PARAMS.
     */
    private RequirementAdapter.DisplayMode resolveDisplayMode() {
        final Context context = getContext();

        if (context instanceof BundlesStatusActivity) {
            return RequirementAdapter.DisplayMode.STATUS;
        }

        if (context instanceof RenviLorActivity) {
            return RequirementAdapter.DisplayMode.HISTORY;
        }

        return RequirementAdapter.DisplayMode.PARAMS;
    }

    private void setTitleText() {
        titleView.setText(R.string.special_transport_request_attrs_hint);
    }

    /**
     * Each refresh starts from a new adapter, so the click routing set in rebuildAdapter replaces
     * the one from setupRecycler.
     */
    private void refreshList() {
        rebuildAdapter();

        final List<Requirement> items = getRequirementsList();

        // A null list and an empty list are handled the same way: the recycler is hidden and the
        // empty text is shown.
        if ((items == null) || (items.isEmpty())) {
            recyclerView.setVisibility(GONE);

            showEmptyMessage();

            return;
        }

        hideEmptyView();

        // Sorts the returned list in place before the adapter receives it.
        Collections.sort(items, RequirementsRepository.getInstance().getComparator());

        adapter.setItems(items);

        if (recyclerView.getVisibility() != VISIBLE) {
            recyclerView.setVisibility(VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * If the drawable can't be resolved, no divider is added at all. Because the decoration sits
     * on the recycler, it survives later adapter swaps.
     */
    private void addDivider() {
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);

        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);

            recyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * The adapter must exist before setDisplayMode, which passes the mode on to it.
     */
    private void setupRecycler() {
        adapter = new RequirementAdapter();

        setDisplayMode(resolveDisplayMode());

        addDivider();

        adapter.setOnItemClickListener(position -> onItemClick(position));

        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
    }

    private void bindViews(final View rootView) {
        emptyView = rootView.findViewById(R.id.list_empty);
        recyclerView = rootView.findViewById(R.id.recycler);
        titleView = rootView.findViewById(R.id.attrs_view_title);
    }

    /**
     * Reads a fresh list from the service, so the position must match the order the adapter shows;
     * positions at or past the end are ignored.
     */
    private void onItemClick(final int position) {
        final List<Requirement> items = getRequirementsList();
        if ((items == null) || (items.size() <= position)) {
            return;
        }

        final Requirement requirement = items.get(position);
        showAttributeDialog(requirement);
    }

    /**
     * Picks the editor by value type. NUM_LIST and ENUM open the list dialog, DATE and DATE_TIME
     * open the picker, and a null value or any other type does nothing.
     */
    private void onItemLongClick(final int position) {
        final List<Requirement> items = getRequirementsList();
        if ((items == null) || (items.size() <= position)) {
            return;
        }

        final Requirement requirement = items.get(position);
        final Requirement.Value value = requirement.getValue();

        if (value == null) {
            return;
        }

        if ((value.getValueType() == Requirement.ValueType.NUM_LIST)
            || (value.getValueType() == Requirement.ValueType.ENUM)) {
            showAttributeDialog(requirement);
        } else if ((value.getValueType() == Requirement.ValueType.DATE)
                   || (value.getValueType() == Requirement.ValueType.DATE_TIME)) {
            showDateDialog(requirement, position);
        }
    }

    private void showDateDialog(
            final Requirement requirement,
            final int position
    ) {
        // Both dialogs need an AppCompatActivity's fragment manager; with any other context,
        // nothing is shown.
        if (getContext() instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) getContext();
            final DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();

            dateTimePickerDialog.setMode(resolvePickerType(requirement));
            // The clear button leads to onDateCleared, which restores the default value.
            dateTimePickerDialog.setShowClear(true);
            dateTimePickerDialog.setMinDateRestricted(false);
            dateTimePickerDialog.setMaxDateRestricted(false);
            dateTimePickerDialog.setInitialCalendar(buildCalendar(requirement));
            // Auto-dismiss follows whether this view is currently shown on screen.
            dateTimePickerDialog.setAutoDismiss(isShown());
            dateTimePickerDialog.setCallback(createDateListener(requirement, position));

            dateTimePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void showEmptyMessage() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    private void showAttributeDialog(final Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) getContext();
            final AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(requirement);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Reads straight from the service on every call instead of the adapter. It returns null when
     * the mode's source object is absent.
     */
    private List<Requirement> getRequirementsList() {
        final JaldaToService service = JaldaToService.getInstance();

        switch (displayMode) {
            case PARAMS: {
                final WorkType workType = service.getSelectedWorkType();
                if (workType != null) {
                    return workType.getRequirements();
                }

                break;
            }
            case STATUS: {
                final OrderBundle orderBundle = service.getOrderBundle();

                if (orderBundle != null) {
                    return orderBundle.getRequirements();
                }

                break;
            }
            case HISTORY: {
                final RenviLorItem historyItem = service.getHistoryItem();

                if (historyItem != null) {
                    return historyItem.getRequirements();
                }

                break;
            }
            default: {
                return null;
            }
        }

        return null;
    }

    public void refreshRequirements() {
        refreshList();
    }

    /**
     * Consumes back only when a listener is set and this view is on top, asking the listener to
     * return to the request selection step; otherwise it returns false so the caller handles back.
     */
    public boolean handleBack() {
        if ((listener != null) && (isOnTop())) {
            listener.onRequest(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    /**
     * Attaches a new adapter and a new layout manager, so row state and scroll position are not
     * carried over from the previous ones.
     */
    public void rebuildAdapter() {
        adapter = new RequirementAdapter();

        setDisplayMode(resolveDisplayMode());

        // From here on, row clicks go to onItemLongClick, which picks the editor by value type.
        adapter.setOnItemClickListener(position -> onItemLongClick(position));

        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach reloads from the service, so changes made to its data while the view was
        // detached are shown.
        refreshRequirements();
    }

    @Override
    protected void onDetachedFromWindow() {
        unbindRecyclerView(recyclerView);

        super.onDetachedFromWindow();
    }

    /**
     * Requires the adapter to exist. The same mode drives both the list source here and the
     * adapter's rendering.
     */
    public void setDisplayMode(final RequirementAdapter.DisplayMode displayMode) {
        this.displayMode = displayMode;

        adapter.setMode(displayMode);
    }

    public void setListener(final RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the requirement by equals() in a fresh list and uses the dialog's index into the
     * value's option list; e.g. NUM_LIST options [1.0, 2.5] with index 1 store 2.5.
     */
    @Override
    public void onValueSelected(final Requirement itemRequirement, final int selectionIndex) {
        final List<Requirement> items = getRequirementsList();
        if ((items == null) || (items.isEmpty())) {
            return;
        }

        final int size = items.size();

        for (int index = 0; index < size; index++) {
            final Requirement item = items.get(index);
            if ((item == null) || (!item.equals(itemRequirement))) {
                continue;
            }

            final Requirement.Value value = item.getValue();
            if (value == null) {
                continue;
            }

            final Requirement.ValueType valueType = value.getValueType();

            if (valueType == Requirement.ValueType.NUM_LIST) {
                final List<Double> values = value.getTypeNumListValues();
                if ((values != null) && (!values.isEmpty())) {
                    value.setCurrentValue(values.get(selectionIndex));
                }
            } else if (valueType == Requirement.ValueType.ENUM) {
                final List<String> values = value.getTypeStrListValues();
                if ((values != null) && (!values.isEmpty())) {
                    value.setCurrentValue(values.get(selectionIndex));
                }
            }

            // Only the first equal item is updated, and the row at its index is refreshed.
            adapter.notifyItemChanged(index);

            break;
        }
    }

    /**
     * Implemented by the host to move the order flow to another step.
     */
    public interface RequestListener {
        void onRequest(OrderStep step);
    }
}
