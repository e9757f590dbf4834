/*
 * Shows the transport items of a special-transport order being built, loads car availability for
 * the chosen departure time and, when the load reports failure with a nearest free time, offers
 * that time as a one-tap alternative. Attaching to a window subscribes to the service event bus
 * and starts a background load; results return on the main thread and update the recycler, the
 * availability group and the progress bar. The view reads and changes shared order state held by
 * the JaldaToService and OrderProvider singletons. A Listener receives an ok flag, selected items
 * and step requests, and subscriptions are cleared on detach.
 */
package ui.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;

import app.order.OrderProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.format.DateUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.view.adapters.TransportAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import dialogs.ConfirmDialog;

import base.BaseView;

import app.transport.special.JaldaToService;

import app.logging.Logger2;

import app.map.model.OrderStep;

/**
 * Registered as the adapter's listener in setupAdapter, so taps and removals in the list arrive at
 * onItemSelected and onItemRemoved.
 */
public class JaldaToView extends BaseView implements TransportAdapter.TransportItemListener {
    /**
     * Holds the event-bus and load subscriptions; it is cleared rather than disposed on detach, so
     * it can take new subscriptions when the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView techRecycler;
    private TransportAdapter techAdapter;
    private Listener listener;
    private ConstraintLayout rootView;
    private TextView titleView, workTimeView;
    private Button techAvailabilityButton;
    private Group availabilityGroup;
    private ProgressBar progressBar;

    public JaldaToView(Context context) {
        super(context);
        // Inflation and view lookup happen here, before attach, because refreshState on attach
        // uses the fields that findViews fills.
        init();
    }

    /**
     * Label for the nearest-time button: the nearest time shifted into the departure zone,
     * formatted as a range whose length comes from the selected work type. Returns an empty string
     * for a null bundle, no selected work type, or an IllegalArgumentException while shifting or
     * formatting.
     */
    private String formatNearestTime(CarsForOrderBundle bundle) {
        if (bundle == null) return "";
        try {
            Calendar date = adjustedNearestCalendar(bundle);
            WorkType wt = JaldaToService.getInstance().getSelectedWorkType();
            if (wt == null) return "";
            // Duration is multiplied by 60 for the range length in minutes, e.g. 3 becomes 180.
            int minutes = wt.getDuration() * 60;
            return DateUtils2.formatTimeRange(date.getTime(), minutes, false);
        } catch (IllegalArgumentException e) {
            Logger2.getInstance().logException(e);
            return "";
        }
    }

    // Shifts the nearest available time from the bundle's time zone into the departure time zone.
    private Calendar adjustedNearestCalendar(CarsForOrderBundle bundle) {
        Calendar date = bundle.getNearestAvailableCalendar();
        TaxophoneTimeZone carZone = bundle.getTaxophoneTimeZone();
        TaxophoneTimeZone targetZone = OrderProvider.getInstance()
                .getUncreatedOrder()
                .getDepartureTimezone();
        if (!targetZone.equals(carZone)) {
            // The difference is added as minutes, e.g. a target offset of 180 and a car offset of
            // 120 move the time forward by 60 minutes.
            int offset = targetZone.getOffset() - carZone.getOffset();
            date.add(Calendar.MINUTE, offset);
        }
        return date;
    }

