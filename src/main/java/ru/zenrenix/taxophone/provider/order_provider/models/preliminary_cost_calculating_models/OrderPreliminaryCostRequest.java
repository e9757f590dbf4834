/*
 * Holds the request for a preliminary order cost, turned into JSON by Gson under the
 * SerializedName keys. Callers fill it through setters. setAddresses converts
 * AddressBeforeCreating entries into AddressAfterCreating and appends them to the list the
 * constructor creates. isDepartureExists reports whether the first address carries coordinates.
 * Keep stops code shrinking from removing or renaming the class, which would otherwise break
 * reflection-based serialization.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

@Keep
public class OrderPreliminaryCostRequest {
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @Nullable
    @SerializedName("comment")
    private String comment;

    /**
     * A primitive, so it is sent as 0 when setCrewGroupId is never called.
     */
    @SerializedName("crew_group")
    private int crewGroupId;

    /**
     * Stays null unless setCrewGroupsIds is called; Gson by default leaves null fields out of the
     * output.
     */
    @Nullable
    @SerializedName(
            value = "crew_groups_ids"
    )
    private List<Integer> crewGroupsIds;

    @SerializedName(
            value = "cashless"
    )
    private boolean cashless;

    @SerializedName("source_time")
    private String orderTime;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @Nullable
    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("need_route")
    private boolean needRoute;

    @SerializedName("need_estimated_source_time")
    private boolean needEstimatedSourceTime;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    // ID клиента
    @SerializedName("client_id")
    private Integer clientId;

    /**
     * The list is created here because setAddresses appends to it without a null check. No setter
     * replaces the list, so repeated setAddresses calls add to the entries already there.
     */
    public OrderPreliminaryCostRequest() {
        addresses = new ArrayList<>();
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public boolean isCashless() {
        return cashless;
    }

    /**
     * True only when the list is non-empty, its first element is non-null and that element reports
     * coordinates. The placeholder that setAddresses adds for empty input is judged by
     * withCoordinates like any other entry.
     */
    public boolean isDepartureExists() {
        return addresses != null && !addresses.isEmpty() && addresses.get(0) != null && addresses.get(0).withCoordinates();
    }

    /**
     * The argument must not be null, because isEmpty is called on it directly.
     */
    public void setAddresses(List<AddressBeforeCreating> addressesBeforeCreating) {
        // Empty input still produces one default entry, so the serialized list is not empty after
        // this call.
        if (addressesBeforeCreating.isEmpty()) {
            addresses.add(new AddressAfterCreating());
            return;
        }

        for (AddressBeforeCreating address : addressesBeforeCreating) {
            // Null entries are skipped. For example, three inputs with one null yield two added
            // entries.
            if (address != null) {
                AddressAfterCreating addressAfterCreating = new AddressAfterCreating(address, true);
                addresses.add(addressAfterCreating);
            }
        }
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(@Nullable List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPromoCode(@Nullable String promoCode) {
        this.promoCode = promoCode;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }
}
