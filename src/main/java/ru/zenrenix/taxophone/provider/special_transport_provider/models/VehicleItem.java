package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * A vehicle the server offers for a bundle: the crew (car and driver), when it can work and
 * whether it is free.
 */
@Keep
public class VehicleItem extends CrewInfo {

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("finish_time_iso8601")
    private String finishTime;

    @SerializedName("is_available")
    private boolean available;

    public String getStartTime() {
        return startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public boolean isAvailable() {
        return available;
    }
}
