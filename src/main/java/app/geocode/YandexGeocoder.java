/*
 * Sends forward-geocode, reverse-geocode and locator requests to Yandex through a Retrofit service
 * and returns the raw Response. Each call builds the request, logs it, runs it synchronously on
 * the calling thread and logs the response. It returns null when the service has not been injected
 * or when executing the call throws. The service reaches apiService through the app component in
 * the constructor.
 */
package app.geocode;

import com.google.gson.JsonObject;

import app.language2.LanguageManager;
import app.logging.Logger2;
import settings.AppSettings;

import geocoding2.LocaleMapper;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;

public class YandexGeocoder {
    /**
     * Created lazily without locking.
     */
    private static YandexGeocoder instance;
    /**
     * Both URLs are read once, during class initialisation, so the application instance must exist
     * before this class loads.
     */
    private static final String geocodeUrl = TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    private static final String locatorUrl = TaxophoneApplication.instance().getString(R.string.yandex_locator_url);

    /**
     * While this is null, every request method returns null without sending anything.
     */
    YandexApiService apiService;

    public static YandexGeocoder getInstance() {
        if (instance == null) {
            instance = new YandexGeocoder();
        }
        return instance;
    }

    private YandexGeocoder() {
        injectDependencies();
    }

    /**
     * With no JSON, an empty body is sent (a multipart body needs at least one part); otherwise
     * the JSON text travels as the single form field "json".
     */
    private RequestBody buildLocatorBody(JsonObject jsonObject) {
        MultipartBody.Builder builder;
        if (jsonObject != null) {
            builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("json", jsonObject.toString());
        } else {
            return RequestBody.create(null, new byte[0]);
        }
        return builder.build();
    }

    private void injectDependencies() {
        TaxophoneApplication.instance().getAppComponent().injectYandexGeocoder(this);
    }

    public Response forwardGeocode(String address) {
        if (this.apiService != null) {
            String language = LocaleMapper.getApiLocale(LanguageManager.getInstance().getSystemLocale());
            // The language is the system locale mapped to the form the API expects.
            Call<JsonObject> call = apiService.forwardGeocodeWithYandex(
                    YandexGeocoder.geocodeUrl,
                    address,
                    "json",
                    language,
                    AppSettings.getInstance().getApiKey()
            );
            Logger2.getInstance().logRequest(call.request(), "YANDEX_API");
            try {
                // Blocks until the reply arrives. Retrofit returns HTTP error statuses as a
                // Response too; only thrown exceptions end in null.
                Response response = call.execute();
                Logger2.getInstance().logResponse(response, "YANDEX_API");
                return response;
            } catch (Exception exception) {
                Logger2.getInstance().logException(exception);
            }
        }

        return null;
    }

    public Response locateWithYandex(JsonObject jsonObject) {
        if (this.apiService != null) {
            Call<JsonObject> call = this.apiService.getLocationWithYandexLocator(
                    YandexGeocoder.locatorUrl,
                    buildLocatorBody(jsonObject)
            );
            Logger2.getInstance().logRequest(call.request(), "YANDEX_API");
            try {
                Response response = call.execute();
                Logger2.getInstance().logResponse(response, "YANDEX_API");
                return response;
            } catch (Exception exception) {
                Logger2.getInstance().logException(exception);
            }
        }

        return null;
    }

    public Response reverseGeocode(String longitude, String latitude, String reverseKind) {
        if (apiService != null) {
            String language = LocaleMapper.getApiLocale(LanguageManager.getInstance().getSystemLocale());
            Call<JsonObject> call = apiService.reverseGeocodeWithYandex(
                    YandexGeocoder.geocodeUrl,
                    longitude,
                    latitude,
                    reverseKind,
                    "1",
                    "json",
                    language,
                    AppSettings.getInstance().getApiKey()
            );
            // Of the three request methods, only the reverse geocode call is registered with
            // AppSettings.
            AppSettings.getInstance().registerCall(call);
            Logger2.getInstance().logRequest(call.request(), "YANDEX_API");
            try {
                Response response = call.execute();
                Logger2.getInstance().logResponse(response, "YANDEX_API");
                return response;
            } catch (Exception exception) {
                Logger2.getInstance().logException(exception);
            }
        }

        return null;
    }
}
