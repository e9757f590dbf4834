package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A wallet (Google Pay or SberPay) transaction opened at the payment gate for an order: the gate's
 * transaction id, the card the wallet pays with, its amount and status.
 */
@Keep
public class GpayTransaction {

    /** Stands for "no transaction was needed". */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    @SerializedName("id")
    private String transactionId;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("amount")
    private String amount;
    @SerializedName("status")
    private String status;

    public String getTransactionId() {
        return transactionId;
    }

    public String getCardId() {
        return cardId;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public boolean isEmpty() {
        return transactionId == null || transactionId.isEmpty();
    }
}
