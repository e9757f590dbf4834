/*
 * Controller contract for the favorite-address screen. It gets its view through attachView and
 * lets go of it in onDetach, and it tracks a FavoriteAddressMode through setMode, getCurrentMode
 * and applyMode. It reports to its host through a FavoriteViewListener. FavoriteActivityBinder
 * stores an implementation in FavoriteActivity.presenter.
 */
package favorite.address;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import analytics.AnalyticsManager;

import androidx.fragment.app.DialogFragment;

public interface FavoriteView {

    void setLoading(boolean isLoading);

    /**
     * Host-side callbacks the controller can use to move the keyboard, show dialogs, build intents
     * by id, and report changes to favorites.
     */
    interface FavoriteViewListener {

        void onShowKeyboard(View focusedView);

        void onHideKeyboard(View focusedView);

        void showDialog(DialogFragment dialog, String tag);

        Intent getCustomIntent(long id);

        void call();

        void onFavoritesChanged();
    }

    void setViewListener(FavoriteViewListener updateListener);

    void attachView(FavoriteAddressScreen view);

    void onDetach();

    boolean isMapVisible();

    void showSearch();

    void hideSearch();

    AnalyticsManager getAnalytics();

    void refresh();

    void setMode(FavoriteAddressMode mode);

    FavoriteAddressMode getCurrentMode();

    void applyMode();

    void dismiss();

    void showKeyboard();

    void onBackPressed();

    void onResume();

    boolean isEditing();

    boolean hasUnsavedChanges();

    /**
     * Receives the platform ShortcutManager to update app shortcuts.
     */
    void updateShortcuts(ShortcutManager manager);
}
