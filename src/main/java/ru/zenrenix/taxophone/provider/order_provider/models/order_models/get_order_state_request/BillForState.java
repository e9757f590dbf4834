package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The bill of an order as its state carries it: trip time and distance, the sum and how it is paid,
 * split into the cash, cashless account, bank card and bonus parts.
 */
@Keep
public class BillForState {

    @SerializedName("trip_time")
    private long tripTime;
    @SerializedName("trip_distance")
    private double tripDistance;
    @SerializedName("sum")
    private double sum;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("cash_sum")
    private double cashSum;
    @SerializedName("cashless_sum")
    private double cashlessSum;
    @SerializedName("bank_card_sum")
    private double bankCardSum;
    @SerializedName("bonus_sum")
    private double bonusSum;

    public long getTripTime() {
        return tripTime;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public double getSum() {
        return sum;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getBankCardSum() {
        return bankCardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }
}
