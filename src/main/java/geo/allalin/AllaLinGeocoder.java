/*
 * Wraps an injected API service in a lazily created shared instance and runs two kinds of
 * geocoding request as blocking HTTP calls. getInstance creates the object on first use, and the
 * constructor asks the application's component to fill apiService. Each request method builds a
 * Retrofit Call, adding fixed arguments of its own, and logs the request. It then executes the
 * call synchronously, logs the response and returns it. If any exception occurs, it logs it and
 * returns null. Reverse requests are also handed to AppSettings before they run.
 */
package geo.allalin;

import com.google.gson.JsonObject;

import javax.inject.Inject;

import settings.AppSettings;

import app.logging.Logger2;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public class AllaLinGeocoder {

    /**
     * Stays null until the first getInstance call, and later calls reuse the object stored here.
     */
    private static AllaLinGeocoder instance;

    /**
     * Filled during construction by injectDependencies, or directly by AllaLinGeocoderInjector.
     * Both request methods dereference it, so it must be set before either is called.
     */
    @Inject
    AllaLinApiService apiService;

    /**
     * Private, so instances come only from getInstance, and the object has its service injected
     * before it is handed out.
     */
    private AllaLinGeocoder() {
        injectDependencies();
    }

    public static AllaLinGeocoder getInstance() {
        if (instance == null) {
            instance = new AllaLinGeocoder();
        }

        return instance;
    }

    /**
     * Needs the application object to exist already, because the component is taken from
     * TaxophoneApplication.instance().
     */
    private void injectDependencies() {
        TaxophoneApplication.instance().getAppComponent().injectAllaLinGeocoder(this);
    }

    /**
     * Passes the arguments through in order and inserts "1" between streetTypes and sort and
     * "json" between sort and fields. The raw Response is returned without checking its HTTP
     * status.
     */
    public Response geocode(
            String q,
            String location,
            Integer radius,
            String pointContains,
            String polygonContains,
            String countryIso3,
            String streetTypes,
            String sort,
            String fields,
            String version,
            String lang,
            String format,
            String filter,
            String difference
    ) {

        Call<JsonObject> call = this.apiService.forwardGeocodeWithAllaLin(
                q,
                location,
                radius,
                pointContains,
                polygonContains,
                countryIso3,
                streetTypes,
                "1",
                sort,
                "json",
                fields,
                version,
                lang,
                format,
                filter,
                difference
        );

        // The request is logged before execution, so it appears in the log even when execute then
        // throws.
        Logger2.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");

        try {
            // execute blocks the calling thread until the server answers or the call fails.
            Response<JsonObject> response = call.execute();
            Logger2.getInstance().logResponse(response, "DOUBLE_GIS_API");
            return response;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
            // Callers must treat null as a failed request of any kind.
            return null;
        }
    }

    /**
     * Inserts "1" after type and a fixed field list naming address, adm_div, geometry selection
     * and point items before the caller's format.
     */
    public Response reverseGeocode(
            String point,
            String type,
            String radius,
            String format,
            String key,
            String version,
            String lang
    ) {

        Call<JsonObject> call = this.apiService.reverseGeocodeWithAllaLin(
                point,
                type,
                "1",
                radius,
                "items.address,items.adm_div,items.geometry.selection,items.point",
                format,
                key,
                version,
                lang
        );
        // The call is handed to AppSettings before it runs. Only reverse requests get this step.
        AppSettings.getInstance().registerCall(call);

        Logger2.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");

        try {
            Response<JsonObject> response = call.execute();
            Logger2.getInstance().logResponse(response, "DOUBLE_GIS_API");
            return response;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }
}
