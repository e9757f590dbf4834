/*
 * Decides whether an order is the last open order of its bundle in JaldaToService's bundle map. It
 * returns true only when a bundle with the given id exists and every other non-null order in it is
 * completed. Every other case gives false, including bad input.
 */
package app.notifications;

import android.text.TextUtils;

import app.logging.Logger2;
import app.transport.special.JaldaToService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;

public abstract class JaldaToChecker {
    public static boolean isSpecialOrderMatching(String bundleId, String orderId) {
        // Null or empty ids give false before any parsing.
        if (TextUtils.isEmpty(bundleId) || TextUtils.isEmpty(orderId)) {
            return false;
        }

        try {
            // A non-numeric id throws NumberFormatException, which is logged and leads to false.
            long id = Long.parseLong(bundleId);
            long oId = Long.parseLong(orderId);

            ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleListConcurrentHashMap = JaldaToService.getInstance().getBundlesMap();

            if (bundleListConcurrentHashMap != null) {
                OrderBundle mBundle = null;
                // The bundle is found by a linear scan of the map's keys comparing ids, stopping
                // at the first match; null keys are skipped.
                for (OrderBundle bundle : bundleListConcurrentHashMap.keySet()) {
                    if (bundle != null) {
                        if (bundle.getId() == id) {
                            mBundle = bundle;
                            break;
                        }
                    }
                }

                if (mBundle != null) {
                    List<JaldaToOrder> orderList = bundleListConcurrentHashMap.get(mBundle);
                    if (orderList != null) {
                        for (JaldaToOrder order : orderList) {
                            if (order != null) {
                                // The order being asked about is skipped, so its own completion
                                // state has no effect.
                                if (order.getId() == oId) {
                                    continue;
                                } else {
                                    // Example: bundle 7 holds orders 1 (done), 2 (open) and 3
                                    // (done). Asking for order 2 gives true, because 1 and 3 are
                                    // done. Asking for order 3 gives false, because 2 is still
                                    // open.
                                    if (!order.isOrderCompleted()) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // Also reached when the bundle's list is null or holds only the given order,
                    // so such a bundle counts as matching.
                    return true;
                }
            }

            // Reached when the bundle map is null or no bundle has the requested id.
            return false;
        } catch (NumberFormatException ex) {
            Logger2.getInstance().logException(ex);
        }

        return false;
    }
}
