/*
 * Contract between the orders history presenter and its screen: list, filter tabs, details, track,
 * chat, feedback, comments, photos and messages. Callbacks are Kotlin Function0 and Function1
 * objects returning Unit. showMessage(title) and setTitle(title) have default bodies that reach
 * the full versions through OrderFeedbackViewDefaults. Those helpers read a bit mask of omitted
 * arguments, and each set bit swaps that argument for null before delegating.
 */
package ordershistory;

import android.view.View;

import java.util.List;

import app.base.Action;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface OrderFeedbackView {

    boolean isHistoryListShown();

    void setupFilterTabs(boolean isExtendedFilter, Function1<Integer, Unit> onFilterSelected);

    void hideEmptyList();

    void showComment(OrdersHistoryItem order);

    void showChatMap(OrdersHistoryItem order);

    void showEmptyList();

    View getFooterView();

    void showTrack(OrdersHistoryItem order);

    /**
     * Callers must match arguments by position, because neighbours share types. For example,
     * canAddFeedback and canRepeatOrder are adjacent booleans, and several Function0 callbacks sit
     * side by side.
     */
    void showOrderDetails(OrdersHistoryItem item, Function0<Unit> onTrackClick, Function0<Unit> onLoadFailure, boolean canAddFeedback, boolean canRepeatOrder, Function0<Unit> onFeedbackClick, Function1<Integer, Unit> onPhotoClick, Function0<Unit> onRepeatOrderClick, Function0<Unit> onMenuClick, Function0<Unit> onRefresh, boolean isFeedbackEnabled, boolean isStatisticsEnabled, boolean isAgreementVisible, Function0<Unit> onAgreementClick, boolean isCallVisible, Function0<Unit> onCallClick);

    /**
     * In each mask, bit 2 marks the second argument as omitted and bit 4 the third. A non-null
     * superCallMarker always throws UnsupportedOperationException, so callers pass null there.
     */
    static abstract class OrderFeedbackViewDefaults {

        public static void setTopBarTitleWithDefaults(OrderFeedbackView view, String title, String subTitle, int defaultsMask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            // Example: setTitle(title) passes mask 2, so subTitle becomes null and setTitle(title,
            // null) runs.
            if ((defaultsMask & 2) != 0) {
                subTitle = null;
            }
            view.setTitle(title, subTitle);
        }

        public static void showMessageWithDefaults(OrderFeedbackView view, String title, String msg, Function0<Unit> callback, int defaultsMask, Object superCallMarker) {
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            // Example: showMessage(title) passes mask 6, which is 2 | 4, so both msg and callback
            // become null and showMessage(title, null, null) runs.
            if ((defaultsMask & 2) != 0) {
                msg = null;
            }
            if ((defaultsMask & 4) != 0) {
                callback = null;
            }
            view.showMessage(title, msg, callback);
        }
    }

    void showMessage(String title, String msg, Function0<Unit> onActionClick);

    /**
     * Shortcut for a title-only message, with no second text and no action callback.
     */
    default void showMessage(String title) {
        OrderFeedbackViewDefaults.showMessageWithDefaults(this, title, null, null, 6, null);
    }

    void showChat(OrdersHistoryItem item);

    OrdersHistoryItem getEditedHistoryItem();

    String getCommentValue();

    int getRatingValue();

    void hideKeyboard();

    void focusFeedback();

    void onBackPressed();

    void setupTopBar(TopBarView topBarOrders, Action onTopBarButtonClick, String title);

    void setListView(Function0<Unit> onRefresh);

    /**
     * Two independent switches: the loading state and whether the flap is visible.
     */
    void setLoading(boolean isLoading, boolean isFlapVisible);

    void hideLoadingDialog();

    void setChatListener(ChatView.ChatViewListener listener);

    void setupOrdersAdapter(Function1<Integer, Unit> onOrderClick);

    void openCallChooser(String driverPhones, String partnerPhones, View anchor);

    void setFavoriteKind(String kind);

    void selectFilterTab(int filterIndex);

    void setupStateFilterTabs(Function1<Integer, Unit> onStateFilterChange);

    void showPhotoUploadError(List<String> photoPaths);

    void showOrders(List<OrdersHistoryItem> orders);

    void setFeedbackWasSent(boolean b);

    void setTitle(String title, String subTitle);

    /**
     * Shortcut that shows a title with no subtitle.
     */
    default void setTitle(String title) {
        OrderFeedbackViewDefaults.setTopBarTitleWithDefaults(this, title, null, 2, null);
    }

    void showFeedback(OrdersHistoryItem item, Function0<Unit> onCommentClick, Function0<Unit> onSendClick, Function0<Unit> onAddPhotoClick, Function1<String, Unit> onPhotoClick);

    String getFavoriteKind();
}
