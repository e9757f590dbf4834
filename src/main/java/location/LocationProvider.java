/*
 * Wraps the platform location manager as one process-wide instance that hands out single location
 * fixes as RxJava Singles and remembers the latest fix. requestLocation's emitter calls
 * requestSingle under the instance lock. requestSingle picks a provider, registers a one-shot
 * listener on the main looper and keeps it in pendingListener, with its error callback in
 * pendingOnError. At most one request is pending: a newer one stops the older one and fails its
 * subscriber. Disposing a Single removes only its own listener, and all mutable state is read and
 * written under the instance monitor.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The device's own location source (the platform's location manager): one fix on request, and
 * the last fix it gave.
 */
public class LocationProvider {
    /**
     * Created lazily by getInstance from the application instance.
     */
    private static LocationProvider instance;

    private final LocationManager locationManager;
    private Location lastLocation;
    /**
     * Listener of the request still waiting for its fix, or null; cleared by a fix, by stop, or
     * when registration throws a SecurityException.
     */
    private LocationListener pendingListener;
    /**
     * Only read while pendingListener is non-null, so a value left over after a fix is never used.
     */
    private io.reactivex.functions.Consumer<Throwable> pendingOnError;

    LocationProvider(Context context) {
        // May be null; requestSingle, stop and getLastLocation each check for that before use.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider(TaxophoneApplication.instance());
        }
        return instance;
    }

    /** One fix from the network or GPS provider; fails when neither is on or allowed. */
    public static Single<Location> requestLocation() {
        return Single.create(emitter -> {
            LocationProvider source = getInstance();
            LocationListener listener;
            synchronized (source) {
                // Reading pendingListener inside the same lock as requestSingle yields the
                // listener this subscription registered (null if registration failed), before any
                // other request can replace it.
                source.requestSingle(emitter::onSuccess, emitter::tryOnError);
                listener = source.pendingListener;
            }
            // If a newer request has replaced this one, cancel sees a different pendingListener
            // and leaves the newer registration in place.
            emitter.setCancellable(() -> source.cancel(listener));
        });
    }

    @SuppressLint("MissingPermission")
    private synchronized void requestSingle(io.reactivex.functions.Consumer<Location> onFix,
                                            io.reactivex.functions.Consumer<Throwable> onError) throws Exception {
        // Network wins over GPS, so network off and GPS on gives GPS; both off, or no manager,
        // gives null.
        String provider = locationManager == null ? null
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            onError.accept(new IllegalStateException("No location provider is enabled"));
            return;
        }
        // Captured before stop() clears pendingListener, so the replaced request can still be
        // failed once the new one is registered.
        io.reactivex.functions.Consumer<Throwable> replacedOnError = pendingListener != null ? pendingOnError : null;
        stop();
        pendingOnError = onError;
        pendingListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (LocationProvider.this) {
                    lastLocation = location;
                    // Clearing the field under the lock makes a later cancel or stop a no-op for
                    // this finished request.
                    pendingListener = null;
                }
                try {
                    onFix.accept(location);
                } catch (Exception ignored) {
                    // The subscriber is gone.
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestSingleUpdate(provider, pendingListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Nothing was registered, so stop and cancel must not see this listener.
            pendingListener = null;
            onError.accept(e);
        }
        if (replacedOnError != null) {
            // Without this error, the older subscriber's Single would never complete;
            // requestLocation passes tryOnError, so a disposed subscriber is skipped.
            replacedOnError.accept(new IllegalStateException("Replaced by a newer location request"));
        }
    }

    private synchronized void cancel(LocationListener listener) {
        // Identity comparison; a null listener means the subscription never registered one.
        if (listener != null && listener == pendingListener) {
            stop();
        }
    }

    /** The last fix this source gave, or the platform's last known one. */
    @SuppressLint("MissingPermission")
    public synchronized Location getLastLocation() {
        // The platform's last network fix is asked for only while no fix is cached; a non-null
        // answer is kept, but a null one leads to asking again on the next call.
        if (lastLocation == null && locationManager != null) {
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException | IllegalArgumentException ignored) {
                // No permission or no such provider: no fix known.
            }
        }
        return lastLocation;
    }

    /** Drops a request still waiting for its fix. */
    public synchronized void stop() {
        if (pendingListener != null && locationManager != null) {
            locationManager.removeUpdates(pendingListener);
            pendingListener = null;
        }
    }
}
