/*
 * A single route suggestion read by Gson: the route id and whether the route runs in the back
 * direction.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class RouteSuggest {
    @SerializedName("route_id")
    private long routeId;

    @SerializedName("back_way")
    private boolean backWay;

    public long getRouteId() {
        return routeId;
    }

    public boolean isBackWay() {
        return backWay;
    }
}
