package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * How an order is paid automatically (card, Google Pay, QR ...), as its state carries it, with the
 * payment's state (success, failed, waiting_confirm ...) and the state of the sum held on the card.
 */
@Keep
public class AutoPaymentForState {

    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("state")
    private String state;
    @SerializedName("hold_state")
    private String holdState;

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }

    public String getCardId() {
        return cardId;
    }

    public String getState() {
        return state;
    }

    public String getHoldState() {
        return holdState;
    }
}
