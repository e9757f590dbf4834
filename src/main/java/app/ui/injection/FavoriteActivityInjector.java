/*
 * Contract with one method that takes a FavoriteActivity to inject.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public interface FavoriteActivityInjector {
    void inject(FavoriteActivity view);
}
