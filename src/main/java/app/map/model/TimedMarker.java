package app.map.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Marker stamped with its creation time; equality depends only on that timestamp.
 */
public class TimedMarker extends MapMarkerDescriptor {

    private final boolean tracked;
    private final long createdAt;

    public TimedMarker(double latitude, double longitude, boolean tracked, long createdAt) {
        setPosition(new LatLng(latitude, longitude));
        this.tracked = tracked;
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }
        boolean result = false;
        // Two timed markers with the same createdAt are equal even at different positions.
        // hashCode is derived from createdAt only, consistent with this method.
        if (o instanceof TimedMarker) {
            result = this.createdAt == ((TimedMarker) o).createdAt;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return (int) (createdAt ^ (createdAt >>> 32));
    }
}
