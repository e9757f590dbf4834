package ru.zenrenix.taxophone.provider.geocoding_provider.models;

import java.io.Serializable;

import app.geo.GeoPoint;

/**
 * Точка на карте: широта и долгота в градусах.
 */
public class GeoPosition implements Serializable {

    private double latitude;
    private double longitude;

    public GeoPosition() {
    }

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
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

    /** A point at 0,0 counts as having no coordinates */
    public boolean withCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    /** The same point as the map's geo point, for distance and bounds math */
    public GeoPoint convertToOsmGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }
}
