/*
 * Dagger factory whose get calls YandexApiHolder every time. That holder makes a new
 * YandexApiProvider per call, so this factory reuses no service.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

/**
 * Reads the YandexApiService from its holder when the component first asks for it.
 */
public final class YandexApiServiceFactory implements Factory<YandexApiService> {
    private final YandexApiHolder holder;

    public YandexApiServiceFactory(YandexApiHolder holder) {
        this.holder = holder;
    }

    public static YandexApiServiceFactory create(YandexApiHolder holder) {
        return new YandexApiServiceFactory(holder);
    }

    @Override
    public YandexApiService get() {
        // A null service from the holder makes checkNotNull throw NullPointerException with this
        // message.
        return Preconditions.checkNotNull(holder.provideYandexApiService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
