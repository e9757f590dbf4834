package ordershistory;

import android.view.View;

import analytics.AnalyticsManager;
import app.base.Action;
import app.base.LoadingView;
import orders.history.dialog.FiscalOptionsDialogFragment;
import orders.history.dialog.OrderHistoryOptionsDialog;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface OrdersHistoryPresenter2 extends LoadingView {

    void setView(OrdersHistoryView view);

    boolean isOrdersListVisible();

    OrdersHistoryScreen getCurrentState();

    AnalyticsManager getOrdersData();

    void setupTopBar(TopBarView topbar, Action onTopBarButtonClick);

    void onResume();

    void onPause();

    void onBackPressed();

    void onStart();

    void setState(OrdersHistoryScreen screen);

    void onDestroy();

    OrderHistoryOptionsDialog.MenuActionListener getOrdersAdapter();

    void setRefreshing(boolean isRefreshing);

    void loadOrders();

    interface OrdersHistoryView {
        static abstract class OrdersHistoryViewDefaults {
            public static void openMediaViewerWithDefaults(OrdersHistoryView view, String str, boolean z, OrdersHistoryActivity.FinishCallback finishCallback, int i, Object obj) {
                if (obj != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                }
                boolean z2 = (i & 2) != 0 ? false : z;
                if ((i & 4) != 0) {
                    finishCallback = null;
                }
                view.openMediaViewer(str, z2, finishCallback);
            }
        }

        void showProgress();

        void hideProgress();

        void showEmptyState();

        void showFeedbackForm();

        void showOrderChat(OrdersHistoryItem item);

        void showOrderDetail(OrdersHistoryItem order, FiscalOptionsDialogFragment.OptionListener onGuaranteeFiscalizedClick2);

        void navigateBack();

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);

        View getFeedbackView();

        void showEmptyList();

        void openMediaViewer(String str, boolean z, OrdersHistoryActivity.FinishCallback finishCallback);
    }
}
