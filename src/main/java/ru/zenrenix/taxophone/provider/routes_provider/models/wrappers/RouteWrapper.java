/*
 * Holds the route list under the JSON key trips, next to the version inherited from BaseWrapper.
 * LocalRouteCache stores one per tag.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.routes_provider.models.Route;

@Keep
public final class RouteWrapper extends BaseWrapper {

    @SerializedName("trips")
    private final List<Route> trips;

    public RouteWrapper(List<Route> trips) {
        this.trips = trips;
    }

    public List<Route> getTrips() {
        return trips;
    }
}
