/*
 * Builds one display view of an address from one of three sources: an address prepared for an
 * order, a geocoding suggestion, or a history entry. Each constructor copies the shared fields,
 * such as title, subtitle, name, coordinates, city and POI flag, and sets only the extras its
 * source has, such as placeId, historyId or the coordinate flag. A null source leaves every field
 * at its default: 0.0 coordinates, null text and false flags. Only the title can change
 * afterwards, through setTitle.
 */
package app.map.model;

import android.text.TextUtils;

import app.format.CoordinateAware;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

public class DisplayingAddress implements CoordinateAware {

    private double longitude = 0.0;
    private double latitude = 0.0;
    private AddressType addressType;
    private String title;
    private String subtitle;
    private String entranceNumber;
    private String name;
    private String cleanCity;
    private String placeId;
    private Integer historyId;
    private boolean favorite;
    private boolean cleanPoi;
    private boolean coordinate;



    /**
     * Only this constructor sets the coordinate flag, which is true when the source is an
     * AddressBeforeCreatingByCoordinate; addressType, placeId and historyId stay null.
     */
    public DisplayingAddress(AddressBeforeCreating address){
        if (address == null){
            return;
        }
        title = address.getTitle();
        subtitle = address.getSubtitle();
        entranceNumber = address.getEntranceNumber();
        coordinate = address instanceof AddressBeforeCreatingByCoordinate;
        favorite = address.isFavorite();
        name = address.getName();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
    }

    public DisplayingAddress(SuggestedAddress address){
        if (address == null){
            return;
        }
        title = address.getTitle();
        subtitle = address.getSubtitle();
        // One trailing comma is removed, ignoring surrounding spaces: "Springfield, " becomes
        // "Springfield". A subtitle without a trailing comma keeps its spaces untouched.
        if (subtitle!=null && subtitle.trim().endsWith(",")) {
            subtitle = subtitle.trim();
            subtitle = subtitle.substring(0, subtitle.length() - 1);
        }
        entranceNumber = null;
        if (address.getAddressType()!= null) {
            // Maps the source type by position, so the source enum must list its constants in the
            // same order as AddressType and have at most four, or the index falls out of range.
            addressType = AddressType.values()[address.getAddressType().ordinal()];
        }
        favorite = address.isFavorite();
        name = address.getName();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
        placeId = address.getPlaceId();
    }
    public DisplayingAddress(HistoryAddress address){
        if (address == null){
            return;
        }
        title = address.getTitle();
        subtitle = address.getSubtitle();
        entranceNumber = address.getEntranceNumber();
        // Favorite is derived from the saved name: a non-empty name marks the entry favorite and
        // is kept, while an empty name leaves name null.
        favorite = !TextUtils.isEmpty(address.getName());
        if (!TextUtils.isEmpty(address.getName())) {
            name = address.getName();
        }
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        historyId = address.getId();
        cleanCity = address.getCleanCity();
        // The history record stores the POI flag as an int; only 1 counts as true.
        cleanPoi = address.getIsCleanPoi() == 1;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public Integer getHistoryId() {
        return historyId;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public double getLatitude(){
        return latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    public String getName() {
        return name;
    }

    public AddressType getAddressType() {
        return addressType;
    }
    @Override
    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }

    public String getDisplayText(){
        // Commas are stripped from the title but not the subtitle: title "Main St, 5" and subtitle
        // "Springfield" give "Main St 5, Springfield". A null subtitle prints as the text null.
        return String.format("%1$s, %2$s", title.replaceAll(",", ""), subtitle);
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isCoordinate() {
        return coordinate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The SuggestedAddress constructor indexes into this constant order, so reordering it changes
     * how suggestions are typed.
     */
    public enum AddressType{
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }

    @Override
    public String toString() {
        return "DisplayingAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", name='" + name + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }
}
