/*
 * Holds an address as picked on the client and converts it to and from the other address forms.
 * Constructors copy from history entries, suggestions, map addresses and server addresses.
 * formatDetails joins entrance, apartment and comment into one details text, and the parse methods
 * split such a text back into the three fields. Equality and hashing use only title, subtitle,
 * coordinates and entrance.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.map.model.DisplayingAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * An address as the client picks it before the order exists: title (street and house, or the
 * place's name), subtitle (city), coordinates and the entrance, apartment and comment typed in.
 * The server's form is AddressAfterCreating, whose address text carries those details after "*".
 */
@Keep
public class AddressBeforeCreating implements Address {

    /**
     * The parsers search for exactly these labels, so changing one stops details written with the
     * old label from being read.
     */
    static final String ENTRANCE_PREFIX = "п.";
    static final String APARTMENT_PREFIX = "кв.";
    /**
     * Joins parts in formatDetails; the parsers accept a comma or whitespace between parts.
     */
    static final String DETAILS_SEPARATOR = ", ";

    private String title;
    private String subtitle;
    private String name;
    private String city;
    /**
     * Filled only by the copy, history, suggestion and map constructors.
     */
    private String cleanCity;
    private double latitude;
    private double longitude;
    private String entranceNumber;
    private String apartmentNumber;
    private String comment;
    private String obtainedFrom;
    /**
     * Stays null in the text, server-address and empty constructors.
     */
    private Integer databaseId;
    /**
     * Holds the place's name rather than a flag; isPoi tests it for non-empty.
     */
    private String poi;
    private boolean cleanPoi;
    /**
     * Taken from the source's flag, or for a history entry from whether it has a non-empty name.
     */
    private boolean favorite;

    public AddressBeforeCreating() {
    }

    /** An address known only by the text the user typed. */
    public AddressBeforeCreating(String title) {
        this.title = title;
    }

    /**
     * Copies field by field; a null source gives an empty address instead of an error.
     */
    public AddressBeforeCreating(AddressBeforeCreating other) {
        if (other == null) return;
        title = other.title;
        subtitle = other.subtitle;
        name = other.name;
        city = other.city;
        cleanCity = other.cleanCity;
        latitude = other.latitude;
        longitude = other.longitude;
        entranceNumber = other.entranceNumber;
        apartmentNumber = other.apartmentNumber;
        comment = other.comment;
        obtainedFrom = other.obtainedFrom;
        databaseId = other.databaseId;
        poi = other.poi;
        cleanPoi = other.cleanPoi;
        favorite = other.favorite;
    }

    /** An address of a created order; its details after "*" become entrance, apartment and comment. */
    public AddressBeforeCreating(AddressAfterCreating address) {
        // getTitle already drops the details after "*". A place keeps its title as poi name, and
        // the subtitle also serves as city.
        if (address == null) return;
        title = address.getTitle();
        subtitle = address.getAddressSubtitle();
        city = subtitle;
        name = address.getName();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        poi = address.isPoi() ? title : null;
        // Example: text "Title*п.2, кв.7, ring" gives details "п.2, кв.7, ring", entrance "2",
        // apartment "7" and comment "ring".
        String details = unParsedEntrance(address.getTmAddress());
        entranceNumber = parseEntrance(details);
        apartmentNumber = parseApartment(details);
        comment = parseComment(details);
    }

    public AddressBeforeCreating(HistoryAddress address) {
        if (address == null) return;
        title = address.getTitle();
        subtitle = address.getSubtitle();
        name = address.getName();
        cleanCity = address.getCleanCity();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        // History keeps all details in its entrance field, so they are split the same way as a
        // server address's details.
        String details = address.getEntranceNumber();
        entranceNumber = parseEntrance(details);
        apartmentNumber = parseApartment(details);
        comment = parseComment(details);
        obtainedFrom = address.getObtainedFrom();
        databaseId = address.getId();
        // The source's flags are ints, with 1 meaning set.
        poi = address.getIsPoi() == 1 ? title : null;
        cleanPoi = address.getIsCleanPoi() == 1;
        favorite = name != null && !name.isEmpty();
    }

    public AddressBeforeCreating(SuggestedAddress address) {
        this(address, null);
    }

    public AddressBeforeCreating(SuggestedAddress address, String obtainedFrom) {
        // Stored before the null check, so it is kept even for a null suggestion.
        this.obtainedFrom = obtainedFrom;
        if (address == null) return;
        title = address.getTitle();
        subtitle = address.getSubtitle();
        name = address.getName();
        cleanCity = address.getCleanCity();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        entranceNumber = address.getEntranceNumber();
        databaseId = address.getDatabaseId();
        poi = address.getPoi();
        cleanPoi = address.isCleanPoi();
        favorite = address.isFavorite();
    }

