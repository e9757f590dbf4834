/*
 * A crew as the app holds it: Gson fills the serialized fields from server JSON, while the
 * transient photos and track-point queue are set by the app and skipped by Gson. The no-argument
 * constructor serves Gson, one constructor builds a crew from its track alone, and the copy
 * constructor also carries the photos and queued points. Identity is the crew id only, in both
 * equals and hashCode, which is what lets CrewComparators find and merge the same crew across
 * polls.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A crew (car and driver): an element of data.crews_info, the crew of an order, or a crew built
 * from its track. Photos are base64 strings loaded separately; "No photo" marks a crew without one.
 */
@Keep
public class CrewInfo {

    @SerializedName("crew_id")
    private int id;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("state")
    private String state;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /**
     * -1 until the server sends a heading, the same mark for an unknown heading that KeyPoint
     * uses.
     */
    @SerializedName("direction")
    private float direction = -1;
    @SerializedName("distance")
    private double distance;
    /**
     * A total in minutes, split for display by the two getters below.
     */
    @SerializedName("source_time")
    private int sourceTimeMinutes;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_phone")
    private String driverPhone;
    @SerializedName("driver_info")
    private String driverInfo;
    @SerializedName("partner_info")
    private String partnerInfo;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("passengers_places")
    private int passengersPlaces;
    @SerializedName("rating")
    private double rating;
    @SerializedName("is_favorite")
    private boolean favorite;
    /**
     * Stays "usual" when the JSON has no favorite_kind key, because Gson creates the object
     * through the no-argument constructor, which runs this initializer.
     */
    @SerializedName("favorite_kind")
    private String favoriteKind = "usual";
    @SerializedName("route_id")
    private Long routeId;
    @SerializedName("route_number")
    private String routeNumber;
    @SerializedName("driver_cost")
    private Double driverCost;
    @SerializedName("offer_time")
    private String offerTime;
    @SerializedName("timeout")
    private String timeout;
    @SerializedName("platform_crew_id")
    private String platformCrewId;

    /**
     * Transient, so Gson neither reads nor writes it; the base64 photo is set after it is loaded.
     */
    private transient String carPhoto;
    private transient String driverPhoto;
    /**
     * Starts empty rather than null, and since Gson builds parsed crews through the no-argument
     * constructor, they get an empty queue too.
     */
    private transient Queue<KeyPoint> crewKeyPoints = new LinkedList<>();

    public CrewInfo() {
    }

    /** A crew known only by its track; it stands where its last point is. */
    public CrewInfo(CrewTracksResponse track) {
        // Only the id, group and state come from the track; every other field keeps its default,
        // so such a crew has no driver or car data.
        this.id = track.getCrewId();
        this.crewGroupId = track.getCrewGroupId();
        this.state = track.getState();
        List<KeyPoint> points = track.getCrewKeyPoints();
        if (points != null) {
            crewKeyPoints.addAll(points);
            if (!points.isEmpty()) {
                // The last point is taken as the current position, which presumes the points are
                // in time order; with no points the crew stays at 0,0 and withCoordinates is
                // false.
                KeyPoint last = points.get(points.size() - 1);
                latitude = last.getLatitude();
                longitude = last.getLongitude();
            }
        }
    }

    /** A copy that keeps the photos and the queued track points. */
    public CrewInfo(CrewInfo other) {
        id = other.id;
        carId = other.carId;
        driverId = other.driverId;
        crewGroupId = other.crewGroupId;
        state = other.state;
        latitude = other.latitude;
        longitude = other.longitude;
        direction = other.direction;
        distance = other.distance;
        sourceTimeMinutes = other.sourceTimeMinutes;
        driverName = other.driverName;
        driverPhone = other.driverPhone;
        driverInfo = other.driverInfo;
        partnerInfo = other.partnerInfo;
        carMark = other.carMark;
        carModel = other.carModel;
        carColor = other.carColor;
        carNumber = other.carNumber;
        passengersPlaces = other.passengersPlaces;
        rating = other.rating;
        favorite = other.favorite;
        favoriteKind = other.favoriteKind;
        routeId = other.routeId;
        routeNumber = other.routeNumber;
        driverCost = other.driverCost;
        offerTime = other.offerTime;
        timeout = other.timeout;
        platformCrewId = other.platformCrewId;
        carPhoto = other.carPhoto;
        driverPhoto = other.driverPhoto;
        // A new LinkedList, so consuming the copy's queue leaves the original's untouched; the
        // KeyPoint objects themselves are shared.
        crewKeyPoints = new LinkedList<>(other.crewKeyPoints);
    }

