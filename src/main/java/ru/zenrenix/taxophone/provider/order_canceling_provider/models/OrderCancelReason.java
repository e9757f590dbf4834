package ru.zenrenix.taxophone.provider.order_canceling_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A reason the client may give for cancelling an order (getOrderCancelReasons), or the client's
 * own words when none fits.
 */
@Keep
public class OrderCancelReason {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    private transient String customReason;
    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCustomReason() {
        return customReason;
    }

    public void setCustomReason(String customReason) {
        this.customReason = customReason;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
