/*
 * Shows the crew attached to one order inside a CrewInfoView, and hides that view when the order
 * has no crew. Each refresh looks the order up by id in JaldaToService, so the fragment keeps the
 * id as its key and re-reads the order object from the service every time. The view is bound in
 * onViewCreated before the first refresh. The disposable container handed to the view's adapter is
 * cleared when the view is destroyed.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import app.transport.special.JaldaToService;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class CrewInfoFragment extends BaseFragment {

    /**
     * Shared with the view's adapter through initAdapter. It is cleared rather than disposed in
     * onDestroyView, so a recreated view can add to it again.
     */
    private final CompositeDisposable disposables;

    private long orderId;
    /**
     * Holds the result of the last lookup. Every loadOrder call replaces it, and it is null when
     * no order in the service has orderId.
     */
    private JaldaToOrder order;

    private CrewInfoView crewInfoView;

    @Keep
    public CrewInfoFragment() {
        disposables = new CompositeDisposable();
    }

    public static CrewInfoFragment newInstance(long orderId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        fragment.setOrderId(orderId);
        // The lookup already happens here, but updateContent repeats it, so the view shows the
        // order as it stands when the view is created.
        fragment.loadOrder();

        return fragment;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        updateContent();
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    /**
     * Needs bindViews to have run first, because the hide and show paths use crewInfoView without
     * a null check. A null order, a null crew and an empty crew all end hidden; only a non-empty
     * crew reaches binding.
     */
    public void updateContent() {
        loadOrder();

        if (order == null || order.getCrewInfo() == null) {
            hideCrewInfo();
            return;
        }

        if (order.getCrewInfo().isEmpty()) {
            hideCrewInfo();
            return;
        }

        showCrewInfoIfPresent();
        bindCrewInfo();
    }

    private void showCrewInfoIfPresent() {
        if (order == null) {
            return;
        }

        if (order.getCrewInfo() == null) {
            return;
        }

        showCrewInfo();
    }

    private void hideCrewInfo() {
        // INVISIBLE keeps the view's space in the layout, so the surrounding content does not
        // shift when crew info comes and goes.
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    private void showCrewInfo() {
        crewInfoView.setVisibility(View.VISIBLE);
    }

    private void bindCrewInfo() {
        if (order == null) {
            return;
        }

        CrewInfo crewInfo = order.getCrewInfo();

        if (crewInfo == null) {
            return;
        }

        if (crewInfoView != null) {
            crewInfoView.setAvailableCrew(crewInfo);
            crewInfoView.refreshContent();
        }
    }

    private void loadOrder() {
        order = findOrder();
    }

    private void bindViews(View view) {
        crewInfoView = view.findViewById(R.id.crew_info);
        crewInfoView.initAdapter(disposables);
    }

    /**
     * The service's current orders are searched before the bundle items, so an id present in both
     * resolves to the order from the current orders. Null entries are skipped, and null is returned
     * when nothing matches.
     */
    private JaldaToOrder findOrder() {
        boolean found;
        JaldaToService service = JaldaToService.getInstance();

        // orderId stays 0 when setOrderId was never called, and the search then looks for an order
        // with id 0.
        List<JaldaToOrder> orders = service.getCurrentBundleItems();
        for (JaldaToOrder order : orders) {
            found = (order != null) && (order.getId() == orderId);
            if (found) {
                return order;
            }
        }

        List<JaldaToOrder> bundleItems = service.getBundleItems();
        if (bundleItems != null) {
            for (JaldaToOrder order : bundleItems) {
                found = (order != null) && (order.getId() == orderId);
                if (found) {
                    return order;
                }
            }
        }

        return null;
    }
}
