/*
 * Holds Gson-parsed route suggestions from "routes", together with the ids of the source and
 * destination route stops.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class RouteInfo {

    @SerializedName("routes")
    private List<RouteSuggest> routeSuggests;

    /**
     * The ids are boxed Long, so a key missing from the JSON stays null instead of becoming 0.
     */
    @SerializedName("dest_route_stop_id")
    private Long destStopId;

    @SerializedName("source_route_stop_id")
    private Long sourceStopId;

    public Long getDestStopId() {
        return destStopId;
    }

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }

    public Long getSourceStopId() {
        return sourceStopId;
    }
}
