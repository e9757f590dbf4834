package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * An address as the server keeps it in an order: "address" is the text (street and house, or the
 * place's name), followed by "*" and the entrance, apartment and comment when there are any.
 */
@Keep
public class AddressAfterCreating implements Address {

    public enum AddressTitleType {
        DEPARTURE, ARRIVAL
    }

    @Expose
    @SerializedName("address")
    private String tmAddress;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("is_poi")
    private boolean poi;
    @Expose
    @SerializedName("lat")
    private double latitude;
    @Expose
    @SerializedName("lon")
    private double longitude;
    @Expose
    @SerializedName("stop_duration")
    private int stopDuration;
    @Expose
    @SerializedName("stop_time_iso8601")
    private String stopTimeIso8601;
    @Expose
    @SerializedName("auto_detected")
    private boolean autoDetected;

    public AddressAfterCreating() {
    }

    public AddressAfterCreating(AddressAfterCreating other) {
        if (other == null) return;
        tmAddress = other.tmAddress;
        city = other.city;
        name = other.name;
        poi = other.poi;
        latitude = other.latitude;
        longitude = other.longitude;
        stopDuration = other.stopDuration;
        stopTimeIso8601 = other.stopTimeIso8601;
        autoDetected = other.autoDetected;
    }

    /**
     * The server form of a picked address; withDetails adds its entrance, apartment and comment
     * after "*".
     */
    public AddressAfterCreating(AddressBeforeCreating address, boolean withDetails) {
        if (address == null) return;
        String title = address.getTitle() != null ? address.getTitle() : "";
        String details = withDetails ? getFormattedEntranceNumber(address, true) : "";
        tmAddress = title + details;
        city = address.getSubtitle() != null ? address.getSubtitle() : address.getCity();
        name = address.getName();
        poi = address.isPoi();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
    }

    public AddressAfterCreating(ClientInfo.Favourite favourite) {
        if (favourite == null) return;
        tmAddress = favourite.isPoi() ? favourite.getTitleFromPoiAddress() : favourite.getTitle();
        String entrance = favourite.getEntrance();
        if (entrance != null && !entrance.isEmpty()) {
            tmAddress += "*" + entrance;
        }
        city = favourite.isPoi() ? favourite.getSubtitleFromPoiAddress() : favourite.getSubtitle();
        name = favourite.getName();
        poi = favourite.isPoi();
        latitude = favourite.getLatitude();
        longitude = favourite.getLongitude();
    }

    /** The address's details after "*" (with the "*" when asked), or "" when it has none. */
    public String getFormattedEntranceNumber(AddressBeforeCreating address, boolean withAsterisk) {
        String details = address != null ? address.formatDetails() : "";
        return details.isEmpty() ? "" : (withAsterisk ? "*" : "") + details;
    }

    /**
     * What to show for an address with no text: its name, else its coordinates, else "".
     */
    public static String getStrangeAddress(AddressAfterCreating address, AddressTitleType type, String separator) {
        if (address == null) return "";
        if (address.name != null && !address.name.isEmpty()) return address.name;
        if (address.withCoordinates()) {
            return String.format(Locale.US, "%.6f%s%.6f", address.latitude, separator, address.longitude);
        }
        return "";
    }

    public String getTmAddress() {
        return tmAddress != null ? tmAddress : "";
    }

    /** The address text without its details. */
    public String getTitle() {
        String text = getTmAddress();
        int index = text.lastIndexOf('*');
        return (index == -1 ? text : text.substring(0, index)).trim();
    }

    /**
     * The text to show; a departure also shows its details after the separator.
     */
    public String getAddressTitle(AddressTitleType type, String separator) {
        String title = getTitle();
        if (type == AddressTitleType.DEPARTURE) {
            String details = getEntranceNumber();
            if (!details.isEmpty()) {
                return title.isEmpty() ? details : title + separator + details;
            }
        }
        return title;
    }

    public String getAddressSubtitle() {
        return city;
    }

    /** The details after "*", or "". */
    public String getEntranceNumber() {
        String text = getTmAddress();
        int index = text.lastIndexOf('*');
        return index == -1 ? "" : text.substring(index + 1).trim();
    }

    public String getName() {
        return name;
    }

    public boolean isPoi() {
        return poi;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getStopDuration() {
        return stopDuration;
    }

    public String getStopTimeIso8601() {
        return stopTimeIso8601;
    }

    /** A destination the driver set at the end of the ride stops being marked as such. */
    public void removeAutoDetectArrivalAddress() {
        autoDetected = false;
    }

    public boolean withCoordinates() {
        return latitude != 0 && longitude != 0;
    }

    public boolean isEmptyAddress() {
        return getTitle().isEmpty() && !withCoordinates();
    }

    public boolean isNotEmptyAddress() {
        return !isEmptyAddress();
    }
}
