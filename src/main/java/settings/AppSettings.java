package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import geocoding.AddressSourceType;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's own settings, kept on the device: the server the app talks to (host:port in place of
 * the built-in service address) and the geocoder that resolves addresses.
 */
public class AppSettings {
    private static final String PREFS = "app_settings";
    private static final String KEY_HOST_PORT = "host_port";
    private static final String KEY_GEOCODER = "geocoder_type";
    private static AppSettings instance;

    private final SharedPreferences preferences;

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
}