    public static Drawable getDriverPhotoPlaceholder() {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), R.drawable.ic_profile_default);
    }

    /** The picture of the crew type, or of the first type when none is given. */
    public static Drawable getImagePlaceholder(CrewType crewType) {
        // Without a crew type the map icon id 1 is used.
        Bitmap image = CrewType.get3DImage(crewType != null ? crewType.getCrewMapIconId() : 1);
        return new BitmapDrawable(TaxophoneApplication.instance().getResources(), image);
    }

    public static Drawable getImagePlaceholder() {
        return getImagePlaceholder(null);
    }

    /** No crew is assigned yet (an order's crew info before a driver takes it). */
    public boolean isEmpty() {
        // Ids of 0 or below mean no crew, including the int default of 0 when crew_id is missing
        // from the JSON.
        return id <= 0;
    }

    public int getId() {
        return id;
    }

    public long getCarId() {
        return carId;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public String getState() {
        return state;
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

    /** A crew at 0,0 has no known position. */
    public boolean withCoordinates() {
        // Both coordinates must be non-zero, so a crew with either one exactly 0 counts as having
        // no position and filterCrews leaves it out.
        return latitude != 0 && longitude != 0;
    }

    public float getDirection() {
        return direction;
    }

    public double getDistance() {
        return distance;
    }

    public int getSourceTimeHours() {
        // Integer division on whole minutes; e.g. 135 gives 2 here and 15 from getSourceMinutes.
        return sourceTimeMinutes / 60;
    }

    public int getSourceMinutes() {
        return sourceTimeMinutes % 60;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverNameIfExists() {
        return driverName != null ? driverName : "";
    }

    /** The driver's name split into its words, or null when there is no name. */
    public String[] getMultiLineDriverName() {
        if (driverName == null || driverName.trim().isEmpty()) return null;
        // Splits on runs of whitespace after trimming, e.g. "  Ivan  Petrov " gives {"Ivan",
        // "Petrov"}; a blank name gives null, not an empty array.
        return driverName.trim().split("\\s+");
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    /** Mark and model, e.g. "Kia Rio". */
    public String getTitleWithoutColor() {
        String mark = carMark != null ? carMark : "";
        String model = carModel != null ? carModel : "";
        // Missing parts become empty and trim removes the stray space, e.g. mark null and model
        // "Rio" give "Rio", and both null give "".
        return (mark + " " + model).trim();
    }

    /** Mark, model and number, e.g. "Kia Rio A123BC". */
    public String getMarkModelNumber() {
        // The same trim applies, so "Kia", "Rio" with no number gives "Kia Rio".
        return (getTitleWithoutColor() + " " + (carNumber != null ? carNumber : "")).trim();
    }

    public int getPassengersPlaces() {
        return passengersPlaces;
    }

    public double getRating() {
        return rating;
    }

    /** Only good ratings are shown. */
    public boolean shouldShowRating() {
        // Shown from 4.0 upward, so 3.9 and the default 0 stay hidden.
        return rating >= 4;
    }

    public String getFormattedRating() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; e.g. 4.56
        // gives "4.6".
        return String.format(Locale.US, "%.1f", rating);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getFavoriteKind() {
        return favoriteKind;
    }

    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
    }

    public Long getRouteId() {
        return routeId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public Double getDriverCost() {
        return driverCost;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getPlatformCrewId() {
        return platformCrewId;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    /**
     * The live queue, not a copy: mergeCrewLists appends to it and moves it to the newer crew
     * object.
     */
    public Queue<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }

    /**
     * Stores the reference as given, so the caller and this crew share one queue.
     */
    public void setCrewKeyPoints(Queue<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }

    /** Crews are the same when they are the same crew id. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrewInfo)) return false;
        // Only the id is compared, so two snapshots of one crew at different positions are equal.
        return id == ((CrewInfo) o).id;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also uses the id alone.
        return id;
    }
}
