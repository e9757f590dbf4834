/*
 * Holds one address suggestion and builds its two display lines from its parts. The protected
 * constructor stores street, house, city and point name, and copies the position's coordinates
 * when a position is given. It then derives title and subtitle through buildTitle and
 * buildSubtitle, which read the fields already set, and a subclass constructor can overwrite
 * either line after that. The public one-string constructor skips all of this: it keeps only the
 * given title and an empty subtitle. Setters change the display text, coordinates, type and flags
 * without rebuilding the derived lines.
 */
package ru.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import java.io.Serializable;

import geocoding.AddressSourceType;

/**
 * Адрес, предложенный геокодером или выбранный пользователем: заголовок (улица и дом или название
 * объекта), подзаголовок (город), координаты и источник.
 */
public class SuggestedAddress implements Serializable {

    /**
     * Вид адреса. Порядок констант совпадает с DisplayingAddress.AddressType.
     */
    public enum AddressType {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }

    /**
     * The first display line, either given directly or built from the parts; setTitle replaces it
     * without touching the parts.
     */
    protected String title;
    protected String subtitle;
    protected String street;
    protected String house;
    protected String city;
    protected String poi;
    protected String name;
    protected String placeId;
    protected String entranceNumber;
    /**
     * Starts as the city the constructor got; setCleanCity can later make it differ from city,
     * which the subtitle was built from.
     */
    protected String cleanCity;
    /**
     * True only when the parts constructor got a non-empty point name; the one-string constructor
     * leaves it false.
     */
    protected boolean cleanPoi;
    protected boolean favorite;
    /**
     * No constructor sets it, so it stays null until setDatabaseId is called.
     */
    protected Integer databaseId;
    /**
     * Latitude and longitude stay 0.0 when no position was given or the one-string constructor was
     * used.
     */
    protected double latitude;
    protected double longitude;
    /**
     * Null for an address made by the one-string constructor, so isStreetAddress is false for it.
     */
    protected AddressType addressType;
    protected AddressSourceType.GeocodingType geocodingType;
    /** A street picked from the list: the next search looks for its houses */
    protected boolean needToSearchHouses;

    /** An address with no text, as sent when the field is cleared */
    public static SuggestedAddress getEmpty() {
        return new SuggestedAddress("");
    }

    /**
     * Street, house, city, point name, type and source all stay null here.
     */
    public SuggestedAddress(String title) {
        this.title = title;
        // Empty rather than null, so callers always get a string from getSubtitle.
        this.subtitle = "";
    }

    protected SuggestedAddress(String street, String house, String city, String poi, GeoPosition position,
                               AddressType addressType, AddressSourceType.GeocodingType geocodingType) {
        this.street = street;
        this.house = house;
        this.city = city;
        this.poi = poi;
        this.addressType = addressType;
        this.geocodingType = geocodingType;
        this.cleanCity = city;
        this.cleanPoi = !TextUtils.isEmpty(poi);
        // Without a position the coordinates keep their default of 0.0.
        if (position != null) {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
        }
        // Title and subtitle are built last because both builders read the fields assigned above;
        // no setter rebuilds them later.
        this.title = buildTitle();
        this.subtitle = buildSubtitle();
    }

    /** Дом: "улица, дом"; улица: улица; объект: его название */
    protected String buildTitle() {
        // Example: with point name "Central Station", street "Main" and house "5", a POINT gives
        // "Central Station" and a HOUSE gives "Main, 5".
        if (addressType == AddressType.POINT && !TextUtils.isEmpty(poi)) {
            return poi;
        }
        if (!TextUtils.isEmpty(street)) {
            return TextUtils.isEmpty(house) ? street : street + ", " + house;
        }
        // With neither a named point nor a street, the point name is used, or an empty string when
        // it is null.
        return poi != null ? poi : "";
    }

    /** Город; у объекта перед городом стоят улица и дом, если они есть */
    protected String buildSubtitle() {
        StringBuilder builder = new StringBuilder();
        // Street and house go into the subtitle only for a named POINT, because for the other
        // types they already make up the title.
        if (addressType == AddressType.POINT && !TextUtils.isEmpty(poi) && !TextUtils.isEmpty(street)) {
            builder.append(street);
            if (!TextUtils.isEmpty(house)) {
                builder.append(", ").append(house);
            }
        }
        if (!TextUtils.isEmpty(city)) {
            // Example: a POINT at "Main", "5" in "Kazan" gives "Main, 5, Kazan"; a HOUSE with the
            // same parts gives just "Kazan".
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(city);
        }
        return builder.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getCity() {
        return city;
    }

    public String getPoi() {
        return poi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public void setCleanCity(String cleanCity) {
        this.cleanCity = cleanCity;
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public void setCleanPoi(boolean cleanPoi) {
        this.cleanPoi = cleanPoi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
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

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public boolean isStreetAddress() {
        // Compares the type only, so a null type gives false.
        return addressType == AddressType.STREET;
    }

    public boolean isNeedToSearchHouses() {
        return needToSearchHouses;
    }

    public void setNeedToSearchHouses(boolean needToSearchHouses) {
        this.needToSearchHouses = needToSearchHouses;
    }

    public AddressSourceType.GeocodingType getGeocodingType() {
        return geocodingType;
    }
}
