package app.di;

import app.geocode2.YandexApiProvider;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

/**
 * Gives the Yandex geocoder service, built by YandexApiProvider.
 */
public class YandexApiHolder {

    public YandexApiService provideYandexApiService() {
        return new YandexApiProvider().createApiService();
    }
}
