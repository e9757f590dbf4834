package app.di;

import okhttp3.OkHttpClient;
import push.PushApiConfig;

/**
 * Module that makes the OkHttp builder with PushApiConfig (the push server client).
 */
public class OkHttpBuilderFromCreatorF {
    private final PushApiConfig creator;

    public OkHttpBuilderFromCreatorF(PushApiConfig creator) {
        this.creator = creator;
    }

    public OkHttpClient.Builder provideOkHttpBuilder() {
        return creator.createClientBuilder();
    }
}
