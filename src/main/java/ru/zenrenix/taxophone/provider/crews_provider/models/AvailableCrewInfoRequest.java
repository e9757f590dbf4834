package ru.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of getCrewsByRequest when asking which crews could take the order being made; the
 * requirement values ("attribute_values") are added to it as JSON.
 */
@Keep
public class AvailableCrewInfoRequest {
    @SerializedName("client_id")
    public Integer clientId;
    @SerializedName("addresses")
    public List addresses;
    @SerializedName("source_time")
    public String sourceTime;
    @SerializedName("source_time_is_now")
    public boolean sourceTimeIsNow;
    @SerializedName("comment")
    public String comment;
    @SerializedName("crew_group_id")
    public Integer crewGroupId;
}
