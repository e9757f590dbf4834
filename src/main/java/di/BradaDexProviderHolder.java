package di;

import bradadex.cache.BradaDexProvider;

/**
 * Hands the app's BradaDexProvider to the component.
 */
public class BradaDexProviderHolder {

    public BradaDexProvider provideBradaDexProvider() {
        return BradaDexProvider.getInstance();
    }
}
