package ru.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Public transport stop from the stops cache; two stops are the same stop when their ids match.
 */
@Keep
public class Stop {

    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    private final String name;

    @SerializedName("lat")
    private final double latitude;

    @SerializedName("lon")
    private final double longitude;

    public Stop(long id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A stop with no position comes with both coordinates 0 and gets no marker.
     */
    public boolean withCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stop && ((Stop) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
