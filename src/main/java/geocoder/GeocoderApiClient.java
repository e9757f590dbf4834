/*
 * Both lookups take the same path. getService builds the Retrofit service once, on first use. Each
 * public method builds its call and passes it to execute, which runs it on the calling thread and
 * logs the request, response or exception under one tag.
 */
package geocoder;

import com.google.gson.JsonObject;

import app.logging.Logger2;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

/**
 * Synchronous client of the geoservice (R.string.tm_geoservice_url): the address at a point and
 * the address search. Returns null when the service is not available or the call fails.
 */
public class GeocoderApiClient {

    private static final String TAG = "GEO_SERVICE";

    /**
     * volatile, together with the double-checked lock in getInstance, means a thread that sees a
     * non-null reference sees a fully built client, and only one client is ever constructed.
     */
    private static volatile GeocoderApiClient instance;

    private TMGeoserviceApiService service;

    public static GeocoderApiClient getInstance() {
        if (instance == null) {
            synchronized (GeocoderApiClient.class) {
                if (instance == null) {
                    instance = new GeocoderApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized so that concurrent first calls create a single service. If the provider yields
     * null, the field stays null and the next call tries again.
     */
    private synchronized TMGeoserviceApiService getService() {
        if (service == null) {
            service = new TMGeoserviceApiProvider().getService();
        }
        return service;
    }

    public Response<JsonObject> reverseGeocode(double lat, double lon, int radius) {
        TMGeoserviceApiService api = getService();
        return api == null ? null : execute(api.reverseGeocode(lat, lon, radius));
    }

    public Response<JsonObject> searchAddresses(String what, String where, String types, boolean rigid,
                                                boolean addHouse, boolean addStreet, boolean addPoint, int limit,
                                                double lat, double lon, double radius, boolean withCurCity,
                                                String language) {
        TMGeoserviceApiService api = getService();
        return api == null ? null : execute(api.searchAddresses(what, where, types, rigid, addHouse, addStreet,
                addPoint, limit, lat, lon, radius, withCurCity, language));
    }

    /**
     * execute blocks until the answer arrives. An exception is logged and becomes null, while an
     * answer with an error status is still returned as a Response for the caller to check.
     */
    private Response<JsonObject> execute(Call<JsonObject> call) {
        Logger2.getInstance().logRequest(call.request(), TAG);
        try {
            Response<JsonObject> response = call.execute();
            Logger2.getInstance().logResponse(response, TAG);
            return response;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }
}
