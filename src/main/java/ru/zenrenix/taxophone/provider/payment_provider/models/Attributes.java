/*
 * Holds the attributes of one payment as Gson reads them from JSON, each field under its
 * SerializedName key. There are only getters, so the values come solely from deserialization.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Attributes {

    /**
     * Amount and commission arrive as strings; CashlessTransaction converts them to its double
     * fields with getDoubleFromString.
     */
    @SerializedName("amount")
    private String amount;
    @SerializedName("card_id")
    private String cardId;
    /**
     * The JSON key is spelled comission, while the field and getter use commission.
     */
    @SerializedName("comission")
    private String commission;
    @SerializedName("created")
    private String created;
    @SerializedName("currency")
    private String currency;
    @SerializedName("description")
    private String description;
    @SerializedName("failed_reason")
    private String failedReason;
    @SerializedName("finished")
    private String finished;
    @SerializedName("payment_aggregator")
    private String paymentAggregator;
    @SerializedName("status")
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getPaymentAggregator() {
        return paymentAggregator;
    }

    public String getStatus() {
        return status;
    }
}
