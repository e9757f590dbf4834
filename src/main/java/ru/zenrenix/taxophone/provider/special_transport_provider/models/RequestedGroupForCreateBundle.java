/*
 * Extends a requested vehicle group with the car, driver and crew chosen for bundle creation; Gson
 * serializes the inherited group id and times together with these ids.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RequestedGroupForCreateBundle extends RequestedGroup {
    @SerializedName("car_id")
    public long carId;

    @SerializedName("driver_id")
    public int driverId;

    @SerializedName("crew_id")
    public int crewId;

    public RequestedGroupForCreateBundle(int crewGroupId, String startTime, String finishTime, long carId, int driverId, int crewId) {
        super(crewGroupId, startTime, finishTime);

        this.carId = carId;
        this.driverId = driverId;
        this.crewId = crewId;
    }
}
