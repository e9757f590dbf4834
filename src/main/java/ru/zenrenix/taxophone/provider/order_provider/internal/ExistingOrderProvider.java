/*
 * Polls the server for the state of the user's orders and reduces the reply to the orders the app
 * should still track. pollOrders fires at once and then every 10 seconds; each tick calls
 * fetchOrders. fetchOrders checks the credentials, calls getOrdersState, checks the response code,
 * deserializes the orders and runs them through a fixed chain of list filters. Several filters
 * have side effects. removeKnownOrders updates OrderStateStore and PaymentController for untracked
 * orders, and removeFinishedOrders clears and saves per-order state through handleFinishedOrder
 * before dropping an order. When simultaneous orders are turned off, only one order is returned.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import io.reactivex.Flowable;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.order.OrderProvider;

import api.ApiErrorException;

import analytics.AnalyticsManager;

import app.orders.AppSettings;
import app.orders.OrderStateStore;

import app.orders2.PaymentController;

import app.logging.Logger2;

import auth.AuthManager;

import logging.AppLogger;

import util.stats.ReferralInfo;

import tellato.VtmSelector;

import api.ApiClient;
import app.push.PushManager;
import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class ExistingOrderProvider {
    /**
     * An exception from fetchOrders inside map ends the stream with onError, so polling stops at
     * the first failure unless the subscriber retries.
     */
    public Flowable pollOrders(final String agent) {
        return
            Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> requestOrders(agent, tick));
    }

    public List<OrderForStateResponse> fetchOrders(String agent)
            throws IOException {
        final String accessToken = AuthManager.getInstance().getAccessToken();
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        // Both checks run before any request is sent. They throw IllegalArgumentException, not
        // IOException, so a caller that catches only IOException will not catch them.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        } else if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        Response<JsonObject> response =
                ApiClient.getInstance().getOrdersState(
                        accessToken, !OrderProvider.getInstance().canUseChat(), agent, vtmKey
                );
        // An HTTP failure or an empty body becomes an IOException with no message.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }

        // Success is reported to the logger as soon as the HTTP call succeeds, before the server's
        // own code is checked.
        AppLogger.getInstance().onRequestSucceeded();

        final JsonObject json = response.body();

        try {
            final int code = json.get("code").getAsInt();
            // Code 0 means success. Any other code throws ApiErrorException when isApiErrorCode
            // accepts it, and otherwise throws IOException.
            switch (code) {
                case 0:
                    break; // ok
                default:
                    if (ApiErrorException.isApiErrorCode(code)) {
                        throw new ApiErrorException();
                    }
                    throw new IOException(); // failed anyway
            }

            // A wrong JSON type here raises IllegalStateException, which is caught below. The
            // filters below apply from the inside out: vtm key, known orders, taxophone-only,
            // finished, aborted, then unassigned. Each one changes and returns the same list that
            // Gson created. Gson skips transient, static and final fields, so final fields keep
            // the values set by the constructor.
            final JsonArray ordersArray = json.get("data").getAsJsonObject().get("orders").getAsJsonArray();

            // Deserialize orders
            //
            final List<OrderForStateResponse> orders =
                    filterUnassignedIfNeeded(
                        removeAbortedOrders(
                            removeFinishedOrders(
                                filterTaxophoneOrders(
                                    removeKnownOrders(
                                        filterByVtmKey(
                                            (new GsonBuilder()
                                                .excludeFieldsWithModifiers(
                                                    java.lang.reflect.Modifier.TRANSIENT, java.lang.reflect.Modifier.STATIC, java.lang.reflect.Modifier.FINAL)
                                                .create())
                                                    .<List<OrderForStateResponse>>fromJson(ordersArray, new TypeToken<ArrayList<OrderForStateResponse>>(){}.getType())
                                        )
                                    )
                                )
                            )
                        )
                    );

            // Emptiness is checked before removeExcludedOrders runs, so a list that only becomes
            // empty after exclusion does not trigger PushManager.start.
            if (orders.isEmpty()) {
                // PushManager.start cancels the order notification.
                new PushManager().start();
            }

            List<OrderForStateResponse> filteredOrderForStates = removeExcludedOrders(orders);

            if (AppSettings.isUseSimultaneousOrders()) {
                return filteredOrderForStates;
            } else {
                // Only the order with the smallest id is kept
                if (filteredOrderForStates.size() > 1) {
                    // Example: with orders 12 and 7 left, the loop picks 7, clears the list and
                    // adds back only order 7.
                    OrderForStateResponse selectedOrder = null;
                    for (final OrderForStateResponse order : filteredOrderForStates) {
                        if (selectedOrder == null || order.getOrderId() < selectedOrder.getOrderId()) {
                            selectedOrder = order;
                        }
                    }

                    filteredOrderForStates.clear();

                    filteredOrderForStates.add(selectedOrder);
                }

                return filteredOrderForStates;
            }
        } catch (JsonParseException parseException) {
            Logger2.getInstance().logException(parseException);
            throw new IOException();
        } catch (IllegalStateException parseException) {
            Logger2.getInstance().logException(parseException);
            throw new IOException();
        } catch (IndexOutOfBoundsException parseException) {
            Logger2.getInstance().logException(parseException);
            throw new IOException();
        }
    }

    /**
     * The tick value is ignored; each emission simply triggers a fresh fetch.
     */
    private List<OrderForStateResponse> requestOrders(String agent, Long tick) throws IOException {
        return fetchOrders(agent);
    }

    private List<OrderForStateResponse> removeAbortedOrders(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> it = orders.listIterator();
        while (it.hasNext()) {
            OrderForStateResponse element = it.next();
            // Only the exact lowercase state "aborted" is removed.
            if (element.getState().equals("aborted")) {
                it.remove();
            }
        }
        return orders;
    }

    /**
     * Orders without a vtm key are stamped with the selected key and therefore kept, while orders
     * with a different key are removed. When no key is selected, the list is returned untouched.
     */
    private List<OrderForStateResponse> filterByVtmKey(List<OrderForStateResponse> orders) {
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        if (!TextUtils.isEmpty(vtmKey)) {
            ListIterator<OrderForStateResponse> it = orders.listIterator();
            while (it.hasNext()) {
                OrderForStateResponse element = it.next();
                if (TextUtils.isEmpty(element.getVtmKey())) {
                    element.setVtmKey(vtmKey);
                }

                if (!vtmKey.equals(element.getVtmKey())) {
                    it.remove();
                }
            }
        }
        return orders;
    }

    /**
     * An order is unassigned when it has neither an employee id nor an employee name. A null order
     * also counts as unassigned.
     */
    private boolean isUnassigned(OrderForStateResponse order) {
        return (order == null ||
                (order.getEmployeeId() == null && order.getEmployeeName() == null));
    }

    private List<OrderForStateResponse> filterUnassignedIfNeeded(List<OrderForStateResponse> orders) {
        // A family owner keeps every order; anyone else keeps only unassigned orders.
        if (!isFamilyOwner()) {
            ListIterator<OrderForStateResponse> it = orders.listIterator();
            while (it.hasNext()) {
                OrderForStateResponse element = it.next();
                if (!isUnassigned(element)) {
                    it.remove();
                }
            }
        }
        return orders;
    }

    /**
     * Removes the ids held by OrderProvider.getOrderIds, comparing them as strings. Null entries
     * are skipped and stay in the list.
     */
    private List<OrderForStateResponse> removeExcludedOrders(List<OrderForStateResponse> orders) {
        Set<String> idsToExclude = OrderProvider.getInstance().getOrderIds();
        if (idsToExclude == null || idsToExclude.isEmpty()) {
            return orders;
        }

        ListIterator<OrderForStateResponse> it = orders.listIterator();
        while (it.hasNext()) {
            OrderForStateResponse element = it.next();
            if (element == null) {
                continue;
            }

            if (idsToExclude.contains(String.valueOf(element.getOrderId()))) {
                it.remove();
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterTaxophoneOrders(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> it = orders.listIterator();
        while (it.hasNext()) {
            OrderForStateResponse element = it.next();
            // When simultaneous orders are enabled, nothing is removed. Otherwise every order that
            // is not a taxophone order is dropped.
            if ((!AppSettings.isUseSimultaneousOrders()) && (!element.isTaxophoneOrder())) {
                it.remove();
            }
        }
        return orders;
    }

    private List<OrderForStateResponse> removeFinishedOrders(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> it = orders.listIterator();
        while (it.hasNext()) {
            OrderForStateResponse element = it.next();
            // An order with a finish time is handled and removed only when isFinishedInTime
            // returns false. Orders finished in time stay in the list.
            if (!TextUtils.isEmpty(element.getFinishTime())) {
                if (!OrderProvider.getInstance().isFinishedInTime(element)) {
                    // handleFinishedOrder must run before it.remove, while the element is still
                    // available to it.
                    handleFinishedOrder(element);
                    it.remove();
                }
            }
        }
        return orders;
    }

    private List<OrderForStateResponse> removeKnownOrders(List<OrderForStateResponse> orders) {
        // This is a copy of the untracked ids. Removals from OrderStateStore during
        // syncOrderStates do not shrink it, so every id untracked at the start is still filtered
        // out below.
        final Set<String> knownOrders = new HashSet<>(OrderStateStore.getUntrackedOrderIds());

        syncOrderStates(orders, knownOrders);

        ListIterator<OrderForStateResponse> it = orders.listIterator();
        while (it.hasNext()) {
            OrderForStateResponse element = it.next();
            if (knownOrders.contains(String.valueOf(element.getOrderId()))) {
                it.remove();
            }
        }

        return orders;
    }

    /**
     * An untracked id reported as "finished" is removed from OrderStateStore, gets its card and
     * bonus stored, and is removed from OrderProvider. An untracked id absent from the response is
     * removed from the store and gets its card and bonus stored, but is not removed from
     * OrderProvider. Untracked orders in any other state are left alone.
     */
    private void syncOrderStates(List<OrderForStateResponse> orders,
                                 Set<String> pendingOrders) {
        for (OrderForStateResponse order : orders) {
            final String orderId = String.valueOf(order.getOrderId());

            if (!pendingOrders.contains(orderId)) {
                continue;
            }

            if ("finished".equals(order.getState())) {
                OrderStateStore.removeUntrackedOrderId(Long.valueOf(orderId));

                PaymentController.getInstance().storeCardAndBonus(orderId);

                OrderProvider
                    .getInstance()
                    .removeOrderId(order.getOrderId());
            }
        }

        // Pending orders missing from the response are dropped as well
        final List<String> answeredOrders = new ArrayList<>();
        for (OrderForStateResponse order : orders) {
            answeredOrders.add(String.valueOf(order.getOrderId()));
        }

        for (String shit : pendingOrders) {
            if (!answeredOrders.contains(shit)) {
                OrderStateStore.removeUntrackedOrderId(Long.valueOf(shit));
                PaymentController.getInstance().storeCardAndBonus(shit);
            }
        }
    }

    /**
     * The departure amount is set only when the order carries a bill; sendFinishEvents checks
     * the bill as well.
     */
    private void handleFinishedOrder(OrderForStateResponse order) {
        // The vtm key is read once and passed to every per-order save and reset call below.
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        AnalyticsManager.getInstance().saveAddressState();
        AnalyticsManager.getInstance().trackChatOpened();
        if (order.getBill() != null) {
            AnalyticsManager.getInstance().setDepartureAmount(order.getBill().getSum());
        }

        // The order is passed both to removeOrderLater here and to removeOrderId further down.
        OrderProvider.getInstance().removeOrderLater(order.getOrderId());

        PaymentController.getInstance().clearCachedBonus(order.getOrderId());
        PaymentController.getInstance().clearCachedOrder(order.getOrderId());
        PaymentController.getInstance().clearCachedOrderValue(order.getOrderId());

        PaymentController.getInstance().removeOrderCard(String.valueOf(order.getOrderId()));
        PaymentController.getInstance().removeCardFromCache(String.valueOf(order.getOrderId()));

        OrderProvider.getInstance().removeOrderId(order.getOrderId());

        OrderProvider.getInstance().saveOrderNotice(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().saveOrderProgress(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().saveOrderMessage(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().saveOrderCancel(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().resetOrderCache(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().resetOrderCrew(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().resetOrderLocation(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().saveOrderLink(order.getOrderId(), vtmKey);
        OrderProvider.getInstance().sendOrderPair(String.valueOf(order.getOrderId()), vtmKey);
        OrderProvider.getInstance().saveOrderAddresses(order.getOrderId(), vtmKey);

        PaymentController.getInstance().storeBonusValue(order.getOrderId(), vtmKey);
        PaymentController.getInstance().setBonusDetail(order.getOrderId(), vtmKey);
        PaymentController.getInstance().setBonusFlag(order.getOrderId(), false);
        PaymentController.getInstance().clearCardValue(order.getOrderId());
        PaymentController.getInstance().storeCardAndBonus(String.valueOf(order.getOrderId()));

        OrderProvider.getInstance().removeOrderKey(String.valueOf(order.getOrderId()));

        // Analytics events are sent last, after all cached state for the order has been cleared.
        sendFinishEvents(order);
    }

    /**
     * Sends "on_order_finish" with the cost and the referral code only when a bill exists. The
     * code is the string "null" when there is no profile or referral is disabled.
     */
    private void sendFinishEvents(OrderForStateResponse order) {
        if (order == null) {
            return;
        }

        final BillForState bill = order.getBill();

        if (bill != null) {
            Bundle custom = new Bundle();
            custom.putDouble("cost", bill.getSum());

            final ReferralInfo referralInfo = AuthManager.getInstance().getProfile();
            custom.putString("referral_code", (referralInfo != null && referralInfo.isEnabled()) ? referralInfo.getCode() : "null");

            AnalyticsManager.getInstance().trackCustomEvent("on_order_finish", custom);
        }

        final AutoPaymentForState orders = order.getAutoPayment();

        // A separate "on_pay_by_qr" event is sent when the auto payment used the QR pay system,
        // whether or not a bill exists.
        if ((orders != null) && (orders.getPaySystem() == OrdersHistoryItem.PaySystem.QR)) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_qr", new Bundle());
        }
    }

    /** A family account's owner also sees the orders the family members made. */
    private static boolean isFamilyOwner() {
        // Missing client info counts as not an owner, so filterUnassignedIfNeeded then keeps only
        // unassigned orders.
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && info.isFamilyAccountForSuperUser();
    }
}
