/*
 * Pairs a stop with the time that Gson reads from the time key. The time stays a String and is not
 * parsed here.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RoutePoint {

    @SerializedName("stop")
    private final Stop stop;

    @SerializedName("time")
    private final String time;

    public RoutePoint(Stop stop, String time) {
        this.stop = stop;
        this.time = time;
    }

    public Stop getStop() {
        return stop;
    }

    public String getTime() {
        return time;
    }
}