    /**
     * Order matters: findViews must run first because showTitle and setupRecycler use its fields,
     * and the adapter must exist before the recycler is given it.
     */
    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_list_view, this, true);
        findViews();
        showTitle();
        setupAdapter();
        setupRecycler();
    }

    private void setupAdapter() {
        techAdapter = new TransportAdapter();
        techAdapter.setListener(this);
    }

    /**
     * beginDelayedTransition animates the next layout changes under rootView, so it must be called
     * before items and visibility change; it is skipped while the view is not shown.
     */
    private void animateLayoutChange() {
        if (!isShown()) return;
        Transition anim = new AutoTransition();
        anim.setDuration(getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime));
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        TransitionManager.beginDelayedTransition(rootView, anim);
    }

    private void showTechAvailabilityMessages() {
        ((TextView) findViewById(R.id.tech_availability_msg))
                .setText(R.string.special_transport_create_order_tech_availability_msg);
        ((TextView) findViewById(R.id.tech_availability_comment))
                .setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    /**
     * The click listener captures this bundle, so a later tap uses the nearest time of the result
     * that was shown.
     */
    private void bindTechAvailabilityButton(CarsForOrderBundle bundle) {
        techAvailabilityButton.setText(formatNearestTime(bundle));
        techAvailabilityButton.setOnClickListener(v -> onTechTimeClicked(bundle, v));
    }

    private void setupRecycler() {
        techRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        techRecycler.setAdapter(techAdapter);
    }

    private void showTitle() {
        titleView.setText(R.string.special_transport_create_order_header_title);
    }

    /**
     * Passing null clears the list when no cars remain.
     */
    private void setTransportItems(List<TransportItem> items) {
        techAdapter.setItems(items);
        techAdapter.notifyDataSetChanged();
    }

    private void applyBundle(CarsForOrderBundle bundle) {
        animateLayoutChange();
        List<TransportItem> items = bundle.getTransportItems();
        setTransportItems(items);
        updateAvailability(bundle);
    }

    /**
     * The availability group starts hidden and becomes visible only through updateAvailability.
     */
    private void findViews() {
        titleView = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);
        rootView = findViewById(R.id.root_view);
        techAvailabilityButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        techRecycler = findViewById(R.id.tech_list_recycler);
        availabilityGroup = findViewById(R.id.available_status_view_group);
        availabilityGroup.setVisibility(GONE);
    }

    /**
     * Accepts the nearest time only if it lies within the pre-order picker's min and max bounds;
     * otherwise the tap does nothing. On acceptance it writes the departure time, refreshes the
     * label, resets the service bundle and starts a new load.
     */
    private void onTechTimeClicked(CarsForOrderBundle bundle, View v) {
        try {
            Calendar date = adjustedNearestCalendar(bundle);
            Calendar min = MenuSelectPreOrderView.PickerDateBounds.getMinDate();
            Calendar max = MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false);
            if (date == null || date.compareTo(min) < 0 || date.compareTo(max) > 0)
                return;
            OrderProvider.getInstance()
                    .getUncreatedOrder()
                    .setDepartureTime(date.getTime());
            updateDateText();
            JaldaToService.getInstance().resetCarsForBundle();
            loadCarsForOrder();
        } catch (IllegalArgumentException e) {
            Logger2.getInstance().logException(e);
        }
    }

    /**
     * The listener is told the result and progress is hidden before the list and availability are
     * redrawn.
     */
    private void handleBundleLoaded(CarsForOrderBundle bundle) {
        onBundleResult(bundle);
        applyBundle(bundle);
    }

    /**
     * Passing null to onBundleResult only hides the progress bar, so the listener gets no state
     * update on a load error.
     */
    private void handleLoadError(Throwable e) {
        Logger2.getInstance().logException(e);
        onBundleResult(null);
        logError(e);
    }

    /**
     * Called for each bundle the event bus emits; the bundle itself is not used, only the dialog
     * is shown.
     */
    private void onCarsLoadedEmpty(CarsForOrderBundle bundle) {
        showParamsChangedDialog();
    }

    /**
     * With cars, the load runs on the io scheduler and is delivered on the main thread. Without
     * cars, no request is made: progress and list are cleared, the bundle is reset to a successful
     * empty state and the listener is told ok.
     */
    private void loadCarsForOrder() {
        if (hasCars()) {
            availabilityGroup.setVisibility(GONE);
            Disposable d = JaldaToService.getInstance()
                    .loadCarsForBundleAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleBundleLoaded,
                            this::handleLoadError);
            disposables.add(d);
        } else {
            availabilityGroup.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            setTransportItems(null);
            // Reached only when hasCars is false, which requires a non-null service bundle for
            // clearBundle to use.
            clearBundle();
            if (listener != null) listener.onStateChanged(true);
        }
    }

    // False only when a finished request left the bundle without transport items.
    private boolean hasCars() {
        JaldaToService svc = JaldaToService.getInstance();
        CarsForOrderBundle b = svc.getCarsForBundle();
        // For example, a bundle with an empty item list while a transport check is required gives
        // false; a null bundle gives true.
        return b == null
                || !svc.isTransportCheckRequired()
                || !b.getTransportItems().isEmpty();
    }

    /**
     * A null bundle leaves the listener untouched and only hides progress.
     */
    private void onBundleResult(CarsForOrderBundle b) {
        if (listener != null && b != null)
            listener.onStateChanged(b.isSuccess());
        progressBar.setVisibility(GONE);
    }

    private void logError(Throwable t) {
        Logger2.getInstance().logException(t);
    }

    /**
     * Formats the order's departure time converted into the departure zone, with the selected work
     * type length; an empty string results when the time or the work type is missing.
     */
    private String getDateTimeString() {
        Date date = OrderProvider.getInstance()
                .getUncreatedOrder()
                .getDepartureTimeInDateFormat();
        if (date == null) return "";
        WorkType wt = JaldaToService.getInstance().getSelectedWorkType();
        if (wt == null) return "";
        TaxophoneTimeZone zone = OrderProvider.getInstance()
                .getUncreatedOrder()
                .getDepartureTimezone();
        int minutes = wt.getDuration() * 60;
        Calendar local = TimeProvider.getInstance().convertTimeZone(date, zone);
        return DateUtils2.formatTimeRange(local.getTime(), minutes, true);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Marks the shared bundle successful with no items and no nearest time, so hasCars stays false
     * and later state checks report ok.
     */
    private void clearBundle() {
        CarsForOrderBundle b = JaldaToService.getInstance().getCarsForBundle();
        b.setSuccess(true);
        b.setTransportItems(new ArrayList<>());
        b.clearNearestAvailableTime();
    }

    private void updateDateText() {
        workTimeView.setText(DateUtils2.formatDisplayText(getDateTimeString()));
    }

    /**
     * The dialog is shown only when the context is an AppCompatActivity; otherwise nothing is
     * shown. OK leads to onParamsChangeConfirmed.
     */
    private void showParamsChangedDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new ConfirmDialog.Builder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.special_transport_params_changed_msg)
                    .setPositiveButton(R.string.app_ok, this::onParamsChangeConfirmed)
                    .setCancelable(true)
                    .show(ConfirmDialog.Builder.defaultTag());
        }
    }

    /**
     * Each call adds another subscription; refreshState calls it on every attach and detach clears
     * them, so one stays active per attachment. Errors are only logged.
     */
    private void subscribeCars() {
        Observable<CarsForOrderBundle> ev = JaldaToService
                .getInstance()
                .getEventBus()
                .observeOn(AndroidSchedulers.mainThread());
        Disposable d = ev.subscribe(
                this::onCarsLoadedEmpty,
                Logger2.getInstance()::logException
        );
        disposables.add(d);
    }

    /**
     * The group is shown only for a failed bundle that has a nearest time; a failed bundle without
     * one leaves visibility as it was, which loadCarsForOrder has already set to hidden.
     */
    private void updateAvailability(CarsForOrderBundle bundle) {
        if (bundle != null && !bundle.isSuccess()) {
            String nearestAvailableTime = bundle.getNearestAvailableTime();
            if (!TextUtils.isEmpty(nearestAvailableTime)) {
                availabilityGroup.setVisibility(VISIBLE);
                showTechAvailabilityMessages();
                bindTechAvailabilityButton(bundle);
            }
        } else {
            availabilityGroup.setVisibility(GONE);
        }
    }

    /**
     * Copies the server's start time and duration back into the order; a missing start time is
     * skipped, and a duration of 0 counts as absent and is not written.
     */
    private void restoreDepartureFromBundle() {
        JaldaToService svc = JaldaToService.getInstance();
        OrderProvider session = OrderProvider.getInstance();
        CarsForOrderBundle b = svc.getCarsForBundle();
        if (b != null) {
            Calendar start = (b.getStartTimeFromTM() != null)
                    ? DateUtils2.parseCalendar(b.getStartTimeFromTM())
                    : null;
            Integer duration = (b.getDuration() != 0)
                    ? b.getDuration()
                    : null;
            if (start != null)
                session.getUncreatedOrder().setDepartureTime(start.getTime());
            if (duration != null)
                svc.getSelectedWorkType().setDuration(duration);
        }
    }

    private void refreshDepartureView() {
        updateDateText();
    }

    /**
     * Subscribes first so no event-bus emission during the load is missed. The state sent at the
     * end reflects the bundle as it is now, before any async result; a later result reports again
     * through onBundleResult. No bundle yet means not ok.
     */
    @Override
    protected void refreshState() {
        subscribeCars();
        showProgress();
        loadCarsForOrder();
        updateDateText();
        if (listener != null) {
            if (!hasCars()) {
                listener.onStateChanged(true);
            } else {
                CarsForOrderBundle b =
                        JaldaToService.getInstance().getCarsForBundle();
                if (b != null) {
                    List<TransportItem> list = b.getTransportItems();
                    listener.onStateChanged(
                            b.isSuccess() && !list.isEmpty()
                    );
                } else {
                    listener.onStateChanged(false);
                }
            }
        }
    }

    /**
     * The item is forwarded before the step change is requested, so the host has the selection
     * when it moves to work-time selection.
     */
    @Override
    public void onItemSelected(TransportItem item) {
        if (listener != null) {
            listener.onTransportItemSelected(item);
            listener.onRequest(OrderStep.SELECTING_WORK_TIME);
        }
    }

    /**
     * Returns true, consuming the back press, only when a listener exists and isOnTop holds, after
     * asking to go back to the request step.
     */
    public boolean handleBackPressed() {
        if (listener != null && isOnTop()) {
            listener.onRequest(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    public void onParamsChangeConfirmed() {
        restoreDepartureFromBundle();
        refreshDepartureView();
    }

    /**
     * The list is marked changed even when nothing is removed; removal and a reload happen only
     * for a non-null item while the bundle still lists items.
     */
    @Override
    public void onItemRemoved(TransportItem item) {
        JaldaToService svc = JaldaToService.getInstance();
        svc.setTransportListChanged(true);
        CarsForOrderBundle b = svc.getCarsForBundle();
        if (b == null) return;
        List<TransportItem> list = b.getTransportItems();
        if (!list.isEmpty() && item != null) {
            svc.removeTransportItem(item);
            showProgress();
            loadCarsForOrder();
        }
    }

    public void reload() {
        showProgress();
        loadCarsForOrder();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing first stops pending results from reaching a detached view; the adapter is
        // emptied, Glide's memory cache is cleared and the listener is told ok.
        disposables.clear();
        setTransportItems(new ArrayList<>());
        com.bumptech.glide.Glide.get(getContext()).clearMemory();
        if (listener != null) {
            listener.onStateChanged(true);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, the current bundle's success flag is sent again, so the host matches
        // any change made while focus was elsewhere.
        if (hasFocus) {
            CarsForOrderBundle b =
                    JaldaToService.getInstance().getCarsForBundle();
            if (b != null && listener != null) {
                List<TransportItem> list =
                        b.getTransportItems();
                listener.onStateChanged(b.isSuccess());
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks; onStateChanged carries whether the current selection can go ahead.
     */
    public interface Listener {
        void onTransportItemSelected(TransportItem item);

        void onRequest(OrderStep step);

        void onStateChanged(boolean ok);
    }
}
