package push;

import okhttp3.OkHttpClient;

/**
 * Класс, реализующий внедрение зависимостей {@link PushApiClient}
 */
public abstract class PushApiInjector {

    /**
     * Метод устанавливающий HTTP клиент для класса {@link PushApiClient}
     * @param instance   объект, которому нужно внедрить зависимость
     * @param httpClient HTTP клиент для связи с сервисом пуш нотификаций
     */
    public static void setHttpClient(PushApiClient instance, OkHttpClient.Builder httpClient) {
        // Writes the package-private field directly. Passing null leaves the client unable to
        // create a service.
        instance.httpClient = httpClient;
    }
}
