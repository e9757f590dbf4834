/*
 * Builds and validates a road event request that lives in the RoadEventsManager singleton rather
 * than in the fragment. setPosition must run before the dialog is shown: it seeds the shared
 * request that the type grid and OK both read. Tapping a type writes its id into that request. OK
 * checks the request and sends it on a background thread, while Cancel clears it.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.crew.RoadEventsManager;
import app.logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import ru.zenrenix.taxophone.view.adapters.RoadEventTypeAdapter;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Road event creation at a point of the map that was long pressed: the user picks one of the
 * event types and the request is sent through RoadEventsManager.
 */
public class AddressSelectListener extends DialogFragment {

    /** The screen that opened the dialog. */
    public interface Listener {
    }

    private Listener listener;
    /**
     * Kept alongside the manager's request. submit refuses to send when either one is missing.
     */
    private MapGeoPosition position;
    private RoadEventTypeAdapter adapter;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts a new request at the position; its type is chosen in the dialog.
     */
    public void setPosition(MapGeoPosition position) {
        this.position = position;
        // A null position clears any earlier request, so submit will report that no point was
        // chosen.
        RoadEventsManager.getInstance().setRequest(position != null ? new RoadEventCreateRequest(position) : null);
    }

    public void show(FragmentManager manager, String tag, Activity activity) {
        // Showing is skipped once the activity is gone or finishing, or after the fragment manager
        // has saved its state, because committing a fragment then would fail.
        if (activity == null || activity.isFinishing() || manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The same list feeds both the adapter and the click handler, so a tapped index always
        // refers to the item drawn at that place.
        List<RoadEventType> types = RoadEventsManager.getInstance().getEventTypes();
        adapter = new RoadEventTypeAdapter();
        adapter.setRoadEventTypes(types);
        adapter.setOnItemClickListener(index -> onTypeSelected(types, index));
        RecyclerView typesView = new RecyclerView(requireContext());
        // Three columns: with seven types, for example, the grid has rows of 3, 3 and 1.
        typesView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        typesView.setAdapter(adapter);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_creation_dialog_title)
                .setView(typesView)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> submit())
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> RoadEventsManager.getInstance().setRequest(null))
                .create();
    }

    private void onTypeSelected(List<RoadEventType> types, int index) {
        RoadEventCreateRequest request = RoadEventsManager.getInstance().getRequest();
        // Taps are ignored when there is no request yet, no type list, or the index falls outside
        // the list.
        if (request != null && types != null && index >= 0 && index < types.size()) {
            request.setTypeId(types.get(index).getId());
            // All items are redrawn after the request's type changes.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A request without a point or a type is not sent; the user is told which is missing.
     */
    private void submit() {
        RoadEventsManager manager = RoadEventsManager.getInstance();
        RoadEventCreateRequest request = manager.getRequest();
        // A missing request or a missing position is reported first, before the type is checked.
        if (request == null || position == null) {
            Toast.makeText(requireContext(), R.string.road_event_creation_error_coords_not_selected, Toast.LENGTH_SHORT).show();
        } else if (manager.getTypeById(request.getTypeId()) == null) {
            Toast.makeText(requireContext(), R.string.road_event_creation_error_type_not_selected, Toast.LENGTH_SHORT).show();
        } else {
            // The request goes out on the io scheduler and its result arrives on the main thread.
            // Success marks the manager as needing a refresh, and a failure is only logged through
            // Logger2.
            manager.submitRequest()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(sent -> manager.setRefreshRequired(true), Logger2.getInstance()::logException);
        }
    }
}
