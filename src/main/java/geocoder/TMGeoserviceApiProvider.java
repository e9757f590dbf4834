/*
 * Has the injector fill in an OkHttp builder made by GeocoderHttpClientFactory as soon as it is
 * constructed. getService then turns that builder into a Retrofit service that uses Gson
 * conversion and the base URL from string resources.
 */
package geocoder;

import app.di.OkHttpBuilderFromCreatorC;

import okhttp3.OkHttpClient;

import app.ui.injection.GeoserviceInjectorFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

public class TMGeoserviceApiProvider {

    /**
     * Package-private so TMGeoserviceApiInjector can set it; it stays null until injection fills
     * it.
     */
    OkHttpClient.Builder httpClientBuilder;

    public TMGeoserviceApiProvider() {
        inject();
    }

    private String getBaseUrl() {
        return TaxophoneApplication.instance().getResources().getString(R.string.tm_geoservice_url);
    }


    private void inject() {
        GeoserviceInjectorFactory
                .builder()
                .setModule(new OkHttpBuilderFromCreatorC(new GeocoderHttpClientFactory()))
                .build()
                .inject(this);
    }

    public TMGeoserviceApiService getService() {
        // Each call builds a new OkHttpClient and Retrofit instance; the result is null when
        // injection left no builder, so callers must check for null.
        if (httpClientBuilder != null) {
            Retrofit retrofit =
                    new Retrofit.Builder()
                            .client(httpClientBuilder.build())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(getBaseUrl())
                            .build();

            return retrofit.create(TMGeoserviceApiService.class);
        } else {
            return null;
        }
    }
}
