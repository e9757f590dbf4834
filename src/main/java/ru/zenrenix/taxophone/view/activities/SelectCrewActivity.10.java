package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import analytics.AnalyticsManager;
import blocks.AnimatedBlockView;
import app.cancel.CancelReasonsRepository;
import app.crews.CrewsManager;
import dialogs.AccelerationDialog;
import dialogs.CrewMessageSender;
import dialogs.PushSender;
import app.format.NumberUtils;
import gestures.DragListener;
import app.logging.Logger2;
import mapmodel.CancelState;
import app.map.model.MapMarkerDescriptor;
import mapmodel.MarkersDisplayingType;
import app.map.model.SheetState;
import app.order.OrderProvider;
import paymentflow.PaymentFlow;
import app.orders2.PaymentController;
import push.PushProvider;
import app.requirements.RequirementsRepository;
import app.crew.RoadEventsManager;
import sequencing.AnimationSequencer;
import time.TimeProvider;
import tellato.VtmSelector;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostHandler;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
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

/**
 * Screen that shows an order's progress after it is placed: crew choice, status, acceleration,
 * cancellation, chat and auction. Most of its state is driven by animation sequences on the bottom
 * sheet, so many methods return early when the sheet is already in the target state.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener, OrderAccelerationsView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener, PushSender.AcceptorListener, CrewMessageSender.CrewMessageSenderListener, ChatView.ChatViewListener, MapChatView.MapChatListener, DragListener, AuctionDriversView.AuctionListener, AuctionAmountView.AuctionAmountListener, ContainerAnimator.Listener, AccelerationDialog.AccelerationDialogListener {
    /**
     * Held weakly and statically so a callback set up elsewhere can be run once from here without
     * keeping its owner alive; it is cleared only after it actually runs.
     */
    private static WeakReference pendingCrewCallback;
    private static WeakReference orderSubscriptionRef;
    private static boolean chatActive;

    private boolean isSearchingCrews;
    private boolean isAwaitingCrew;
    private boolean drawerLocked;

    /**
     * Collects the Rx subscriptions started by this screen so they can be disposed together.
     */
    private final j8.a_2 disposables7 = new j8.a_2();

    private CrewButtonsView crewListView;
    private ConstraintLayout rootLayout;
    OrderContentView orderContentView;
    private ViewGroup topContainer;
    private OrderStatusView crewInfoView;
    private View alertContainer;
    private TextView alertTitle;
    private TextView alertMessage;
    private TextView alertButton;
    private MapViewTouchableLayer touchableMapLayer;
    private MapViewBase mapView;
    private InterceptableFrameLayout bottomSheetLayout;
    private ViewGroup bottomContainer;
    private ViewGroup bottomContainer2;
    private ProgressBar fundsFillingProgress;
    private TextView balanceView;
    private TextView badgeText;
    private View chatOverlay;
    private View badgeView;
    private PinView pinView;
    private View currentLocationButton;
    private FooterButtonView footerButton;
    private View placeholderView;
    private OrderAccelerationsView accelerationView;
    private CancelReasonsView cancelView;
    private ChatView chatView;
    private AuctionDriversView auctionView;

    private int pendingCount;
    private int bottomHeight;

    private boolean crewSelectionStarted;
    private boolean isMapReady;
    private boolean isLocationRequested;
    private boolean isCrewListLoading;
    private boolean dragStarted;
    private boolean isOrderSuccessful;
    private boolean doneButtonClicked;
    private boolean crewSelectionChanged;
    private boolean availabilityPending;
    private boolean isAnimating = false;

    private TabLayout tabLayout;

    private MarkersDisplayingType markersDisplayingType;
    private ComplexAnimatorController animatorController;
    private ContainerAnimator animationCoordinator;
    private AnimationSequencer animationSequencer;
    private Vibrator vibrator;
    private PaymentFlow callbackHandler;
    private PaymentFlow.Callback cancelListener;
    private AuctionAmountView mainMenuView;

    /**
     * Refreshes the order panel and map only when no availability check is pending; the order
     * panel also waits until crews have stopped loading, so it does not redraw over half-loaded
     * data.
     */
    private void refreshOnResume2() {
        if (orderContentView != null && !availabilityPending && !CrewsManager.getInstance().isLoading()) {
            orderContentView.refresh();
        }

        MapViewBase mapView = this.mapView;
        // The map is told it is ready again only if it had already reported ready before.
        if (mapView != null && !availabilityPending && isMapReady) {
            mapView.setMapReady();
            this.mapView.refresh();
        }

        // Layout listeners are re-attached only while the crew selection is unchanged.
        if (!crewSelectionChanged) {
            setupLayoutListeners();
        }
    }

    public static void forwardOrderStatusError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderStatusError(error);
    }

    /**
     * Returns the sheet to the collapsed state, clears the animating flag and hands map gestures
     * back to the user. Each view is null-checked because this can run before the views are built
     * or after they are released.
     */
    private void resetOrderContainer() {
        OrderContentView orderContent = orderContentView;
        if (orderContent != null) {
            orderContent.setAnimatingContainerState(SheetState.COLLAPSED);
            orderContent.updateStateVisibility();
        }

        isAnimating = false;

        CrewButtonsView crewButtons = crewListView;
        if (crewButtons != null) {
            crewButtons.setConfirmVisible(false);
        }

        MapViewTouchableLayer touchLayer = touchableMapLayer;
        if (touchLayer != null) {
            touchLayer.setMapUserInteractionEnabled(true);
        }

        showContainersWithAnimation();

        OrderStatusView statusView = crewInfoView;
        if (statusView != null) {
            statusView.hideFlap();
        }
    }

    private void initFundsFillingViews() {
        chatOverlay = findViewById(R.id.funds_filling_shadow);
        chatOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));

        fundsFillingProgress = (ProgressBar) findViewById(R.id.funds_filling_transfer_progress);
        balanceView = (TextView) findViewById(R.id.funds_filling_transfer_progress_msg);
        balanceView.setText(R.string.auction_wait_msg);

        int textSize = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private static void doNothing() {
    }

    private void hideBottomContainer() {
        bottomContainer2.setVisibility(View.GONE);
    }

    private void handleSelectionError(Throwable error) {
        Logger2.getInstance().logException(error);
        handleBackPressed();
    }

    private static g8.v_2 resolveTimeZone(OrderProvider orderProvider, TaxophoneTimeZone zone) {
        return orderProvider.requestOrderUpdate();
    }

    private void animateCrewSelection(AnimatedBlockView animationParams, PropertyAnimation.EndListener callback) {
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        showDimOverlay();

        // The dim fade and the semi-expand run together. The selection view is shown as the
        // expansion starts, and the order views are hidden when it ends.
        Queue dimQueue = animatorController.buildFadeQueue(animationParams, true, null);
        SelectCrewActivity activity = this;
        Queue acceleratedQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> {
            activity.showSelectionView();
        }, () -> {
            activity.hideOrderViews5();
        });

        animationSequencer.play(acceleratedQueue, dimQueue, callback);
    }

    /**
     * Runs the stored crew callback at most once. The reference is cleared only if the target was
     * still alive, so a collected callback is silently dropped.
     */
    private void completePendingCrewCallback() {
        if (pendingCrewCallback != null) {
            BaseActivity.ActionCallback callback = (BaseActivity.ActionCallback) pendingCrewCallback.get();
            if (callback != null) {
                callback.run();
                pendingCrewCallback.clear();
            }
        }
    }

    /**
     * Captures the callback that PaymentFlow hands back instead of passing it on, so it can be
     * invoked later through cancelListener.
     */
    private void initCallbackHandler() {
        callbackHandler = new PaymentFlow(this) {
            @Override
            public void setCallback(PaymentFlow.Callback callback) {
                cancelListener = callback;
            }
        };
    }

    /**
     * Drops the pending address only when the pin is in update mode and an address is actually
     * held.
     */
    private void clearAddressUpdate() {
        if (pinView.isAddressUpdateMode() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.applyAddress(null);
        }
    }

    private void prepareInfoBackground() {
        topContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        bottomSheetLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        Handler handler = new Handler();
        // The 500 ms delay gives the background changes time to take effect before the crew groups
        // are rebuilt.
        handler.postDelayed(() -> {
            refreshCrewGroups();
        }, 500);
    }

    /**
     * A null result means the status is unknown and is shown as an order creation error. Offline
     * (false) does nothing.
     */
    private void handleOrderStatus(Boolean isOnline) {
        if (isOnline == null) {
            showCreateOrderError();
            return;
        }

        if (isOnline) {
            cancelCrewSubscription();
            toggleTrackingMode();
            loadPreliminaryInfo();
            updateByOrderState();
        }
    }

    /**
     * Handles the outcome of an order update. On success, bonus params and cached crews are reset
     * and the screen switches to searching. An attribute error opens a dialog and returns early,
     * skipping the shared refresh below. Any other code shows a generic error.
     */
    private void onOrderUpdateResult(OrderProvider orderProvider, boolean clearTrack, UpdatedOrder.OrderResult result) {
        // The flag is cleared first, whatever the outcome.
        orderProvider.setFlagK(false);
        int code = result.code;

        if (code == UpdatedOrder.SUCCESS) {
            PaymentController.getInstance().clearBonusParams();
            isLocationRequested = true;
            CrewsManager.getInstance().clearCrews();

            // The stored track is dropped only when the caller asked for it.
            if (clearTrack) {
                orderProvider.setTrack2(null);
            }

            isOrderSuccessful = true;
            isSearchingCrews = true;

            accelerationView.resetAccelerating();
            accelerationView.setListenOrderStateUpdate(true);
            accelerationView.enableFooterButton();
            accelerationView.onApplyDone();
            orderContentView.refreshDetailViews();

            // Addresses are re-synced to the map only for an order in the new state.
            if (mapView != null && orderProvider.isNewOrderState()) {
                orderProvider.syncOrderAddresses();
                mapView.refresh();
            }
        } else {
            if (code == UpdatedOrder.ATTR_ERROR) {
                OrderState orderState = orderProvider.getOrderDialog();
                boolean isInsufficientFunds = orderState != null && orderState.isInsufficientFunds();
                showAttributeErrorDialog(result.message, isInsufficientFunds, true, new OrderUpdateListener(this, orderProvider, orderState));
                return;
            }

            showUpdateOrderError();
        }

        // Reached on success and on non-attribute errors. It reloads the cost, refreshes views and
        // ends the awaiting state.
        loadPreliminaryInfo();
        refreshViews();
        orderContentView.setOrderUpdatedNow(false);
        scheduleCompletionCheck();
        isAwaitingCrew = false;
    }

    private PropertyAnimation.EndListener createBiCallback() {
        SelectCrewActivity activity = this;
        return () -> activity.scheduleReadyCheck();
    }

    public static g8.v_2 forwardResolveTimeZone(OrderProvider orderProvider, TaxophoneTimeZone zone) {
        return resolveTimeZone(orderProvider, zone);
    }

    public static void forwardPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) throws PreliminaryCostHandler.CostException {
        activity.handlePreliminaryInfo(info);
    }

    public static void forwardPreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.handlePreliminaryInfoError(error);
    }

    /**
     * Opens news first if a push asked for it, then sets up the vibrator, the chat manager and the
     * city-chosen marker.
     */
    private void initServices() {
        if (PushProvider.getInstance().shouldShowNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        OrderProvider.getInstance().createChatManager();
        VtmSelector.getInstance().markUserChoseCity();
    }

    private void findViews() {
        rootLayout = (ConstraintLayout) findViewById(R.id.select_crew_activity_root_view);
        topContainer = (ViewGroup) findViewById(R.id.draggable_container);
        bottomContainer = (ViewGroup) findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = (MapViewTouchableLayer) findViewById(R.id.select_crew_activity_map_touchable_layer);
        bottomSheetLayout = (InterceptableFrameLayout) findViewById(R.id.select_crew_activity_main_container);
        bottomSheetLayout.setInterceptable(true);
        bottomContainer2 = (ViewGroup) findViewById(R.id.select_crew_activity_bottom_container);

        // The crew choice views are set up before the remaining views are looked up.
        initCrewsChoice();

        pinView = (PinView) findViewById(R.id.map_position_pin);
        currentLocationButton = findViewById(R.id.find_current_location_button);
        tabLayout = (TabLayout) findViewById(R.id.indicator);
        badgeView = findViewById(R.id.orders_button);
        badgeText = (TextView) findViewById(R.id.orders_count);

        placeholderView = findViewById(R.id.transparent_black_background);
        footerButton = (FooterButtonView) findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        // These three views are created in code, not inflated from the layout, and are placed into
        // containers later.
        orderContentView = new OrderContentView(this);

        crewListView = new CrewButtonsView(this);

        crewInfoView = new OrderStatusView(this);

        alertContainer = findViewById(R.id.penalty_background);
        alertTitle = (TextView) findViewById(R.id.penalty_header);
        alertMessage = (TextView) findViewById(R.id.penalty_msg);
        alertButton = (TextView) findViewById(R.id.penalty_action);
    }

    /**
     * Runs the footer action, then records that it was clicked even when no action was given.
     */
    private void onActionButtonClick(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        doneButtonClicked = true;
    }

    private void showMaximizedOrder() {
        placeholderView.setVisibility(View.GONE);
        hidePenaltyViews();
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        refreshCrewGroups();
        replaceContainerContent(bottomSheetLayout, auctionView);
        trackAuctionDriverListOpen();
        crewInfoView.showAccelerationWithClear(hasStateChanged());
    }

    private static void logThrowable(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    /**
     * Mirrors the failure branch of onOrderUpdateResult: it clears the flags, re-enables the
     * footer, reloads the cost and ends the awaiting state.
     */
    private void onOrderUpdateError(Throwable throwable) {
        OrderProvider.getInstance().setFlagK(false);
        orderContentView.setOrderUpdating(false);
        accelerationView.enableFooterButton();
        accelerationView.onAccelerateError(throwable);
        // Marked as updated now (true) here, unlike the success path, which sets false.
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        loadPreliminaryInfo();
        Logger2.getInstance().logException(throwable);
        scheduleCompletionCheck();
        isAwaitingCrew = false;
    }

    private void resetOrderViews2() {
        disableMapInteraction();
        loadPreliminaryInfo();
        stopSearchAndHidePanels();
    }

    /**
     * Skipped when the sheet is already in SELECTION. Map touches stay off while the select
     * animation runs, and the dim overlay is hidden when the fade ends.
     */
    private void animateCrewSelectionStart(AnimatedBlockView animationParams, PropertyAnimation.EndListener callback) {
        OrderContentView orderContent = orderContentView;
        if (orderContent == null || orderContent.getAnimatingState() == SheetState.SELECTION) {
            return;
        }

        touchableMapLayer.setMapUserInteractionEnabled(false);
        SelectCrewActivity activity = this;
        Queue fadeQueue = animatorController.buildFadeQueue(animationParams, false, () -> activity.hideDimOverlay());
        Queue selectQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.SELECT);

        animationSequencer.play(selectQueue, fadeQueue, () -> activity.finishExpandAnimation(callback));
    }

    /**
     * Touch layer changes are applied only once a map exists, but the selection flag is reset
     * either way.
     */
    private void disableMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        crewSelectionStarted = false;
    }

    public static void forwardOrderUpdateCallback(SelectCrewActivity activity, UpdatedOrder.OrderResult result) {
        activity.onOrderUpdateResultCallback(result);
    }

    public static void forwardOrderCreationResponse(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }

    /**
     * Same one-shot pattern as completePendingCrewCallback, but for the order subscription
     * reference.
     */
    private void completePendingOrderCallback() {
        if (orderSubscriptionRef != null) {
            BaseActivity.ActionCallback callback = (BaseActivity.ActionCallback) orderSubscriptionRef.get();
            if (callback != null) {
                callback.run();
                orderSubscriptionRef.clear();
            }
        }
    }

    private void requestFundsFilling() {
        SelectCrewActivity activity = this;
        runAfterLayout(() -> activity.startExpandAnimation());
    }

    private void showFundsFillingAction(Runnable action) {
        footerButton.setVisibility(View.VISIBLE);
        // The containers are re-shown and shrunk only if the bottom container was fully gone.
        if (bottomContainer2.getVisibility() == View.GONE) {
            showContainersWithAnimation();
            shrinkContainerForBottom();
        }

        SelectCrewActivity activity = this;
        ViewTransitions.fadeVisibility(pinView, true, () -> activity.clearAddressUpdate());
        ViewTransitions.fadeVisibility(currentLocationButton, true, null);

        if (mapView != null) {
            mapView.subscribeGeocoding();
        }

        // A new listener replaces the previous one, so only the latest action runs.
        footerButton.setOnClickListener((view) -> {
            activity.onActionButtonClick(action, view);
        });
    }

    /**
     * Restores the normal status layout after chat or another overlay: full alpha, the status view
     * back in the bottom container, and the drawer unlocked.
     */
    private void restoreDefaultLayout() {
        if (crewInfoView != null) {
            crewInfoView.setAlpha(1.0F);
        }

        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
        }

        if (bottomContainer2 != null && crewInfoView != null) {
            replaceContainerContent(bottomContainer2, crewInfoView);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (crewInfoView != null) {
            crewInfoView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        contentVisible = true;
        chatActive = false;

        // Skipped while the user is editing order details, so the sheet does not collapse under
        // them.
        if (orderContentView != null && !orderContentView.isDetailEdit() && !orderContentView.hasNonDetailEdit()) {
            orderContentView.setAnimatingContainerState(SheetState.STATUS);
        }

        if (mapView != null) {
            // Values below 100 from getCrewCount fall back to the chat height for the map bottom
            // padding. For example, 80 uses the chat height, while 150 is used as is.
            if (isLayoutIdle()) {
                int count = getCrewCount();
                if (count < 100) {
                    count = getChatHeight();
                }
                mapView.setBottomPadding(count);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    private void showSelectionView() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0F);
        }
    }

    private void resetPreliminaryOrder() {
        PaymentController.getInstance().dropChangeFlags();
        orderContentView.dropPaymentChangeFlags();
        orderContentView.setOrderUpdating(false);
        orderContentView.setOrderUpdatedNow(false);
        loadPreliminaryInfo();
    }

    /**
     * Skipped when already in STATUS. The fade runs only if the dim placeholder is visible;
     * otherwise an empty queue keeps the two-queue play call uniform.
     */
    private void animateStatusTransition(AnimatedBlockView animationParams, PropertyAnimation.EndListener callback) {
        OrderContentView orderContent = orderContentView;
        if (orderContent == null || orderContent.getAnimatingState() == SheetState.STATUS) {
            return;
        }

        Queue fadeQueue;
        if (placeholderView.getVisibility() != View.GONE) {
            fadeQueue = animatorController.buildFadeQueue(animationParams, false, () -> hideDimView());
        } else {
            fadeQueue = animatorController.buildEmptyQueue();
        }

        SelectCrewActivity activity = this;
        Queue statusQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.STATUS, () -> {
            activity.showInfoText();
        });

        animationSequencer.play(statusQueue, fadeQueue, () -> activity.resetContainerToStatus(callback));
    }

    public static boolean forwardRetryCheck(SelectCrewActivity activity, Throwable throwable) {
        return activity.shouldRetryOnError(throwable);
    }

    public static Long forwardMsgCountTick(SelectCrewActivity activity, Long tick) {
        return activity.toggleMsgCountColor(tick);
    }

    private void animateOrderExpand(AnimatedBlockView animationParams, PropertyAnimation.EndListener callback) {
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        showDimOverlay();

        Queue dimQueue = animatorController.buildFadeQueue(animationParams, true, null);
        SelectCrewActivity activity = this;
        Queue expandQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.ACCELERATE_EXPAND, () -> {
            activity.showCreatedOrderView();
        }, () -> {
            activity.hideOrderViews3();
        });

        animationSequencer.play(expandQueue, dimQueue, callback);
    }

    private void dismissOrderPanel() {
        SelectCrewActivity activity = this;
        runAfterLayout(() -> activity.updateCrewsChoiceView());
    }

    private void onActionButtonClickInternal(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        doneButtonClicked = true;
    }

    private static void invokeCallback(OrderStatusView.VoidCallback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    private void hideOrderViews5() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }

        if (bottomContainer2 != null) {
            bottomContainer2.setVisibility(View.GONE);
        }

        if (crewInfoView != null) {
            crewInfoView.setAlpha(1.0F);
            // orderContentView is not null-checked here; it is reset alongside crewInfoView.
            orderContentView.setAlpha(1.0F);
        }
    }

    /**
     * Error code 122 parsed from the message opens the insufficient funds dialog and returns
     * early. Otherwise only cancel failures recognised by PaymentController show a dialog; any
     * other error is ignored silently.
     */
    private void onOrderCancelError(Throwable throwable) {
        orderContentView.setOrderUpdating(false);
        orderContentView.setOrderUpdatedNow(false);
        String errorMessage = throwable.getMessage();

        if (errorMessage != null && !errorMessage.isEmpty()) {
            int errorCode = NumberUtils.parseErrorCode(errorMessage);
            if (errorCode == 122) {
                boolean canRefill = canRefillByBankCard();
                boolean allowRecalc = true;
                showInsufficientFundsDialog(false, canRefill, allowRecalc, createCrewFundsListener());
                Logger2.getInstance().logException(throwable);
                loadPreliminaryInfo();
                return;
            }
        }

        if (PaymentController.getInstance().isCancelFailure(throwable)) {
            showInfoDialog(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
            Logger2.getInstance().logException(throwable);
            loadPreliminaryInfo();
        }
    }

    /**
     * Sends the final order updates and clears caches before starting the finish screen. The
     * pending order callback runs before finish(). The panels are hidden last, after finish() has
     * been called.
     */
    private void finishOrderAndExit() {
        hidePenaltyViews();
        OrderProvider.getInstance().sendOrderAddress();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().sendOrderStart();
        OrderProvider.getInstance().sendOrderFlagSix();
        OrderProvider.getInstance().sendOrderFlagY();
        cancelCrewSubscription();
        OrderContentView orderContent = orderContentView;
        if (orderContent != null) {
            orderContent.setOrderState(null);
        }
        PaymentController.getInstance().clearBonusParams();
        FinishOrderActivity.startWithReadyState(this);
        completePendingOrderCallback();
        finish();
        stopSearchAndHidePanels();
    }

    private void forwardTouchEvent(MotionEvent event) {
        bottomContainer.dispatchTouchEvent(event);
    }

    /**
     * Opens cancel reasons only if they are not already visible and the order can be cancelled.
     * The current heights are saved first so the layout can be restored later.
     */
    public void showCancelState(CancelState cancelState) {
        CancelReasonsView cancelBase = cancelView;
        if (cancelBase != null && cancelBase.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE && OrderProvider.getInstance().canCancel()) {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            cancelView.setCancelState(cancelState);
            pendingCount = bottomContainer2.getHeight();

            // The sheet height is remembered only outside auction mode.
            if (order == null || !order.isInAuctionMode()) {
                bottomHeight = bottomSheetLayout.getHeight();
            }

            SelectCrewActivity activity = this;
            AnimatedBlockView animationParams = buildAnimationParams(null);
            collapseCancelExpand(animationParams, () -> {
                activity.showTabsPanel();
            });
        }
    }

    @Override
    public void onRequestReasons(OrderStatusView.VoidCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        // Reasons load on a background scheduler and results are delivered on the main thread; the
        // subscription is tracked for disposal.
        j8.b_2 disposable = CancelReasonsRepository.getInstance().loadReasons().D(f9.a_2.b()).u(i8.a_2.a())
                .B(() -> invokeCallback(onSuccess), error -> forwardReasonsError(onError, (Throwable) error));
        disposables7.c(disposable);
    }

    @Override
    public void onCostChanged(double newCost) {
    }

    public void selectCrewWithCallback(BaseActivity.ActionCallback callback) {
        SelectCrewActivity activity = this;
        runAcceleratedCollapseAnimation(buildAnimationParams(null), () -> {
            activity.hideChatAndRun(callback);
        });
    }

    /**
     * While the order is refused, tapping a crew marker whose type matches a crew id selects that
     * crew. Types of 0 or less never match a crew.
     */
    @Override
    public void onMarkerClick(MapMarkerDescriptor markerDescriptor) {
        List crews = CrewsManager.getInstance().getActiveCrews();

        if (isOrderRefused() && crews != null && !crews.isEmpty()) {
            if (markerDescriptor != null) {
                Integer markerType = markerDescriptor.getMarkerType();
                // The loop keeps going after a match. If several crews shared an id, each would be
                // selected in turn.
                if (markerType != null && markerDescriptor.getMarkerType().intValue() > 0) {
                    for (CrewInfo crewInfo : (List<CrewInfo>) crews) {
                        if (crewInfo != null && crewInfo.getId() == markerType.intValue()) {
                            orderContentView.setListItemSelected(true);
                            OrderProvider.getInstance().setSelectedCrew(crewInfo);
                            crewListView.updateGuidelinesForCrew();
                            orderContentView.showCrewSelection();
                            orderContentView.refresh();
                            mapView.refresh();
                            drawerLocked = true;
                            animateCrewSelectionStart(buildAnimationParams(null), null);
                            AnalyticsManager.getInstance().trackPermissionDenied();
                            logCrewSelectOnMap();
                        }
                    }
                }
            }
        }

        // Type -105 marks a road event marker; the dialog opens only when cached event types exist
        // and the cache is still valid.
        if (!RoadEventsManager.getInstance().getCachedTypes().isEmpty() && markerDescriptor != null && markerDescriptor.getMarkerType().intValue() == -105 && RoadEventsManager.getInstance().isCacheValid()) {
            showRoadEventDialog(markerDescriptor);
        }
    }

    @Override
    public void onAccelerated() {
        // Only the order owner can accelerate. Without full edit rights, the update still goes
        // ahead if the drawer is open.
        if (!isOrderOwner()) {
            return;
        }

        OrderProvider orderProvider = OrderProvider.getInstance();
        boolean canModify = orderProvider.isComparatorMatch(UpdatedOrder.OrderChangeType.ALL) && orderProvider.canEditOrder();

        if (!canModify && !isDrawerOpen()) {
            return;
        }

        isAwaitingCrew = true;
        boolean addressesChanged = orderProvider.isComparatorMatch(UpdatedOrder.OrderChangeType.ADDRESSES);
        orderContentView.setOrderUpdating(true);
        orderContentView.setOrderUpdatedNow(true);
        // Earlier subscriptions and requests are cancelled so an older update result cannot
        // overwrite this one.
        cancelPendingSubscription();

        if (isDrawerOpen()) {
            logAcceleration();
        }

        cancelPendingRequest();

        // Loads the time zone, checks it, then requests the order update on a background thread,
        // delivering the result on the main thread.
        j8.b_2 disposable = TimeProvider.getInstance().loadTimeZone()
                .q(zone -> checkTimeZone(orderProvider, (TaxophoneTimeZone) zone))
                .l(zone -> forwardResolveTimeZone(orderProvider, (TaxophoneTimeZone) zone))
                .C(f9.a_2.b()).t(i8.a_2.a())
                .A(result -> forwardAcceleratedUpdateResult(this, orderProvider, addressesChanged, (UpdatedOrder.OrderResult) result),
                    error -> forwardAcceleratedUpdateError(this, (Throwable) error));

        disposables7.c(disposable);
    }

    public void applyWhiteOrderBackground() {
        bottomContainer2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onNegativeAction() {
        showOrderDialog();
    }

    public void applyWhiteMapBackground() {
        bottomSheetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onFinishClicked() {
        onTopBarClicked();
        if (chatView != null) {
            chatView.onLocationReceived(OrderProvider.getInstance().getCorrectedLocation2());
        }
    }

    /**
     * Hides the keyboard before the auction amount view animates away, then refreshes crew state
     * when it ends.
     */
    @Override
    public void onAuctionClosed() {
        hideKeyboard(mainMenuView.getEditView());
        SelectCrewActivity activity = this;
        View overlay = auctionView.getBlackBackground();
        LayoutAnimations.hideWithTopMargin(mainMenuView, overlay, () -> {
            activity.refreshCrewState();
        });
    }

}
