package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A receipt of an order: what it is for and where to see it.
 */
@Keep
public class FiscalOperation implements Serializable {

    public enum Kind {
        @SerializedName("order_payment") ORDER_PAYMENT,
        @SerializedName("cancel_order_penalty") CANCEL_ORDER_PENALTY,
        @SerializedName("tips") TIPS
    }

    @SerializedName("kind")
    private Kind kind;
    @SerializedName("url")
    private String url;

    public Kind getKind() {
        return kind;
    }

    public String getUrl() {
        return url;
    }
}
