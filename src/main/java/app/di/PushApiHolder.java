package app.di;

import push.PushApiClient;

import ru.zenrenix.taxophone.api.push.PushApiService;

/**
 * Gives the push service, built by PushApiClient.
 */
public class PushApiHolder {

    public PushApiService providePushApiService() {
        return new PushApiClient().createService();
    }
}
