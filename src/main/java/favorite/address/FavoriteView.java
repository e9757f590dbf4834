package favorite.address;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import analytics.AnalyticsManager;

import app.base.LoadingView;

import dialogs.BaseDialogFragment;

/**
 * The screen contract used for the favorite address flow.
 */
public interface FavoriteView extends LoadingView {

    void setLoading(boolean isLoading);

    interface FavoriteViewListener {

        void onShowKeyboard(View focusedView);

        void onHideKeyboard(View focusedView);

        void onAddressSelected(BaseDialogFragment dialog, String addressJson);

        /**
         * Builds the intent that opens the entry with the given id.
         */
        Intent createOpenIntent(long id);

        void call();

        void onSaveClick();
    }

    void setViewListener(FavoriteViewListener updateListener);

    boolean isMapVisible();

    void showSearch();

    void closeScreen();

    AnalyticsManager getAddressSource();

    void refresh();

    void setMode(FavoriteAddressMode mode);

    void dismiss();

    void showKeyboard();

    void onBackPressed();

    void onResume();

    boolean isEditing();

    FavoriteAddressMode getMode();

    void hideProgress();

    /**
     * ShortcutManager needs API level 25 or higher, so check isShortcutSupported first.
     */
    void updateShortcuts(ShortcutManager manager);

    boolean isShortcutSupported();
}
