/*
 * Base activity that finds one device location for a caller's LocationConsumer by starting up to
 * three sources: the fused location client, the platform LocationManager, and a network lookup
 * made through LocationProvider.requestLocation. Callers use requestLocationWithPermission or
 * requestLocationWithCallback. Each clears locationReceived, stores the consumer and runs a
 * location-settings check, and a successful check calls obtainLocation, where CityResolver flags
 * choose which sources start. A source callback that accepts a result passes the Location to
 * pendingConsumer and fallbackConsumer, clears both, stores it in CityResolver and unregisters its
 * own source. Later callbacks return early once locationReceived is set. onCreate builds the
 * clients, onResume retries while no location is stored, and onPause and onDestroy unregister
 * everything.
 */
package ru.zenrenix.taxophone.view.activities.base;

import com.tbruyelle.rxpermissions2.Permission;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;

import city.CityResolver;
import location.LocationCallbackWrapper;
import location.LocationProvider;
import app.logging.Logger2;
import app.promotion.PromotionFacade;

public class LocationActivity extends ConnectivityActivity {

    /**
     * Passed to startResolutionForResult and matched in onActivityResult, so only the result of
     * the settings dialog leads to obtainLocation.
     */
    private static final int LOCATION_SETTINGS_REQUEST_CODE = 0x1090;

    /**
     * Created in onCreate and cleared in onDestroy; requestLocationWithPermission adds to it, so
     * that method needs onCreate to have run.
     */
    @Nullable
    private CompositeDisposable disposables;

    /**
     * Built only when the google API flag is on or fallback is required, so it stays null
     * otherwise; onDestroy sets it back to null.
     */
    @Nullable
    private FusedLocationProviderClient fusedClient;
    /**
     * Every fused registration and removal goes through this wrapper, never the raw callback. Once
     * onPause has released it, requestGoogleLocationUpdates rebuilds it through
     * startLocationUpdates.
     */
    @Nullable
    private LocationCallbackWrapper googleCallbackWrapper;

    @Nullable
    private LocationListener deviceListener;

    /**
     * Shared by the settings check and the fused registration; set by initFusedClient, or lazily
     * by checkLocationSettings through createLocationRequest.
     */
    @Nullable
    private LocationRequest locationRequest;

    /**
     * Guard that stops a second source from delivering; cleared at the start of each request and
     * again by onYandexError so the retry can deliver.
     */
    private boolean locationReceived;

    @Nullable
    private Disposable yandexSubscription;
    /**
     * Two-second timer armed by startTimeoutFallback; handlers that deliver a result dispose it so
     * the delayed onGoogleLocation doesn't run.
     */
    @Nullable
    private Disposable timeoutSubscription;
    /**
     * Set only by onYandexError and never cleared in this class, so after one failure
     * isFallbackRequired stays true for the life of the activity.
     */
    private boolean yandexFailed;

    @Nullable
    private LocationManager locationManager;

    /**
     * Consumer from requestLocationWithPermission; like pendingConsumer, it is set to null right
     * after it is called, so each request reaches it at most once.
     */
    @Nullable
    private LocationConsumer fallbackConsumer;
    /**
     * Consumer from requestLocationWithCallback; called and then nulled by whichever handler
     * delivers first.
     */
    @Nullable
    private LocationConsumer pendingConsumer;

    private boolean isGoogleApiEnabled() {
        return CityResolver.getInstance().isGoogleLocationEnabled();
    }

    /**
     * Needs both the CityResolver flag and a non-empty key from string resources; an empty key
     * turns the lookup off even when the flag is on.
     */
    private boolean isYandexLocatorAvailable() {
        final String yandexLocatorApiKey = this.getString(R.string.yandex_locator_key);

        return (CityResolver.getInstance().isYandexLocatorEnabled() && !TextUtils.isEmpty(yandexLocatorApiKey));
    }

    /**
     * Creates any missing client first, then stops if both location permissions aren't held; the
     * clients already created are kept for a later call.
     */
    private void startLocationUpdates() {
        if (this.fusedClient == null) {

            this.initFusedClient();
        }

        if (this.locationManager == null) {

            this.initLocationManager();
        }

        if (!this.hasFinePermissions()) {

            return;
        }

        // Rebuilding here replaces a wrapper released in onPause and unregisters the old device
        // listener, so the registrations below use fresh objects.
        this.initDeviceListener();
        this.initGoogleCallback();

        this.requestDeviceLocationUpdates();
        this.requestGoogleLocationUpdates();
    }

