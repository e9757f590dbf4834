/*
 * Models one remembered trip address, built from the app's various address sources. Most
 * constructors copy title, subtitle, entrance and coordinates, then set count 1, the current date
 * and a SHA-1 hex digest of the normalized title plus subtitle. Two nested comparators sort lists
 * by most recent trip or by name. equals is strict on title, subtitle, hash, coordinates, count
 * and isPoi but lenient on nullable id, entrance and obtainedFrom. isTheSameAddress is looser
 * still: any null field matches, and coordinates are compared after rounding to
 * SIGNIFICANT_DECIMALS.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.models;

import androidx.annotation.Keep;

import app.format.CoordinateAware;
import app.format.HtmlUtils;
import app.format.LocatedAddress;
import app.format.NumberUtils;
import app.logging.Logger2;
import app.map.model.DisplayingAddress;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import records.SavedAddressRecord;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

@Keep
public class HistoryAddress implements LocatedAddress, CoordinateAware, SavedAddressRecord {
    /**
     * Passed as the decimal count to NumberUtils.round in isTheSameAddress, so coordinates that
     * differ only past the sixth decimal can count as the same point.
     */
    public static final int SIGNIFICANT_DECIMALS = 6;

    /**
     * Kept as an int flag rather than a boolean; getIsPoiObject turns it into true only for the
     * value 1.
     */
    private int isPoi = 0; // 0 - No 1 - Yes
    /**
     * Set only by the AddressBeforeCreating constructor and its setter, and ignored by equals and
     * hashCode.
     */
    private int isCleanPoi = 0; // 0 - No 1 - Yes
    private String title;
    private String subtitle;
    private String entranceNumber;
    private double lat;
    private double lon;
    private int count;
    private Date lastTripDate;
    /**
     * Forty lowercase hex characters from getSha1Hex, or null if hashing threw; with a null title
     * or subtitle the concatenation contains the text "null", so title "A" with subtitle null
     * hashes "Anull".
     */
    private String hash;
    private String name;
    /**
     * Nullable; equals treats a null id on either side as matching any id.
     */
    private Integer id;
    private String obtainedFrom;
    /**
     * The AddressBeforeCreating constructor stores an empty city as null, so callers only need a
     * null check.
     */
    private String cleanCity;

    /**
     * Leaves every field at its default: null strings and date, zero coordinates, count 0, isPoi
     * 0.
     */
    public HistoryAddress() {
    }

    /**
     * A null address yields an all-default instance instead of an exception; isEmpty then reports
     * true because title is null.
     */
    public HistoryAddress(DisplayingAddress address) {
        if (address != null) {
            this.title = address.getTitle();
            this.subtitle = address.getSubtitle();
            this.entranceNumber = address.getEntranceNumber();
            this.lat = address.getLatitude();
            this.lon = address.getLongitude();
            this.count = 1;
            this.lastTripDate = new Date();
            // The hash must come after title and subtitle are assigned, since it is computed from
            // them.
            this.hash = getSha1Hex(title + subtitle);
            this.name = address.getName();
            this.id = address.getHistoryId();
        }
    }

    /**
     * A null favourite or one with an empty address leaves all defaults; otherwise both branches
     * set the same fields and differ only in where title and subtitle come from and in the isPoi
     * flag.
     */
    public HistoryAddress(ClientInfo.Favourite favourite) {
        if (!(favourite == null) && !favourite.isEmptyAddress()) {
            if (favourite.isPoi()) {
                this.title = favourite.getTitleFromPoiAddress();
                this.subtitle = favourite.getSubtitleFromPoiAddress();
                this.entranceNumber = favourite.getEntrance();
                this.lat = favourite.getLatitude();
                this.lon = favourite.getLongitude();
                this.name = favourite.getName();
                this.count = 1;
                this.lastTripDate = new Date();
                this.hash = getSha1Hex(title + subtitle);
                this.isPoi = 1;
            } else {
                this.title = favourite.getTitle();
                this.subtitle = favourite.getSubtitle();
                this.entranceNumber = favourite.getEntrance();
                this.lat = favourite.getLatitude();
                this.lon = favourite.getLongitude();
                this.name = favourite.getName();
                this.count = 1;
                this.lastTripDate = new Date();
                this.hash = getSha1Hex(title + subtitle);
                this.isPoi = 0;
            }
        }

    }

    /**
     * Unlike the other source constructors, this one sets no count, date or hash, so count stays 0
     * and lastTripDate and hash stay null until set.
     */
    public HistoryAddress(SuggestedAddress address) {
        if (address != null) {
            this.id = address.getDatabaseId();
            this.title = address.getTitle();
            this.subtitle = address.getSubtitle();
            this.entranceNumber = address.getEntranceNumber();
            this.lat = address.getLatitude();
            this.lon = address.getLongitude();
            // A non-null but empty POI string counts as not a POI.
            this.isPoi = (address.getPoi()!=null && !address.getPoi().isEmpty()) ? 1 : 0;
            this.name = address.getName();
        }
    }

    /**
     * rec must be non-null, as it is dereferenced without a check. Count and last trip date are
     * carried over rather than reset, while the hash is recomputed, not copied; id, name and isPoi
     * keep their defaults.
     */
    public HistoryAddress(SavedAddressRecord rec) {
        this.title = rec.getTitle();
        this.subtitle = rec.getSubtitle();
        this.entranceNumber = rec.getEntranceNumber();
        this.lat = rec.getLatitude();
        this.lon = rec.getLongitude();
        this.obtainedFrom = rec.getObtainedFrom();
        this.count = rec.getCount();
        this.lastTripDate = rec.getLastTripDate();
        this.hash = getSha1Hex(title + subtitle);
    }

    public HistoryAddress(AddressAfterCreating addressAfterCreating) {
        // getTmAddress must be non-null here, because findEntrance calls lastIndexOf on it.
        if (!(addressAfterCreating == null) && !addressAfterCreating.isEmptyAddress()) {
            this.title = addressAfterCreating.getAddressTitle(AddressAfterCreating.AddressTitleType.ARRIVAL, "");
            this.subtitle = addressAfterCreating.getAddressSubtitle();
            this.entranceNumber = findEntrance(addressAfterCreating.getTmAddress());
            this.lat = addressAfterCreating.getLatitude();
            this.lon = addressAfterCreating.getLongitude();
            this.name = addressAfterCreating.getName();
            this.count = 1;
            this.lastTripDate = new Date();
            this.hash = getSha1Hex(title + subtitle);
        }
    }

    /**
     * addressBeforeCreating must be non-null; it is dereferenced without a check.
     */
    public HistoryAddress(AddressBeforeCreating addressBeforeCreating) {
        this.title = addressBeforeCreating.getTitle();
        this.subtitle = addressBeforeCreating.getSubtitle();

        // Strips one trailing comma after trimming, e.g. subtitle "Tverskaya, " becomes
        // "Tverskaya,", then "Tverskaya"; because the hash is computed later, both spellings hash
        // the same.
        if (this.subtitle != null && subtitle.trim().endsWith(",")) {
            this.subtitle = subtitle.trim();
            this.subtitle = subtitle.substring(0, subtitle.length() - 1);
        }

        // The entrance text is produced by a throwaway AddressAfterCreating formatter and may
        // carry a leading asterisk.
        String entranceNumber = new AddressAfterCreating(addressBeforeCreating, true)
                .getFormattedEntranceNumber(addressBeforeCreating, true);

        this.entranceNumber = removeLeadingAsterisk(entranceNumber); //убираем звёздочку в начале вида "*п.01",
                    // "*э.34", "*о.56" или "*34", которая может добавляться из-за addressAfterCreating

        this.lat = addressBeforeCreating.getLatitude();
        this.lon = addressBeforeCreating.getLongitude();
        this.obtainedFrom = addressBeforeCreating.getObtainedFrom();
        this.count = 1;
        this.lastTripDate = new Date();
        this.hash = getSha1Hex(title + subtitle);
        this.id = addressBeforeCreating.getDatabaseId();
        this.isPoi = addressBeforeCreating.isPoi()?1:0;
        this.name = addressBeforeCreating.getName();
        this.isCleanPoi = addressBeforeCreating.isCleanPoi()?1:0;
        // An empty city string is stored as null.
        this.cleanCity = (addressBeforeCreating.getCleanCity() == null || addressBeforeCreating.getCleanCity().isEmpty())? null:addressBeforeCreating.getCleanCity();
    }

    /**
     * Copies field references, so lastTripDate is the same Date object in both instances and
     * changing it through one shows in the other. A null source gives an all-default instance.
     */
    public HistoryAddress(HistoryAddress other) {
        if (other != null) {
            this.id = other.id;
            this.title = other.title;
            this.subtitle = other.subtitle;
            this.entranceNumber = other.entranceNumber;
            this.lat = other.lat;
            this.lon = other.lon;
            this.obtainedFrom = other.obtainedFrom;
            this.count = other.count;
            this.lastTripDate = other.lastTripDate;
            this.hash = other.hash;
            this.name = other.name;
            this.isPoi = other.isPoi;
        }
    }

    /**
     * Works from the last asterisk and keeps only its digits: "Lenina 5*п.01" gives "*п.01", then
     * "01"; "Lenina 5*" leaves an empty string, and no asterisk at all returns null.
     */
    private String findEntrance(String tmAddress) {
        // сначала находим индекс
        int index = tmAddress.lastIndexOf("*");
        
        if (index != -1) {
            // теперь нужно также проверить, что содержимое тоже что-то содержит.
            // т.к. в символ * многие заносят полную инфу о подъезде или подразд.
            // типа *п.01, *э.34, *о.56 или *34

            // очищаем строку от всего, кроме цифр
            String entrance = tmAddress.substring(index).replaceAll("\\D+", "");

            // а теперь можно проверить результат на наличие
            if (!entrance.isEmpty())
                return entrance;

        }

        return null;
    }

    /**
     * Normalizes the input with HtmlUtils first, then hashes its UTF-8 bytes with SHA-1.
     */
    private String getSha1Hex(String input) {
        String output = HtmlUtils.normalize(input);
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            byte[] result = mDigest.digest(output.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 10 + 256 = 266, "10a", then "0a".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    /**
     * getLatitude and getLat, like getLongitude and getLon, read the same field.
     */
    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public int getCount() {
        return count;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public int getIsPoi() {
        return isPoi;
    }

    public boolean getIsPoiObject() {
        return isPoi == 1;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public int getIsCleanPoi() {
        return isCleanPoi;
    }

    public void setIsPoi(int isPoi) {
        this.isPoi = isPoi;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsCleanPoi(int isCleanPoi) {
        this.isCleanPoi = isCleanPoi;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastTripDate(Date lastTripDate) {
        this.lastTripDate = lastTripDate;
    }

    /**
     * Setting title or subtitle does not recompute the hash; it changes only through this setter
     * or a constructor.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCleanCity(String city) {
        this.cleanCity = city;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Empty when title is null, or when title is empty, subtitle is null or empty and both
     * coordinates are exactly 0; a non-empty title is never empty, and title "" with latitude 55
     * is not empty either.
     */
    public boolean isEmpty() {
        return (title == null || (title.isEmpty() && (subtitle == null || subtitle.isEmpty()) && (lat == 0 && lon == 0)));
    }

    /**
     * Orders newest first by reversing the compareTo operands, so a trip from yesterday sorts
     * ahead of one from last week.
     */
    public static class LastTripDateComparator implements Comparator<HistoryAddress> {

        @Override
        public int compare(HistoryAddress lhs, HistoryAddress rhs) {
            // A null element or a missing date sorts after every dated one, and two of them compare
            // as equal.
            Date lhsDate = lhs != null ? lhs.lastTripDate : null;
            Date rhsDate = rhs != null ? rhs.lastTripDate : null;
            if (lhsDate == null || rhsDate == null)
                return lhsDate == rhsDate ? 0 : (lhsDate == null ? 1 : -1);

            //порядок сортировки: сначала более поздние поездки
            return rhs.lastTripDate.compareTo(lhs.lastTripDate);
        }
    }

    /**
     * Ascending, case-sensitive String order by name; a null element or null name compares as
     * equal to anything.
     */
    public static class NameComparator implements Comparator<HistoryAddress> {

        @Override
        public int compare(HistoryAddress lhs, HistoryAddress rhs) {
            if (lhs == null || rhs == null || lhs.name == null || rhs.name == null)
                return 0;

            //порядок сортировки
            return lhs.name.compareTo(rhs.name);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class match, so a subclass instance is never equal to a HistoryAddress. id,
        // entranceNumber and obtainedFrom count as matching when either side is null, but title,
        // subtitle and hash must be non-null on this side. hashCode uses only the fields that
        // must match exactly.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final HistoryAddress other = (HistoryAddress) o;

        boolean idIsEquals = id == null || other.id == null || id.equals(other.id);
        boolean titleIsEquals = title != null && title.equals(other.title);
        boolean subtitleIsEquals = subtitle != null && subtitle.equals(other.subtitle);
        boolean entranceNumberIsEquals = entranceNumber == null || other.entranceNumber == null || entranceNumber.equals(other.entranceNumber);
        // Double.compare counts NaN as equal to NaN and tells 0.0 apart from -0.0, unlike the ==
        // operator.
        boolean latIsEquals = Double.compare(lat, other.lat) == 0;
        boolean lonIsEquals = Double.compare(lon, other.lon) == 0;
        boolean obtainedFromIsEquals = obtainedFrom == null || other.obtainedFrom == null || obtainedFrom.equals(other.obtainedFrom);
        // Count must match, so the same place with different trip counts is unequal here, while
        // isTheSameAddress ignores count.
        boolean countIsEquals = count == other.count;
        boolean hashIsEquals = hash != null && hash.equals(other.hash);
        boolean isPoiIsEquals = isPoi == other.isPoi;

        return idIsEquals && titleIsEquals && subtitleIsEquals && entranceNumberIsEquals && latIsEquals && lonIsEquals && obtainedFromIsEquals && countIsEquals && hashIsEquals && isPoiIsEquals;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, subtitle, lat, lon, count, hash, isPoi);
    }

    /**
     * other must be non-null. A null on either side matches for title, subtitle, entrance and
     * name, so a record with entrance "2" matches one with no entrance; id, count, hash and isPoi
     * are not compared.
     */
    public boolean isTheSameAddress(HistoryAddress other) {
        boolean titleIsEqual = title == null || other.title == null || title.equals(other.title);
        boolean subtitleIsEqual = subtitle == null || other.subtitle == null || subtitle.equals(other.subtitle);
        boolean entranceNumberIsEqual = entranceNumber == null || other.entranceNumber == null || entranceNumber.equals(other.entranceNumber);
        boolean nameIsEqual = name == null || other.name == null || name.equals(other.name);
        boolean latIsEqual = Double.compare(NumberUtils.round(lat, SIGNIFICANT_DECIMALS), NumberUtils.round(other.lat, SIGNIFICANT_DECIMALS)) == 0;
        boolean lonIsEqual = Double.compare(NumberUtils.round(lon, SIGNIFICANT_DECIMALS), NumberUtils.round(other.lon, SIGNIFICANT_DECIMALS)) == 0;

        return titleIsEqual && subtitleIsEqual && entranceNumberIsEqual && nameIsEqual && latIsEqual && lonIsEqual;
    }

    @Override
    public String toString() {
        return "HistoryAddress{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", entranceNumber='" + entranceNumber + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", obtainedFrom='" + obtainedFrom + '\'' +
                ", count=" + count +
                ", lastTripDate=" + lastTripDate +
                ", hash='" + hash + '\'' +
                ", name='" + name + '\'' +
                ", isPoi=" + isPoi +
                ", isCleanPoi=" + isCleanPoi +
                ", cleanCity='" + cleanCity + '\'' +
                '}';
    }

    /**
     * False only when both coordinates are exactly 0; latitude 0 with longitude 37.6 still counts
     * as having coordinates.
     */
    @Override
    public boolean withCoordinates() {
        return lat != 0 || lon != 0;
    }

    /**
     * Метод удаляет лишнюю звездочку в начале названия подъезда,
     * например *п.01
     * @param entrance - название подъезда
     */
    private String removeLeadingAsterisk(String entrance){
        //проверяем на null , если null то возвращаем null
        if(entrance != null){
            //теперь если подъезд начинается на * то удаляем эту звездочку
            //и возвращаем изменненную строку, если начинается не на *,
            //то вернем вообще оригинальную строку
            return entrance.startsWith("*")?entrance.substring(1):entrance;
        }
        // A null entrance passes through as null; for a non-null one only a single leading
        // asterisk is removed, so "**3" becomes "*3".
        return null;
    }
}
