/*
 * Holds the stop list under the JSON key stops, plus BaseWrapper's version. Unlike the other two
 * wrappers, it is not final.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;

@Keep
public class StopsWrapper extends BaseWrapper {
    @SerializedName("stops")
    private final List<Stop> stops;

    public StopsWrapper(List<Stop> stops) {
        this.stops = stops;
    }

    public List<Stop> getStops() {
        return stops;
    }
}
