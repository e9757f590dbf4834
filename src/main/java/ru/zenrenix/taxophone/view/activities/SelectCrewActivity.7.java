package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import animation.AnimationSequencer;
import auth.AuthManager;
import company.TaxiCompanyProvider;
import app.crews.CrewsManager;
import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.CardAuthDialog;
import drag.DragListener;
import app.format.PhoneUtils;
import app.format.ScreenUtils;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.logging.Logger2;
import mapfactory.MarkerMapFactory;
import orderflow.OrderFlowState;
import app.order.OrderProvider;
import app.map.model.AutoSearchStep;
import orderstate.MarkersDisplayingType;
import app.map.model.OrderState;
import app.map.model.SheetState;
import app.orders2.PaymentController;
import paymentflow.PaymentFlow;
import app.requirements.RequirementsRepository;
import app.crew.RoadEventsManager;
import time.TimeProvider;
import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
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

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.OrderStatusListener, OrderAccelerationsView.AccelerationListener,
        CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener, AddressSelectListener.Callback,
        ChatView.ChatViewListener, MapChatView.MapChatListener, DragListener, AuctionDriversView.AuctionListener, AuctionAmountView.AuctionAmountListener, ContainerAnimator.Listener, AccelerationDialog.AccelerationDialogListener {

    private static boolean skipAnimation;
    private View chatOverlay;
    private TextView balanceView;
    private ProgressBar fundsFillingProgress;
    private boolean gpayEnabled;
    private boolean isCrewListLoading;
    private boolean isMapReady;
    private boolean crewAssigned;
    private j8.b_2 crewListSubscription;
    private j8.b_2 timerSubscription;
    private Handler delayHandler;
    private Runnable pendingRunnable;
    OrderContentView orderContentView;
    private boolean crewAssignmentHandled;
    private View badgeView;
    private MapViewBase mapView;
    private ConstraintLayout rootLayout;
    private TextView badgeText;
    private InterceptableFrameLayout bottomSheetLayout;
    private View alertContainer;
    private OrderFlowState orderMode;
    private CrewButtonsView crewListView;
    private OrderStatusView crewInfoView;
    private boolean holdFailedShown;
    private CancelReasonsView cancelView;
    private OrderAccelerationsView accelerationView;
    private BottomSheetDragAnimator animationHelper;
    private ComplexAnimatorController animatorController;
    private AnimationSequencer animationSequencer;
    private int pendingCount;
    private j8.b_2 locationSubscription;
    private boolean crewSelectionChanged;
    private AuctionDriversView auctionView;
    private ChatView chatView;
    private MapChatView availableCrewsView;
    private MapViewTouchableLayer touchableMapLayer;
    private MarkersDisplayingType markersDisplayingType;
    private j8.b_2 preliminaryInfoSubscription;
    private AuctionAmountView mainMenuView;
    private float bottomSheetOffset;
    private FooterButtonView footerButton;
    private boolean initialLoadDone;
    private boolean crewSelectionStarted;
    private View placeholderView;
    private ContainerAnimator animationCoordinator;
    private PaymentFlow.Listener cancelListener;
    private boolean backgroundHidden;
    private OrderState previousCrewState;
    private OrderState currentCrewState;
    private boolean cancelable;
    private Runnable delayTask;
    private boolean doneButtonClicked;
    private Handler animationHandler;
    private boolean availabilityPending;
    private boolean crewListAttached;
    private final j8.a_2 disposables7 = new j8.a_2();
    private final j8.a_2 cardSubscriptions = new j8.a_2();

    private void enableAutoSearch() {
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            // Auto search is turned on and the search restarted only for an order not yet created;
            // panels are hidden in either case.
            OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(true);
            restartOrderSearch();
        }
        stopSearchAndHidePanels();
    }

    private void saveOrderId() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // The location is sent only for an active order with a positive id.
        if (order != null && order.getOrderId() > 0L) {
            OrderProvider.getInstance().sendLocation(String.valueOf(order.getOrderId()));
        }
    }

    private void startTimerUpdates() {
        if (timerSubscription == null) {
            // Emits one tick per second on a background scheduler and delivers to the main thread;
            // created only when timerSubscription is null, so repeated calls never start a second
            // timer.
            timerSubscription = g8.f_2.T(1L, TimeUnit.SECONDS)
                    .q0(f9.a_2.b())
                    .X(i8.a_2.a())
                    .V(tick -> prepareTimerTick(this, (Long) tick))
                    .m0(tick -> onTimerTick((Long) tick), Logger2.getInstance()::logException);
            // Added to disposables7 so the timer is disposed together with the other subscriptions
            // of this screen.
            disposables7.c(timerSubscription);
        }
    }

    private void initMap() {
        mapView = new MarkerMapFactory().createMapView(this, this);
        if (mapView != null) {
            setContainerView(R.id.select_crew_activity_map_container, mapView);
            touchableMapLayer.setListener(this);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            boolean available = RoadEventsManager.getInstance().isCacheValid();
            touchableMapLayer.setLongPressable(available);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (isLayoutIdle()) {
                int crewsCount = getCrewCount();
                // Counts under 100 use the chat height as bottom padding; counts of 100 or more
                // are used as the padding value itself.
                int offset = (crewsCount < 100) ? getChatHeight() : crewsCount;
                mapView.setBottomPadding(offset);
            }
        }
    }

    private void hideOrderViews2() {
        chatOverlay.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        balanceView.setVisibility(View.GONE);
    }

    private void hideAccelerationView() {
        View acc = accelerationView;
        if (acc != null) acc.setVisibility(View.GONE);
    }

    private void refreshCrewState() {
        hideCrewCard();
        clearMenuTouchListener();
    }

    private void onCancelOrderError(Throwable error) {
        onError(R.string.dialog_about_unable_to_cancel_order_title);
        Logger2.getInstance().logException(error);
        View statusView = crewInfoView;
        // Crew search is enabled again 500 ms after a failed cancel, and only if the status view
        // exists.
        if (statusView != null) statusView.postDelayed(this::enableCrewSearchOnError, 500L);
    }

    private static g8.v_2 loadTimeZone(TimeProvider timeProvider, OrderPreliminaryInfo info) {
        return timeProvider.fetchTimeZone();
    }

    private void refreshOrderState() {
        cancelCrewSubscription();
        RequirementsRepository.getInstance().clearCrewCache();
        if (!crewAssigned) {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            // Assignment inside the condition: crewAssigned is set from the active order, and once
            // true this block is skipped on later refreshes.
            if (order != null && (crewAssigned = order.isCrewAssigned())) {
                if (orderContentView != null) {
                    orderContentView.setCrewChangePending();
                }
            }
        }
        // The status transition animates only when the sheet is not already in STATUS or
        // MAXIMIZED, no cancel, chat or crew overlay is visible, and no edit is in progress.
        if (orderContentView != null
                && orderContentView.getAnimatingState() != SheetState.STATUS
                && cancelView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && availableCrewsView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && !orderContentView.isDetailEdit()
                && !orderContentView.hasNonDetailEdit()
                && orderContentView.getAnimatingState() != SheetState.STATUS
                && orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            animateStatusTransition(buildAnimationParams(null), this::checkCrewAvailability);
        }
        // Crews are requested only when the crew state actually changed since the previous check.
        if (!currentCrewState.equals(previousCrewState)) {
            requestCrewsUpdate();
        }
        if (crewInfoView != null) {
            crewInfoView.showCancelState(hasStateChanged());
        }
        // onInitialStateLoaded runs once per activity instance, on the first refresh.
        if (!initialLoadDone) {
            initialLoadDone = true;
            onInitialStateLoaded();
        }
        showCrewSelectionState();
        // Runs at most once: crewAssignmentHandled is set before the status changes, and only
        // while preliminary cost is not ready.
        if (!crewAssignmentHandled) {
            if (!OrderProvider.getInstance().isPreCostReady()) {
                crewAssignmentHandled = true;
                setOrderStatus(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
                updateByOrderState();
            }
        }
        if (!currentCrewState.equals(previousCrewState)) {
            crewSelectionChanged = false;
            setupLayoutListeners();
        }
        // When chat can be used, map interaction and markers are turned off so the chat replaces
        // the map view of the order.
        if (OrderProvider.getInstance().canUseChat()) {
            setMapInteractive(false);
            setMarkersVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());
            }
        }
        crewSelectionStarted = false;
        // The crew-assigned event is logged once per activity instance.
        if (!crewListAttached) {
            crewListAttached = true;
            logCrewAssignedEvent();
        }
        stopSearchAndHidePanels();
    }

    private void cancelPendingCheck() {
        if (animationHandler != null) {
            if (delayTask != null) {
                animationHandler.removeCallbacks(delayTask);
                // The handler and task are cleared only together with removing the callback; if
                // delayTask is null, animationHandler is kept.
                animationHandler = null;
                delayTask = null;
            }
        }
    }

    public static void start4(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Static flag set before launch so the new instance can skip its entry animation; it is
        // shared by all instances.
        skipAnimation = true;
        context.startActivity(intent);
    }

    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.initLayout();
        updatePlaceholderType();
        attachView(bottomSheetLayout, orderContentView);
        OrderContentView contentView;
        AutoSearchStep step;
        // Each order mode sets its own starting step; any mode other than the three handled
        // returns before applyOrderState runs.
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            processCardPayment2();
            contentView = orderContentView;
            step = AutoSearchStep.UPDATING_CREATED_ORDER_STATE;
            contentView.setOrderState(step);
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            showAppropriateView();
            contentView = orderContentView;
            step = AutoSearchStep.ORDER_AUTO_SEARCH;
            contentView.setOrderState(step);
        } else {
            if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
                return;
            }
            showAppropriateView();
            orderContentView.setOrderState(AutoSearchStep.SELECTING_AVAILABLE_CREW);
            // The placeholder is shown fully opaque only when the sheet starts out expanded.
            if (orderContentView.getAnimatingState().equals(SheetState.EXPANDED)) {
                placeholderView.setVisibility(View.VISIBLE);
                placeholderView.setAlpha(1.0F);
            }
            logSelectCrewScreenOpen();
        }
        orderContentView.applyOrderState();
    }

    private void createAccelerationView() {
        accelerationView = new OrderAccelerationsView(this);
        accelerationView.setAccelerationCompletedListener(this);
    }

    private void hideCrewStatusView() {
        View view = placeholderView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void hideCrewInfoView() {
        placeholderView.setVisibility(View.GONE);
    }

    private void showCrewSelection() {
        auctionView.getBlackBackground().setAlpha(0.0f);
        auctionView.getBlackBackground().setVisibility(View.VISIBLE);
        attachView(bottomSheetLayout, mainMenuView);
        crewInfoView.showFlap();
        footerButton.setVisibility(View.VISIBLE);
        bottomSheetLayout.setInterceptable(false);
    }

    private static void applyTimeZone(TaxophoneTimeZone zone) {
    }

    private void resetOrderState() {
        hidePenaltyViews();
        if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            hideChatView();
        }
        OrderProvider.getInstance().sendOrderAddress();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().sendOrderStart();
        OrderProvider.getInstance().sendOrderFlagSix();
        OrderProvider.getInstance().sendOrderFlagY();
        crewInfoView.clearAndHide();
        cancelOrderAndExit();
        dismissSnackbars();
    }

    private void removeCrewFromList() {
        CrewInfo crew = OrderProvider.getInstance().getSelectedCrew();
        List list = CrewsManager.getInstance().getActiveCrews();
        // Removes the selected crew from the shared active crew list, then always clears the
        // selection, even when the list is empty or null.
        if (list != null && !list.isEmpty() && crew != null) {
            list.remove(crew);
        }
        OrderProvider.getInstance().setSelectedCrew(null);
    }

    private void loadCrewList() {
        // Only one crew list load runs at a time; while crewListSubscription is set, further calls
        // return without subscribing again.
        if (crewListSubscription != null) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        CrewsManager manager = CrewsManager.getInstance();
        g8.f_2 flowable = null;
        // With flag W set and the order not new and unassigned, open crews are loaded for an
        // active order and cached crews otherwise. Without flag W, crews load only when flag C is
        // clear; if neither branch applies, no subscription is made.
        if (manager.isFlagW() && !isOrderNewUnassigned()) {
            if (order != null) {
                flowable = manager.loadOpenCrews();
            } else {
                flowable = manager.loadCrewsFromCache();
            }
        } else if (!manager.isFlagC()) {
            flowable = manager.loadCrewsObservable();
        }
        if (flowable != null) {
            // Failed loads are passed through retryCrewsLoading before reaching handleCrewError;
            // results are delivered on the main thread.
            crewListSubscription = flowable.i0(errors -> retryCrewsLoading(this, (g8.f_2) errors))
                    .q0(f9.a_2.b())
                    .X(i8.a_2.a())
                    .m0(
                            crews -> onCrewsLoaded(this, (List) crews),
                            throwable -> handleCrewError((Throwable) throwable)
                    );
            disposables7.c(crewListSubscription);
        }
    }

    private void setupOrdersButton() {
        badgeView.findViewById(R.id.orders_clickable)
                .setOnClickListener(this::onOrdersClicked);
        updateCounterView(0, badgeText);
        updateRequirementsBackground();
        TextView titleView = (TextView) findViewById(R.id.orders_title);
        // The title is limited to the screen width divided by 2.75, for example 1080 px gives 392
        // px.
        titleView.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
    }

    private void determineOrderState() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewsManager crewsManager = CrewsManager.getInstance();
        OrderFlowState state;
        // Order of checks: an unfinished order restores it; a non-immediate departure time uses
        // auto search; immediate orders pick a crew from the list only when flag W is set, the
        // order is not an auction and crews exist. Auto-search branches consume flag P and return
        // without setting orderMode when it is clear.
        if (orderProvider.hasUnfinishedOrder()) {
            state = OrderFlowState.RESTORING_EXISTING_ORDER;
        } else if (!orderProvider.getUncreatedOrder().isDepartureTimeNow()) {
            if (!orderProvider.isFlagP()) return;
            orderProvider.setFlagP(false);
            state = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
        } else if (crewsManager.isFlagW()
                && !PaymentController.getInstance().isAuctionOrder()
                && !OrderProvider.getInstance().isAuctionAvailable()
                && crewsManager.hasCrews()) {
            state = OrderFlowState.CREATING_NEW_ORDER;
        } else {
            if (!orderProvider.isFlagP()) return;
            orderProvider.setFlagP(false);
            state = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
        }
        orderMode = state;
    }

    private void onAnimationFinished(PropertyAnimation.EndListener listener) {
        resetOrderContainer();
        if (listener != null) listener.onEnd();
    }

    private static void onCardPayment(CardPayment pt) {
    }

    private void onCancelClicked(View v) {
        if (crewInfoView != null) {
            crewInfoView.setWaitForUpdateComplete(true);
            crewInfoView.showAcceleration(false);
        }
        submitCostUpdate();
        trackAuctionMypriceEdit();
    }

    private void handleOrderError2(Throwable e) {
        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
            try {
                // Only a message that parses to the code 104 resets the order screen and session;
                // a non-numeric message is logged as a NumberFormatException and the original
                // error is logged in either case.
                if (Integer.parseInt(e.getMessage()) == 104) {
                    subscribeOrderUpdates();
                    resetOrderScreen();
                    clearCreatedOrderSession();
                }
            } catch (NumberFormatException ex) {
                Logger2.getInstance().logException(ex);
            }
        }
        Logger2.getInstance().logException(e);
    }

    private void resetAndRefresh() {
        hidePenaltyViews();
        OrderProvider.getInstance().sendOrderAddress();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().sendOrderStatusAsync();
        OrderProvider.getInstance().sendOrderProgress();
        OrderProvider.getInstance().resetOrderCrew();
        OrderProvider.getInstance().resetOrderLocation();
        OrderProvider.getInstance().resetOrderCache();
        clearOrderData();
        clearOrderDataPartial();
        onCrewConfirmRequested(this::resetChatAndCrew, this::handleCancelError);
    }

    private void cancelTimeoutTask() {
        if (delayHandler != null) {
            if (pendingRunnable != null) {
                delayHandler.removeCallbacks(pendingRunnable);
                // Same pattern as cancelPendingCheck: both references are cleared only after the
                // pending runnable is removed.
                delayHandler = null;
                pendingRunnable = null;
            }
        }
    }

    final void loadPreliminaryInfo() {
        j8.b_2 preInfoSubscription = this.preliminaryInfoSubscription;
        // Returns early while a previous preliminary-info chain is still running, so only one
        // chain is active at a time; a disposed or finished one is replaced.
        if (preInfoSubscription != null && !preInfoSubscription.i()) {
            return;
        }
        if (mapView != null && isMapReady) {
            mapView.setMapReady();
        }
        OrderProvider prov = OrderProvider.getInstance();
        TimeProvider timeProvider = TimeProvider.getInstance();
        // Order chain: the order id is resolved and the order loaded, onOrderLoaded runs on the
        // main thread, then preliminary info is fetched and the time zone requested on background
        // threads. An error at any step ends in onPreliminaryInfoError.
        preliminaryInfoSubscription = buildCurrentOrderRequest()
                .E(orderId -> loadOrder(this, prov, (Long) orderId))
                .q0(f9.a_2.b())
                .X(i8.a_2.a())
                .w(order -> onOrderLoaded(this, prov, (CreatedOrder) order))
                .E(order -> fetchPreliminaryInfo(this, (CreatedOrder) order))
                .q0(f9.a_2.b())
                .X(f9.a_2.b())
                .C(info -> onOrderReady(this, (OrderPreliminaryInfo) info))
                .L(info -> requestTimeZone(timeProvider, (OrderPreliminaryInfo) info))
                .m0(zone -> onTimeZoneLoaded((TaxophoneTimeZone) zone),
                        error -> onPreliminaryInfoError(this, (Throwable) error));
        disposables7.c(preliminaryInfoSubscription);
    }

    private void setupBottomPanel() {
        this.crewListView.setListener(this);
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            setContainerView(R.id.select_crew_activity_bottom_container, this.crewListView);
        }
    }

    private void initAnimators() {
        // The listener removes itself on the first layout pass so the controller is attached to
        // rootLayout only once, after it has a size. The controller is assigned below, before that
        // layout pass runs.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.this.animatorController.attachTo(rootLayout);
            }
        });
        this.animatorController = new ComplexAnimatorController();
        this.animationSequencer = new AnimationSequencer();
        this.animationHelper = new BottomSheetDragAnimator();
    }

    private void onOrdersClicked(View v) {
        // Navigation to the orders list is blocked while the chat is open.
        if (chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE) {
            completePendingOrderCallback();
            CurrentOrdersActivity.open(this, getListType());
            finish();
        }
    }

    private void onCrewAvailabilityChanged(Boolean available) {
        // A null result means availability could not be determined and is shown as a create-order
        // error; the pending flag is cleared in both cases.
        if (available == null) {
            showCreateOrderError();
        } else {
            setOrderStatus(available ? OrderState.CREW_AVAILABLE : OrderState.CREW_UNAVAILABLE);
            updateByOrderState();
        }
        availabilityPending = false;
    }

    /**
     * The black background is made fully opaque and the footer button is set to submit the price
     * change.
     */
    private void showCrewSearch() {
        setupTouchListeners();
        auctionView.getBlackBackground().setAlpha(1.0f);
        footerButton.setOnClickListener(this::onCancelClicked);
        resetPanel();
    }

    private static boolean shouldRetry(SelectCrewActivity activity, Throwable err) {
        return activity.isRetryableError(err);
    }

    private void retryLoad() {
        hidePenaltyViews();
        if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            hideChatView();
        }
        OrderProvider.getInstance().sendOrderAddress();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().sendOrderStart();
        OrderProvider.getInstance().sendOrderFlagSix();
        OrderProvider.getInstance().sendOrderFlagY();
        OrderProvider.getInstance().sendOrderStatusAsync();
        OrderProvider.getInstance().sendOrderProgress();
        OrderProvider.getInstance().resetOrderCrew();
        OrderProvider.getInstance().sendOrderMessage();
        OrderProvider.getInstance().sendOrderFinish2();
        OrderProvider.getInstance().resetOrderLocation();
        OrderProvider.getInstance().resetOrderCache();
        onCrewConfirmRequested(this::resetOrderFlowAndRefresh, this::handleRetryError);
        stopSearchAndHidePanels();
    }

    private void subscribePreliminaryInfo() {
        j8.b_2 disposable = OrderProvider.getInstance().requestPreliminaryInfo()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(
                        info -> onFirstPreliminaryInfo(this, (OrderPreliminaryInfo) info),
                        error -> onFirstPreliminaryError(this, (Throwable) error)
                );
        disposables7.c(disposable);
    }

    private void subscribeCrewLocation() {
        // Road events load only with an auth token and a valid cache, and only once while
        // locationSubscription is set.
        if (!AuthManager.getInstance().hasToken()) return;
        RoadEventsManager manager = RoadEventsManager.getInstance();
        if (!manager.isCacheValid()) return;
        if (locationSubscription == null) {
            locationSubscription = manager.fetchEventTypes().o()
                    .D(f9.a_2.b())
                    .f(manager.requestEventTypes())
                    .i0(errors -> retryRoadEventsLoading(this, (g8.f_2) errors))
                    .q0(f9.a_2.b())
                    .X(i8.a_2.a())
                    .m0(
                            list -> onAddressesUpdated((List) list),
                            Logger2.getInstance()::logException);
            disposables7.c(locationSubscription);
        }
    }

    private void setupBottomContainer() {
        crewInfoView.setListener(this);
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            // Restore and auto-search modes show the status view in the bottom container; the
            // new-order mode is handled in setupBottomPanel.
            setContainerView(R.id.select_crew_activity_bottom_container, crewInfoView);
            setOrderStatus(OrderState.RESTORE_EXISTING_ORDER);
            updateByOrderState();
            updateChatState();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            setContainerView(R.id.select_crew_activity_bottom_container, crewInfoView);
            setOrderStatus(OrderState.AUTO_SEARCH);
            updateByOrderState();
            trackAutoSearchOpen();
        }
    }

    private void createBottomView() {
        auctionView = new AuctionDriversView(this);
        auctionView.setListener(this);
    }

    private void showCallRequestSent() {
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void onLoadError(Throwable error) {
        Logger2.getInstance().logException(error);
        availabilityPending = false;
    }

    private void onDoneClick(Runnable callback, View view) {
        // The flag is set on both the activity and the content view before the callback runs, so
        // the callback already sees the click.
        doneButtonClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        callback.run();
    }

    private kb.a_2 createTimeoutObservable(g8.f_2 upstream) {
        // Errors that isRetryAllowed accepts are resubscribed after a 3000 ms delay, i.e. 3
        // seconds between attempts.
        return upstream.C(error -> isRetryAllowed(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void resetOrderAndLoad() {
        hidePenaltyViews();
        RequirementsRepository.getInstance().clearCrewCache();
        clearOrderData();
        clearOrderDataPartial();
        onCrewConfirmRequested(this::resetOrderFlowAfterCancel, this::reportOrderFailure);
    }

    private void observeOrderStatus() {
        crewSelectionStarted = false;
        disposables7.c(OrderProvider.getInstance().getAuctionStream()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(
                        result -> onAuctionConfirmed(this, (Boolean) result),
                        error -> onAuctionStreamError((Throwable) error)
                ));
    }

    private void processCardPayment() {
        PaymentController controller = PaymentController.getInstance();
        // Card payment is loaded only when card payment is enabled and an active order exists; the
        // subscription goes to cardSubscriptions, not disposables7.
        if (!controller.getPaymentOptions().useCard()) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) return;
        cardSubscriptions.c(controller.loadOrderPaymentSingle(order, true)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(payment -> onCardPaymentLoaded(this, (CardPayment) payment),
                        error -> onCardPaymentError(this, (Throwable) error)));
    }

    private void createMainMenu() {
        mainMenuView = new AuctionAmountView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayMode(AuctionAmountView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    private void showPhoneError(Throwable e) {
        if (e instanceof OrderManager.OrderRequestException) {
            VtmInfo vtmInfo = VtmSelector.getInstance().getSelectedVtmInGroup();
            // A call request error dials the driver when a driver phone exists, otherwise the
            // company phone of the selected group; with neither, a snackbar is shown. The error is
            // logged in every case.
            if (!TextUtils.isEmpty(getCrewDriverPhone())) {
                String phone = getCrewDriverPhone();
                PhoneUtils.dial(this, phone);
            } else if (TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhone(vtmInfo))) {
                if (isScreenActive()) {
                    showSnackbar(rootLayout, R.string.select_crew_no_phone_exits, false);
                }
            } else {
                String phone = TaxiCompanyProvider.getInstance().getPhone(vtmInfo);
                PhoneUtils.dial(this, phone);
            }
        }
        Logger2.getInstance().logException(e);
    }
}
