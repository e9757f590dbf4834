/*
 * Static checks that compare two snapshots of a created order, judge whether an order or a finish
 * time is usable, list crew types, and build the state that follows a creation reply.
 * hasAddressChanges walks the routes slot by slot through sameAddress. isTrackChanged builds on it
 * and also compares the order state, and isSameTrack does the same pairwise walk for two route
 * polylines. The crew type lists and buildCreatingState read the app-wide singletons (crew type
 * cache, created orders, payment controller, requirements, VtmSelector) at call time, so their
 * results follow whatever those hold then.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.orders2.PaymentController;
import app.tracking.CrewTypesCache;
import requirements.RequirementsRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import tellato.VtmSelector;

/**
 * Tells what changed between two states of an order, and whether an order is complete enough to
 * show or send.
 */
public abstract class OrderChangeChecker {

    /**
     * Null only equals null. Coordinates must match exactly, with no tolerance. Texts are compared
     * through getTmAddress, which turns null into "", so a null text and an empty one count as the
     * same.
     */
    private static boolean sameAddress(AddressAfterCreating a, AddressAfterCreating b) {
        if (a == null || b == null) return a == b;
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude()
                && Objects.equals(a.getTmAddress(), b.getTmAddress());
    }

    /** The route (addresses, their order or places) differs. */
    public static boolean hasAddressChanges(CreatedOrder previous, CreatedOrder order) {
        // Exactly one null snapshot counts as a change; two nulls do not.
        if (previous == null || order == null) return previous != order;
        List<AddressAfterCreating> first = previous.getAddresses();
        List<AddressAfterCreating> second = order.getAddresses();
        // Same null rule for the two address lists.
        if (first == null || second == null) return first != second;
        // Lists of different length differ; otherwise slots are compared by position, so the same
        // addresses reordered, e.g. [A, B] against [B, A], count as a change.
        if (first.size() != second.size()) return true;
        for (int i = 0; i < first.size(); i++) {
            if (!sameAddress(first.get(i), second.get(i))) return true;
        }
        return false;
    }

    /** The driven route has to be fetched again: the addresses or the order's state changed. */
    public static boolean isTrackChanged(CreatedOrder previous, CreatedOrder order) {
        // With previous non-null and order null, hasAddressChanges already returns true, so the
        // state comparison never runs on a null order; with both null the result is false. A state
        // change alone, with the same route, is enough.
        return hasAddressChanges(previous, order)
                || (previous != null && !Objects.equals(previous.getState(), order.getState()));
    }

    public static boolean isSameTrack(MapGeoPosition[] track, MapGeoPosition[] otherTrack) {
        // Two null tracks are the same, one null is not; points are compared by position with
        // exact coordinates, so the same path sampled differently counts as different.
        if (track == null || otherTrack == null) return track == otherTrack;
        if (track.length != otherTrack.length) return false;
        for (int i = 0; i < track.length; i++) {
            if (track[i].getLatitude() != otherTrack[i].getLatitude()
                    || track[i].getLongitude() != otherTrack[i].getLongitude()) {
                return false;
            }
        }
        return true;
    }

    /** The order exists on the server. */
    public static boolean isCreatedOrderValid(CreatedOrder order) {
        // An id of 0 or below means the server has not assigned one.
        return order != null && order.getOrderId() > 0;
    }

    /** The order being put together has a departure. */
    public static boolean isUncreatedOrderValid(UncreatedOrder order) {
        // Needs a departure slot holding an address with a non-blank title or both coordinates
        // non-zero.
        return order != null && order.getDepartureAddress() != null && order.getDepartureAddress().isNotEmptyAddress();
    }

    /** The server gave a finish time (yyyyMMddHHmmss). */
    public static boolean isValidFinishTime(String finishTime) {
        // Null and "" are rejected before parsing.
        if (TextUtils.isEmpty(finishTime)) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as day 31 in a 30-day month or
            // hour 25, which lenient parsing would roll into a valid date.
            format.setLenient(false);
            format.parse(finishTime);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The crew types of the client's orders. */
    public static List<CrewType> getCreatedItems() {
        List<CrewType> result = new ArrayList<>();
        // Each order's crew group id is looked up in the cache; ids not found are skipped, and a
        // type used by several orders is listed once, where it first appears (contains relies on
        // CrewType's equality).
        for (CreatedOrder order : CreatedOrders.getInstance().getOrders()) {
            CrewType type = CrewTypesCache.getInstance().findCrewType(order.getCrewGroupId());
            if (type != null && !result.contains(type)) {
                result.add(type);
            }
        }
        return result;
    }

    /** The crew types offered for a new order. */
    public static List<CrewType> getUncreatedItems() {
        List<CrewType> result = new ArrayList<>();
        // The cache hands back an untyped list; its items are copied into a new one, so the caller
        // may change the result, which is empty when the cache has none.
        List types = CrewTypesCache.getInstance().getSortedCrewTypes();
        if (types != null) {
            for (Object type : types) {
                result.add((CrewType) type);
            }
        }
        return result;
    }

    /** The server's answer to a creation, with the order as the client made it. */
    public static OrderState buildCreatingState(OrderForCreatingResponse response, UncreatedOrder order, OrderState previous) {
        // The reply becomes the state. Its order fields come from the uncreated order if given,
        // else from the previous state, else stay as the reply set them.
        OrderState state = new OrderState(response);
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        if (order != null) {
            // The crew type id falls back to 0 when no type is selected or it has no id. The
            // departure time is null for an order for now, and requirements are fetched only for a
            // selected type.
            state.setOrder(VtmSelector.getInstance().getSelectedVtmKey(), order.getAddresses(),
                    type != null && type.getCrewTypeId() != null ? type.getCrewTypeId() : 0, order.getSelectedCrew(),
                    order.getComment(), order.getPhoneToDial(), order.getFlightNumber(),
                    order.isDepartureTimeNow() ? null : order.getDepartureTimeInDateFormat(),
                    type != null ? RequirementsRepository.getInstance().getCrewRequirements(type, false, true) : null);
        } else if (previous != null) {
            state.setOrder(previous.getVtmKey(), previous.getAddresses(), previous.getCrewTypeId(), previous.getCrew(),
                    previous.getComment(), previous.getPhone(), previous.getFlightNumber(), previous.getDepartureTime(),
                    previous.getRequirements());
        }
        // Payment settings are read at this moment whichever branch ran, and stay unset when the
        // controller has no options.
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options != null) {
            state.setPayment(options.useBonus(), options.getCurrentPaymentType(), options.getUseCard());
        }
        return state;
    }
}