    private void subscribeYandexLocation() {
        // A request still running is dropped first, so the provider doesn't fail it as replaced.
        if (this.yandexSubscription != null) {

            this.yandexSubscription.dispose();
        }

        // The lookup runs on the io scheduler and its result or error is handled on the main
        // thread.
        this.yandexSubscription = LocationProvider.requestLocation()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onYandexLocation, this::onYandexError);
    }

    /**
     * Registers with a minimum time of 0 and a distance of 0, so any fix is reported. Registration
     * happens only while the GPS provider is enabled, whichever provider getProviderName returns.
     * If the manager or listener is missing and the device API or fallback is allowed,
     * startLocationUpdates builds them and comes back here.
     */
    @SuppressLint("MissingPermission")
    private void requestDeviceLocationUpdates() {
        if (this.hasFinePermissions()) {
            if (this.locationManager != null && this.deviceListener != null) {
                if (this.isGpsProviderEnabled()) {

                    this.locationManager.requestLocationUpdates(this.getProviderName(), 0L, 0f, this.deviceListener);
                }
            } else if (this.isDeviceApiAllowed() || this.isFallbackRequired()) {

                this.startLocationUpdates();
            }
        }
    }

    /**
     * Passes a null looper to the fused client. A missing or released wrapper sends control
     * through startLocationUpdates, which rebuilds the callback and registers again.
     */
    @SuppressLint("MissingPermission")
    private void requestGoogleLocationUpdates() {
        if (this.hasFinePermissions() && this.fusedClient != null) {
            if (this.googleCallbackWrapper != null && !this.googleCallbackWrapper.isReleased()) {
                this.fusedClient.requestLocationUpdates(this.locationRequest, this.googleCallbackWrapper, null);
            } else {

                this.startLocationUpdates();
            }
        }
    }

    /**
     * Sources are tried in order: google, device, then the network lookup, each of which ends the
     * method. The fallback branch starts device and google together and adds the lookup only with
     * connectivity and GPS not in use. Example: google and device off, lookup flag on, key set,
     * Wi-Fi off and no SIM, so hasNetworkConnectivity is false. isFallbackRequired is then true,
     * device and google start, and the lookup is skipped.
     */
    private void obtainLocation() {
        if (this.isGoogleApiEnabled()) {
            this.requestGoogleLocationUpdates();
            return;
        }

        if (this.isDeviceApiAllowed()) {
            this.requestDeviceLocationUpdates();
            return;
        }

        if (this.isYandexLocatorAvailable() && this.hasNetworkConnectivity()) {

            this.subscribeYandexLocation();
        } else if (this.isFallbackRequired()) {

            this.requestDeviceLocationUpdates();
            this.requestGoogleLocationUpdates();

            if (this.hasNetworkConnectivity() && !CityResolver.getInstance().isGpsUsed()) {

                this.subscribeYandexLocation();
            }
        }
    }

    /**
     * After 2000 ms the same location goes to onGoogleLocation, unless a delivering handler has
     * disposed this timer first. Errors go to onGoogleError.
     */
    private void startTimeoutFallback(@NonNull Location location) {
        this.timeoutSubscription = Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> this.onGoogleLocation(location), this::onGoogleError);
    }

    /**
     * Counts Wi-Fi as available when it is switched on, without checking for a connection, and
     * counts a SIM whose state is neither absent nor unknown. Without the locator key the result
     * is always false.
     */
    private boolean hasNetworkConnectivity() {
        final String yandexLocatorApiKey = this.getString(R.string.yandex_locator_key);

        boolean isWifiEnabled = false;

        final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {

            isWifiEnabled = wifiManager.isWifiEnabled();
        }

        boolean isSimAvailable = false;

        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {

            isSimAvailable = telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT &&
                    telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        }

        return !TextUtils.isEmpty(yandexLocatorApiKey) && (isWifiEnabled || isSimAvailable);
    }

    @NonNull
    private String getProviderName() {
        // isNetworkProviderEnabled returns false while locationManager is null, so GPS is chosen
        // until the manager exists.
        if (!CityResolver.getInstance().isGpsUsed() && this.isNetworkProviderEnabled()) {

            return android.location.LocationManager.NETWORK_PROVIDER;
        } else {

            return android.location.LocationManager.GPS_PROVIDER;
        }
    }

    /**
     * High accuracy when CityResolver says GPS is used, balanced power otherwise; read each time a
     * request is built.
     */
    private int getLocationPriority() {
        return CityResolver.getInstance().isGpsUsed() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    private void checkLocationSettings(boolean shouldShowDialog) {
        // Without both permissions nothing is checked, so no consumer is called for this request.
        if (!this.hasLocationPermissions()) {

            return;
        }

        if (this.locationRequest == null) {

            this.locationRequest = this.createLocationRequest();
        }

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.locationRequest);
        final SettingsClient client = LocationServices.getSettingsClient(this.getApplicationContext());
        final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Both listeners are scoped to this activity, so the Task API drops them once the activity
        // stops.
        task.addOnSuccessListener(this, this::onLocationSettingsSuccess);
        task.addOnFailureListener(this, e -> this.onLocationSettingsFailure(shouldShowDialog, e));
    }

    /**
     * The returned text only fills the log messages.
     */
    @NonNull
    private String getLocationSourceName() {
        if (CityResolver.getInstance().isGpsUsed()) {

            return "using GPS";
        } else {

            return "GPS not used";
        }
    }

    /**
     * The prompt time stored in CityResolver plus 30 minutes. Example: a prompt at time t gives an
     * expiry of t + 1,800,000 ms.
     */
    @NonNull
    private Calendar getLocationExpiry() {
        final Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(CityResolver.getInstance().getSettingsPromptTime());

        calendar.add(Calendar.MINUTE, 30);

        return calendar;
    }

    private boolean isDeviceApiAllowed() {
        return CityResolver.getInstance().isDeviceLocationEnabled();
    }

    /**
     * True in combined mode, when the lookup is configured but hasNetworkConnectivity is false, or
     * after any lookup failure.
     */
    private boolean isFallbackRequired() {
        return (CityResolver.getInstance().isCombinedLocationEnabled() ||
                (this.isYandexLocatorAvailable() && !this.hasNetworkConnectivity()) ||
                this.yandexFailed);
    }

    /**
     * The manager stays null unless the device API or fallback is allowed and both permissions are
     * held; provider checks then return false.
     */
    private void initLocationManager() {
        if ((this.isDeviceApiAllowed() || this.isFallbackRequired()) && this.hasLocationPermissions()) {

            this.locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void initDeviceListener() {
        // Needs locationManager, so onCreate calls initLocationManager before this.
        if ((this.isDeviceApiAllowed() || this.isFallbackRequired()) && this.locationManager != null) {
            if (this.deviceListener != null) {

                this.locationManager.removeUpdates(this.deviceListener);
                this.deviceListener = null;
            }

            // Any earlier listener is unregistered above before it is replaced.
            this.deviceListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (locationReceived) {

                        return;
                    }

                    // Device-API mode delivers directly. The fallback branch below also cancels
                    // the pending timer. When neither applies, the fix is ignored and the listener
                    // stays registered.
                    if (LocationActivity.this.isDeviceApiAllowed()) {
                        LocationActivity.this.locationReceived = true;

                        if (LocationActivity.this.pendingConsumer != null) {

                            LocationActivity.this.pendingConsumer.accept(location);
                            LocationActivity.this.pendingConsumer = null;
                        }

                        if (LocationActivity.this.fallbackConsumer != null) {

                            LocationActivity.this.fallbackConsumer.accept(location);
                            LocationActivity.this.fallbackConsumer = null;
                        }

                        if (LocationActivity.this.locationManager != null) {

                            // Removes only this listener; fused updates keep running until their
                            // own callback or onPause removes them.
                            LocationActivity.this.locationManager.removeUpdates(this);
                        }

                        // Class-wide lock, so storing the location and logging happen together
                        // when several activities deliver at once.
                        synchronized (LocationActivity.class) {

                            CityResolver.getInstance().setLocation(location);

                            final String source = LocationActivity.this.getLocationSourceName();

                            Logger2.getInstance().log(LocationActivity.class, String.format("Location obtained from device api %1$s", source));
                        }
                    } else if (LocationActivity.this.isFallbackRequired()) {
                        LocationActivity.this.locationReceived = true;

                        if (LocationActivity.this.timeoutSubscription != null) {

                            LocationActivity.this.timeoutSubscription.dispose();
                            LocationActivity.this.timeoutSubscription = null;
                        }

                        if (LocationActivity.this.pendingConsumer != null) {

                            LocationActivity.this.pendingConsumer.accept(location);
                            LocationActivity.this.pendingConsumer = null;
                        }

                        if (LocationActivity.this.fallbackConsumer != null) {

                            LocationActivity.this.fallbackConsumer.accept(location);
                            LocationActivity.this.fallbackConsumer = null;
                        }

                        if (LocationActivity.this.locationManager != null) {

                            LocationActivity.this.locationManager.removeUpdates(this);
                        }

                        synchronized (LocationActivity.class) {

                            CityResolver.getInstance().setLocation(location);

                            final String source = LocationActivity.this.getLocationSourceName();

                            Logger2.getInstance().log(LocationActivity.class, String.format("Location obtained from device api %1$s", source));
                        }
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
        }
    }

    private void initFusedClient() {
        if (this.isGoogleApiEnabled() || this.isFallbackRequired()) {
            this.fusedClient = LocationServices.getFusedLocationProviderClient(this.getApplicationContext());

            this.locationRequest = LocationRequest.create()
                    .setInterval(1000)
                    .setFastestInterval(500)
                    .setPriority(this.getLocationPriority());
        }
    }

    private void initGoogleCallback() {
        // Needs fusedClient, which is why onCreate builds it with initFusedClient first.
        if ((this.isGoogleApiEnabled() || this.isFallbackRequired()) && this.fusedClient != null) {
            final LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (locationReceived) {

                        return;
                    }

                    // The guard is set only in google mode or after a lookup failure. In other
                    // fallback cases later results still pass the check above, and the timer armed
                    // below finishes the round.
                    if (LocationActivity.this.isGoogleApiEnabled() || LocationActivity.this.yandexFailed) {

                        LocationActivity.this.locationReceived = true;
                    }

                    // The most recent location in the batch the fused client delivered.
                    final Location location = result.getLastLocation();

                    if (LocationActivity.this.pendingConsumer != null &&
                            (LocationActivity.this.isGoogleApiEnabled() || LocationActivity.this.isFallbackRequired())) {

                        LocationActivity.this.pendingConsumer.accept(location);
                        LocationActivity.this.pendingConsumer = null;

                        if (LocationActivity.this.timeoutSubscription != null) {

                            LocationActivity.this.timeoutSubscription.dispose();
                            LocationActivity.this.timeoutSubscription = null;
                        }
                    }

                    if (LocationActivity.this.fallbackConsumer != null &&
                            (LocationActivity.this.isGoogleApiEnabled() || LocationActivity.this.isFallbackRequired())) {

                        LocationActivity.this.fallbackConsumer.accept(location);
                        LocationActivity.this.fallbackConsumer = null;

                        if (LocationActivity.this.timeoutSubscription != null) {

                            LocationActivity.this.timeoutSubscription.dispose();
                            LocationActivity.this.timeoutSubscription = null;
                        }
                    }

                    // Unregisters both fused and device updates, so this result ends the round for
                    // those sources.
                    if (LocationActivity.this.fusedClient != null && LocationActivity.this.googleCallbackWrapper != null) {

                        LocationActivity.this.fusedClient.removeLocationUpdates(LocationActivity.this.googleCallbackWrapper);
                    }

                    if (LocationActivity.this.locationManager != null && LocationActivity.this.deviceListener != null) {

                        LocationActivity.this.locationManager.removeUpdates(LocationActivity.this.deviceListener);
                    }

                    synchronized (LocationActivity.class) {

                        if (LocationActivity.this.isGoogleApiEnabled() || LocationActivity.this.isFallbackRequired()) {

                            final String source = LocationActivity.this.getLocationSourceName();

                            Logger2.getInstance().log(LocationActivity.class, String.format("Location obtained from google api %1$s", source));

                            CityResolver.getInstance().setLocation(location);
                        }
                    }

                    // In fallback mode this arms the two-second timer, which calls
                    // onGoogleLocation with this same location.
                    if (LocationActivity.this.isFallbackRequired()) {

                        LocationActivity.this.startTimeoutFallback(location);
                    }
                }
            };

            this.googleCallbackWrapper = new LocationCallbackWrapper(callback);
        }
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse response) {
        this.obtainLocation();
    }

    private void onLocationSettingsFailure(boolean shouldShowDialog, Exception e) {
        // Only a resolvable failure with dialogs allowed shows the system dialog; other failures
        // end without a location and without callbacks.
        if (shouldShowDialog && e instanceof ResolvableApiException) {

            this.onLocationResolutionRequired();

            try {
                // Recorded before the dialog opens, so getLocationExpiry and isLocationStillValid
                // measure 30 minutes from this prompt. A SendIntentException is swallowed.
                CityResolver.getInstance().setSettingsPromptTime(System.currentTimeMillis());
                ((ResolvableApiException) e).startResolutionForResult(this, LocationActivity.LOCATION_SETTINGS_REQUEST_CODE);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    /**
     * Empty hook that subclasses override; it runs just before the settings dialog is launched.
     */
    protected void onLocationResolutionRequired() {

    }

    /**
     * Used by checkLocationSettings when no request exists yet: 1000 ms interval, 500 ms fastest
     * interval, priority from getLocationPriority.
     */
    protected LocationRequest createLocationRequest() {
        return LocationRequest.create()
                .setInterval(1000)
                .setFastestInterval(500)
                .setPriority(this.getLocationPriority());
    }

    /**
     * Asks for both location permissions. onPermissionResult sees only the last emitted Permission
     * and runs the settings check when it is granted. Errors are only logged.
     */
    protected void requestLocationWithPermission(@NonNull LocationConsumer consumer, boolean shouldResolve) {
        this.locationReceived = false;

        this.fallbackConsumer = consumer;

        final Disposable disposable = this.createLocationPermissionObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(permissionResult -> this.onPermissionResult(shouldResolve, (Permission) permissionResult),
                        throwable -> LocationActivity.logError((Throwable) throwable));

        this.disposables.add(disposable);
    }

    /**
     * Skips the permission request; the settings dialog is allowed only if the caller asks and
     * CityResolver permits a prompt.
     */
    protected void requestLocationWithCallback(@NonNull LocationConsumer consumer, boolean shouldResolve) {
        this.locationReceived = false;

        this.pendingConsumer = consumer;

        this.checkLocationSettings(shouldResolve && CityResolver.getInstance().isSettingsPromptAllowed());
    }

    private void onPermissionResult(boolean shouldShowDialog, Permission permissionResult) {
        if (permissionResult.granted) {

            this.checkLocationSettings(shouldShowDialog);
        }
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logError(throwable);
    }

    /**
     * Requires both fine and coarse location, the same test hasFinePermissions makes through
     * ContextCompat.
     */
    protected boolean hasLocationPermissions() {
        return this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isGpsProviderEnabled() {
        if (this.locationManager != null) {
            return this.locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        }

        return false;
    }

    public boolean isNetworkProviderEnabled() {
        if (this.locationManager != null) {
            return this.locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        }

        return false;
    }

    /**
     * Handles the lookup result. A fix with either coordinate exactly 0.0 is dropped and the round
     * continues; for example latitude 55.7 with longitude 0.0 never reaches a consumer.
     */
    private void onYandexLocation(Location location) {
        if (this.locationReceived) {

            return;
        }

        if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {

            return;
        }

        this.locationReceived = true;

        if (this.yandexSubscription != null) {

            this.yandexSubscription.dispose();
            this.yandexSubscription = null;
        }

        if (this.pendingConsumer != null) {

            this.pendingConsumer.accept(location);
            this.pendingConsumer = null;
        }

        if (this.fallbackConsumer != null) {

            this.fallbackConsumer.accept(location);
            this.fallbackConsumer = null;
        }

        synchronized (LocationActivity.class) {

            CityResolver.getInstance().setLocation(location);

            final String source = "GPS not used";

            Logger2.getInstance().log(LocationActivity.class, String.format("Location obtained from yandex api %1$s", source));
        }

        // In fallback mode this also arms the two-second timer, as the fused callback does.
        if (this.isFallbackRequired()) {

            this.startTimeoutFallback(location);
        }
    }

    /**
     * Marks the failure so isFallbackRequired turns true, then starts device and fused updates as
     * a retry with the guard cleared.
     */
    private void onYandexError(Throwable throwable) {
        this.locationReceived = false;
        this.yandexFailed = true;

        Logger2.getInstance().logError(throwable);

        this.startLocationUpdates();
    }

    /**
     * Runs when the timer fires and delivers to any consumer still waiting.
     */
    private void onGoogleLocation(Location location) {
        if (this.locationReceived) {

            return;
        }

        synchronized (LocationActivity.class) {

            this.locationReceived = true;

            if (this.pendingConsumer != null) {

                this.pendingConsumer.accept(location);
                this.pendingConsumer = null;
            }

            if (this.fallbackConsumer != null) {

                this.fallbackConsumer.accept(location);
                this.fallbackConsumer = null;
            }

            final String source = this.getLocationSourceName();

            Logger2.getInstance().log(LocationActivity.class, String.format("Location obtained from google api %1$s", source));

            this.timeoutSubscription.dispose();
        }
    }

    private void onGoogleError(Throwable throwable) {
        Logger2.getInstance().logError(throwable);

        this.timeoutSubscription.dispose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Manager and fused client come first because the listener and callback builders need
        // them.
        this.initLocationManager();
        this.initFusedClient();
        this.initGoogleCallback();
        this.initDeviceListener();

        this.disposables = new CompositeDisposable();
    }

    protected boolean hasFinePermissions() {
        final boolean hasFineLocationPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        final boolean hasCoarseLocationPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return hasFineLocationPermission && hasCoarseLocationPermission;
    }

    /**
     * Picks the same provider as getProviderName, but queries a LocationManager fetched here, so
     * it works before the field is set.
     */
    protected boolean isLocationProviderEnabled() {
        final LocationManager locationService = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        return locationService.isProviderEnabled(!CityResolver.getInstance().isGpsUsed() && this.isNetworkProviderEnabled()
                ? LocationManager.NETWORK_PROVIDER
                : LocationManager.GPS_PROVIDER);
    }

    /**
     * True until 30 minutes after the last settings prompt; with a prompt at t, a call at t +
     * 1,799,000 ms returns true and one at t + 1,801,000 ms returns false.
     */
    protected boolean isLocationStillValid() {
        final Calendar expirationDate = this.getLocationExpiry();

        final Calendar today = Calendar.getInstance();

        //Сравниваем с текущим временем
        return today.compareTo(expirationDate) <= 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LocationActivity.LOCATION_SETTINGS_REQUEST_CODE) {
            // A cancelled dialog leaves the request unanswered; obtainLocation runs only after the
            // user accepts.
            if (resultCode == Activity.RESULT_OK) {

                this.obtainLocation();
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregisters both sources. Releasing the wrapper forces a rebuild before fused updates
        // can be registered again.
        if (this.locationManager != null && this.deviceListener != null) {

            this.locationManager.removeUpdates(this.deviceListener);
        }

        if (this.fusedClient != null && this.googleCallbackWrapper != null) {

            this.fusedClient.removeLocationUpdates(this.googleCallbackWrapper);
            this.googleCallbackWrapper.release();
        }

        // Disposed but not nulled; subscribeYandexLocation disposes it again before starting a new
        // lookup.
        if (this.yandexSubscription != null && !this.yandexSubscription.isDisposed()) {

            this.yandexSubscription.dispose();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts a lookup on resume only while no location is stored and no promo link is
        // waiting to be handled.
        if (CityResolver.getInstance().getLocation() == null && !PromotionFacade.getInstance().isLinkAvailable()) {

            this.obtainLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down every source and timer and nulls both consumers, so no consumer runs after
        // destroy.
        if (this.fusedClient != null) {
            if (this.googleCallbackWrapper != null) {

                this.fusedClient.removeLocationUpdates(this.googleCallbackWrapper);
                this.googleCallbackWrapper.release();
            }

            this.fusedClient = null;
        }

        if (this.timeoutSubscription != null) {

            this.timeoutSubscription.dispose();
            this.timeoutSubscription = null;
        }

        if (this.yandexSubscription != null) {

            this.yandexSubscription.dispose();
            this.yandexSubscription = null;
        }

        if (this.googleCallbackWrapper != null) {

            this.googleCallbackWrapper.release();
        }

        this.googleCallbackWrapper = null;
        this.pendingConsumer = null;
        this.fallbackConsumer = null;

        if (this.locationManager != null) {
            if (this.deviceListener != null) {

                this.locationManager.removeUpdates(this.deviceListener);
            }

            this.locationManager = null;
        }

        this.deviceListener = null;

        this.disposables.clear();

        super.onDestroy();
    }

    /**
     * Receives the location delivered for one request, on the main thread.
     */
    public interface LocationConsumer {

        void accept(@NonNull Location location);
    }
}
