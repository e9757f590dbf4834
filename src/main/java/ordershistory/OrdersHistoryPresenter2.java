/*
 * Contract for the orders history presenter. It covers lifecycle hooks (onViewCreated, onStart,
 * onResume, onDestroy), the view and listener it talks to, refresh and loading, and the current
 * OrdersHistoryScreen state. The nested OrdersHistoryView is the listener side, for progress,
 * errors, menus, fiscal options, keyboard and navigation. Its one-argument openMediaViewer fills
 * the remaining arguments through a bit-mask helper.
 */
package ordershistory;

import android.view.View;

import analytics.AnalyticsManager;
import app.base.Action;
import orders.history.dialog.FiscalOptionsDialogFragment;
import orders.history.dialog.OrderHistoryOptionsDialog;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface OrdersHistoryPresenter2 {

    void initDependencies();

    void setView(OrderFeedbackView view);

    void setListener(OrdersHistoryView listener);

    boolean isHistoryListShown();

    /**
     * Returns which of the OrdersHistoryScreen states is current.
     */
    OrdersHistoryScreen getScreenState();

    AnalyticsManager provideAnalytics();

    void setupTopBar(TopBarView topbar, Action onTopBarButtonClick);

    void onViewCreated();

    void refresh();

    void onResume();

    void onBackPressed();

    void onStart();

    /**
     * Sets the current screen to one of the OrdersHistoryScreen values.
     */
    void setDisplayType(OrdersHistoryScreen screen);

    void onDestroy();

    OrderHistoryOptionsDialog.MenuActionListener getOrdersAdapter();

    void setRefreshing(boolean isRefreshing);

    void loadOrders();

    interface OrdersHistoryView {
        static abstract class OrdersHistoryViewDefaults {
            /**
             * Bit 2 forces disableFullscreen to false and bit 4 sets finishCallback to null. A
             * non-null superCallMarker throws UnsupportedOperationException.
             */
            public static void openMediaViewerWithDefaults(OrdersHistoryView view, String url, boolean disableFullscreen, Function0<Unit> finishCallback, int defaultsMask, Object superCallMarker) {
                if (superCallMarker != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                }
                // Example: openMediaViewer(url) passes false with mask 6, so the call becomes
                // openMediaViewer(url, false, null).
                boolean fullscreenDisabled = (defaultsMask & 2) != 0 ? false : disableFullscreen;
                if ((defaultsMask & 4) != 0) {
                    finishCallback = null;
                }
                view.openMediaViewer(url, fullscreenDisabled, finishCallback);
            }
        }

        void showProgress();

        void hideProgress();

        void showFeedbackError();

        void showCommentRequired();

        void showOrderMenu(OrdersHistoryItem item);

        void showFiscalOperations(OrdersHistoryItem order, FiscalOptionsDialogFragment.OptionListener onGuaranteeFiscalizedClick2);

        void openOrderScreen();

        void returnToOrderScreen();

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);

        View getAnchorView();

        void openMediaViewer(String url, boolean disableFullscreen, Function0<Unit> finishCallback);

        /**
         * Shortcut that opens media with fullscreen allowed and no finish callback.
         */
        default void openMediaViewer(String url) {
            OrdersHistoryViewDefaults.openMediaViewerWithDefaults(this, url, false, null, 6, null);
        }
    }
}
