package ru.zenrenix.taxophone.provider.crews_provider.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * One point of a crew's track as the server sends it ({lat, lon, direction, time, duration}): where
 * the car was, its heading in degrees (negative when unknown), the time as yyyyMMddHHmmss and the
 * milliseconds the move to the next point took. The map animates a marker along these points;
 * the animation's own timing (start, actual duration) is kept here too but not sent.
 */
public class KeyPoint {
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("direction")
    private float direction = -1f;
    @SerializedName("time")
    private String time;
    @SerializedName("duration")
    private long duration;
    private transient long actualDuration;
    private transient long startTimestamp;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public void setLatLng(LatLng latLng) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public boolean withCoordinates() {
        return latitude != 0 && longitude != 0;
    }

    public boolean sameCoordinates(KeyPoint other) {
        return other != null && latitude == other.latitude && longitude == other.longitude;
    }

    /** The heading to turn the marker to on the way to next: next's own, else -1. */
    public float getValidRotation(KeyPoint next) {
        return next != null && next.direction >= 0 && next.direction <= 360 ? next.direction : -1f;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /** The point's time, or now when the server sent none or an unreadable one. */
    public Date getTimeInDateFormat() {
        if (time != null) {
            try {
                return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time);
            } catch (ParseException ignored) {
            }
        }
        return new Date();
    }

    public Calendar getTimeInCalendarFormat() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTimeInDateFormat());
        return calendar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyPoint)) return false;
        KeyPoint other = (KeyPoint) o;
        return sameCoordinates(other) && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, time);
    }
}
