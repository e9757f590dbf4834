package di;

import push.PushProvider;

/**
 * Hands the app's PushProvider to the component.
 */
public class PushProviderHolder {

    public PushProvider providePushProvider() {
        return PushProvider.getInstance();
    }
}
