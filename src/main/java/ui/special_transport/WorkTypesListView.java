/*
 * Loads the special-transport work types asynchronously each time the view is attached and shows
 * them in a list, with a progress bar and an error state. The service filters the loaded types
 * before they are displayed. A click selects, after a short delay, the entry at that index in the
 * service's filtered list. Selecting resets the previous selection, hands the outgoing type's
 * requirements to the repository, marks the new type unconfirmed, then requests cars for the
 * bundle when the bundle check passes. RxJava work runs on the io scheduler, delivers on the main
 * thread and is tracked in one CompositeDisposable that is cleared on detach.
 */
package ui.special_transport;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import requirements.RequirementsRepository;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import app.map.model.OrderStep;
import app.logging.Logger2;
import app.transport.special.JaldaToService;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.view.adapters.WorkTypeAdapter;
import base.BaseView;

public class WorkTypesListView extends BaseView {
    /**
     * Holds the running loads so that detaching can cancel them; it is cleared there, never
     * disposed.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private TextView titleView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private WorkTypeAdapter adapter;

    private RequestListener listener;

    public WorkTypesListView(final Context context) {
        super(context);
        initViews();
    }

    /**
     * bindViews must run before setTitle, which uses titleView.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);

        bindViews();

        setTitle();

        createAdapter();
    }

    /**
     * Created once; showWorkTypes reattaches this same adapter after every load.
     */
    private void createAdapter() {
        adapter = new WorkTypeAdapter();
    }

    /**
     * A null list is shown as empty. Each call sets the click listener and the adapter on the
     * recycler again, replacing the earlier ones.
     */
    private void showWorkTypes(final List<WorkType> items) {
        final List<WorkType> list = (items != null) ? items : new ArrayList<>();

        adapter.setWorkTypes(list);

        adapter.setOnItemClickListener(position -> onWorkTypeClick(position));

        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    private void setTitle() {
        titleView.setText(R.string.special_transport_request_type_header);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        recyclerView = findViewById(R.id.recycler);
        // The layout manager is set once here, while the adapter is set again on each load.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = findViewById(R.id.load_progressbar);
        emptyView = findViewById(R.id.empty_list);
        emptyView.setText(R.string.work_types_empty_list);
    }

    private static void onBundleLoaded(CarsForOrderBundle bundle) {
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * The list is shown even when filtering leaves nothing in it; the empty text appears only on a
     * load error.
     */
    private void onWorkTypesLoaded(final List<WorkType> items) {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);

        final List<WorkType> filtered = JaldaToService.getInstance().filterWorkTypes(items);

        showWorkTypes(filtered);
    }

    private void onLoadError(Throwable throwable) {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);

        Logger2.getInstance().logException(throwable);
    }

    private void selectWorkType(final int position) {
        // The previous work type is read before the selection is reset, which clears it.
        final WorkType previousWorkType = JaldaToService.getInstance().getSelectedWorkType();
        JaldaToService.getInstance().resetSelection();

        final List<WorkType> items = JaldaToService.getInstance().getFilteredWorkTypes();

        // Out-of-range positions leave the selection cleared, with no refresh and no cars load.
        if ((items != null) && (position >= 0) && (position < items.size())) {
            final WorkType workType = items.get(position);

            // A null entry still leads to the refresh and the cars load, with no work type
            // selected.
            if (workType != null) {
                if (previousWorkType != null) {
                    final List<Requirement> requirements = previousWorkType.getRequirements();

                    if ((requirements != null) && (!requirements.isEmpty())) {
                        // Requirements of the outgoing type are put back to their defaults;
                        // an empty list is skipped.
                        RequirementsRepository.getInstance().storeRequirements(requirements);
                    }
                }

                JaldaToService.getInstance().setSelectedWorkType(workType);
                // Every new choice starts unconfirmed.
                JaldaToService.getInstance().setWorkTypeConfirmed(false);
            }

            adapter.notifyDataSetChanged();

            loadCarsForBundle();
        }
    }

    /**
     * Starts a cars load only when isBundleValid passes; a failure is only logged.
     */
    private void loadCarsForBundle() {
        if (isBundleValid()) {
            final Disposable disposable = JaldaToService.getInstance().loadCarsForBundleAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    bundle -> onBundleLoaded((CarsForOrderBundle) bundle),
                    throwable -> logError((Throwable) throwable)
                );

            compositeDisposable.add(disposable);
        }
    }

    /**
     * The progress bar shows and the list stays hidden until a result or an error arrives.
     */
    private void loadWorkTypes() {
        progressBar.setVisibility(VISIBLE);

        recyclerView.setVisibility(GONE);

        final Disposable disposable = JaldaToService.getInstance().loadWorkTypesAsync()
                                          .subscribeOn(Schedulers.io())
                                          .observeOn(AndroidSchedulers.mainThread())
                                          .subscribe(
                                              items -> onWorkTypesLoaded((List) items),
                                              throwable -> onLoadError((Throwable) throwable)
                                          );
        compositeDisposable.add(disposable);
    }

    // A loaded bundle without transport items is invalid only while the check is required.
    private boolean isBundleValid() {
        final JaldaToService service = JaldaToService.getInstance();
        final CarsForOrderBundle bundle = service.getCarsForBundle();

        // E.g. with no bundle loaded yet, this is true, so the cars load goes ahead.
        return (bundle == null) || (!service.isTransportCheckRequired()) || (!bundle.getTransportItems().isEmpty());
    }

    /**
     * Defers the selection by 100 ms on a Handler bound to the calling thread's looper, which is
     * the main thread for click events; the position is captured at click time.
     */
    private void onWorkTypeClick(final int position) {
        new Handler()
            .postDelayed(
                () -> selectWorkType(position),
                100
            );
    }

    protected void refreshRequirements() {
    }

    /**
     * Consumes back only when a listener is set and this view is on top, sending the flow back to
     * request selection.
     */
    public boolean handleBack() {
        if ((listener != null) && (isOnTop())) {
            listener.onRequest(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach hides the empty text and reloads the work types from the service.
        emptyView.setVisibility(GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            // Cleared, not disposed: the view is attached again when the list reopens, and a
            // disposed CompositeDisposable would dispose its next requests at once.
            compositeDisposable.clear();
        }

        super.onDetachedFromWindow();
    }

    public void setListener(final RequestListener listener) {
        this.listener = listener;
    }

    public interface RequestListener {
        void onRequest(OrderStep step);
    }
}