    /**
     * poi is left null here, so these addresses never count as places.
     */
    public AddressBeforeCreating(DisplayingAddress address) {
        if (address == null) return;
        title = address.getTitle();
        subtitle = address.getSubtitle();
        name = address.getName();
        cleanCity = address.getCleanCity();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        entranceNumber = address.getEntranceNumber();
        databaseId = address.getHistoryId();
        cleanPoi = address.isCleanPoi();
        favorite = address.isFavorite();
    }

    public static AddressBeforeCreating copyFrom(AddressBeforeCreating address) {
        return address == null ? null : new AddressBeforeCreating(address);
    }

    /** The details part of a server address: the text after its last "*", or "" when it has none. */
    public String unParsedEntrance(String tmAddress) {
        if (tmAddress == null) return "";
        // The last "*" is used, so "A*B*п.1" gives "п.1".
        int index = tmAddress.lastIndexOf('*');
        return index == -1 ? "" : tmAddress.substring(index + 1).trim();
    }

    /** Entrance from the details: the "п." part (unlabelled text is the comment). */
    public static String parseEntrance(String details) {
        // Null when details is null or carry no entrance label; parseApartment works the same way.
        return details == null ? null : findLabelled(details, ENTRANCE_PREFIX);
    }

    public static String parseApartment(String details) {
        return details == null ? null : findLabelled(details, APARTMENT_PREFIX);
    }

    /** What is left of the details once entrance and apartment are taken out. */
    public static String parseComment(String details) {
        if (details == null) return null;
        // Each labelled value is removed along with the space or comma before it, then leading and
        // trailing spaces and commas are trimmed. Example: "п.1, кв.5, text" becomes ", кв.5,
        // text", then ",, text", then "text"; "п.1 кв.5" leaves nothing, so null.
        String rest = labelled(APARTMENT_PREFIX).matcher(labelled(ENTRANCE_PREFIX).matcher(details).replaceAll(""))
                .replaceAll("").replaceAll("^[\\s,]+|[\\s,]+$", "");
        return rest.isEmpty() ? null : rest;
    }

    /**
     * The value after the label, up to the next separator: the server's details ("п.1, кв.5, text",
     * formatDetails) and the favourites' ("п.1 кв.5 text", the entrance and apartment internal formats)
     */
    private static String findLabelled(String details, String prefix) {
        // Only the first match counts; the value runs from after the label and any spaces up to
        // the next space or comma, so "п. 3, text" gives "3".
        Matcher matcher = labelled(prefix).matcher(details);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Pattern labelled(String prefix) {
        // The label must stand at the start or after a space or comma, so it is not found inside a
        // word. Pattern.quote makes its "." literal. The pattern is compiled on every call.
        return Pattern.compile("(?:^|[\\s,])" + Pattern.quote(prefix) + "\\s*([^\\s,]+)");
    }

    /** Entrance, apartment and comment as the server's details text, "" when there are none. */
    public String formatDetails() {
        List<String> parts = new ArrayList<>();
        // Null and empty fields are left out, so no stray separators appear; e.g. entrance "1", no
        // apartment and comment "gate" give "п.1, gate".
        if (entranceNumber != null && !entranceNumber.isEmpty()) parts.add(ENTRANCE_PREFIX + entranceNumber);
        if (apartmentNumber != null && !apartmentNumber.isEmpty()) parts.add(APARTMENT_PREFIX + apartmentNumber);
        if (comment != null && !comment.isEmpty()) parts.add(comment);
        return String.join(DETAILS_SEPARATOR, parts);
    }

    /** Entrance, apartment and comment to show under the departure address. */
    public String getAdditionalInfo() {
        return formatDetails();
    }

    public String getSubtitleForFavorite() {
        // A named favourite shows its name as heading, so the title moves to the subtitle line.
        return name != null && !name.isEmpty() ? title : subtitle;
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

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCleanCity() {
        return cleanCity;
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

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    /** The place's name when the address is a place (POI), else null. */
    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public boolean isPoi() {
        return poi != null && !poi.isEmpty();
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /** A point on the map with no address text. */
    public boolean isByLocationAddress() {
        // A title of only spaces counts as empty.
        return isEmptyTitle() && withCoordinates();
    }

    public boolean isEmptyTitle() {
        return title == null || title.trim().isEmpty();
    }

    public boolean withCoordinates() {
        // Both must be non-zero; a 0 in either means the address has no position.
        return latitude != 0 && longitude != 0;
    }

    /** Neither text nor coordinates. */
    public boolean isEmptyAddress() {
        return isEmptyTitle() && !withCoordinates();
    }

    public boolean isNotEmptyAddress() {
        return !isEmptyAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressBeforeCreating)) return false;
        AddressBeforeCreating other = (AddressBeforeCreating) o;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself. Apartment,
        // comment, name, city and source fields are ignored, so addresses differing only in those
        // are equal.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0
                && Objects.equals(title, other.title) && Objects.equals(subtitle, other.subtitle)
                && Objects.equals(entranceNumber, other.entranceNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, so equal addresses hash alike.
        return Objects.hash(title, subtitle, latitude, longitude, entranceNumber);
    }
}
