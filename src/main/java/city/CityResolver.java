package city;

import android.location.Location;

import java.util.List;

import app.geo.CityGeoUtils;
import app.prefs.AppPrefs;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import tellato.VtmSelector;

/**
 * Holds the device's last location fix and the city it lies in. While unlocked, each fix resolves
 * the city among the visible ones; the start screen locks it once its location wait ends. Also
 * holds how the location is to be found and when the user was last asked to turn it on.
 */
public class CityResolver {
    private static final String PROMPT_TIME_KEY = "location_settings_prompt_time";
    private static final long PROMPT_INTERVAL_MS = 30 * 60 * 1000L;

    private static CityResolver instance;

    private Location location;
    private CityInfo city;
    private boolean resolved;
    private boolean locked;
    private boolean citySelected;
    private boolean locationRequested;
    private boolean followingEnabled = true;
    private boolean updateRequired;

    // How the location is found: the fused provider of Google Play services, with the device's own
    // providers, on balanced accuracy; the Yandex locator and the combined mode are off.
    private final boolean googleLocationEnabled = true;
    private final boolean deviceLocationEnabled = true;
    private final boolean yandexLocatorEnabled = false;
    private final boolean combinedLocationEnabled = false;
    private final boolean gpsUsed = false;

    public static synchronized CityResolver getInstance() {
        if (instance == null) {
            instance = new CityResolver();
        }
        return instance;
    }

    /**
     * A new fix; while unlocked it also resolves the city.
     */
    public void setLocation(Location location) {
        this.location = location;
        if (!locked && location != null) {
            resolveCity(location);
        }
    }

    public Location getLocation() {
        return location;
    }

    public Location getLastLocation() {
        return location;
    }

    public Location getCurrentLocation() {
        return location;
    }

    public MapGeoPosition getCurrentPosition() {
        return location != null ? new MapGeoPosition(location) : null;
    }

    public MapGeoPosition getLastPosition() {
        return getCurrentPosition();
    }

    public void clearLocation() {
        location = null;
    }

    public void clearCachedPosition() {
        clearLocation();
    }

    /**
     * The visible city the point lies in (its area or its circle); null when none does.
     */
    public CityInfo findCity(double latitude, double longitude, List<CityInfo> cities) {
        if (cities == null) {
            return null;
        }
        Location point = new Location("");
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        for (CityInfo cityInfo : cities) {
            if (cityInfo != null && CityGeoUtils.isInCityBounds(point, cityInfo, false)) {
                return cityInfo;
            }
        }
        return null;
    }

    /**
     * The visible city an address lies in (of several whose bounds hold it, the one the address
     * names); with polygonOnly only the city's area counts.
     */
    public CityInfo findCity(AddressBeforeCreating address, boolean polygonOnly) {
        if (address == null || address.isEmptyAddress()) {
            return null;
        }
        Location point = new Location("");
        point.setLatitude(address.getLatitude());
        point.setLongitude(address.getLongitude());
        CityInfo found = null;
        for (CityInfo cityInfo : VtmSelector.getInstance().getVisibleCities(true)) {
            if (cityInfo != null && CityGeoUtils.isInCityBounds(point, cityInfo, polygonOnly)
                    && (found == null || cityInfo.getName() != null && cityInfo.getName().equals(address.getCity()))) {
                found = cityInfo;
            }
        }
        return found;
    }

    public CityInfo resolveCity(AddressBeforeCreating address, boolean polygonOnly) {
        return findCity(address, polygonOnly);
    }

    /**
     * Takes the city the location lies in as the resolved one.
     */
    public CityInfo resolveCity(Location location) {
        city = findCity(location.getLatitude(), location.getLongitude(),
                VtmSelector.getInstance().getVisibleCities(true));
        resolved = city != null;
        return city;
    }

    public void setCity(CityInfo city) {
        this.city = city;
        resolved = city != null;
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * A city was resolved from the location and the user has not chosen one yet.
     */
    public boolean hasPendingCity() {
        return city != null && !citySelected;
    }

    public void setCitySelected(boolean citySelected) {
        this.citySelected = citySelected;
    }

    /** The user chose the city (rather than it being resolved from the location). */
    public boolean isCitySelected() {
        return citySelected;
    }

    public void resetSelection() {
        citySelected = false;
    }

    public void clearSelectedCity() {
        city = null;
        citySelected = false;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Forgets that the city was resolved and unlocks resolving, for the next start.
     */
    public void reset() {
        resolved = false;
        locked = false;
    }

    public void clear() {
        city = null;
    }

    /**
     * Resolves the city again from the last fix.
     */
    public void update() {
        if (location != null) {
            resolveCity(location);
        }
    }

    public void refresh() {
        update();
    }

    public boolean isLocationRequested() {
        return locationRequested;
    }

    public void setLocationRequested(boolean locationRequested) {
        this.locationRequested = locationRequested;
    }

    public void setFollowingEnabled(boolean followingEnabled) {
        this.followingEnabled = followingEnabled;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public boolean isGoogleLocationEnabled() {
        return googleLocationEnabled;
    }

    public boolean isDeviceLocationEnabled() {
        return deviceLocationEnabled;
    }

    public boolean isYandexLocatorEnabled() {
        return yandexLocatorEnabled;
    }

    public boolean isCombinedLocationEnabled() {
        return combinedLocationEnabled;
    }

    public boolean isGpsUsed() {
        return gpsUsed;
    }

    public long getSettingsPromptTime() {
        return AppPrefs.getLong(PROMPT_TIME_KEY);
    }

    public void setSettingsPromptTime(long time) {
        AppPrefs.putLong(PROMPT_TIME_KEY, time);
    }

    /**
     * The user is asked to turn the location on at most once in half an hour.
     */
    public boolean isSettingsPromptAllowed() {
        return System.currentTimeMillis() - getSettingsPromptTime() >= PROMPT_INTERVAL_MS;
    }
}
