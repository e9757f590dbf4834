package location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Hands the fused location results on to a callback until it is released, so that a screen that
 * has gone stops receiving them (and is not held by the location service).
 */
public class LocationCallbackWrapper extends LocationCallback {
    private LocationCallback callback;

    public LocationCallbackWrapper(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationResult(@NonNull LocationResult result) {
        LocationCallback target = callback;
        if (target != null) {
            target.onLocationResult(result);
        }
    }

    @Override
    public void onLocationAvailability(@NonNull LocationAvailability availability) {
        LocationCallback target = callback;
        if (target != null) {
            target.onLocationAvailability(availability);
        }
    }

    public void release() {
        callback = null;
    }

    public boolean isReleased() {
        return callback == null;
    }
}
