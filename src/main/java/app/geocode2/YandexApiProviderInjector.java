package app.geocode2;

import ia.z_2;

public abstract class YandexApiProviderInjector {
    /**
     * Writes the package-private field directly, so it must stay in the same package as
     * YandexApiProvider.
     */
    public static void setClientBuilder(YandexApiProvider obj, z_2.a_2 clientBuilder){
        obj.clientBuilder = clientBuilder;
    }
}
