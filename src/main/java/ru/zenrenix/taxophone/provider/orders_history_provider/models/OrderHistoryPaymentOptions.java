package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.io.Serializable;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * How a history order was paid, in the payment type names of the order form ("card", "cash",
 * "cashless", "qr"), and the card it was paid with, so that a repeated order pays the same way.
 */
public class OrderHistoryPaymentOptions implements Serializable {
    private final String paymentType;
    private final String selectedCardId;

    public OrderHistoryPaymentOptions(OrderForStateResponse state) {
        AutoPaymentForState autoPayment = state.getAutoPayment();
        BillForState bill = state.getBill();
        OrdersHistoryItem.PaySystem paySystem = autoPayment != null ? autoPayment.getPaySystem() : null;
        if (paySystem == OrdersHistoryItem.PaySystem.QR) {
            paymentType = "qr";
        } else if (paySystem != null || (bill != null && bill.isClientUseBankCard())) {
            paymentType = "card";
        } else if (bill != null && bill.isCashless()) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
        selectedCardId = autoPayment != null ? autoPayment.getCardId() : null;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }
}
