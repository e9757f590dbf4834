package ordershistory;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.base.Action;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface OrderFeedbackView {

    boolean isFeedbackVisible();


    void setOrdersFilter(boolean isOrderFiltered, Function1 onCheckBoxClick);

    void hideOrdersList();

    void showOrderDetails(OrdersHistoryItem order);

    void showOrderTrack(OrdersHistoryItem order);

    void showLoading();

    View getFooterView();

    void showOrderChat(OrdersHistoryItem order);

    void fillOrderDetails(OrdersHistoryItem item, Function0<Unit> onCardDetailGroupClick, Function0<Unit> onCardRouteDetailClick, boolean isIdleStatus, boolean isCancelable, Function0<Unit> onCancelClick, Function1 onFeedbackClick, Function0<Unit> onTrackClick, Function0<Unit> onShowDetailClick, Function0<Unit> onRepeatOrderClick, boolean isPublicTransport, boolean showGuaranteedBrigade, boolean isGuaranteedFiscalisation, Function0<Unit> onGuaranteedFiscalisationTitleClick, boolean is101OrderType, Function0<Unit> onFavoritesAddressClick);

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

        public static void showMessageWithDefaults(OrderFeedbackView view, String str, String str2, Function0<Unit> callback, int i, Object obj) {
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

    void showMessage(String title, String msg, Function0<Unit> onActionClick);

    void updateOrderItem(OrdersHistoryItem item);

    OrdersHistoryItem getEditedHistoryItem();

    String getCommentValue();

    int getRatingValue();

    void showEmptyState();

    void clearFeedbackForm();

    void resetFilters();

    void setupTopBarWithTitle(TopBarView topBarOrders, Action onFavoritesButtonClick, String title);

    void setListView(Function0<Unit> onFirstLetterListener);

    void setFilterVisibility(boolean needShowFilterButton, boolean isRegisterOrdersVisible);

    void hideLoading();

    void setChatListener(ChatView.ChatViewListener listener);

    void setupOrdersAdapter(Function1 onOrderClick);

    void showCommentDialog(String title, String hint, View toggleButton);

    void setFavoriteKind(String kind);

    void setRating(int rating);

    void setupStateFilterTabs(Function1 onStateFilterChange);

    void setStateFilters(List filterItems);

    void showOrdersList(ArrayList orders);

    void setFeedbackWasSent(boolean b);

     void setTopBarTitle(String title, String subTitle);

    void setupOrderActions(OrdersHistoryItem item, Function0<Unit> onCancelClick, Function0<Unit> onFeedbackClick, Function0<Unit> onTrackClick, Function1 onRepeatOrderClick);

    String getFavoriteKind();


}
