package push;

import android.content.Context;

import app.ui.injection.PushInjectorFactory;

import okhttp3.OkHttpClient;

import app.di.OkHttpBuilderFromCreatorF;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.push.PushApiService;

/**
 * Создателем сервиса дефолтного клиента по получению пушей
 */
public class PushApiClient {

    /**
     * This field is set only by the injector during construction. It stays null if injection did
     * not run or supplied nothing, and createService checks for that.
     */
    OkHttpClient.Builder httpClient;

    /**
     * осуществяет внедрение зависимостей
     */
    public PushApiClient() {
        // Injection runs in the constructor, so httpClient is already filled in before
        // createService can be called.
        initDependencies();
    }

    /**
     * Строит базовый URL адрес {@link PushApiService}, путем объединения, заданных в имен клиента, адреса сервиса, порта и версии API.
     *
     * @return Возвращает базовый URL адрес для сервиса.
     */
    private String buildBaseUrl() {
        Context context = TaxophoneApplication.instance();
        return String.format("%1$s:%2$s/api/%3$s/",
                context.getString(R.string.push_address),
                context.getString(R.string.push_port),
                context.getString(R.string.push_api_version));
    }

    /**
     * Метод инжекции зависимостей
     */
    private void initDependencies() {

        // The injector is built around a PushApiConfig, so the builder it supplies carries that
        // config's timeout and interceptors.
        PushInjectorFactory.builder()
                .setModule(new OkHttpBuilderFromCreatorF(new PushApiConfig()))
                .build()
                .injectExtra(this);
    }

    /**
     * Метод создает {@link PushApiService} на базе HTTP клиента.
     *
     * @return Возвращает сконфигурированныый PushApiService  на базе R.string.push_api_version
     */
    public PushApiService createService() {

        // With no injected builder, the method returns null instead of a service, so callers must
        // handle null.
        if (httpClient != null) {

            // Each call builds a new OkHttpClient and a new Retrofit instance from the shared
            // builder.
            return new Retrofit
                    .Builder()
                    .client(httpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(buildBaseUrl())
                    .build()
                    .create(PushApiService.class);
        }

        return null;
    }
}
