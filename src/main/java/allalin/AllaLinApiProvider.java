/*
 * Builds the Retrofit service for AllaLinApiService. The constructor runs dependency injection,
 * configured with a fresh AllaLinClientConfig, and that injection is what fills clientBuilder.
 * createApiService then combines that builder with a base URL from string resources and a Gson
 * converter.
 */
package allalin;

import app.di.OkHttpBuilderFromCreatorE;

import app.ui.injection.DependencyComponent;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public class AllaLinApiProvider {
    /**
     * Set only through dependency injection or AllaLinClientInjector; it stays null if injection
     * did not provide it.
     */
    OkHttpClient.Builder clientBuilder;

    public AllaLinApiProvider() {
        injectDependencies();
    }

    private String getBaseUrl() {
        return TaxophoneApplication.instance().getString(R.string.geocode_2gis_url);
    }

    private void injectDependencies() {
        AllaLinClientConfig allaLinClientConfig = new AllaLinClientConfig();

        DependencyComponent.builder()
                .okHttpBuilderFromCreatorE(new OkHttpBuilderFromCreatorE(allaLinClientConfig))
                .build()
                .inject(this);
    }

    public AllaLinApiService createApiService() {
        // Returns null rather than throwing when no builder was set, so callers must check the
        // result. Otherwise each call builds a fresh OkHttpClient from the shared builder and a
        // new service proxy.
        return clientBuilder == null ? null : new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build()
                .create(AllaLinApiService.class);
    }
}
