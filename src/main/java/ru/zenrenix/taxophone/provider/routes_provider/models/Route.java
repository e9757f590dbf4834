/*
 * Gson model for one route: its name, color, view index, path coordinates, stops for both
 * directions and the trips run on it. Fields are final and are set once, either by the constructor
 * or by Gson when reading JSON.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class Route {

    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    private final String name;

    @SerializedName("color")
    private final String color;

    @SerializedName("view_index")
    private final int index;

    @SerializedName("coordinates")
    private final MapGeoPosition[] coordinates;

    @SerializedName("direct_way_stops")
    private final Stop[] directWayStops;

    @SerializedName("back_way_stops")
    private final Stop[] backWayStops;

    @SerializedName("trips")
    private final Trip[] trips;

    public Route(long id, String name, String color, int index, MapGeoPosition[] coordinates, Stop[] directWayStops, Stop[] backWayStops, Trip[] trips) {
        this.id = id;
        this.name = name;
        this.index = index;
        // A color not starting with # becomes null: "red" gives null, while "#FF0000" is kept.
        // Gson sets fields by reflection when deserializing, so only Routes built through this
        // constructor pass this check.
        if (color == null || !color.startsWith("#")) color = null;
        this.color = color;
        this.coordinates = coordinates;
        this.directWayStops = directWayStops;
        this.backWayStops = backWayStops;
        this.trips = trips;
    }

    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    public String getColor() {
        return color;
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Trip[] getTrips() {
        return trips;
    }

    @Override
    public String toString() {
        // Prints only id and name and leaves the arrays out.
        return "Route{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
