package ordershistory;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.base.Action;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import app.funds.model.l_2;

public interface OrderFeedbackView {

    boolean isFeedbackVisible();


    void setOrdersFilter(boolean isOrderFiltered, l_2 onCheckBoxClick);

    void hideOrdersList();

    void showOrderDetails(OrdersHistoryItem order);

    void showOrderTrack(OrdersHistoryItem order);

    void showLoading();

    View getFooterView();

    void showOrderChat(OrdersHistoryItem order);

    void fillOrderDetails(OrdersHistoryItem item, u9.a_2 onCardDetailGroupClick, u9.a_2 onCardRouteDetailClick, boolean isIdleStatus, boolean isCancelable, u9.a_2 onCancelClick, l_2 onFeedbackClick, u9.a_2 onTrackClick, u9.a_2 onShowDetailClick, u9.a_2 onRepeatOrderClick, boolean isPublicTransport, boolean showGuaranteedBrigade, boolean isGuaranteedFiscalisation, u9.a_2 onGuaranteedFiscalisationTitleClick, boolean is101OrderType, u9.a_2 onFavoritesAddressClick);

    static abstract class OrderFeedbackViewDefaults {

        public static void setTopBarTitleWithDefaults(OrderFeedbackView view, String str, String str2, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            if ((i & 2) != 0) {
                str2 = null;
            }
            view.setTopBarTitle(str, str2);
        }

        public static void showMessageWithDefaults(OrderFeedbackView view, String str, String str2, u9.a_2 callback, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            if ((i & 2) != 0) {
                str2 = null;
            }
            if ((i & 4) != 0) {
                callback = null;
            }
            view.showMessage(str, str2, callback);
        }
    }

    void showMessage(String title, String msg, u9.a_2 onActionClick);

    void updateOrderItem(OrdersHistoryItem item);

    OrdersHistoryItem getEditedHistoryItem();

    String getCommentValue();

    int getRatingValue();

    void showEmptyState();

    void clearFeedbackForm();

    void resetFilters();

    void setupTopBarWithTitle(TopBarView topBarOrders, Action onFavoritesButtonClick, String title);

    void setListView(u9.a_2 onFirstLetterListener);

    void setFilterVisibility(boolean needShowFilterButton, boolean isRegisterOrdersVisible);

    void hideLoading();

    void setChatListener(ChatView.ChatViewListener listener);

    void setupOrdersAdapter(l_2 onOrderClick);

    void showCommentDialog(String title, String hint, View toggleButton);

    void setFavoriteKind(String kind);

    void setRating(int rating);

    void setupStateFilterTabs(l_2 onStateFilterChange);

    void setStateFilters(List filterItems);

    void showOrdersList(ArrayList orders);

    void setFeedbackWasSent(boolean b);

     void setTopBarTitle(String title, String subTitle);

    void setupOrderActions(OrdersHistoryItem item, u9.a_2 onCancelClick, u9.a_2 onFeedbackClick, u9.a_2 onTrackClick, l_2 onRepeatOrderClick);

    String getFavoriteKind();


}
