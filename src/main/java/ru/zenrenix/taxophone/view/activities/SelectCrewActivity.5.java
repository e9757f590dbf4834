package ru.zenrenix.taxophone.view.activities;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.crew.RoadEventsManager;

import app.map.model.AutoSearchStep;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import model.OrderState;
import app.map.model.SheetState;

import com.google.android.material.snackbar.Snackbar;

import app.order.OrderProvider;
import reactive.CostResult;
import reactive.DelayedObservable;
import reactive.FlowableSource;
import reactive.RxSingle;
import disposables.CompositeDisposable;
import disposables.Disposable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.CrewRedirectInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderInternalException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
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
import dialogs.RoadEventDialog;
import dialogs.CostChangedDialog;
import dialogs.AccelerationDialog;
import dialogs.AttributeErrorDialog;

import alerts.BaseDialogFragment;
import alerts.ConfirmDialog;

import gestures.PaymentFlow;

import drag.DragListener;
import analytics.AnalyticsManager;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import app.cancel.CancelReasonsRepository;
import app.logging.Logger2;
import screens.ScreenIds;
import rx.Publisher;
import formatting.CostFormatter;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener, OrderAccelerationsView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener, AddressSelectListener.SelectionListener, ChatView.ChatViewListener, MapChatView.MapChatListener, DragListener, AuctionDriversView.AuctionListener, AuctionAmountView.AuctionAmountListener, ContainerAnimator.Listener, AccelerationDialog.AccelerationDialogListener {
    private static final String dialogTag = ConfirmDialog.AlertDialogBuilder.defaultTag();
    private View placeholderView;
    private float startTranslationY;
    private float lastTouchY;
    private boolean dragStarted;
    private boolean pinShown;
    private boolean expandedFlag;
    private View alertContainer;
    private TextView alertTitle;
    private boolean isAwaitingCrew;
    private TextView alertMessage;
    private TextView alertButton;
    private Snackbar errorSnackbar;
    private Snackbar infoSnackbar;
    private boolean alertShown;
    private boolean alertShown2;
    private Disposable auctionDisposable;
    private boolean doneButtonClicked;
    private boolean availabilityPending;
    private MapLayer markersDisplayingType;
    private ContainerAnimator animationCoordinator;
    private ConstraintLayout rootLayout;
    private Handler delayHandler;
    private ViewGroup topContainer;
    private InterceptableFrameLayout bottomSheetLayout;
    private ViewGroup bottomContainer2;
    OrderContentView orderContentView;
    private CrewButtonsView crewListView;
    private OrderStatusView crewInfoView;
    private OrderAccelerationsView accelerationView;
    private CancelReasonsView cancelView;
    private ChatView chatView;
    private String crewTitle;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;
    private PaymentFlow.Direction cancelListener;
    private PaymentFlow callbackHandler;
    private boolean expandInProgress;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomSheetDragAnimator animationHelper;
    private final CompositeDisposable cardSubscriptions = new CompositeDisposable();
    private boolean autoCenterMap = true;
    private boolean isAnimating = false;
    private boolean downSwipeAllowed = false;

    /**
     * Shown only while an order is in progress.
     */
    private void warnIfCurrentOrderActive() {
        if (hasCurrentOrder()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    /**
     * Static bridges like the ones below let a reactive callback reach the activity instance
     * without capturing it.
     */
    public static void paymentErrorHandler(SelectCrewActivity selectCrewActivity, Throwable throwable) {
        selectCrewActivity.paymentErrorHandler_(throwable);
    }

    public static void crewsLoadedHandler(SelectCrewActivity selectCrewActivity, List markerDescriptors) {
        selectCrewActivity.crewsLoadedHandler_(markerDescriptors);
    }

    public static void roadEventsHandler(SelectCrewActivity selectCrewActivity, List roadEvents) {
        selectCrewActivity.onRoadEventsUpdated(roadEvents);
    }

    public static void preliminaryInfoHandler(SelectCrewActivity selectCrewActivity, OrderPreliminaryInfo preliminaryInfo) {
        selectCrewActivity.preliminaryInfoHandler_(preliminaryInfo);
    }

    /**
     * With Sber as the only payment system and no Google Pay transaction, this completes only
     * after the payment single produces a value, which is then ignored. In every other case it
     * completes at once.
     */
    private DelayedObservable resolvePaymentSource() {
        PaymentController paymentController = PaymentController.getInstance();
        PaymentOptions paymentOptions = paymentController.getPaymentOptions();
        GpayTransaction transaction = paymentOptions != null ? paymentOptions.getGPayTransaction() : null;
        if (paymentController.isSberPaymentSystemOnly() && transaction == null) {
            return paymentController.getPaymentSingle().ignoreValue();
        }
        return DelayedObservable.empty();
    }

    private int getCrewCount() {
        return sumPanelHeights();
    }

    private boolean onBlackBackgroundTouch(View view, MotionEvent motionEvent) {
        this.animationCoordinator.handleTouch(mainMenuView, this.auctionView.getBlackBackground(), motionEvent);
        return false;
    }

    /**
     * The auction view is made fully visible again and the order content returns to the status
     * state, with edits and crews hidden.
     */
    private void resetOrderViews() {
        if (this.auctionView != null) {
            this.auctionView.setVisibility(View.VISIBLE);
            this.auctionView.setAlpha(1F);
        }
        if (this.orderContentView != null) {
            this.orderContentView.clearEdit();
            this.orderContentView.setAnimatingContainerState(SheetState.STATUS);
            this.orderContentView.hideEditAndCrews();
            this.orderContentView.updateStateVisibility();
        }
    }

    private void reportOrderError(Throwable throwable) {
        showCannotCancelDialog2();
        Logger2.getInstance().logException(throwable);
    }

    private static void onOrderIdChanged(Long orderId) {
        // The emitted value is deliberately ignored.
    }

    private void logMovingToSourceAnalytics() {
        Bundle b = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_status_moving_to_source_address", b);
    }

    /**
     * The success snackbar appears only for the order owner. Any open confirm dialog is dismissed
     * first so it does not cover the snackbar.
     */
    private void showHoldSuccessSnackbar() {
        dismissDialogs();

        if (!isOrderOwner()) {
            return;
        }

        errorSnackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
        errorSnackbar.setAction(R.string.app_error_dialog_btn, this::dismissFirstSnackbar);
        View snackbarView = errorSnackbar.I();
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        // Up to 7 lines are allowed so the longer hold message is not cut off.
        textView.setMaxLines(7);
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        errorSnackbar.t0(ContextCompat.getColor(this, R.color.white));
        ViewGroup.LayoutParams layoutParams = snackbarView.getLayoutParams();
        // The cast assumes the snackbar's parent is a FrameLayout; gravity TOP moves it to the top
        // of the screen.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        params.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(params);
        errorSnackbar.Z();
    }

    private CostResult getPreliminaryOrderSource(DeviceInfo deviceInfo) {
        return getPreliminaryOrderInfo();
    }

    private void onAwaitingDeparture() {
        setOrderStatus(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        updateByOrderState();
    }

    private static void reportErrorStatic(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * Needs all four views. Without an available auction action, the sheet collapses to the crew
     * state unless it is already collapsed. With one, it expands to the auction unless it is
     * already maximized.
     */
    private void updateOrderPanelState() {
        if (orderContentView == null || auctionView == null || placeholderView == null || crewInfoView == null) {
            return;
        }
        if (this.orderContentView.getAnimatingState() != SheetState.COLLAPSED && !auctionView.isAuctionActionAvailable()) {
            this.animateThen(this::resetCrewState);
        } else if (auctionView.isAuctionActionAvailable() && this.orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            // The minimum height is restored before the expand animation measures the crew info
            // view.
            crewInfoView.setMinHeightFromResources();
            this.animateAuctionExpand(buildAnimationParams(null), this::resetPinState);
        }
    }

    private void logScreenOpened() {
        AnalyticsManager.getInstance().setCurrentScreen(this, ScreenIds.selectCrew, getClass(), new Bundle());
    }

    private void showUpdateOrderError() {
        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.update_order_error_message)
                .setNegativeButton(R.string.app_ok, null)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultTag());
    }

    private void dismissDialogs() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), dialogTag);
    }

    /**
     * Unread messages are counted only when chat is usable. The chat view's count comes first. The
     * provider's count is used only when that is zero and the update did not come from the crew.
     */
    private int getUnreadMessageCount(boolean addedByCrew) {
        int unreadCount = 0;
        if (OrderProvider.getInstance().canUseChat()) {
            if (chatView != null) {
                unreadCount = chatView.getUnreadCount();
            }

            if (unreadCount == 0 && !addedByCrew) {
                unreadCount = OrderProvider.getInstance().getUnreadMessagesCount2();
            }
        }

        return unreadCount;
    }

    /**
     * Touch handler for the chat-enabled layout that decides whether a gesture drives the bottom
     * sheet or goes through to the content container. It always returns false, so the touch is
     * never reported as consumed here.
     */
    private boolean onSwipeTouchDispatch(View view, MotionEvent motionEvent) {
        if (isChatAvailable() && motionEvent != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down position is stored so that the up event can tell a tap from a drag
                    // by comparing against it.
                    lastTouchY = motionEvent.getRawY();
                    startTranslationY = motionEvent.getRawX();
                    dispatchTouchToMainContainer(motionEvent);
                    dispatchTouchToContainer(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchToMainContainer(motionEvent);
                    // The container receives the release only if a move was already forwarded to
                    // it (pinShown) or the finger stayed near where it went down. This keeps a
                    // drag that was handled as a sheet gesture from also arriving as a click.
                    if (pinShown || isNearTouchStart(motionEvent.getRawY(), motionEvent.getRawX())) {
                        dispatchTouchToContainer(motionEvent);
                    }
                    // All per-gesture state is reset, with -1 meaning no touch in progress, so the
                    // next ACTION_DOWN starts from scratch.
                    cancelListener = PaymentFlow.Direction.NOT_DETECTED;
                    pinShown = false;
                    lastTouchY = -1;
                    startTranslationY = -1;
                    dragStarted = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While the crew list is not loading, moves are not forwarded to the container
                    // at all.
                    if (!isCrewListLoading()) {
                        break;
                    }
                    if (isSheetMoving()) {
                        // When the sheet can still expand or its panel overflows, the move goes to
                        // the main container instead. Once a drag has started, later moves are not
                        // re-sent there.
                        if (isSheetExpandable(false) || isPanelOverflowing(false)) {
                            if (!dragStarted) {
                                dispatchTouchToMainContainer(motionEvent);
                            }
                            break;
                        }
                        // The drag is taken over only in a direction that is currently allowed.
                        if (cancelListener == PaymentFlow.Direction.UP && isAnimating || (cancelListener == PaymentFlow.Direction.DOWN && downSwipeAllowed)) {
                            dragStarted = true;
                        } else {
                            break;
                        }
                    }

                    // Reached when the sheet is not moving, or when a drag was accepted above.
                    // pinShown then tells the up event that the container already saw this
                    // gesture.
                    dispatchTouchToContainer(motionEvent);
                    pinShown = true;
                    break;
            }

            // The payment-flow gesture detector sees every event of a chat-enabled gesture,
            // whichever branch handled it.
            callbackHandler.onTouchEvent(motionEvent);
        } else if (motionEvent != null) {
            // Without chat, every event goes straight to the container with no drag logic.
            dispatchTouchToContainer(motionEvent);
        }

        return false;
    }

    private void ensureNoOrderCost(OrderPreliminaryInfo preliminaryInfo) throws OrderInternalException.CostException {
        // Any positive cost change aborts with CostException. The preliminaryInfo argument is not
        // read.
        if (getCostChange() > 0) throw new OrderInternalException.CostException();
    }

    /**
     * The pending subscription is cancelled before the order id and state are cleared, so a late
     * emission cannot refer to a cleared order.
     */
    private void resetAllCrewState() {
        cancelPendingSubscription();
        clearCreatedOrderId();
        resetOrderState();
    }

    /**
     * A non-empty message is read as an integer error code, and only code 104 stops retrying. With
     * no message, the fatal-error check decides instead.
     */
    private boolean shouldRetryOnError(Throwable throwable) {
        return throwable.getMessage() != null && !throwable.getMessage().isEmpty()
                ? Integer.parseInt(throwable.getMessage()) != 104
                : !isFatalError(throwable);
    }

    /**
     * A last-updated value of -1 means there is no road event. A dialog opens for each cached
     * event whose id matches, so duplicate ids would open several.
     */
    private void showRoadEventDialog(MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null && markerDescriptor.getLastUpdated() != -1) {
            List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getCachedTypes();
            if (!roadEvents.isEmpty()) {
                for (RoadEvent newRoadEvent : roadEvents) {
                    if (newRoadEvent != null && newRoadEvent.getId() == markerDescriptor.getLastUpdated()) {
                        RoadEventDialog roadEventDialog = new RoadEventDialog();
                        roadEventDialog.setRoadEvent(newRoadEvent);
                        roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void logCrewSelectOnMap() {
        Bundle b = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_crew_select_on_map", b);
    }

    private void showCostConfirmationDialog(final OrderState orderState_) {
        // The fee is shown in the message. "No" returns to arrival selection, and "Yes" continues
        // with the captured state.
        double fee = CancelReasonsRepository.getInstance().getCancelFee();

        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessageText(CostFormatter.format(fee))
                .setNegativeButton(R.string.app_no, this::enterArrivalSelection)
                .setPositiveButton(R.string.app_yes, () -> onStateChanged(orderState_))
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultTag());

        logPenaltyDialogShown();
    }

    /**
     * The card subscriptions are disposed at most once. A disposed CompositeDisposable also
     * disposes anything added to it later.
     */
    private void dismissSnackbars() {
        dismissDialogs();

        if (!cardSubscriptions.isDisposed()) {
            cardSubscriptions.dispose();
        }
        if (errorSnackbar != null) {
            errorSnackbar.y();
        }
        if (infoSnackbar != null) {
            infoSnackbar.y();
        }
    }

    public static CostResult preliminaryOrderSourceHandler(SelectCrewActivity selectCrewActivity, DeviceInfo deviceInfo) {
        return selectCrewActivity.getPreliminaryOrderSource(deviceInfo);
    }

    public static void crewInfoErrorHandler(OrderStatusView.Callback callback, Throwable throwable) {
        notifyCrewInfoError(callback, throwable);
    }

    public static CostResult crewSelectionHandler(SelectCrewActivity selectCrewActivity, PaymentController paymentController, OrderForCreatingResponse orderForCreatingResponse) {
        return selectCrewActivity.createCrewSelectionObservable(paymentController, orderForCreatingResponse);
    }

    public static void cardPaymentHandler(SelectCrewActivity selectCrewActivity, CardPayment cardPayment) {
        selectCrewActivity.handleCardPayment(cardPayment);
    }

    /**
     * Every cached payment entry for the active order is cleared. Without an active order nothing
     * happens.
     */
    private void clearOrderData() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentController.getInstance().clearCachedBonus(activeOrder.getOrderId());
            PaymentController.getInstance().clearCachedOrder(activeOrder.getOrderId());
            PaymentController.getInstance().clearCachedOrderValue(activeOrder.getOrderId());
        }
    }

    private boolean onBlackBackgroundDrag(View view, MotionEvent motionEvent) {
        animationCoordinator.handleTouch(mainMenuView, auctionView.getBlackBackground(), motionEvent);
        return false;
    }

    /**
     * Sets the top container's height to the corner radius and marks the screen as awaiting a
     * crew, which stops overlay taps from acting.
     */
    private void roundMainScreenCorners() {
        int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        ViewAnimUtils.setHeight(topContainer, radius);
        isAwaitingCrew = true;
    }

    private void resetOrderFlowAndRefresh() {
        crewInfoView.resetActions();
        completeOrderAndExit();
    }

    private static boolean isRetryableError(SelectCrewActivity selectCrewActivity, Throwable throwable) {
        return selectCrewActivity.isFatalError(throwable);
    }

    private void logOrderCancelled() {
        // Cancellation is logged only when a non-empty crew title exists to use as the order
        // state.
        if (this.crewTitle != null && !this.crewTitle.isEmpty()) {
            Bundle b = new Bundle();
            b.putString("order_state", this.crewTitle);

            AnalyticsManager.getInstance().trackCustomEvent("on_order_cancel", b);
            AnalyticsManager.getInstance().trackReferralOpened();
        }
    }

    /**
     * Any positive cancel fee asks for confirmation first. With no fee, the order is cancelled
     * directly if the repository allows it, and otherwise the cancel dialog is shown.
     */
    private void chooseOrderCostAction(double cost) {
        if (cost > 0) {
            showCostConfirmationDialog(resolveCancelReason());
        } else if (CancelReasonsRepository.getInstance().canCancelCurrentOrder()) {
            showCancelState(resolveCancelReason());
        } else {
            showCancelOrderDialog(resolveCancelReason());
        }
    }

    public static boolean preliminaryCostHandler(SelectCrewActivity selectCrewActivity, OrderPreliminaryInfo preliminaryInfo) {
        return selectCrewActivity.checkPreliminaryCost(preliminaryInfo);
    }

    public static void auctionResultHandler(SelectCrewActivity selectCrewActivity, boolean hasBids) {
        selectCrewActivity.onAuctionResult(hasBids);
    }

    /**
     * A pending crew request is cleared first. The crew list itself is cleared only when nothing
     * was pending.
     */
    private void toggleTrackingMode() {
        if (CrewsManager.getInstance().hasPendingRequest()) {
            CrewsManager.getInstance().clearPending();
        } else {
            CrewsManager.getInstance().clearCrews();
        }
    }

    /**
     * Preliminary info is requested only when acceleration is possible. Otherwise an empty
     * OrderPreliminaryInfo is returned, so callers still get a value.
     */
    private RxSingle getPreliminaryOrderInfo() {
        return canAccelerate() ? OrderProvider.getInstance().requestPreliminaryInfo() : RxSingle.just(new OrderPreliminaryInfo());
    }

    private void resetOrderContentIfNoOrder() {
        if (OrderProvider.getInstance().getActiveOrder() == null && orderContentView != null) {
            orderContentView.showOpenListInfo();
        }
    }

    private void refreshMainMenu() {
        mainMenuView.dismissEditor();
    }

    private void resetOrderFlowAfterCancel() {
        crewInfoView.hideAllActions();
        completeOrderAndExit();
    }

    private Publisher withOrderTimeout(FlowableSource source) {
        // Errors pass through only while handleSubscribeError accepts them, and each one is
        // delayed by 3000 ms, so a retry happens at most once every 3 seconds.
        return source.takeWhile(throwable -> handleSubscribeError(this, (Throwable) throwable)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Handles the server reply to order creation. The branch order matters: success, then
     * insufficient funds, then the remaining errors, and last the crew-unavailable /
     * crew-not-found case.
     */
    private void handleOrderCreationResponse(OrderForCreatingResponse orderForCreatingResponse) {
        // Submit is re-enabled and the pending flag cleared before any branch runs, so the user
        // can retry whatever the outcome.
        enableSubmit();
        availabilityPending = false;
        if (orderForCreatingResponse.isOrderSuccessfullyCreated()) {
            OrderProvider.getInstance().setCrewUnavailable(false);
            setOrderStatus(OrderState.CREW_AVAILABLE);
            updateByOrderState();
        } else if (orderForCreatingResponse.isInsufficientFunds()) {
            hideDriverViews();
            hideOrderViews();
            showInsufficientFundsDialog(false, canRefillByBankCard(), false, createFundsListener());
        } else if (!orderForCreatingResponse.isCrewUnavailable() && !orderForCreatingResponse.isCrewWithIdNotFound()) {
            if (orderForCreatingResponse.isNegativeBalance()) {
                showInsufficientFundsDialog(true, canRefillByBankCard(), false, createFundsListener());
            } else if (orderForCreatingResponse.isAttemptToCreateWithInsufficientData()) {
                showCreateOrderError2();
            } else if (orderForCreatingResponse.isRouteSuggest()) {
                handleOrderCreating(orderForCreatingResponse);
            } else if (orderForCreatingResponse.isIncorrectAttrValue()) {
                // The response is stored on the provider before the dialog opens, because the
                // dialog's redirect info is read back from it.
                OrderProvider.getInstance().setCreatingResponse(orderForCreatingResponse);
                CrewRedirectInfo state = OrderProvider.getInstance().getOrderDialog();
                // A redirect is offered only when redirect info exists and allows it.
                showAttributeErrorDialog(orderForCreatingResponse.getIncorrectAttrMessage(), (state != null && state.canRedirect()), false, new AttributeErrorDialog.Listener() {
                    @Override
                    public void onExit() {
                        // On exit the selected crew is cleared and the bus selection is reset
                        // before returning to MainActivity. This activity then finishes so it does
                        // not stay on the back stack.
                        OrderProvider.getInstance().setSelectedCrew(null);
                        completePendingOrderCallback();
                        if (CrewTypesCache.getInstance().isBusesSelected()) {
                            CrewTypesCache.getInstance().setCacheEnabled(false);
                            CrewTypesCache.getInstance().updateSelection();
                        }
                        MainActivity.open(SelectCrewActivity.this);
                        SelectCrewActivity.this.finish();
                    }

                    @Override
                    public void onRedirect() {
                        OrderProvider.getInstance().setNeedCustomValidate(false);
                        onOrderRedirect(state);
                    }

                    @Override
                    public void onError(int errorCode) {
                        SelectCrewActivity.this.onError(errorCode);
                    }
                });
            } else {
                showCreateOrderError();
            }
        } else {
            // The crew subscription is cancelled before the unavailable state is set, so later
            // crew updates cannot overwrite it.
            cancelCrewSubscription();
            OrderProvider.getInstance().setCrewUnavailable(true);
            orderContentView.setOrderState(AutoSearchStep.SELECTING_AVAILABLE_CREW);
            setOrderStatus(OrderState.CREW_UNAVAILABLE);
            updateByOrderState();
        }
    }

    private void logOrderEditOpened() {
        Bundle b = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_order_edit_open", b);
    }

    /**
     * Both dialog outcomes dispose the countdown first, so it cannot fire the decline callback
     * after the user has answered.
     */
    private void showOrderCostChangedDialog() {
        DialogFragment dialog = new CostChangedDialog(getSelectedCost(), new CostChangedDialog.Listener() {
            @Override
            public void onCancelled() {
                if (costCountdown != null) {
                    costCountdown.dispose();
                    costCountdown = null;
                }
                onCostChangeDeclined();
            }

            @Override
            public void onConfirmed() {
                if (costCountdown != null) {
                    costCountdown.dispose();
                    costCountdown = null;
                }

                // The confirmed cost is remembered as the new baseline before the order is
                // resubmitted with a pre-cost request.
                previousCost = getSelectedCost();

                OrderProvider.getInstance().setPreCostRequested(true);
                submitOrder();
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");

        // The countdown starts after the dialog is shown and declines the change if the user does
        // not answer in time.
        startCountdown(dialog, this::onCostChangeDeclined);
    }

    public static void throwableLogHandler(Throwable throwable) {
        logThrowable(throwable);
    }

    /**
     * The order id is turned into a string because the card cache is keyed by string.
     */
    private void clearCreatedOrderSession() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentController.getInstance().removeCardFromCache(String.valueOf(activeOrder.getOrderId()));
            PaymentController.getInstance().setDeviceInfoField(null);
        }
    }

    private PropertyAnimation.EndListener createDeferredCallback(Runnable runnable) {
        return () -> showFundsFillingAction(runnable);
    }

    /**
     * Tapping the overlay closes whatever is open on top, in a fixed priority: acceleration panel,
     * cancel reasons, assignable crew selection, a non-detail edit, crew status, then plain
     * content. Only the first match acts.
     */
    private boolean onOverlayTouch2(View view, MotionEvent motionEvent) {
        // The whole overlay ignores touches while isAwaitingCrew is set; roundMainScreenCorners
        // sets that flag.
        if (motionEvent != null && !isAwaitingCrew) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (accelerationView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE)) {
                        onAcceptRequested();
                    } else if (cancelView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE)) {
                        onViewClosed(false);
                    } else if (orderContentView.hasSelectedCrew() && orderContentView.isCrewAssignable()) {
                        animateCrewSelectionStart(buildAnimationParams(null), null);
                    } else if (orderContentView.hasNonDetailEdit()) {
                        doneButtonClicked = false;
                        orderContentView.setDoneButtonClicked(false);
                        orderContentView.finishCurrentEdit();
                    } else if (orderContentView.hasSelectedCrew()) {
                        animateStatusTransition(buildAnimationParams(null), null);
                    } else {
                        animateThen(this::resetOrderContentIfNoOrder);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing the touch is turned into a click on the placeholder view, which
                    // runs its click handling.
                    placeholderView.performClick();
            }
        }

        return false;
    }

    private static CostResult onOrderStatusTap(String type, GpayTransaction transaction) {
        return PaymentController.getInstance().getDeviceInfoAsync(type);
    }

    private void reportOrderFailure(Throwable throwable) {
        showCannotCancelDialog2();
        Logger2.getInstance().logException(throwable);
    }

    private void onRoadEventsUpdated(List roadEvents) {
        refreshOnResume2();
    }

    private void onOrderRedirect(CrewRedirectInfo state) {
        // A redirect without info, or without a crew in it, cancels the order. Otherwise the
        // redirect crew becomes the selected crew and the order is submitted again with loading
        // shown.
        if (state != null && state.getCrew() == null || state == null || state.getCrew() == null) {
            crewListView.cancelOrder();
        } else {
            CrewsManager.getInstance().setLoading(true);
            OrderProvider.getInstance().setSelectedCrew(state.getCrew());
            orderContentView.applySelectedCrew();
            submitOrder();
        }
    }

    private void logPenaltyDialogShown() {
        Bundle b = new Bundle();

        AnalyticsManager.getInstance().trackCustomEvent("on_penalty_dialog_show", b);
    }

    /**
     * The queue alert is shown at most once, and only while the view is not expanded and the order
     * is unpaid. Showing it also finishes the active order on the provider.
     */
    private void showOrderInQueueAlert() {
        if (!expandedFlag && !alertShown && !OrderProvider.getInstance().isOrderPaid()) {
            alertTitle.setText(R.string.dialog_alert_title);
            alertMessage.setText(R.string.order_in_queue_snackbar_msg);
            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(this::onBottomButtonClick);
            alertButton.setTextColor(ContextCompat.getColor(this, R.color.accent));
            if (!alertShown) {
                alertShown = true;
                ViewTransitions.fadeVisibility(alertContainer, true, null);
                ViewTransitions.fadeVisibility(alertTitle, true, null);
                ViewTransitions.fadeVisibility(alertMessage, true, null);
                ViewTransitions.fadeVisibility(alertButton, true, null);
                OrderProvider.getInstance().finishActiveOrder();
            }
        }
    }

    public static void crewSearchResultHandler(SelectCrewActivity selectCrewActivity, Boolean success) {
        selectCrewActivity.onCrewSearchResult(success);
    }

    public static void cardPaymentCallbackHandler(CardPayment cardPayment) {
        onCardPayment(cardPayment);
    }

    public static boolean shouldRetryHandler(SelectCrewActivity selectCrewActivity, Throwable throwable) {
        return shouldRetry(selectCrewActivity, throwable);
    }

    public static Publisher subscriptionHandler(SelectCrewActivity selectCrewActivity, OrderProvider orderProvider, Long orderId) {
        return selectCrewActivity.subscribeWithErrorHandling(orderProvider, orderId);
    }

    /**
     * Clears only the bonus flag and card value, leaving the other cached order payment data in
     * place.
     */
    private void clearOrderDataPartial() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentController.getInstance().clearBonusFlag(activeOrder.getOrderId());
            PaymentController.getInstance().clearCardValue(activeOrder.getOrderId());
        }
    }

    private PropertyAnimation.EndListener createDeferredActionCallback(Runnable runnable) {
        return () -> setupFooterAction(runnable);
    }

    /**
     * Touch handler that drives the bottom-sheet drag animation. It always returns true, so the
     * touch counts as consumed even when chat is unavailable.
     */
    private boolean onSwipeTouch(View view, MotionEvent motionEvent) {
        if (isChatAvailable() && motionEvent != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    autoCenterMap = true;
                    animationHelper.onTouch(buildAnimationParams(motionEvent), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The drag is prepared only once, on the first move of a gesture.
                    // expandInProgress is cleared again on up or cancel.
                    if (!expandInProgress) {
                        expandInProgress = true;
                        prepareForDrag(orderContentView);
                    }
                    // After the initial down event, moves are passed to the animator only while
                    // the sheet can expand or overflows.
                    if (autoCenterMap && (isSheetExpandable(true) || isPanelOverflowing(true))) {
                        animationHelper.onTouch(buildAnimationParams(motionEvent), this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    autoCenterMap = true;
                    expandInProgress = false;
                    // Up and cancel are handled the same way: the drag is finished on the sheet
                    // layout before the final event is sent to the animator, so it settles from
                    // the last position.
                    animationHelper.finishDrag(bottomSheetLayout);
                    animationHelper.onTouch(buildAnimationParams(motionEvent), this);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    autoCenterMap = true;
                    expandInProgress = false;
                    animationHelper.finishDrag(bottomSheetLayout);
                    animationHelper.onTouch(buildAnimationParams(motionEvent), this);
                    break;
            }

            callbackHandler.onTouchEvent(motionEvent);
        }

        return true;
    }

    public static Publisher retryPublisherHandler(SelectCrewActivity context, FlowableSource source) {
        return context.createRetryPublisher(source);
    }

    public static void crewFilterHandler(SelectCrewActivity context, Boolean hasData) {
        context.resetCrewFilter(hasData);
    }

    public static CostResult deviceInfoSingleHandler(SelectCrewActivity activity, DeviceInfo deviceInfo) {
        return activity.createDeviceInfoSingle(deviceInfo);
    }
}
