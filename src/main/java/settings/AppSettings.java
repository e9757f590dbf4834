package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import geocoding.AddressSourceType;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's own settings, kept on the device: the server the app talks to (host:port in place of
 * the built-in service address) and the geocoder that resolves addresses; and the state of the
 * address search and of the map for the running session.
 */
public class AppSettings {
    private static final String PREFS = "app_settings";
    private static final String KEY_HOST_PORT = "host_port";
    private static final String KEY_GEOCODER = "geocoder_type";
    private static AppSettings instance;

    /** Fewer letters than this start no address search. */
    private static final int MIN_QUERY_LENGTH = 3;

    private final SharedPreferences preferences;
    private boolean itemSelected;
    private boolean emptyQuery = true;
    private String selectedCity;
    private String enteredAddress;
    private boolean followLocation = true;
    private boolean mapSearch;
    private boolean needsRefresh;
    private boolean mainScreenActive;
    private boolean geocodeDone;
    private boolean mapTouchReleased = true;

    AppSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(TaxophoneApplication.instance());
        }
        return instance;
    }

    /** The server as host:port, or null for the built-in service address. */
    public String getHostPort() {
        return preferences.getString(KEY_HOST_PORT, null);
    }

    public void setHostPort(String hostPort) {
        preferences.edit().putString(KEY_HOST_PORT, TextUtils.isEmpty(hostPort) ? null : hostPort).apply();
    }

    /** Whether the app talks to a server set here rather than the built-in one. */
    public boolean isCustomServerEnabled() {
        return !TextUtils.isEmpty(getHostPort());
    }

    /** The geocoder in use; the service's own one unless another was chosen. */
    public AddressSourceType.GeocodingType getGeocoderType() {
        String name = preferences.getString(KEY_GEOCODER, null);
        for (AddressSourceType.GeocodingType type : AddressSourceType.GeocodingType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return AddressSourceType.GeocodingType.TAXI_MASTER;
    }

    public void setGeocoderType(AddressSourceType.GeocodingType type) {
        preferences.edit().putString(KEY_GEOCODER, type.name()).apply();
    }

    public boolean isYandexGeocodingEnabled() {
        return getGeocoderType() == AddressSourceType.GeocodingType.YANDEX;
    }

    /** Google geocoding identifies places by id; the other geocoders by text and coordinates. */
    public boolean usesPlaceId() {
        return getGeocoderType() == AddressSourceType.GeocodingType.GOOGLE;
    }

    public int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }

    /** Search results are filtered for repeats unless the geocoder already gives each once. */
    public boolean isDuplicateFilterDisabled() {
        return getGeocoderType() == AddressSourceType.GeocodingType.LOCAL;
    }

    public synchronized void setItemSelected(boolean itemSelected) {
        this.itemSelected = itemSelected;
    }

    /** A suggestion just picked puts its text in the field; that text starts no new search. */
    public synchronized boolean isQuerySuppressed() {
        return itemSelected;
    }

    public synchronized void setEmptyQuery(boolean emptyQuery) {
        this.emptyQuery = emptyQuery;
    }

    public synchronized void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
    }

    public synchronized void setEnteredAddress(String enteredAddress) {
        this.enteredAddress = enteredAddress;
    }

    /** Editing the address again makes its text a query once more. */
    public synchronized void onAddressEditStarted() {
        itemSelected = false;
    }

    public synchronized void resetSearch() {
        itemSelected = false;
        selectedCity = null;
        enteredAddress = null;
    }

    public synchronized boolean isFollowLocation() {
        return followLocation;
    }

    public synchronized void setFollowLocation(boolean followLocation) {
        this.followLocation = followLocation;
    }

    /** The map forgets where it was moved and follows the client's location again. */
    public synchronized void resetLocation() {
        followLocation = true;
        geocodeDone = false;
    }

    public synchronized void setMapSearchFlag(boolean mapSearch) {
        this.mapSearch = mapSearch;
    }

    public synchronized void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public synchronized void setMainScreenActive(boolean mainScreenActive) {
        this.mainScreenActive = mainScreenActive;
    }

    public synchronized void setGeocodeDone(boolean geocodeDone) {
        this.geocodeDone = geocodeDone;
    }

    public synchronized void setMapTouchReleased(boolean mapTouchReleased) {
        this.mapTouchReleased = mapTouchReleased;
    }
}
