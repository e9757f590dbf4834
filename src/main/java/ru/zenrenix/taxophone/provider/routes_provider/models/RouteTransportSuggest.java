/*
 * Immutable pair of a route and a forward flag. Unlike the other models, it has no @SerializedName
 * fields.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

@Keep
public class RouteTransportSuggest {
    private final Route route;
    private final boolean forward;

    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isForward() {
        return forward;
    }
}
