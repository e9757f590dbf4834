package ru.zenrenix.taxophone.view.view.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * A point on the map in degrees, as the maps, the order route ({lat, lon} on the wire) and the
 * geocoder pass it around. A position sent to geocoding carries the time the request started.
 */
public class MapGeoPosition {
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    private transient long geocodeStartTime;

    public MapGeoPosition() {
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapGeoPosition(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    /** A latitude or longitude of exactly 0 means the position is not known. */
    public boolean withCoordinates() {
        return latitude != 0 && longitude != 0;
    }

    /** Equal to within about a metre (1e-5 degrees). */
    public boolean approximatelyEquals(MapGeoPosition other) {
        return other != null && Math.abs(latitude - other.latitude) < 1e-5 && Math.abs(longitude - other.longitude) < 1e-5;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public org.osmdroid.util.GeoPoint getOmsGeoPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }
}
