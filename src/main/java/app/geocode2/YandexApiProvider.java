/*
 * Builds a Retrofit service for the geocoding API whose base URL comes from a string resource. The
 * constructor runs a GeocodeInjectorFactory component with a module that wraps a
 * YandexHttpClientFactory. The OkHttp builder lives in the package-visible clientBuilder field,
 * which YandexApiProviderInjector can set from this package.
 */
package app.geocode2;

import app.di.OkHttpBuilderFromCreatorD;
import app.ui.injection.GeocodeInjectorFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;

public class YandexApiProvider {

    OkHttpClient.Builder clientBuilder;

    public YandexApiProvider() {
        injectDependencies();
    }

    private String getGeocodeUrl(){
        return TaxophoneApplication.instance().getString(R.string.geocode_maps_yandex_url);
    }

    private void injectDependencies(){
        GeocodeInjectorFactory.builder()
                .setModule(new OkHttpBuilderFromCreatorD(new YandexHttpClientFactory()))
                .build()
                .inject(this);
    }

    // Returns null when the HTTP client builder has not been injected
    public YandexApiService createApiService(){
        if (clientBuilder != null){
            // A new Retrofit and OkHttpClient are built on every call, and Retrofit rejects a base
            // URL whose path does not end in a slash.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getGeocodeUrl())
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            return retrofit.create(YandexApiService.class);
        }else {
            return null;
        }
    }
}
