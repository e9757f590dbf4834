/*
 * Holds the numeric code from a crew-assignment reply, which Gson fills from "code", and turns it
 * into a success flag.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SetCrewResponse {
    @SerializedName("code")
    public int code;

    private static final int CREW_SUCCESSFULLY_ASSIGNED_TO_ORDER = 0;

    /**
     * Only code 0 counts as success. If the reply has no "code" key, the int keeps its Java
     * default of 0, so this also returns true.
     */
    public boolean isCrewSuccessfullyAssignedToOrder() {
        return code == CREW_SUCCESSFULLY_ASSIGNED_TO_ORDER;
    }
}
