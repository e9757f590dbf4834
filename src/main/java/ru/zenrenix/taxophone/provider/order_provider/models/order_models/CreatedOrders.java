/*
 * Process-wide registry of orders keyed by order id, with one optional active order. The server
 * poll calls set(List), which rebuilds the whole map. During that rebuild, local-only data such as
 * the corrected location, timezone, refused list and track is carried from the old active instance
 * onto the new one with the same id. It also asks OrderProvider whether each order's track needs
 * refetching. setActive marks an order active and creates a placeholder if the map lacks it.
 * Almost all methods lock on the instance.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import androidx.annotation.Keep;

import app.order.OrderProvider;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class CreatedOrders {

    /**
     * Created lazily by getInstance, with the class lock guarding creation.
     */
    private static CreatedOrders instance;
    /**
     * One entry per order id. Putting an order with an existing id replaces the earlier one.
     */
    private final LongSparseArray<CreatedOrder> ORDERS = new LongSparseArray<>();
    /**
     * null means no order is active. The id can outlive its map entry after set(List) drops that
     * order.
     */
    private Long activeOrderId;

    public static CreatedOrders getInstance() {
        if (instance == null) {
            synchronized (CreatedOrders.class) {
                if (instance == null) {
                    instance = new CreatedOrders();
                }
            }
        }

        return instance;
    }

    private CreatedOrders() {
    }

    public synchronized void clearActive() {
        activeOrderId = null;
    }

    /**
     * Can return null even when activeOrderId is set, if the last server list did not contain that
     * id.
     */
    public synchronized CreatedOrder getActive() {
        if (activeOrderId == null)
            return null;

        return ORDERS.get(activeOrderId);
    }

    /**
     * returns only orders created on Taxophone device
     */
    public synchronized List<CreatedOrder> getTaxophoneOrders() {
        final List<CreatedOrder> orders = new ArrayList<>();

        for (int i = 0; i < ORDERS.size(); i++) {
            final CreatedOrder order = ORDERS.valueAt(i);

            // A null entry or an order not made on this device is skipped.
            if (order == null || !order.isTaxophoneOrder()) {
                continue;
            }

            orders.add(order);
        }

        return orders;
    }

    /**
     * returns all orders
     */
    public synchronized List<CreatedOrder> getOrders() {
        final List<CreatedOrder> orders = new ArrayList<>();

        // Returns a fresh list, so callers can iterate it without holding the lock. The order
        // objects themselves are shared.
        for (int i = 0; i < ORDERS.size(); i++)
            orders.add(ORDERS.valueAt(i));

        return orders;
    }

    public boolean isOrderActive(Order order) {
        // Id 0 never matches, so an order still without a server id is never reported active.
        return order.getOrderId() != 0L &&
                activeOrderId != null &&
                order.getOrderId() == activeOrderId;
    }

    public synchronized void remove(CreatedOrder order) {
        if (order == null)
            return;

        long orderId = order.getOrderId();

        // Clears the active marker when the active order itself is removed, so getActive does not
        // look up a gone id.
        if (activeOrderId != null && activeOrderId == orderId) {
            activeOrderId = null;
        }

        ORDERS.remove(orderId);
    }

    /**
     * Replaces the whole map with the server list; local-only data of the previous active order is
     * copied onto its new instance by matching id. The polls store here on an io thread, so the
     * main thread's reads and setActive wait for the whole list (synchronized).
     */
    public synchronized void set(List<OrderForStateResponse> response) {
        // -1 marks that there was no previous active order, so no incoming order matches it.
        long oldActiveOrderId = -1;
        TaxophoneTimeZone taxophoneTimezone = null;
        Location shiftedLoc = null;
        List<Integer> refusedList = null;
        MapGeoPosition[] usedOrderTrack = null;
        Location specifiedOrderLocation = null;

        // The active order has to be captured before ORDERS.clear(), because afterwards getActive
        // can only find it through the new list.
        CreatedOrder prevActiveOrder =  getActive();

        if (prevActiveOrder != null) {
            oldActiveOrderId = getActive().getOrderId();

            taxophoneTimezone = getActive().getDepartureTimezone();
            shiftedLoc = getActive().getCorrectedLocation();
            refusedList = getActive().getRefusedList();
            usedOrderTrack = getActive().getTrack();

            specifiedOrderLocation = getActive().getSpecifiedLocation();
        }

        ORDERS.clear();

        for (OrderForStateResponse responseOrder : response) {
            CreatedOrder order = new CreatedOrder(responseOrder);

            if (oldActiveOrderId != -1 && order.getOrderId() == oldActiveOrderId) {
                order.setDepartureTimezone(taxophoneTimezone);
                order.setCorrectedLocation(shiftedLoc);
                order.setSpecifiedLocation(specifiedOrderLocation);

                // An empty old refused list is not copied, so the new instance keeps whatever
                // refused list it was built with.
                if (refusedList != null && !refusedList.isEmpty()) {
                    order.setRefusedList(refusedList);
                }

                order.setTrack(usedOrderTrack);
            }

            // Every incoming order is checked against the previous active order, not just the one
            // with the same id, and the result is stored on the order.
            boolean needToGetOrderTrack = OrderProvider
                    .getInstance()
                    .isTrackChanged(prevActiveOrder, order);

            order.setNeedToGetOrderTrack(needToGetOrderTrack);

            set(order);
        }
    }

    public synchronized void set(CreatedOrder order) {
        ORDERS.put(order.getOrderId(), order);
    }

    /**
     * The id is assigned first so that getActive looks it up. If the order already exists, it is
     * left untouched and clientId and addresses are ignored. Otherwise a placeholder is stored
     * with the id, client id and any non-null addresses.
     */
    public synchronized void setActive(long orderId, int clientId, List<AddressAfterCreating> addresses) {
        activeOrderId = orderId;

        CreatedOrder active = getActive();

        if (active == null) {
            CreatedOrder order = new CreatedOrder();
            order.setOrderId(orderId);
            order.setClientId(clientId);
            if (addresses != null)
                order.setAddresses(addresses);
            set(order);
        }
    }
}
