package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The gate's "data" object of a balance payment: {id, type, attributes}, with the response's meta
 * attached afterwards.
 */
@Keep
public class Refill {

    @SerializedName("id")
    private String paymentId;
    @SerializedName("type")
    private String type;
    @SerializedName("attributes")
    private Attributes attributes;
    private transient Meta meta;

    public String getPaymentId() {
        return paymentId;
    }

    public String getType() {
        return type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
