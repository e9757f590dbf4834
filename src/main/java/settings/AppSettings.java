package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.geocoding.AddressSuggestionSearch;
import app.geocoding.NearbyAddressSearch;
import app.geocoding.local.LocalAddressSearch;
import app.language2.LanguageManager;
import app.customization.CustomizationCache;
import app.location.MapSettings;
import app.map.model.AddressFocus;
import authdata.AuthStorage;
import geo.reverse.AddressSearch;
import geo.reverse.ReverseGeocoder;
import geocoding.AddressSourceType;
import geocoding2.YandexAddressSearch;
import geocoding2.YandexGeocoder;
import gis.AllaLinSearch;
import io.reactivex.Single;
import retrofit2.Call;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import tellato.VtmSelector;

/**
 * The app's own settings, kept on the device: the server the app talks to (host:port in place of
 * the built-in service address) and the geocoder that resolves addresses; and the state of the
 * address search and of the map for the running session. Address searches and the addresses at a
 * point run here, through the geocoder in use.
 */
public class AppSettings {
    private static final String PREFS = "app_settings";
    private static final String KEY_HOST_PORT = "host_port";
    private static final String KEY_GEOCODER = "geocoder_type";
    /** The replacement server on this machine, used until another server is set. */
    private static final String DEFAULT_HOST_PORT = "127.0.0.1:18443";
    private static AppSettings instance;

    /** Fewer letters than this start no address search. */
    private static final int MIN_QUERY_LENGTH = 3;
    /** Half the height and half the width, in degrees, of the map window that searches keep to. */
    private static final double LATITUDE_DELTA = 0.1;
    private static final double LONGITUDE_DELTA = 0.2;
    /** Metres around a point in which its addresses are looked for. */
    private static final int NEARBY_RADIUS = 100;
    /** Metres around the map's centre that a text search keeps to. */
    private static final double SEARCH_RADIUS = 10000;
    private static final int SEARCH_LIMIT = 20;

    private final Context context;
    private final SharedPreferences preferences;
    private Call<?> pendingCall;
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
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(TaxophoneApplication.instance());
        }
        return instance;
    }

    /** The server as host:port: the one set here, else the replacement server on this machine. */
    public String getHostPort() {
        return preferences.getString(KEY_HOST_PORT, DEFAULT_HOST_PORT);
    }

    public void setHostPort(String hostPort) {
        preferences.edit().putString(KEY_HOST_PORT, TextUtils.isEmpty(hostPort) ? null : hostPort).apply();
    }

    /** Whether a sign-in was completed on this device (its token is kept). */
    public static boolean isWorkDone() {
        return !TextUtils.isEmpty(AuthStorage.getAccessToken());
    }

    /** Whether the service puts the order buttons into the menu in the fast order mode. */
    public boolean isOrderButtonsInMenu() {
        return CustomizationCache.getInstance().getBoolean("order_buttons_in_menu");
    }

    /** Whether a server was set here, whose address requests then go to it. */
    public boolean isCustomServerEnabled() {
        return preferences.contains(KEY_HOST_PORT);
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

    /** The key the app's geocoder requests carry. */
    public String getApiKey() {
        return context.getString(R.string.yandex_map_key);
    }

    public double getLatitudeDelta() {
        return LATITUDE_DELTA;
    }

    public double getLongitudeDelta() {
        return LONGITUDE_DELTA;
    }

    /**
     * Holds a reverse geocoding call while it runs; a call still running from before is cancelled,
     * since only the address at the latest point is wanted.
     */
    public synchronized void registerCall(Call<?> call) {
        if (pendingCall != null && pendingCall != call) {
            pendingCall.cancel();
        }
        pendingCall = call;
    }

    /**
     * Addresses for the typed text, or for the houses of the street picked before (houseSearch),
     * from the geocoder in use. A departure is looked for in the selected city, a destination
     * anywhere. The place id of a picked suggestion goes along as the search's session.
     */
    public Single<ArrayList> searchAddresses(String query, AddressForOnlyHousesSearch houseSearch, AddressFocus focus, String placeId) {
        return Single.fromCallable(() -> {
            String street = houseSearch != null ? houseSearch.getOriginalStreetName() : query;
            String house = houseSearch != null ? houseSearch.getHouseName() : null;
            boolean cityOnly = focus != AddressFocus.ARRIVAL;
            String city = houseSearch != null ? houseSearch.getCityName() : cityOnly ? getSelectedCityName() : null;
            String text = TextUtils.isEmpty(house) ? street : street + " " + house;
            MapGeoPosition center = MapSettings.getInstance().getPosition();
            AddressSourceType.GeocodingType type = getGeocoderType();
            ArrayList found;
            switch (type) {
                case YANDEX:
                    found = YandexAddressSearch.search(text, toLonLat(center.getLongitude(), center.getLatitude()),
                            toLonLat(2 * LONGITUDE_DELTA, 2 * LATITUDE_DELTA));
                    break;
                case TM_GEO_SERVICE:
                    found = AddressSearch.geocodeAddresses(text, city, null, false, true, houseSearch == null, houseSearch == null,
                            SEARCH_LIMIT, center.getLatitude(), center.getLongitude(), SEARCH_RADIUS, city != null, getLanguage());
                    break;
                default:
                    found = AddressSuggestionSearch.searchSuggestions(street, house, city, getLanguage(),
                            type == AddressSourceType.GeocodingType.GOOGLE,
                            type == AddressSourceType.GeocodingType.TAXI_MASTER || type == AddressSourceType.GeocodingType.LOCAL,
                            cityOnly, type == AddressSourceType.GeocodingType.DOUBLE_GIS, false, placeId);
                    break;
            }
            return found != null ? found : new ArrayList();
        });
    }

    /** The addresses at a point (the map's pin, a chosen city's centre), nearest first, from the geocoder in use. */
    public Single<List<SuggestedAddress>> findAddresses(GeoPosition position) {
        return Single.fromCallable(() -> {
            AddressSourceType.GeocodingType type = getGeocoderType();
            List<SuggestedAddress> found;
            switch (type) {
                case YANDEX:
                    found = YandexGeocoder.geocode(position);
                    break;
                case TM_GEO_SERVICE:
                    SuggestedAddress address = ReverseGeocoder.reverseGeocode(position, NEARBY_RADIUS);
                    found = new ArrayList<>();
                    if (address != null) {
                        found.add(address);
                    }
                    break;
                case DOUBLE_GIS:
                    found = AllaLinSearch.search(toLonLat(position.getLongitude(), position.getLatitude()), "building,street,attraction",
                            String.valueOf(NEARBY_RADIUS), "json", getApiKey(), "1.3", getLanguage());
                    break;
                case LOCAL:
                    found = LocalAddressSearch.searchNearby(position, NEARBY_RADIUS, context);
                    break;
                default:
                    boolean google = type == AddressSourceType.GeocodingType.GOOGLE;
                    found = NearbyAddressSearch.searchNearby(position, NEARBY_RADIUS, google, !google, false, false);
                    break;
            }
            return found != null ? found : new ArrayList<>();
        });
    }

    private static String toLonLat(double longitude, double latitude) {
        return String.format(Locale.US, "%f,%f", longitude, latitude);
    }

    private static String getSelectedCityName() {
        CityInfo city = VtmSelector.getInstance().getSelectedCityInGroup();
        return city != null ? city.getName() : null;
    }

    private static String getLanguage() {
        return LanguageManager.getInstance().getCurrentLocale().getLanguage();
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

    public synchronized boolean isNeedsRefresh() {
        return needsRefresh;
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
