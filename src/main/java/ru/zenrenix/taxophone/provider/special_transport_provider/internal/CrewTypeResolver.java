package ru.zenrenix.taxophone.provider.special_transport_provider.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import app.format.DateUtils2;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

/**
 * The bookkeeping of JaldaToService: the user's bundles with their orders, the current bundle and
 * order in them, and the crew types of the vehicles offered.
 */
public abstract class CrewTypeResolver {

    /**
     * The polled bundles become the keys, in place of the stale ones; a bundle still present keeps
     * the orders already loaded for it, a bundle that is gone drops them.
     */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeBundles(List<OrderBundle> bundles,
            ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> current) {
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> merged = new ConcurrentHashMap<>();
        if (bundles != null) {
            for (OrderBundle bundle : bundles) {
                if (bundle == null) {
                    continue;
                }
                List<JaldaToOrder> orders = current != null ? current.get(bundle) : null;
                merged.put(bundle, orders != null ? orders : new ArrayList<>());
            }
        }
        return merged;
    }

    /**
     * Puts the orders under the bundle with the given id; with no such bundle nothing changes.
     */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeOrders(List<JaldaToOrder> orders,
            ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> current, long bundleId) {
        OrderBundle bundle = findBundle(bundleId, current);
        if (bundle != null && orders != null) {
            current.put(bundle, orders);
        }
        return current;
    }

    public static OrderBundle findBundle(long bundleId, Map<OrderBundle, List<JaldaToOrder>> bundles) {
        if (bundles != null) {
            for (OrderBundle bundle : bundles.keySet()) {
                if (bundle.getId() == bundleId) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * The fresh copy of the current order from the bundle's orders, or the bundle's first order
     * when there is no current one or it is gone; null when the bundle has no orders.
     */
    public static JaldaToOrder findOrder(Map<OrderBundle, List<JaldaToOrder>> bundles, OrderBundle bundle,
            JaldaToOrder current) {
        List<JaldaToOrder> orders = bundle != null && bundles != null ? bundles.get(bundle) : null;
        if (orders == null || orders.isEmpty()) {
            return null;
        }
        if (current != null) {
            for (JaldaToOrder order : orders) {
                if (order != null && order.getId() == current.getId()) {
                    return order;
                }
            }
        }
        return orders.get(0);
    }

    /**
     * The offer is worth telling about (the vehicles step asks the user to take its time and
     * duration) only while a work type is chosen for the order being built and the server could
     * serve it, with a start or a duration other than those asked for.
     */
    public static boolean isBundleValid(CarsForOrderBundle bundle, UncreatedOrder order, WorkType workType) {
        return bundle != null && order != null && workType != null && bundle.isSuccess()
                && (bundle.getDuration() != workType.getDuration() || !Objects.equals(DateUtils2.parseDate(bundle.getStartTimeFromTM()),
                DateUtils2.parseDate(CreateOrderBundleRequest.convertTimeToIso8601(order))));
    }

    /**
     * Forgets the durations chosen for the work types.
     */
    public static void resetWorkTypes(List<WorkType> workTypes) {
        if (workTypes != null) {
            for (WorkType type : workTypes) {
                if (type != null) {
                    type.setDuration(0);
                }
            }
        }
    }

    /**
     * The crew type of a vehicle's crew group (crew types are the crew groups).
     */
    public static CrewType resolveCrewType(int crewGroupId) {
        return findCrewType(crewGroupId);
    }

    public static CrewType findCrewType(int crewTypeId) {
        return CrewTypesCache.getInstance().findCrewType(crewTypeId);
    }
}
