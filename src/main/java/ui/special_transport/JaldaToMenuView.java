/*
 * A crew-type pager that, on confirmation, registers the crew type on the current page with
 * JaldaToService, but only if that type is a JaldaTo type. Paging stores the page in currentIndex
 * and refreshes the adapter from CrewTypesCache. applySelection resolves the type at currentIndex,
 * registers it, switches item selection on, and resets the index to -1 whether or not anything was
 * registered. trySelectJaldaTo asks the step listener to move to the available-special-transport
 * step, but only while the view is on top.
 */
package ui.special_transport;

import android.content.Context;

import app.map.model.OrderStep;

import app.tracking.CrewTypesCache;

import app.transport.special.JaldaToService;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import widgets.BaseCrewTypesPager;

public class JaldaToMenuView extends BaseCrewTypesPager {
    private WorkTypesListView.RequestListener stepListener;

    public JaldaToMenuView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Leaves selectedCrewType null for a null list, an index at or past the list end, a null
     * entry, or a type that is not JaldaTo.
     */
    private void resolveSelectedType() {
        List<CrewType> crewTypes = CrewTypesCache.getInstance().getCrewTypesList(false);
        if (crewTypes != null && currentIndex < crewTypes.size()) {
            CrewType type = crewTypes.get(currentIndex);
            if (type != null && type.isJaldaTo()) {
                selectedCrewType = type;
                return;
            }
        }
        selectedCrewType = null;
    }

    @Override
    public void refresh() {
        List<CrewType> crewTypes = CrewTypesCache.getInstance().getCrewTypesList(false);

        // Without a cached list, the adapter and indicator keep their previous content.
        if (crewTypes == null) return;

        adapter.setCrewTypes(crewTypes);

        if (tabIndicator != null && crewTypes.size() > 0) {
            tabIndicator.setupWithViewPager(viewPager, true);
        }

        adapter.notifyDataSetChanged();
        notifyPagerChanged();
    }

    /**
     * Clears any earlier pick, so applySelection re-resolves the type from the newly shown page.
     */
    @Override
    public void onSelectionChanged() {
        currentIndex = viewPager.getCurrentItem();
        selectedCrewType = null;
        refresh();
    }

    public void setStepListener(WorkTypesListView.RequestListener stepListener) {
        this.stepListener = stepListener;
    }

    /**
     * Returns false when no listener is set or the view is not on top, so the caller can handle
     * the request itself.
     */
    public boolean trySelectJaldaTo() {
        if (stepListener != null && isOnTop()) {
            stepListener.onRequest(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        } else {
            return false;
        }
    }

    public void applySelection() {
        // A negative index, such as the -1 left by the previous applySelection, skips
        // registration.
        if (currentIndex >= 0) {
            resolveSelectedType();
            if (selectedCrewType != null) {
                JaldaToService.getInstance().addTransportItem(selectedCrewType.getCrewTypeId());
                JaldaToService.getInstance().setItemSelectionActive(true);
            }
        }
        selectedCrewType = null;
        // no position selected
        currentIndex = -1;
    }
}
