package ru.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.map.model.AutoSearchStep;
import app.map.model.MapLayer;
import app.map.model.OrderState;
import app.map.model.SheetState;

import com.google.android.material.snackbar.Snackbar;

import app.order.OrderProvider;

import animation.AnimatedBlockView;

import app.orders2.PaymentController;

import app.crews.CrewsManager;
import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.format.ScreenUtils;
import flow.OrderFlowState;
import gestures.DragListener;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;

import dialogs.CardAuthDialog;
import dialogs.AddressSelectListener;
import dialogs.OrderCostChangedDialog;
import dialogs.AccelerationDialog;

import alerts.ConfirmDialog;

import payment.PaymentFlow;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener, OrderAccelerationsView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener, AddressSelectListener.Listener, ChatView.ChatViewListener, MapChatView.MapChatListener, DragListener, AuctionDriversView.AuctionListener, AuctionAmountView.AuctionAmountListener, ContainerAnimator.Listener, AccelerationDialog.AccelerationDialogListener {

    private int minOrdersCount;
    private boolean initialLoadDone;
    private int bottomHeight;
    private int pendingCount;
    private float bottomSheetOffset;
    private boolean isAwaitingCrew;
    private boolean gpayEnabled;
    private int frameHeight;
    private int bottomHeight2;
    private boolean crewSelectionChanged;
    private Snackbar errorSnackbar;
    private Snackbar infoSnackbar;
    private PaymentFlow.DetectionState cancelListener;
    private MapViewBase mapView;

    private final j8.a_2 disposables7 = new j8.a_2();

    private boolean cancelable;
    private MapLayer markersDisplayingType;
    private BottomSheetDragAnimator animationHelper;

    private View placeholderView;

    private boolean isChatEnabled = true;

    private void setMarkersVisible(boolean isVisible) {
        if (crewInfoView != null) {
            if (OrderProvider.getInstance().canUseChat()) {
                int msgCount = getUnreadMessageCount(isVisible);
                if (msgCount > 0) {
                    // The notification sound is played only when the counter goes from empty to
                    // non-empty, and only if the chat panel is not already visible, so repeated
                    // updates stay silent.
                    if (crewInfoView.getMsgCount().getText() == null || crewInfoView.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE)
                            onAuctionSoundPlayed();
                    }
                    crewInfoView.getMsgCount().setText(String.valueOf(msgCount));
                    crewInfoView.getMsgCount().setVisibility(View.VISIBLE);
                    startTimerUpdates();
                    // Returns early so the counter is not cleared below; the code below runs only
                    // when there are no unread messages or chat cannot be used.
                    return;
                }
            }
            crewInfoView.getMsgCount().setText(null);
            crewInfoView.getMsgCount().setVisibility(View.INVISIBLE);
            clearMsgCounter();
        }
    }

    public static void handleOrderUpdate(SelectCrewActivity selectCrewActivity, OrderProvider orderProvider, boolean orderUpdated, UpdatedOrder.OrderResult updateOrderResult) {
        selectCrewActivity.onOrderUpdateResult(orderProvider, orderUpdated, updateOrderResult);
    }
    private ConstraintLayout rootLayout;
    private ViewGroup topContainer;
    OrderContentView orderContentView;
    private OrderStatusView crewInfoView;
    private InterceptableFrameLayout bottomSheetLayout;
    private ViewGroup bottomContainer2;
    private OrderState currentCrewState;

    /**
     * Listens for one global layout pass and then removes itself, so the content height is
     * captured once, after the first layout, rather than on every relayout.
     */
    private void watchContentHeight() {
        final View activityContentView = findViewById(android.R.id.content);
        final ViewTreeObserver observer = activityContentView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activityContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = activityContentView.getHeight();
                // Stores the measured content height in minOrdersCount; buildAnimationParams
                // passes this field as screenHeight, so it keeps its value of 0 until this first
                // layout pass has run.
                minOrdersCount = height;

                // orderContentView may not be bound yet when layout completes; in that case the
                // height is still kept in minOrdersCount for later animation parameters.
                if (orderContentView != null)
                    orderContentView.setScreenHeight(minOrdersCount);
            }
        });
    }

    /**
     * Order of checks matters: an active order with no selected crew is always treated as a
     * cancelled auto search, even if its state is "waiting_confirm".
     */
    private OrderState resolveCancelReason() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        CrewInfo crew = OrderProvider.getInstance().getSelectedCrew();

        if (activeOrder != null && crew == null) {
            return OrderState.AUTO_SEARCH_CANCELED;
        } else if (activeOrder != null && activeOrder.getState() != null && activeOrder.getState().equals("waiting_confirm")) {
            return OrderState.CHECKING_CREW_AVAILABILITY_CANCELED;
        } else {
            return OrderState.ORDER_CANCELED;
        }
    }

    /**
     * Null means detection has not been reported yet and is treated the same as NOT_DETECTED.
     */
    private boolean isDetected() {
        return cancelListener != null && cancelListener != PaymentFlow.DetectionState.NOT_DETECTED;
    }

    private void showMaximizedStateWithTransition() {
        // Collapses the sheet first and switches to the maximized state only in the completion
        // callback, so the layout change does not run during the animation.
        animationHelper.collapseSheet(buildAnimationParams(null), this::showMaximizedState);
    }

    private void handleChatError(Throwable error) {
        Logger2.getInstance().logException(error);
        if (this.orderContentView != null)
            this.orderContentView.updateCostProgress(false);
    }
    private AuctionDriversView auctionView;
    private CancelReasonsView cancelView;
    private OrderAccelerationsView accelerationView;
    private ChatView chatView;
    private MapChatView statusView;

    // Whether crews can be chosen from the available crews list; resolved lazily
    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    private void onStatusClick(View view) {
        clearOrderPanel();
    }
    private OrderFlowState orderMode;

    private boolean isDepartureTimezoneMissing() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        return activeOrder != null && activeOrder.getDepartureTimezone() == null;
    }

    private void trackAuctionDriverListOpen() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auction_driver_list_open", new Bundle());
    }

    private void showCrewDialog() {
        showOrderCostChangedDialog(new OrderCostChangedDialog.OrderCostChangedDialogListener() {
            @Override
            public void onRepeatRequested() {
                repeatOrder();
            }

            @Override
            public void onCancelRequested() {
                onOrderConfirmRequested();
            }
        });
    }

    private void setMapInteractive(boolean isActive) {
        // The icon is left unchanged when chat is not available for this order.
        if (!OrderProvider.getInstance().canUseChat()) {
            return;
        }
        Drawable iconWithoutCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_without_counter);
        Drawable iconWithCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_with_counter);
        if (getUnreadMessageCount(isActive) > 0) {
            if (crewInfoView != null) {
                crewInfoView.setChatIcon(iconWithCounter);
            }
        } else {
            if (crewInfoView != null) {
                crewInfoView.setChatIcon(iconWithoutCounter);
            }
        }
    }

    public static void handleLoadErrorCallback(SelectCrewActivity selectCrewActivity, Throwable th) {
        selectCrewActivity.onLoadError(th);
    }

    private boolean canUseChatInCurrentState() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            return CreatedOrder.userCanUseChatStates().contains(activeOrder.getState());
        }
        return false;
    }

    private String getFamilyMemberOrderInfo() {
        String infoTemplate = getResources().getString(R.string.family_member_order_info_msg);
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        // The employee name is shown only when the order has a non-empty customer; otherwise an
        // empty string is returned and no message text is built.
        if (activeOrder != null && activeOrder.getCustomer() != null && !activeOrder.getCustomer().isEmpty()) {
            return String.format(infoTemplate, activeOrder.getEmployeeName());
        }
        return "";
    }

    private boolean isEstimateFinal(CrewType crew) {
        // With no crew type the provider default decides; needsEstimate below treats a missing
        // crew as requiring an estimate.
        if (crew == null) {
            return OrderProvider.getInstance().isEstimateFinalByDefault();
        }
        return crew.isEstimateIsFinal();
    }

    private void updateContainerState() {
        // A refused driver sends the sheet back to crew selection, except while an existing order
        // is being restored, which always shows the status sheet.
        if (OrderProvider.getInstance().isDriverRefused() && orderMode != OrderFlowState.RESTORING_EXISTING_ORDER) {
            orderContentView.setAnimatingContainerState(SheetState.SELECTION);
        } else {
            orderContentView.setAnimatingContainerState(SheetState.STATUS);
        }
        applyContainerLayout();
    }
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    private void resetChatAndCrew() {
        crewInfoView.hideButtonsSilently();
        restoreOrderState();
    }

    private void dismissSecondSnackbar(View view) {
        infoSnackbar.y();
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

        return uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
    }

    private void trackAuctionMyPriceEditAfterStart() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auction_myprice_edit_after_start", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        new ConfirmDialog.Builder(this)
                .title(R.string.dialog_alert_title)
                .message(R.string.order_state_crew_declined)
                .positiveButton(R.string.app_ok, this::onCrewDeclinedDialogClosed)
                .cancelable(true)
                .onCancel(this::onCrewDeclinedDialogClosed)
                .show(ConfirmDialog.Builder.defaultStyle());
    }

    private void updateCrewsChoice() {
        // The result is computed once and then cached; after that, later calls only re-apply the
        // layout when crews are unavailable.
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            CrewsManager crewsManager = CrewsManager.getInstance();
            crewsChoice = crewsManager.isAvailableCrewsEnabled() && crewsManager.isOrderFromCrewAllowed()
                    ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            applyContainerLayout();
        }
    }

    public static void handleRequestErrorCallback(SelectCrewActivity selectCrewActivity, Throwable th) {
        selectCrewActivity.onRequestError(th);
    }

    private boolean isChatEnabled() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        // Chat opens only when no other overlay panel is visible, no crew is being awaited and the
        // order is not in auction mode. cancelView is not null-checked here, unlike the other
        // panels.
        return isChatEnabled && !isAwaitingCrew
                && chatView != null && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && statusView != null && statusView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && accelerationView != null && accelerationView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && cancelView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && (activeOrder == null || !activeOrder.isInAuctionMode());
    }
    private j8.b_2 auctionDisposable;

    private void subscribeOrderUpdates() {
        g8.b_2 paymentBar = PaymentController.getInstance().getPaymentBar()
                .D(f9.a_2.b())
                .u(i8.a_2.a());
        Logger2 logger = Logger2.getInstance();
        // Observed on the main-thread scheduler so that the completion handler can touch views.
        // The subscription is added to disposables7 so it can be released together with the
        // others.
        j8.b_2 orderUpdatesDisposable = paymentBar.B(() -> onPaymentBarCompleted(),
                error -> logger.logException((Throwable) error));

        disposables7.c(orderUpdatesDisposable);
    }

    private boolean isNotNewOrAssigned() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        // True once the state has moved past NEW, or while it is still NEW but a crew is already
        // assigned.
        return currentCrewState != OrderState.NEW || (activeOrder != null && activeOrder.getAssignedCrew() != null);
    }

    private void updateContainerStateWithTransition() {
        animationHelper.collapseToItem(buildAnimationParams(null), this::updateContainerState);
    }

    private void handleCancelError(Throwable error) {
        showCannotCancelDialog2();

        Logger2.getInstance().logException(error);
    }

    private void dismissFirstSnackbar(View view) {
        errorSnackbar.y();
    }

    private boolean needsEstimate(CrewType crew) {
        if (crew == null) {
            return true;
        }

        return crew.needToShowEstimate();
    }

    private void trackAutoSearchOpen() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auto_search_open", new Bundle());
    }

    private void showCannotCancelDialog2() {
        new ConfirmDialog.Builder(this)
                .title(R.string.dialog_about_unable_to_cancel_order_title)
                .message(R.string.dialog_about_unable_to_cancel_order_msg)
                .positiveButton(R.string.app_ok, null)
                .cancelable(true)
                .show(ConfirmDialog.Builder.defaultStyle());
    }

    /**
     * The flag is set before the null guard, so the selection is marked as changed even when the
     * views are not ready and no listeners get attached.
     */
    private void setupLayoutListeners() {
        crewSelectionChanged = true;

        if (mapView == null || crewInfoView == null || orderContentView == null) {
            return;
        }

        // Each listener removes itself after its first call, so the map padding is recalculated
        // once per call of this method, not on every layout.
        ViewTreeObserver vto = bottomSheetLayout.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomSheetLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // A sheet that has not been measured yet reports 0; an unspecified measure is
                    // forced here so that frameHeight gets a usable value.
                    if (bottomSheetLayout.getMeasuredHeight() == 0) {
                        bottomSheetLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    }

                    frameHeight = bottomSheetLayout.getMeasuredHeight();

                    // Padding is applied only once both heights are known; whichever of the two
                    // listeners runs last applies it. Nothing is applied while an editor or
                    // overlay panel is open, because isLayoutIdle returns false then.
                    if (frameHeight > 0 && bottomHeight2 > 0 && mapView != null && isLayoutIdle()) {
                        mapView.setBottomPadding(calculateBottomOffset());

                    }
                }
            });
        }

        ViewTreeObserver vto3 = bottomContainer2.getViewTreeObserver();

        if (vto3.isAlive()) {
            vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomContainer2.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // A zero height leaves bottomHeight2 at its old value, so the padding stays
                    // unchanged until the next call of setupLayoutListeners.
                    if (bottomContainer2.getMeasuredHeight() == 0) {
                        return;
                    }

                    bottomHeight2 = bottomContainer2.getMeasuredHeight();

                    if (frameHeight > 0 && bottomHeight2 > 0 && mapView != null && isLayoutIdle()) {
                        mapView.setBottomPadding(calculateBottomOffset());

                    }
                }
            });
        }
    }

    public static boolean isErrorHandledCallback(SelectCrewActivity selectCrewActivity, Throwable th) {
        return isErrorHandled(selectCrewActivity, th);
    }

    /**
     * Returns false while any of the views is still null, so padding and layout updates wait until
     * the views exist. statusView is not part of the null check here.
     */
    private boolean isLayoutIdle() {
        if (orderContentView == null || chatView == null || accelerationView == null || cancelView == null) {
            return false;
        }

        return !orderContentView.hasNonDetailEdit() && !orderContentView.isDetailEdit() && !orderContentView.isSuggestedEdit() && !orderContentView.isCrewGroupEdit() && !orderContentView.isRequirementsEdit()
                && !orderContentView.isCommentEdit() && !orderContentView.isPhoneEdit() && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
                && (statusView.getDisplayState() == null || !statusView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE)) && (accelerationView.getDisplayState() == null || !accelerationView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
                && (cancelView.getDisplayState() == null || !cancelView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE));
    }

    /**
     * Snapshots the current views and order state for the sheet animator. An exception while
     * filling in the fields is logged, and the partly filled object is still returned, so the
     * animation always receives parameters.
     */
    private AnimatedBlockView buildAnimationParams(MotionEvent event) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder order = orderProvider.getActiveOrder();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        AnimatedBlockView animatedBlockView = new AnimatedBlockView();
        try {
            animatedBlockView.rootLayout = this.rootLayout;

            animatedBlockView.topContainer = this.topContainer;

            animatedBlockView.bottomSheetLayout = this.bottomSheetLayout;
            animatedBlockView.bottomContainer = this.bottomContainer2;

            animatedBlockView.placeholderView = this.placeholderView;

            animatedBlockView.motionEvent = event;

            animatedBlockView.orderContentView = this.orderContentView;
            animatedBlockView.orderStatusView = this.crewInfoView;

            animatedBlockView.hasActiveOrder = order != null;

            // While an order is being processed the animation always treats the crew as not
            // selected, whatever the provider reports.
            if (isProcessing()) {
                animatedBlockView.crewSelected = false;
            } else {
                animatedBlockView.crewSelected = orderProvider.isOrderDriverAssigned() || (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null);
            }

            // The first visible panel is the one faded during the animation
            if (accelerationView != null && accelerationView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                animatedBlockView.alphaAnimatedView = accelerationView;
            } else if (cancelView != null && cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                animatedBlockView.alphaAnimatedView = cancelView;
            } else if (auctionView != null && auctionView.isAuctionActionAvailable()) {
                animatedBlockView.alphaAnimatedView = auctionView;
            } else if (orderContentView != null) {
                animatedBlockView.alphaAnimatedView = orderContentView.getViewToAlphaAnimation();
            }

            // The state is forced to "new" while processing. The real order state is passed only
            // before the initial load has finished; after that it stays null.
            String orderState = null;
            if (isProcessing()) {
                orderState = "new";
            } else if (!initialLoadDone && order != null) {
                orderState = order.getState();
            }
            animatedBlockView.orderState = orderState;

            animatedBlockView.bottomHeight = bottomHeight;

            animatedBlockView.pendingCount = pendingCount;

            animatedBlockView.bottomContainerHeight = ViewAnimUtils.measureHeight(bottomContainer2);

            boolean hasOrders = orderProvider.hasOrders();

            animatedBlockView.hasOrders = hasOrders;
            animatedBlockView.crewGroupEditing = orderContentView != null && orderContentView.isCrewGroupEdit();

            animatedBlockView.layoutLocked = isLayoutLocked();
            animatedBlockView.apiVersionOk = orderProvider.isApiVersionOk2();
            animatedBlockView.priorOrder = order != null && order.isPrior();
            animatedBlockView.screenSize = ScreenUtils.getScreenSize();
            animatedBlockView.screenHeight = minOrdersCount;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }

        return animatedBlockView;
    }

    // Auto search is offered once a new, unassigned, non-prior order has waited for the configured number of minutes
    private boolean needsAutoSearch() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        if (activeOrder != null && activeOrder.getAssignedCrew() != null) {
            return false;
        }

        if (activeOrder != null && activeOrder.isPrior()) {
            return false;
        }

        if (OrderProvider.getInstance().isOrderCanceled()) {
            return false;
        }

        int taxiStatus = OrderProvider.getInstance().getTaxiStatus();
        // getTaxiStatus is read as minutes and converted to milliseconds, e.g. 3 gives 3 * 1000 *
        // 60 = 180000 ms. A value of 0 turns auto search off.
        int delayMs = taxiStatus * 1000 * 60;

        if (delayMs == 0) {
            return false;
        }

        if (isAcceptingUpdates()) {
            return false;
        }

        long createdAt = OrderProvider.getInstance().getOrderTripTime();
        long now = System.currentTimeMillis();

        // The order becomes eligible only when now has reached createdAt + delayMs; before that
        // this returns false.
        return currentCrewState == OrderState.NEW && now >= createdAt + delayMs && OrderProvider.getInstance().isFlagNine() && !gpayEnabled && isOrderEnded();
    }

    private void showChat() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderProvider.getInstance().getSelectedCrew());
            chatView.reloadData();
        }
    }

    private void onTimeTick(Double hideTimerEnabled) {
        if (crewInfoView != null) {
            crewInfoView.resetCancelButton();
        }
        chooseOrderCostAction(hideTimerEnabled);
    }

    private void stopAuctionTimer() {
        finishWithCurrentOrders();
        cancelable = false;
    }

    private void onAuctionResult(boolean isAccepted) {
        // Disposes the auction subscription first, so no further auction events arrive after the
        // result has been handled.
        if (auctionDisposable != null) {
            auctionDisposable.f();
            auctionDisposable = null;
        }

        scheduleCompletionCheck();

        // The accepted crew is copied into the active order before the UI is switched, so the
        // status views read the assigned crew.
        CrewInfo crew = auctionView.getAcceptedCrew();
        if (crew != null) {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            if (order != null) {
                order.setStage("crew_assigned");
                order.setAssignedCrew(crew);
            }
        }

        if (isAccepted) {
            // The state is set before the views are refreshed, because updateByOrderState and the
            // crew animation depend on it.
            setOrderStatus(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateByOrderState();

            if (orderContentView != null) {
                orderContentView.setOrderState(AutoSearchStep.UPDATING_CREATED_ORDER_STATE);
            }

            hideOrderViews2();
            showCrewWithAnimation(null);
        } else {
            new ConfirmDialog.Builder(this)
                    .title(R.string.dialog_alert_title)
                    .message(R.string.auction_fail_dialog_msg)
                    .positiveButton(R.string.app_error_dialog_btn, null)
                    .cancelable(true)
                    .show(ConfirmDialog.Builder.defaultStyle());
        }
    }

    private void trackAccelerateClick() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_accelerate_btn_click", bundle);
    }

    private void showCreateOrderError() {
        new ConfirmDialog.Builder(this)
                .title(R.string.available_crews_status_create_order_error_title)
                .message(R.string.available_crews_status_create_order_error_message)
                .positiveButton(R.string.app_ok, null)
                .onCancel(this::exitCrewSelection)
                .cancelable(true)
                .show(ConfirmDialog.Builder.defaultStyle());
    }
}
