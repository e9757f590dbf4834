/*
 * Describes one vehicle group requested from the server by crew group id and optional ISO 8601
 * start and finish times.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RequestedGroup {
    @SerializedName("crew_group_id")
    public int groupId;

    /**
     * Время начала в формате ISO 8601.
     */
    @SerializedName("start_time_iso8601")
    private String startTime;

    /**
     * Время окончания в формате ISO 8601.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTime;

    /**
     * The crewType argument is stored as the group id sent as crew_group_id.
     */
    public RequestedGroup(int crewType, String startTimeIso8601, String finishTimeIso8601) {
        this.groupId = crewType;
        this.startTime = startTimeIso8601;
        this.finishTime = finishTimeIso8601;
    }
}
