package ru.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * One point of a crew's track: where the crew was at the server time "time" (yyyyMMddHHmmss).
 * The map animates a crew from point to point; duration is how long the move to this point takes.
 */
@Keep
public class KeyPoint {

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("time")
    private String time;
    @SerializedName("duration")
    private long duration;

    private transient LatLng latLng;
    private transient long actualDuration;
    private transient long startTimestamp;

    public double getLatitude() {
        return latLng != null ? latLng.latitude : latitude;
    }

    public double getLongitude() {
        return latLng != null ? latLng.longitude : longitude;
    }

    public LatLng getLatLng() {
        if (latLng == null) {
            latLng = new LatLng(latitude, longitude);
        }
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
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

    /** The point's time, or null when it is missing or unreadable. */
    public Date getTimeInDateFormat() {
        if (time == null) return null;
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    public Calendar getTimeInCalendarFormat() {
        Date date = getTimeInDateFormat();
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** A point at 0,0 has no known position. */
    public boolean withCoordinates() {
        return getLatitude() != 0 && getLongitude() != 0;
    }

    public boolean sameCoordinates(KeyPoint other) {
        return other != null && getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude();
    }

    /** Bearing in degrees (0..360) from this point to the next one; 0 when they coincide. */
    public float getValidRotation(KeyPoint next) {
        if (next == null || sameCoordinates(next)) return 0f;
        double lat1 = Math.toRadians(getLatitude());
        double lat2 = Math.toRadians(next.getLatitude());
        double dLon = Math.toRadians(next.getLongitude() - getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** Points are the same when place and time match, so a point repeated between polls is one. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyPoint)) return false;
        KeyPoint other = (KeyPoint) o;
        return sameCoordinates(other) && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getLatitude(), getLongitude(), time);
    }
}
