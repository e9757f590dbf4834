package di;

import settings.AppSettings;

/**
 * Hands the app's AppSettings to the component (the component names it FavoriteAddressDelegate).
 */
public class FavoriteAddressDelegateHolder {

    public AppSettings provideFavoriteAddressDelegate() {
        return AppSettings.getInstance();
    }
}
