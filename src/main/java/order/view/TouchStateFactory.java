/*
 * Builds DragEvent touch states from the current order screen and app-wide singletons. Both public
 * creators start from createBaseState, which reads OrderProvider and CrewTypesCache at call time.
 * Each creator then sets active and the screen itself, so a result reflects provider state at the
 * moment it was built.
 */
package order.view;

import app.map.model.OrderScreen;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;

public abstract class TouchStateFactory {

    public static DragEvent createActive(OrderScreen addressState) {
        DragEvent state = createBaseState(addressState);

        state.active = true;
        state.addressState = addressState;

        return state;
    }

    public static DragEvent createInactive(OrderScreen addressState) {
        DragEvent state = createBaseState(addressState);

        state.active = false;
        state.addressState = addressState;

        return state;
    }

    private static DragEvent createBaseState(OrderScreen addressState) {
        boolean isOrderCommissioned = getOrderProvider().isRemoteOrderEnabled();

        DragEvent state = new DragEvent();

        state.editable = isSelectableState(addressState);
        state.focusable = getOrderProvider().canUseRoute();
        // The remote-order setting read above is passed as the flag to look for among the cached
        // crew types.
        state.showDialog = getCrewTypes().hasCrewTypesWithFlag(isOrderCommissioned);

        return state;
    }

    /**
     * True only when the order is paid by card, the active order has ended, and the screen is none
     * of the five selection or editing screens listed. For example, SELECTING_REQUIREMENTS gives
     * false whatever the order state.
     */
    private static boolean isSelectableState(OrderScreen addressState) {
        return getOrderProvider().isPaymentOnCard() &&
               addressState != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED &&
               addressState != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED &&
               addressState != OrderScreen.SELECTING_PAYMENT_OPTIONS &&
               addressState != OrderScreen.SELECTING_REQUIREMENTS &&
               addressState != OrderScreen.EDITING_ALL_ADDRESS &&
               getOrderProvider().isActiveOrderEnded();
    }

    private static CrewTypesCache getCrewTypes() {
        return CrewTypesCache.getInstance();
    }

    private static OrderProvider getOrderProvider() {
        return OrderProvider.getInstance();
    }

    public static LayoutHolder createLayoutHolder() {
        return new LayoutHolder();
    }
}
