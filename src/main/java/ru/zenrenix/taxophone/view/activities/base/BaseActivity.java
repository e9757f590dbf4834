package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;

import app.order.OrderProvider;

import orders.CurrentOrdersTab;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import app.tracking.CrewTypesCache;

import app.transport.special.JaldaToService;

public class BaseActivity extends LocationActivity {
    protected double lastKnownCost;

    /**
     * Gets a selected cost or zero if unavailable.
     *
     * @return Selected cost.
     */

    protected double getSelectedCost() {
        // Zero is the fallback when no preliminary info exists, which makes getCostChange equal to
        // the last known cost.
        double result = 0.0;

        final OrderProvider orderProvider = OrderProvider.getInstance();
        final OrderPreliminaryInfo costInfo = orderProvider.getPreliminaryInfo();
        if (costInfo != null) {
            // Assumes a cost entry exists for the selected crew group whenever preliminary info is
            // present.
            result = costInfo.getCostForSelectedCrewGroup().getCost();
        }

        return result;
    }

    /**
     * Decides to which orders list to switch - bundles or common.
     *
     * @return List tab to open.
     */

    protected CurrentOrdersTab getListType() {
        final JaldaToService service = JaldaToService.getInstance();
        final int bundlesCount = service.getBundlesCount();

        final CrewTypesCache cache = CrewTypesCache.getInstance();
        final boolean filterEnabled = cache.isFilterEnabled();

        // Bundles are chosen only when creating is allowed, and then if bundles exist or the
        // filter is off; e.g. zero bundles with the filter on gives ORDERS.
        if ((bundlesCount > 0 && isCreatingAllowed()) || (!filterEnabled && isCreatingAllowed())) {
            return CurrentOrdersTab.BUNDLES;
        }

        return CurrentOrdersTab.ORDERS;
    }

    /**
     * Calculates a change between last known cost and current cost.
     *
     * @return Cost change.
     */

    protected double getCostChange() {
        double selectedCost = getSelectedCost();
        // The change is unsigned: last 300.0 and current 250.0 give 50.0, the same as a rise to
        // 350.0.
        return Math.abs(selectedCost - lastKnownCost);
    }

    /**
     * Creates an intent that opens a favorite in the initial activity.
     *
     * @param favoriteId Favorite id.
     * @return Intent to show as favorite.
     */

    protected Intent createFavoriteIntent(long favoriteId) {
        final Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets this intent be started from outside an activity context, such as a
        // shortcut.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", favoriteId);
        return intent;
    }

    /**
     * Whether the client may create orders now.
     */
    private boolean isCreatingAllowed() {
        return OrderProvider.getInstance().canCreateOrder();
    }

    public interface ActionCallback {
        void run();
    }

    /** What a started screen runs once it closes (SelectCrewActivity.start). */
    public interface ActivityListener extends ActionCallback {
    }
}
