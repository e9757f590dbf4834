/*
 * Describes one city loaded by Gson: numeric id, name, map polygon, a centre circle, selection and
 * visibility flags, a list position and its VtmInfo. Identity has two meanings: isTheSameGeoObject
 * matches by numeric id, while equals matches by name ignoring case. PositionComparator sorts
 * cities by position, and Circle2 keeps a centre point and radius that can become an android
 * Location.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import app.geo.GeoPolygon;

@Keep
public class CityInfo {

    @SerializedName(value = "id")
    private int geoObjectId;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "polygon")
    private GeoPolygon polygon;

    @SerializedName(value = "city_circle")
    private Circle2 cityCircle;

    @SerializedName(value = "is_selected")
    private boolean isSelected;

    @SerializedName(value = "is_visible")
    private boolean isVisible;

    @SerializedName(value = "position_in_list")
    private int position;

    @SerializedName(value = "vtm_info")
    private VtmInfo vtmInfo;

    public int getGeoObjectId() {
        return geoObjectId;
    }

    public String getName() {
        return name;
    }

    public GeoPolygon getPolygon() {
        return polygon;
    }

    public Circle2 getCityCircle() {
        return cityCircle;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getPosition() {
        return position;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setGeoObjectId(int geoObjectId) {
        this.geoObjectId = geoObjectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VtmInfo getVtmInfo() {
        return vtmInfo;
    }

    public void setVtmInfo(VtmInfo vtmInfo) {
        this.vtmInfo = vtmInfo;
    }

    public void setPolygon(GeoPolygon polygon) {
        this.polygon = polygon;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCityCircle(Circle2 cityCircle) {
        this.cityCircle = cityCircle;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Only geoObjectId is compared, so cities with different names but the same id match; a null
     * argument gives false instead of throwing.
     */
    public boolean isTheSameGeoObject(CityInfo cityInfo) {
        if (cityInfo == null) {
            return false;
        }
        return geoObjectId == cityInfo.geoObjectId;
    }

    /**
     * Sorts ascending by position, e.g. cities at positions 3 and 1 come out as 1 then 3.
     */
    public static class PositionComparator implements Comparator<CityInfo> {
        @Override
        public int compare(CityInfo cityInfo, CityInfo cityInfo1) {
            return comparePositions(cityInfo, cityInfo1);
        }

        public int comparePositions(CityInfo first, CityInfo second) {
            // A null on either side compares as equal, so neither argument is dereferenced.
            if (first == null || second == null) {
                return 0;
            }
            // Comparing instead of subtracting positions avoids int overflow.
            if (first.getPosition() < second.getPosition()) {
                return -1;
            } else if (second.getPosition() < first.getPosition()) {
                return 1;
            }
            return 0;
        }
    }

    public static class Circle2 {

        private double latitude;

        private double longitude;

        private int radius;

        /**
         * A latitude or longitude of exactly 0 counts as missing, so a point on the equator or
         * prime meridian reports false.
         */
        public boolean hasCoordinates() {
            return latitude != 0 && longitude != 0;
        }

        /**
         * Adds a radius check to hasCoordinates; a radius of 0 or below fails.
         */
        public boolean hasCoordinatesAndRadius() {
            return latitude != 0 && longitude != 0 && radius > 0;
        }

        public Circle2(double latitude, double longitude, int radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }

        public Location toLocation() {
            // Location requires a provider name, and this string only labels it; only latitude and
            // longitude are copied, and the radius is dropped.
            Location location = new Location( "dumb provider" );
            location.setLatitude( latitude );
            location.setLongitude( longitude );
            return location;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Names match ignoring case, e.g. "Moscow" equals "MOSCOW"; id and other fields play no
        // part, and a city with a null name equals nothing, not even itself.
        if (obj instanceof CityInfo) {
            CityInfo other = (CityInfo) obj;
            if (name != null && name.equalsIgnoreCase(other.name)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name + " geoObjectId=" + geoObjectId + " position=" + position;
    }
}
