package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import alerts.BaseDialogFragment;
import alerts.ConfirmDialog;

import analytics.AnalyticsManager;

import blocks.AnimatedBlockView;

import checkout.PaymentFlow;

import app.crews.CrewsManager;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.CardAuthDialog;

import drag.DragListener;

import flow.OrderFlowState;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.logging.Logger2;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import app.requirements.RequirementsRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import sequencing.AnimationSequencer;

import app.map.model.MapLayer;
import app.map.model.OrderState;
import app.map.model.SheetState;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
    OrderStatusView.OrderStatusListener, OrderAccelerationsView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener, AddressSelectListener.Callback, ChatView.ChatViewListener, MapChatView.MapChatListener, DragListener,
    AuctionDriversView.AuctionListener,
        AuctionAmountView.AuctionAmountListener, ContainerAnimator.Listener, AccelerationDialog.AccelerationDialogListener {

    /**
     * Held weakly so a caller's listener is not kept alive by this static field after it goes
     * away; start and startWithSecondary overwrite it on every launch.
     */
    private static WeakReference activityListener;
    /**
     * Only startWithSecondary sets this, and start leaves it untouched, so a later plain start
     * keeps whatever secondary listener an earlier launch stored.
     */
    private static WeakReference secondaryActivityListener;
    /**
     * Reset to false on every launch through start or startWithSecondary, so each new screen plays
     * its animation unless something sets the flag again before it runs.
     */
    private static boolean skipAnimation;
    /**
     * Collects the subscriptions made here, such as the auction request and the order refresh, so
     * they can be disposed of together.
     */
    private final j8.a_2 disposables7 = new j8.a_2();
    private TextView balanceView;
    private ProgressBar fundsFillingProgress;
    private FooterButtonView footerButton;
    private View alertContainer;
    private TextView alertTitle;
    private TextView alertMessage;
    private TextView alertButton;
    private View chatOverlay;
    private InterceptableFrameLayout bottomSheetLayout;
    private MapViewTouchableLayer touchableMapLayer;
    private ViewGroup bottomContainer2;
    private ViewGroup bottomContainer;
    OrderContentView orderContentView;
    private OrderStatusView crewInfoView;
    private OrderAccelerationsView accelerationView;
    private ChatView chatView;
    private MapChatView availableCrewsView;
    private AuctionDriversView auctionView;
    private CancelReasonsView cancelView;
    private AuctionAmountView mainMenuView;
    private View placeholderView;
    private View badgeView;
    private PaymentFlow.Listener cancelListener;
    private ConstraintLayout rootLayout;
    private ViewGroup topContainer;
    private ComplexAnimatorController animatorController;
    private AnimationSequencer animationSequencer;
    private BottomSheetDragAnimator animationHelper;
    private Handler animationHandler;
    private Runnable delayTask;
    /**
     * Compared with previousCrewState by equals in onCrewsUpdated, so this must be non-null before
     * that method runs or the comparison throws.
     */
    private OrderState currentCrewState;
    private OrderState previousCrewState;
    private OrderFlowState orderMode;
    private MapLayer markersDisplayingType;
    private boolean isCrewsRequested;
    private boolean isLocationRequested;
    private boolean alertShown;
    /**
     * hideTimedAlert resets this to false only when a delayed hide task is still pending; if the
     * handler or task is already null, the flag stays true.
     */
    private boolean alertShown2;
    private boolean isCrewListLoading;
    private boolean initialLoadDone;
    /**
     * The penalty alert is shown at most once per true to false cycle of this flag; it is set here
     * before the views fade in, and it also gates hidePenaltyViews.
     */
    private boolean availabilityPending;
    private boolean isAwaitingExpand;
    private boolean expandedFlag;
    private boolean crewSelectionStarted;
    private boolean activityPaused;
    private boolean drawerClosed;
    private boolean crewAssignmentHandled;
    private boolean crewAssigned;
    private boolean crewSelectionChanged;
    private boolean orderRequestInProgress;
    private j8.b_2 auctionDisposable;

    /**
     * Shows nothing while the activity is paused, because committing a fragment transaction after
     * state is saved is not allowed by the fragment manager.
     */
    private void showOrderDialog() {
        if (!this.activityPaused) {
            BaseDialogFragment.showDialog(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    /**
     * The driver is removed from the auction list only when the request succeeded;
     * onAuctionFinished runs in both cases. bool is unboxed, so a null value throws.
     */
    private void handleAuctionResponse(AuctionRequestParam auctionRequestParam, Boolean bool) {
        if (bool.booleanValue()) {
            this.auctionView.removeDriver(auctionRequestParam.crewId);
        }
        onAuctionFinished(bool.booleanValue());
    }

    /**
     * The preliminary info argument is ignored; the load always starts from the provider's first
     * order and subscribes on the io scheduler.
     */
    private static g8.v_2 loadOrderOnIo(OrderPreliminaryInfo orderPreliminaryInfo) {
        return OrderProvider.getInstance().loadOrderFirst().C(f9.a_2.b());
    }

    private void handleFinishOrderError(Throwable th) {
        Logger2.getInstance().logException(th);
        if (isActivityVisible()) {
            showSnackbar(this.rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    /**
     * The tick is ignored, so every poll re-requests the whole order flow; errors are routed to
     * handleOrderFlowError before switching schedulers.
     */
    private kb.a_2 pollOrderFlow(OrderProvider orderProvider, Long tick) {
        return orderProvider.getOrderFlow().h0(error -> handleOrderFlowError(this, (Throwable) error)).q0(f9.a_2.b());
    }

    private void logSelectCrewScreenOpen() {
        AnalyticsManager.getInstance().trackCustomEvent("on_select_crew_screen_open", new Bundle());
    }

    /**
     * Shown only for the order owner with no dialog open and the sheet not expanded. It finishes
     * the active order at once and hides itself after 10000 ms, which is 10 seconds.
     */
    private void showPenaltySnackbar() {
        // isCrewsRequested is tested both here and again below, so the inner check can never be
        // false as the code stands; the outer condition decides.
        if (isOrderOwner() && !isAnyDialogVisible() && !this.expandedFlag && !this.isCrewsRequested && !OrderProvider.getInstance().isOrderUpdated()) {
            this.alertTitle.setText(R.string.dialog_alert_title);
            this.alertMessage.setText(R.string.penalty_snackbar_msg);
            this.alertButton.setText(R.string.app_error_dialog_btn);
            this.alertButton.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
            this.alertButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    SelectCrewActivity selectCrewActivity = SelectCrewActivity.this;
                    selectCrewActivity.onAlertRetryClick(view);
                }
            });
            // Setting the flag before fading in keeps a repeated call from finishing the order
            // twice or from scheduling a second hide task.
            if (!this.isCrewsRequested) {
                this.isCrewsRequested = true;
                ViewTransitions.fadeVisibility(this.alertContainer, true, null);
                ViewTransitions.fadeVisibility(this.alertTitle, true, null);
                ViewTransitions.fadeVisibility(this.alertMessage, true, null);
                ViewTransitions.fadeVisibility(this.alertButton, true, null);
                OrderProvider.getInstance().finishActiveOrder();
                // A new handler replaces any earlier one, and only this task is kept in delayTask,
                // so a later removeCallbacks cancels just this task.
                this.animationHandler = new Handler();
                this.delayTask = new Runnable() {
                    public final void run() {
                        SelectCrewActivity.this.hidePenaltyViews();
                    }
                };
                // 10000 ms is 10 seconds before hidePenaltyViews runs. If the views were hidden
                // earlier, it runs again, but it does nothing once isCrewsRequested is false.
                this.animationHandler.postDelayed(this.delayTask, 10000L);
            }
        }
    }

    public static TaxophoneTimeZone departureTimezoneFor(OrderProvider orderProvider, TaxophoneTimeZone taxophoneTimeZone) {
        return applyDepartureTimezone(orderProvider, taxophoneTimeZone);
    }

    public static g8.d_2 orderParamsFor(OrderForStateResponse orderForStateResponse) {
        return getOrderParams(orderForStateResponse);
    }

    public static g8.v_2 createOrderFor(SelectCrewActivity selectCrewActivity, PaymentController paymentController, OrderForCreatingResponse orderForCreatingResponse) {
        return selectCrewActivity.createOrderObservable(paymentController, orderForCreatingResponse);
    }

    public static kb.a_2 timeoutAndRetryFor(SelectCrewActivity selectCrewActivity, g8.f_2 flowable) {
        return selectCrewActivity.applyTimeoutAndRetry(flowable);
    }

    /**
     * The request subscribes on the io scheduler and observes on the main thread, so both the
     * result and the error callbacks may touch views.
     */
    private void startAuction(AuctionRequestParam auctionRequestParam) {
        j8.b_2 subscribe = OrderProvider.getInstance().requestAuctionAsync(auctionRequestParam).C(f9.a_2.b()).t(i8.a_2.a())
                .A(result -> onAuctionRequestResult(this, (Boolean) result), error -> onAuctionRequestError(this, (Throwable) error));
        // Added to disposables7 so the auction request can be disposed of along with the rest of
        // this screen's subscriptions.
        this.disposables7.c(subscribe);
    }

    /**
     * While isAwaitingExpand is set, the fade step is skipped and the placeholder is not hidden;
     * the collapse still shows the order views and hides the acceleration view.
     */
    private void closeAccelerationsAnimated(AnimatedBlockView animatedBlockView, PropertyAnimation.EndListener endListener) {
        Queue fadeQueue;
        if (this.isAwaitingExpand) {
            fadeQueue = this.animatorController.emptyQueue();
        } else {
            fadeQueue = this.animatorController.buildFadeQueue(animatedBlockView, false, () -> hidePlaceholderAfterAcceleration());
        }
        Queue collapseQueue = this.animatorController.buildQueue(animatedBlockView, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViewsAfterAcceleration(), () -> hideAccelerationView());
        // The collapse queue and the fade queue are handed to the sequencer together, and
        // endListener runs once the sequence finishes.
        this.animationSequencer.start(collapseQueue, fadeQueue, endListener);
    }

    /**
     * Hides the same alert views the penalty snackbar uses, so calling this also hides a penalty
     * alert that is on screen.
     */
    private void hideTimedAlert() {
        if (this.alertShown2) {
            ViewTransitions.fadeVisibility(this.alertContainer, false, null);
            ViewTransitions.fadeVisibility(this.alertTitle, false, null);
            ViewTransitions.fadeVisibility(this.alertMessage, false, null);
            ViewTransitions.fadeVisibility(this.alertButton, false, null);
            // The handler, the task and the flag are cleared only when both the handler and the
            // task are set; otherwise alertShown2 keeps its value.
            if (!(this.animationHandler == null || this.delayTask == null)) {
                this.animationHandler.removeCallbacks(this.delayTask);
                this.animationHandler = null;
                this.delayTask = null;
                this.alertShown2 = false;
            }
        }
    }

    private void hidePlaceholderAfterAcceleration() {
        View view = this.placeholderView;
        if (view != null) {
            view.setVisibility(8);
        }
    }

    private static boolean isRetryable(SelectCrewActivity selectCrewActivity, Throwable th) {
        return selectCrewActivity.shouldRetry(th);
    }

    private void refreshOrderContent() {
        this.orderContentView.refresh();
    }

    /**
     * Clears the wait flag first, then runs the crew list checks, the active order state, the
     * acceleration, content and auction refreshes, and finally updates the orders badge.
     */
    private void onOrderUpdated(OrderProvider orderProvider, CreatedOrder createdOrder) {
        OrderStatusView orderStatusView = this.crewInfoView;
        if (orderStatusView != null) {
            orderStatusView.setWaitForUpdateComplete(false);
        }
        // On the first update with an acceptable API version, loading is marked as started,
        // pending work is cancelled and the order panel is hidden.
        if (!this.isCrewListLoading && orderProvider.isApiVersionOk()) {
            this.isCrewListLoading = orderProvider.isApiVersionOk();
            cancelPendingSubscription();
            hideOrderPanel();
        } else if (!this.isCrewListLoading || createdOrder.getSuggestedCrew() != null) {
            this.isCrewListLoading = orderProvider.isApiVersionOk();
        } else {
            orderProvider.clearSpecifiedLocation();
        }
        CreatedOrder activeOrder = orderProvider.getActiveOrder();
        if (activeOrder != null) {
            handleOrderState(activeOrder);
        }
        OrderAccelerationsView orderAccelerationsView = this.accelerationView;
        if (orderAccelerationsView != null && orderAccelerationsView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            this.accelerationView.updateAcceptButton();
            this.accelerationView.setCanAccelerate(true);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            // Payment options are rebuilt only once for each location request; the flag is cleared
            // before the update.
            if (this.isLocationRequested) {
                this.isLocationRequested = false;
                orderContentView.updatePaymentOptions();
            }
            this.orderContentView.refresh();
            if (this.orderContentView.isProgressVisible()) {
                this.orderContentView.setProgressVisible(false);
            }
        }
        AuctionDriversView auctionDriversView = this.auctionView;
        if (auctionDriversView != null && auctionDriversView.isAuctionActionAvailable()) {
            this.auctionView.refreshDrivers();
        }
        // createdOrder is dereferenced here without a null check, even on paths where the earlier
        // branches never touched it.
        updateOrdersBadge(createdOrder.getOrdersCount());
    }

    private void logShareTrip() {
        AnalyticsManager.getInstance().trackCustomEvent("on_share_trip", new Bundle());
    }

    /**
     * The positive button captures orderState, so cancelling applies to the state as it was when
     * the dialog opened, not to any later state.
     */
    private void showCancelOrderDialog(OrderState orderState) {
        new ConfirmDialog.AlertDialogBuilder(this).setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, () -> onCancelOrderConfirmed(orderState))
                .setNegativeButton(R.string.app_no, null).setCancelable(true)
                .show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public static boolean shouldRetryFor(SelectCrewActivity selectCrewActivity, Throwable th) {
        return isRetryable(selectCrewActivity, th);
    }

    /**
     * Does nothing while bottomContainer2 is GONE, which is 8. In that case endListener is never
     * called, so a caller must not depend on it to go on.
     */
    private void collapseBottomBlock(AnimatedBlockView animatedBlockView, PropertyAnimation.EndListener endListener) {
        if (this.bottomContainer2.getVisibility() != 8) {
            Queue emptyQueue = this.animatorController.emptyQueue();
            Queue collapseQueue = this.animatorController.buildQueue(animatedBlockView, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            this.animationSequencer.start(collapseQueue, emptyQueue, endListener);
        }
    }

    /**
     * The order state is saved locally only when the alert panel was shown; nothing here resets
     * alertShown.
     */
    private void hideAlertPanel() {
        if (this.alertShown) {
            OrderProvider.getInstance().saveOrderStateLocally();
            ViewTransitions.fadeVisibility(this.alertContainer, false, null);
            ViewTransitions.fadeVisibility(this.alertTitle, false, null);
            ViewTransitions.fadeVisibility(this.alertMessage, false, null);
            ViewTransitions.fadeVisibility(this.alertButton, false, null);
        }
    }

    /**
     * crewInfoView becomes visible with alpha 0, so a later fade can bring it in without a flash
     * at full opacity.
     */
    private void showOrderViewsAfterAcceleration() {
        View view = this.orderContentView;
        if (view != null) {
            view.setVisibility(0);
        }
        View view2 = this.crewInfoView;
        if (view2 != null) {
            view2.setAlpha(0.0f);
            this.crewInfoView.setVisibility(0);
        }
        View view3 = this.bottomContainer2;
        if (view3 != null) {
            view3.setVisibility(0);
        }
        resetOrderContainer();
    }

    /**
     * A retried error waits 3000 ms, which is 3 seconds, before resubscribing; shouldRetryFor
     * decides which errors are retried.
     */
    private kb.a_2 withRetryDelay(g8.f_2 flowable) {
        return flowable.C(error -> shouldRetryFor(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The penalty views are hidden and the sheet is maximized before the draggable view is bound
     * to the auction list.
     */
    private void openAuctionList() {
        hidePenaltyViews();
        this.orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        onAuctionListOpened();
        bindDraggableView(this.bottomSheetLayout, this.auctionView);
        trackAuctionDriverListOpen();
        OrderStatusView orderStatusView = this.crewInfoView;
        if (orderStatusView != null) {
            orderStatusView.showAcceleration(hasStateChanged());
        }
    }

    private static boolean isRetryableError(SelectCrewActivity selectCrewActivity, Throwable th) {
        return selectCrewActivity.shouldRetry(th);
    }

    /**
     * The order of steps matters. The crew cache is cleared first, the assignment is noted, state
     * changes are handled, and the alert panel is hidden last.
     */
    private void onCrewsUpdated() {
        cancelCrewSubscription();
        RequirementsRepository.getInstance().clearCrewCache();
        // Once crewAssigned becomes true, it is never re-read from the order within this method,
        // so the crew change is marked pending only once.
        if (!this.crewAssigned) {
            CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
            if (activeOrder != null) {
                boolean isCrewAssigned = activeOrder.isCrewAssigned();
                this.crewAssigned = isCrewAssigned;
                if (isCrewAssigned) {
                    this.orderContentView.setCrewChangePending();
                }
            }
        }
        // The same equality test runs twice. Between the two tests, setOrderStatus may change the
        // state, so the second result can differ from the first.
        if (!this.currentCrewState.equals(this.previousCrewState)) {
            requestCrewsUpdate();
        }
        OrderStatusView orderStatusView = this.crewInfoView;
        if (orderStatusView != null) {
            orderStatusView.refreshCrewInfo();
        }
        // onInitialLoad runs only on the first crews update that reaches this point.
        if (!this.initialLoadDone) {
            this.initialLoadDone = true;
            onInitialLoad();
        }
        showCrewSelectionState();
        // Moves the status to MOVING_TO_SOURCE_ADDRESS at most once, and only while the
        // preliminary cost is not ready.
        if (!this.crewAssignmentHandled && !OrderProvider.getInstance().isPreCostReady()) {
            this.crewAssignmentHandled = true;
            setOrderStatus(OrderState.MOVING_TO_SOURCE_ADDRESS);
            updateByOrderState();
        }
        if (!this.currentCrewState.equals(this.previousCrewState)) {
            this.crewSelectionChanged = false;
            onCrewStateChanged();
        }
        if (OrderProvider.getInstance().canUseChat()) {
            setMapInteractive(false);
            setMarkersVisible(false);
            ChatView chatView2 = this.chatView;
            if (chatView2 != null) {
                chatView2.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());
            }
        }
        this.crewSelectionStarted = false;
        // The moving-to-source analytics event is logged only once, however many times crews
        // update.
        if (!this.drawerClosed) {
            this.drawerClosed = true;
            logMovingToSourceAnalytics();
        }
        CancelReasonsView cancelReasonsView = this.cancelView;
        if (cancelReasonsView != null && cancelReasonsView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            onViewClosed(false);
        }
        SheetState animatingState = this.orderContentView.getAnimatingState();
        SheetState statusState = SheetState.STATUS;
        if (animatingState != statusState) {
            OrderAccelerationsView.DisplayState displayState = this.cancelView.getDisplayState();
            OrderAccelerationsView.DisplayState visibleState = OrderAccelerationsView.DisplayState.VISIBLE;
            // Animates to the status sheet only when no cancel, chat or crews panel is visible, no
            // edit is in progress, and the sheet is neither at status nor maximized.
            if (displayState != visibleState && this.chatView.getDisplayState() != visibleState && this.availableCrewsView.getDisplayState() != visibleState
                    && !this.orderContentView.isDetailEdit() && !this.orderContentView.hasNonDetailEdit()
                    && this.orderContentView.getAnimatingState() != statusState && this.orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
                animateStatusTransition(buildAnimationParams(null), () -> checkCrewAvailability());
            }
        }
        hideAlertPanel();
    }

    /**
     * Constraint anchor 3 is ConstraintSet.TOP; clearing it on both containers lets the zero top
     * margin take effect.
     */
    private void resetTopMargin() {
        ConstraintLayout constraintLayout = this.rootLayout;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.clear(R.id.select_crew_activity_main_container, 3);
        constraintSet.clear(R.id.draggable_container, 3);
        constraintSet.applyTo(constraintLayout);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.topContainer.getLayoutParams();
        marginLayoutParams.topMargin = 0;
        this.topContainer.setLayoutParams(marginLayoutParams);
        this.topContainer.requestLayout();
        this.bottomSheetLayout.requestLayout();
        this.bottomContainer2.requestLayout();
        // A restored order reloads its content only after the layout has been reset.
        if (this.orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
            OrderContentView orderContentView2 = this.orderContentView;
            if (orderContentView2 != null) {
                orderContentView2.restoreOrder();
            }
        }
    }

    private void showBalanceProgress() {
        this.chatOverlay.setVisibility(0);
        this.fundsFillingProgress.setVisibility(0);
        this.balanceView.setVisibility(0);
    }

    public static void handleOrderStatusFor(SelectCrewActivity selectCrewActivity, Boolean bool) {
        selectCrewActivity.handleOrderStatus(bool);
    }

    public static g8.v_2 paymentFromTransactionFor(String str, GpayTransaction gpayTransaction) {
        return createPaymentFromTransaction(str, gpayTransaction);
    }

    public static void logErrorFor(Throwable th) {
        logError(th);
    }

    /**
     * When an edit is in progress, the fade step is skipped and the placeholder stays visible.
     */
    private void closeChatAnimated(AnimatedBlockView animatedBlockView, PropertyAnimation.EndListener endListener) {
        Queue fadeQueue;
        if (!this.orderContentView.hasNonDetailEdit() && !this.orderContentView.isDetailEdit()) {
            fadeQueue = this.animatorController.buildFadeQueue(animatedBlockView, false, () -> hidePlaceholderAfterChat());
        } else {
            fadeQueue = this.animatorController.emptyQueue();
        }
        Queue collapseQueue = this.animatorController.buildQueue(animatedBlockView, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViewsAfterChat(), () -> onChatCollapseFinished());
        this.animationSequencer.start(collapseQueue, fadeQueue, endListener);
    }

    /**
     * The alert views fade out only when the penalty alert set isCrewsRequested; the flag itself
     * is not reset here.
     */
    private void hidePenaltyViews() {
        if (this.isCrewsRequested) {
            ViewTransitions.fadeVisibility(this.alertContainer, false, null);
            ViewTransitions.fadeVisibility(this.alertTitle, false, null);
            ViewTransitions.fadeVisibility(this.alertMessage, false, null);
            ViewTransitions.fadeVisibility(this.alertButton, false, null);
            cancelPendingCheck();
        }
    }

    private void hideAccelerationView() {
        this.accelerationView.setVisibility(8);
    }

    /**
     * The creating response is ignored; the payment state is retried through retryPaymentState on
     * the io scheduler.
     */
    private g8.v_2 loadPaymentState(PaymentController paymentController, OrderForCreatingResponse orderForCreatingResponse) {
        return paymentController.getPaymentStateSingle().x(flowable -> retryPaymentState(this, (g8.f_2) flowable)).C(f9.a_2.b());
    }

    private void enableShareTrip() {
        OrderStatusView orderStatusView = this.crewInfoView;
        if (orderStatusView != null) {
            orderStatusView.setShareTripEnabled(true);
        }
    }

    /**
     * Works like withRetryDelay but uses shouldRetryRequest to decide, again with a 3000 ms delay
     * between attempts.
     */
    private kb.a_2 withPaymentRetryDelay(g8.f_2 flowable) {
        return flowable.C(error -> shouldRetryRequest(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The provider reset calls run in a fixed order before the hold check; the hold flag is read
     * before subscribeOrderUpdates runs.
     */
    private void finishCancelledOrder() {
        hidePenaltyViews();
        if (this.chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            closeChat();
        }
        clearOrderData();
        clearRouteData();
        saveOrderId();
        OrderProvider.getInstance().sendOrderStart();
        OrderProvider.getInstance().resetOrderFlags();
        OrderProvider.getInstance().resetOrderExtras();
        OrderProvider.getInstance().sendOrderStatusAsync();
        OrderProvider.getInstance().sendOrderProgress();
        OrderProvider.getInstance().resetOrderCrew();
        OrderProvider.getInstance().sendOrderMessage();
        OrderProvider.getInstance().sendOrderFinish();
        OrderProvider.getInstance().resetOrderLocation();
        OrderProvider.getInstance().resetOrderCache();
        dismissSnackbars();
        boolean isHoldUsed = PaymentController.getInstance().getPaymentOptions().isHoldUsed();
        subscribeOrderUpdates();
        // With a payment hold in use, the activity finishes and shows the current orders;
        // otherwise it stays open and its views are reset.
        if (isHoldUsed) {
            clearOrderDataPartial();
            cancelPendingSubscription();
            finishWithCurrentOrders();
        } else {
            closeOrderViews();
            dismissSnackbars();
            clearOrderDataPartial();
            AnalyticsManager.getInstance().resetSession();
            cancelPendingSubscription();
            this.crewInfoView.resetStatus();
        }
        OrderProvider.getInstance().sendOrderAddress();
        RequirementsRepository.getInstance().clearCrewCache();
        hideAlertPanel();
    }

    private void startOrdersRefresh() {
        g8.b_2 completable = OrderProvider.getInstance().refreshOrders().D(f9.a_2.b()).u(i8.a_2.a());
        m8.a_2 action = () -> onOrdersRefreshed();
        Logger2 logger2 = Logger2.getInstance();
        j8.b_2 disposable = completable.B(action, logger2::logException);
        this.disposables7.c(disposable);
    }

    /**
     * Each launch replaces the static listener and clears skipAnimation before the activity
     * starts.
     */
    public static void start(Context context, BaseActivity.ActivityListener listener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        skipAnimation = false;
        activityListener = new WeakReference<>(listener);
        context.startActivity(intent);
    }

    public static void handleOrderCreationFor(SelectCrewActivity selectCrewActivity, OrderForCreatingResponse orderForCreatingResponse) {
        selectCrewActivity.handleOrderCreationResponse(orderForCreatingResponse);
    }

    public static void onOrderUpdatedFor(SelectCrewActivity selectCrewActivity, OrderProvider orderProvider, CreatedOrder createdOrder) {
        selectCrewActivity.onOrderUpdated(orderProvider, createdOrder);
    }

    /**
     * Does nothing while the sheet is already collapsed or orderContentView is null, so
     * endListener may never run.
     */
    private void animateThen(PropertyAnimation.EndListener endListener) {
        OrderContentView orderContentView2 = this.orderContentView;
        if (orderContentView2 != null && orderContentView2.getAnimatingState() != SheetState.COLLAPSED) {
            // The footer and map interaction are turned off here and stay off until the collapse
            // finishes.
            this.footerButton.setVisibility(8);
            this.touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue fadeQueue = this.animatorController.buildFadeQueue(buildAnimationParams(null), false, () -> onCollapseFadeFinished());
            Queue collapseQueue = this.animatorController.buildQueue(buildAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            this.animationSequencer.start(collapseQueue, fadeQueue, () -> onCollapseFinished(endListener));
        }
    }

    private void hideContent() {
        this.contentContainer.setVisibility(8);
        this.badgeView.setVisibility(8);
    }

    private void hidePlaceholderAfterChat() {
        View view = this.placeholderView;
        if (view != null) {
            view.setVisibility(8);
        }
    }

    private void onOrderRequestDone(Boolean bool) {
        cancelCrewSubscription();
        toggleTrackingMode();
        this.orderRequestInProgress = false;
    }

    /**
     * An empty server message falls back to a fixed error text. Share trip is enabled again after
     * 500 ms, only when crewInfoView exists.
     */
    private void showCancelError(String str) {
        if (!TextUtils.isEmpty(str)) {
            showErrorMessage(str);
        } else {
            onError(R.string.dialog_about_unable_to_cancel_order_title);
        }
        View view = this.crewInfoView;
        if (view != null) {
            view.postDelayed(new Runnable() {
                public void run() {
                    SelectCrewActivity.this.enableShareTrip();
                }
            }, 500L);
        }
    }

    /**
     * createdOrder is not used; the request comes from buildOrderRequest and is retried through
     * retryOrderRequest.
     */
    private kb.a_2 requestOrderWithRetry(CreatedOrder createdOrder) {
        return buildOrderRequest().i0(flowable -> retryOrderRequest(this, (g8.f_2) flowable)).q0(f9.a_2.b());
    }

    private void enableAutoSearch() {
        cancelTimeoutTask();
        // getUncreatedOrder is called twice, so the null check holds only if the provider keeps
        // returning the same order.
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(true);
        }
        this.crewInfoView.showAutoSearch(hasStateChanged());
        showAutoSearchState();
        hideAlertPanel();
    }

    private void detachMainMenuTouch() {
        this.mainMenuView.setOnTouchListener(null);
    }

    /**
     * Like start, but also replaces the secondary listener.
     */
    public static void startWithSecondary(Context context, BaseActivity.ActivityListener listener, BaseActivity.ActivityListener secondaryListener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        skipAnimation = false;
        activityListener = new WeakReference<>(listener);
        secondaryActivityListener = new WeakReference<>(secondaryListener);
        context.startActivity(intent);
    }

    public static kb.a_2 orderRequestFor(SelectCrewActivity selectCrewActivity, CreatedOrder createdOrder) {
        return selectCrewActivity.requestOrderWithRetry(createdOrder);
    }

    public static void acceptPreliminaryInfoFor(OrderPreliminaryInfo orderPreliminaryInfo) {
        acceptPreliminaryInfo(orderPreliminaryInfo);
    }

    public static void handleCancelErrorFor(SelectCrewActivity selectCrewActivity, OrderStatusView.ErrorCallback errorCallback, Throwable th) {
        selectCrewActivity.handleCancelError(errorCallback, th);
    }

    /**
     * With an active order, crew info counts as unavailable only when neither flag is set and the
     * assigned crew has no driver name.
     */
    private boolean isCrewInfoUnavailable() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        boolean z = true;
        if (activeOrder != null) {
            CrewInfo assignedCrew = activeOrder.getAssignedCrew();
            boolean isFlagA = CrewsManager.getInstance().isFlagA();
            boolean isFlagZ = CrewsManager.getInstance().isFlagZ();
            if (!(assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverName()))) {
                z = false;
            }
            if (isFlagA || isFlagZ || z) {
                return false;
            }
            return true;
        }
        // Without an active order, this returns true only when neither flag is set and there is no
        // named driver.
        boolean isFlagA2 = CrewsManager.getInstance().isFlagA();
        boolean isFlagZ2 = CrewsManager.getInstance().isFlagZ();
        boolean hasNamedDriver = CrewsManager.getInstance().hasNamedDriver();
        if (isFlagA2 || isFlagZ2 || hasNamedDriver) {
            return false;
        }
        return z;
    }

    private void showPlaceholderOnly() {
        this.bottomContainer2.setVisibility(8);
        this.bottomSheetLayout.setVisibility(8);
        this.bottomContainer.setVisibility(8);
        this.topContainer.setVisibility(8);
        this.placeholderView.setVisibility(0);
    }

    private void showOrderViewsAfterChat() {
        View view = this.chatView;
        if (view != null) {
            view.setVisibility(8);
        }
        View view2 = this.orderContentView;
        if (view2 != null) {
            view2.setVisibility(0);
        }
        View view3 = this.crewInfoView;
        if (view3 != null) {
            view3.setAlpha(0.0f);
            this.crewInfoView.setVisibility(0);
        }
        View view4 = this.bottomContainer2;
        if (view4 != null) {
            view4.setVisibility(0);
        }
        View view5 = this.bottomSheetLayout;
        if (view5 != null) {
            view5.setVisibility(0);
        }
    }

    private void handleCreateOrderError(Throwable th) {
        // A cost change and a crew error each get their own dialog; every failure re-enables
        // submit and clears orderRequestInProgress.
        if (th instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (th instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CrewException) {
            showCrewDialog();
        } else {
            showCreateOrderError();
        }
        enableSubmit();
        Logger2.getInstance().logException(th);
        this.orderRequestInProgress = false;
    }

    private void restoreShareTrip() {
        OrderStatusView orderStatusView = this.crewInfoView;
        if (orderStatusView != null) {
            orderStatusView.setShareTripEnabled(true);
        }
    }

    /**
     * The preliminary info is ignored; the result depends only on the departure timezone state.
     */
    private boolean isTimezoneMissing(OrderPreliminaryInfo orderPreliminaryInfo) {
        return isDepartureTimezoneMissing();
    }
}
