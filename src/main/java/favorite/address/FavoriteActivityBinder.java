/*
 * Static setters that store a FavoriteView in FavoriteActivity.presenter and a
 * FavoriteAddressScreen in its view field, filling the activity from outside.
 */
package favorite.address;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public abstract class FavoriteActivityBinder {
    public static void setFavoriteViewHandler(FavoriteActivity activity, FavoriteView handler) {
        activity.presenter = handler;
    }

    public static void setFavoriteAddressView(FavoriteActivity activity, FavoriteAddressScreen view) {
        activity.view = view;
    }
}
