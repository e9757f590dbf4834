package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import app.format.DecimalFormats;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * How a history order was paid, from its bill: the payment type in the names of the order form
 * ("card", "cash", "cashless", "qr") and the card, so that a repeated order pays the same way, and
 * the sum split by how it was paid, with the trip's time and distance as the receipt shows them.
 * The bill carries no bonus part, so the bonus sum is 0.
 */
public class OrderHistoryPaymentOptions implements Serializable {
    private final String paymentType;
    private final String selectedCardId;
    private final double totalSum;
    private final double cashSum;
    private final double cashlessSum;
    private final double cardSum;
    private final long tripTime;
    private final double tripDistance;

    public OrderHistoryPaymentOptions(OrderForStateResponse state) {
        AutoPaymentForState autoPayment = state.getAutoPayment();
        BillForState bill = state.getBill() != null ? state.getBill() : new BillForState();
        OrdersHistoryItem.PaySystem paySystem = autoPayment != null ? autoPayment.getPaySystem() : null;
        if (paySystem == OrdersHistoryItem.PaySystem.QR) {
            paymentType = "qr";
        } else if (paySystem != null || bill.isClientUseBankCard()) {
            paymentType = "card";
        } else if (bill.isCashless()) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
        selectedCardId = autoPayment != null ? autoPayment.getCardId() : null;
        totalSum = bill.getSum();
        cardSum = paymentType.equals("card") || paymentType.equals("qr") ? totalSum : 0.0;
        cashlessSum = paymentType.equals("cashless") ? totalSum : 0.0;
        cashSum = paymentType.equals("cash") ? totalSum : 0.0;
        tripTime = bill.getTripTime();
        tripDistance = bill.getTripDistance();
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getBonusSum() {
        return 0.0;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    /** The trip's seconds as hours and minutes, or minutes alone under an hour. */
    public String getTripTimeText() {
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(tripTime);
        long minutes = unit.toMinutes(tripTime) - hours * 60L;
        if (hours == 0L) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutes);
        }
        return TaxophoneApplication.instance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }

    /** The trip's meters in kilometers. */
    public String getTripDistanceText() {
        return DecimalFormats.format(DecimalFormats.toKilometers(tripDistance));
    }
}
