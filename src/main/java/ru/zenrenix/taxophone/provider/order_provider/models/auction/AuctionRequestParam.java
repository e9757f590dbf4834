/*
 * Holds an order id and a crew id that Gson writes under the keys "order_id" and "crew_id", and
 * checks whether both ids are set.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.auction;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class AuctionRequestParam {

    @SerializedName("order_id")
    public long orderId;
    @SerializedName("crew_id")
    public long crewId;

    public AuctionRequestParam(long orderId, long crewId) {
        this.orderId = orderId;
        this.crewId = crewId;
    }

    /**
     * An id of 0 counts as unset, so a pair built with either id still at 0 returns false.
     */
    public boolean isValid() {
        return orderId != 0 && crewId != 0;
    }
}
