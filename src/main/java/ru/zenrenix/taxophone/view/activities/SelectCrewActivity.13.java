package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.crew.RoadEventsManager;

import app.map.model.MapLayer;
import app.map.model.OrderState;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.order.OrderProvider;
import java.util.List;

import jh.AnimatedBlockView;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OverlayView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import startup.InitialDataLoader;

import dialogs.CardAuthDialog;
import dialogs.RoadEventCreationDialog;

import zh.PaymentFlow;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener, OverlayView.Listener, CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener, RoadEventCreationDialog.Listener, ChatView.ChatViewListener, MapChatView.MapChatListener,
        gi.DragListener, AuctionDriversView.AuctionListener, AuctionAmountView.AuctionAmountListener, ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator.Listener, dialogs.AccelerationDialog.AccelerationDialogListener {
    private static boolean skipContainerAnimation;
    private View waitingView;
    private View submitView;
    private kh.AnimationSequencer animationSequencer;
    private FooterButtonView footerButton;
    private boolean expandInProgress;
    private PinView pinView;
    private TabLayout tabLayout;
    private ViewGroup mapContainer;
    private sh.OrderFlowState orderMode;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private boolean availableCrewsShown;
    private boolean activityPaused;
    private Snackbar errorSnackbar;
    private int statusViewHeight;
    private int bottomHeight;
    private j8.b_2 interactionResetTimer;
    private boolean dragStarted;
    private j8.b_2 auctionDisposable;
    private boolean finishingOrder;
    private int pendingCount;
    private boolean crewSelectionChanged;
    private boolean crewSelected;
    private app.map.model.CrewState crewState;
    private MapLayer markersDisplayingType;
    private CreatedOrder createdOrder;
    private ConstraintLayout rootLayout;
    private InterceptableFrameLayout bottomSheetLayout;
    private ViewGroup bottomContainer;
    OrderContentView orderContentView;
    private boolean mapTouched;
    private CrewButtonsView crewButtonsView;
    private OrderStatusView crewInfoView;
    private boolean backgroundHidden;
    private CancelReasonsView cancelView;
    private boolean drawerLocked;
    private ChatView chatView;
    private String crewTitle;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;
    private PaymentFlow.Listener cancelListener;
    private MapChatView statusView;
    private MapViewBase mapView;
    private boolean chatActive;
    private MapViewTouchableLayer touchableMapLayer;
    private final j8.a_2 disposables = new j8.a_2();

    /**
     * Releases everything the screen holds. Disposing the subscriptions first keeps late results
     * from reaching views that are released and nulled below. Each view field is null-checked
     * because creation may not have got that far.
     */
    @Override
    protected void onDestroy() {
        disposables.e();
        stopTimers();
        releaseListeners();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.release();
            this.orderContentView = null;
        }
        OrderStatusView crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.release();
            this.crewInfoView = null;
        }
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.release();
            // The listener is detached after release() and before the field is nulled, so no
            // callback reaches this activity once it is gone.
            this.mapView.setListener(null);
            this.mapView = null;
        }
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.release();
            this.chatView = null;
        }
        if (statusView != null) {
            statusView = null;
        }
        AuctionDriversView auctionView = this.auctionView;
        if (auctionView != null) {
            auctionView.release();
            this.auctionView = null;
        }
        createdOrder = null;
        // Frees the image cache for this context; the orders counter subscription is dropped last,
        // just before the base class tears down.
        com.bumptech.glide.b_2.d(this).c();
        unsubscribeOrdersCounter();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        com.bumptech.glide.b_2.d(this).c();
        System.gc();
        super.onLowMemory();
    }

    /**
     * Recreating first lets a new intent rebuild the screen from the provider's current state; the
     * warning and chat refresh run either way.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (OrderProvider.getInstance().isRecreateRequired()) {
            recreate();
        }
        warnIfCurrentOrderActive();
        updateChatState();
    }

    /**
     * Pending price, pending-order and timeout work is cancelled before the paused flag is set, so
     * none of it fires against a hidden screen.
     */
    @Override
    protected void onPause() {
        cancelPriceCalculation();
        cancelPendingCheck();
        cancelTimeoutTask();
        activityPaused = true;
        pauseChat();
        if (isAuctionShown()) {
            auctionView.setActivityPaused(true);
        }
        super.onPause();
    }

    /**
     * The base class resumes first. State is restored and the counter re-subscribed only when
     * orderMode was already set, because orderMode says which flow is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needsReload()) {
            reloadOrder();
        }
        if (orderMode != null) {
            restoreOrderState();
            subscribeOrdersCounter();
            updateOrdersCounter();
        }
        activityPaused = false;
        resumeOrderUpdates();
        refreshState();
        if (isPriceRequestIdle()) {
            loadPreliminaryInfo();
        }
        // The changed-payment flag is cleared right after it is consumed, so payment methods
        // reload once per change and not on every resume.
        if (orderContentView != null && PaymentController.getInstance().isPaymentMethodChanged()) {
            orderContentView.reloadPaymentMethods();
            PaymentController.getInstance().setPaymentMethodChanged(false);
            updatePaymentInfo();
        }
        if (isAuctionShown()) {
            auctionView.setActivityPaused(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logScreenOpened();
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.onActivityStop();
            this.mapView.stopUpdates();
        }
        super.onStop();
    }

    /**
     * Undoes the chat layout. The saved bottom layout params are put back, and the bottom
     * container is re-anchored to the root's bottom. In ConstraintSet, 3 is TOP and 4 is BOTTOM,
     * so its top constraint is cleared and its bottom is pinned with no margin.
     */
    @Override
    public void onChatHidden() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && !orderContentView.hasNoEdit()) {
            View view = waitingView;
            if (view != null) {
                // 0 is View.VISIBLE; the waiting view comes back only when the order can still be
                // edited.
                view.setVisibility(0);
            }
        }
        View container = bottomContainer;
        if (container != null) {
            ViewGroup.LayoutParams params = bottomLayoutParams;
            if (params != null) {
                container.setLayoutParams(params);
                bottomContainer.requestLayout();
            }
        }
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setDisplayState(OverlayView.DisplayState.HIDDEN);
        }
        AnimatedBlockView animationParams = buildAnimationParams(null);
        ConstraintLayout rootLayout = this.rootLayout;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.clear(R.id.select_crew_activity_bottom_container, 3);
        constraintSet.connect(R.id.select_crew_activity_bottom_container, 4, R.id.select_crew_activity_root_view, 4, 0);
        constraintSet.applyTo(rootLayout);
        applyWhiteOrderBackground();
        SelectCrewActivity activity = this;
        expandBlockThen(animationParams, () -> activity.restoreDefaultLayout());
        // Map gestures and markers are turned back on only once a crew is assigned, because other
        // states set their own map mode.
        if (OrderProvider.getInstance().isCrewAssigned()) {
            setMapInteractive(true);
            setMarkersVisible(true);
        }
    }

    public void enableSubmit() {
        submitView.setEnabled(true);
    }

    @Override
    public void onGeocodeStarted() {
        footerButton.setEnabled(false);
    }

    @Override
    public void onOverlayCloseRequested() {
        closeOverlay();
    }

    public void disableSubmit() {
        submitView.setEnabled(false);
    }

    @Override
    public void onCrewInfoChanged() {
        if (OrderProvider.getInstance().isCrewAssigned()) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCrewInfo(OrderProvider.getInstance().getAssignedCrewInfo());
                showChat();
            }
        }
    }

    /**
     * When the chat is visible or a suggestion is pending, the map is left alone and the wanted
     * marker layer is only stored in markersDisplayingType to be applied later.
     */
    public void applyDepartureMapState() {
        cancelCrewSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == OverlayView.DisplayState.HIDDEN && !this.orderContentView.isSuggestedPending()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        CancelReasonsView cancelView = this.cancelView;
        // The cancel-reasons overlay is closed only when no cancel request is running, so an
        // in-flight cancel keeps its UI.
        if (cancelView != null && cancelView.getDisplayState() == OverlayView.DisplayState.VISIBLE && !OrderProvider.getInstance().isCancelInProgress()) {
            setCancelReasonsVisible(false);
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refresh();
            }
        }
    }

    /**
     * Every event is passed on to the map container before it is inspected. Action 0 is
     * ACTION_DOWN and 1 is ACTION_UP, so a press marks the map as touched and a release ends that
     * state.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        mapContainer.dispatchTouchEvent(event);
        if (event.getAction() == 0) {
            mapTouched = true;
            if (statusView != null && chatView.getDisplayState() == OverlayView.DisplayState.VISIBLE) {
                statusView.setFinishButtonEnabled(false);
            }
            j8.b_2 timer = interactionResetTimer;
            // A running interaction reset timer is cancelled on each press, so it cannot fire
            // while the finger is still down.
            if (timer != null && !timer.i()) {
                interactionResetTimer.f();
            }
            this.mapView.setUserInteracted(true);
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null && orderContentView.isPickingAddress()) {
                MapViewBase mapView = this.mapView;
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    PinView view = pinView;
                    // The pin address is hidden once per drag, and only while picking an address;
                    // the geocode that follows shows it again.
                    if (view != null && !view.isAddressHidden()) {
                        pinView.setGeocodeInProgress(true);
                        pinView.hideAddress(true);
                    }
                }
            }
        } else if (event.getAction() == 1) {
            mapTouched = false;
            onMapReleased();
        }
    }

    @Override
    public void onCrewDetailsRequested() {
        SelectCrewActivity activity = this;
        collapseBlockThen(buildAnimationParams(null), () -> activity.showCrewDetails());
    }

    @Override
    public void setMainContainerDraggingState(boolean z) {
        bottomSheetLayout.setInterceptable(z);
    }

    /**
     * Runs the same teardown as completeOrder but keeps the order data. The main screen is
     * launched only when an existing order was restored; a new-order flow just finishes back to
     * its caller.
     */
    public void finishWithPendingOrders() {
        completePendingOrderCallback();
        InitialDataLoader.getInstance().restoreSession();
        if (!orderMode.equals(sh.OrderFlowState.CREATING_NEW_ORDER) && orderMode.equals(sh.OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            if (app.tracking.CrewTypesCache.getInstance().isEnabled()) {
                app.tracking.CrewTypesCache.getInstance().setEnabled(false);
                app.tracking.CrewTypesCache.getInstance().clear();
            }
            MainActivity.launch(this);
        }
        finish();
    }

    @Override
    public void onOrderUpdated(UpdatedOrder order) {
        OrderProvider provider = OrderProvider.getInstance();
        if (provider.isPreliminaryCostEnabled()) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.updateCostProgress(true);
            }
            // Shows cost progress first, then works out the cost off the main thread and delivers
            // the result or error on it. The subscription is kept so it is disposed with the
            // screen.
            j8.b_2 disposable = provider.calculatePreliminaryCost(order).C(f9.a_2.b()).t(i8.a_2.a())
                    .A(info -> preliminaryInfoHandler(this, (OrderPreliminaryInfo) info),
                    error -> orderErrorHandler(this, (Throwable) error));
            disposables.c(disposable);
        }
    }

    @Override
    public void onBlockHideRequested() {
        hideBlockThen(buildAnimationParams(null), null);
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        if (RoadEventsManager.getInstance().isRoadEventsEnabled()) {
            MapGeoPosition position = mapView.getGeoPosition(event.getX(), event.getY());
            RoadEventCreationDialog dialog = new RoadEventCreationDialog();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    protected void onInternetLost() {
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isErrorDialogShown()) {
            showNoInternetDialog();
        }
        pauseOrderUpdates();
    }

    public void animateScale(View view, boolean z) {
        ViewPropertyAnimator animator = view.animate();
        float scale;
        if (z) {
            scale = 1.0F;
        } else {
            scale = 0.0F;
        }
        animator.scaleX(scale).scaleY(scale).setDuration(250L);
    }

    /**
     * size counts the orders still open. For example, a list holding only one order in state
     * "aborted" gives size 0. A null list also gives 0.
     */
    public void finishWithCurrentOrders() {
        List list = OrderProvider.getInstance().getOrdersList();
        int size;
        if (list != null) {
            size = list.size();
        } else {
            size = 0;
        }
        // A single aborted order does not count as a current one
        if (list != null && list.size() == 1) {
            CreatedOrder order = (CreatedOrder) list.get(0);
            if (order != null && order.getState() != null && order.getState().equals("aborted")) {
                size = 0;
            }
        }
        completePendingOrderCallback();
        // The cash preference is read before restoreSession and written back afterwards, so
        // restoring the session does not change it.
        boolean cashPreferred = PaymentController.getInstance().isCashPreferred();
        InitialDataLoader.getInstance().restoreSession();
        saveOrderId();
        // In the restore flow, the crew selection and crew-types cache are cleared and the next
        // screen is launched here. The size check below can launch the orders list as well.
        if (orderMode.equals(sh.OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            if (app.tracking.CrewTypesCache.getInstance().isEnabled()) {
                app.tracking.CrewTypesCache.getInstance().setEnabled(false);
                app.tracking.CrewTypesCache.getInstance().clear();
            }
            if (size > 0) {
                CurrentOrdersActivity.launch(this, getListType());
            } else {
                MainActivity.launch(this);
            }
        }
        PaymentController.getInstance().setCashPreferred(cashPreferred);
        if (size > 0) {
            CurrentOrdersActivity.launch(this, getListType());
        }
        finish();
    }

    @Override
    public void onCityChanged(CityInfo info) {}

    /**
     * The active order and the last location are read before the current order and history are
     * cleared, so reportOrderFinished still gets them.
     */
    public void completeOrder() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        Location location = ud.LocationProvider.getInstance().getLastLocation();
        completePendingOrderCallback();
        saveOrderId();
        cancelCrewSubscription();
        analytics.AnalyticsManager.getInstance().onOrderFinished();
        OrderProvider.clearCurrentOrder();
        OrderProvider.clearOrderHistory();
        InitialDataLoader.getInstance().restoreSession();
        reportOrderFinished(order, location);
        if (!orderMode.equals(sh.OrderFlowState.CREATING_NEW_ORDER) && orderMode.equals(sh.OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            if (app.tracking.CrewTypesCache.getInstance().isEnabled()) {
                app.tracking.CrewTypesCache.getInstance().setEnabled(false);
                app.tracking.CrewTypesCache.getInstance().clear();
            }
            MainActivity.launch(this);
        }
        finish();
        // Reset after finish() so the flag is not left set if this instance keeps running.
        finishingOrder = false;
    }

    @Override
    protected void onInternetRestored() {
        SelectCrewActivity activity = this;
        // The reload waits 2000 ms after connectivity returns, likely so the connection can
        // settle. The Handler posts on the looper of the calling thread.
        new Handler().postDelayed(() -> activity.reloadOrder(), 2000L);
        dismissErrorDialog();
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            this.chatView.onScreenResumed();
        }
    }

    public void onCrewsUpdated() {}

    /**
     * The layout listeners are set up only when the crew selection has not changed.
     */
    public void applyArrivalMapState() {
        cancelCrewSubscription();
        if (!crewSelectionChanged) {
            setupLayoutListeners();
        }
        if (orderContentView != null) {
            CancelReasonsView cancelView = this.cancelView;
            if (cancelView != null && cancelView.getDisplayState() == OverlayView.DisplayState.VISIBLE) {
                CrewInfo info = OrderProvider.getInstance().getActiveOrder() != null ? OrderProvider.getInstance().getActiveOrder().getAssignedCrew() : null;
                float dimension = getResources().getDimension(R.dimen.order_content_approximate_view);
                // The cancel overlay has covered the bottom sheet, so with an assigned crew the
                // saved height is raised to the content's approximate size. It is raised only when
                // that size is more than 1.75 times the old one. For example, with bottomHeight
                // 400 and a dimension of 800, 800 > 700, so bottomHeight becomes 800.
                if (info != null && dimension > bottomHeight * 1.75F) {
                    bottomHeight = (int) dimension;
                }
                setCancelReasonsVisible(false);
            }
            orderContentView.refreshCrewInfo();
            crewInfoView.showClientComingState(true);
        }
        if (mapView != null) {
            // Map padding is changed only when no layout animation is running; otherwise the map
            // would pad to a height that is still changing.
            if (isLayoutIdle()) {
                mapView.setBottomPadding(getMapBottomPadding());
            }
            if (chatView.getDisplayState() == OverlayView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onOrderReset() {
        crewTitle = buildCrewTitle();
        SelectCrewActivity activity = this;
        // Resets the order off the main thread and clears payment data along the way. It then
        // moves to the main thread and back to a background scheduler before the final callbacks
        // run. crewTitle is built before the reset starts.
        j8.b_2 disposable = OrderProvider.getInstance().resetOrder().D(f9.a_2.b()).e(g8.b_2.i(PaymentController.getInstance()::clearPaymentData)).u(i8.a_2.a()).D(f9.a_2.b())
                .B(() -> activity.resetAllCrewState(), error -> loadErrorHandler(this, (Throwable) error));
        disposables.c(disposable);
    }

    @Override
    public void onOverlayClosed() {
        if (crewInfoView != null) {
            OverlayView.DisplayState displayState = cancelView.getDisplayState();
            OverlayView.DisplayState visible = OverlayView.DisplayState.VISIBLE;
            // The crew info block is shown again only when no other overlay (cancel reasons or
            // chat) is still visible and container animation is not skipped.
            if (displayState != visible && chatView.getDisplayState() != visible && !skipContainerAnimation) {
                showBottomView(R.id.select_crew_activity_bottom_container, crewInfoView);
            }
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refresh();
            }
        }
    }

    /**
     * A settings flag decides whether crew state changes are animated or applied at once.
     */
    public void applyCrewState(app.map.model.CrewState state) {
        if (app.cancel.AppSettings.getInstance().isEnabled()) {
            applyCrewStateAnimated(state);
        } else {
            applyCrewStateDirect(state);
        }
    }

    public void openFinishOrder() {
        cancelCrewSubscription();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        completePendingOrderCallback();
        PaymentController.getInstance().reset();
        // The finish screen is launched before this activity finishes, and pushes are cleared so
        // stale order notifications do not remain.
        FinishOrderActivity.launch(this);
        ve.PushProvider.getInstance().clear();
        finish();
    }

    @Override
    public void onDriversCountSelected(int driversCount) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            // Any auction already running is disposed before a new one starts, so only the latest
            // driver count is in effect.
            j8.b_2 disposable = auctionDisposable;
            if (disposable != null) {
                disposable.f();
                auctionDisposable = null;
            }
            AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), driversCount);
            clearAuctionState();
            startAuction(param);
        }
    }

    @Override
    public void onGeocodeFinished() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        // The address is shown again only if the drag hid it; resetPinView runs once it is
        // visible.
        if (pinView.isAddressHidden()) {
            SelectCrewActivity activity = this;
            pinView.showAddress(() -> activity.resetPinView());
        }
    }

    @Override
    public void onOrderCancelled() {
        // The reset runs at once unless the sheet is expanded or in selection, in which case it
        // waits for the animation to finish.
        if (orderContentView.getAnimatingState() != app.map.model.SheetState.EXPANDED && orderContentView.getAnimatingState() != app.map.model.SheetState.SELECTION) {
            resetToAutoSearch();
        } else {
            SelectCrewActivity activity = this;
            animateThen(() -> activity.resetToAutoSearch());
        }
    }

    @Override
    public void onKeyboardRequested() {
        Window window = getWindow();
        if (window != null) {
            // SOFT_INPUT_ADJUST_RESIZE
            window.setSoftInputMode(16);
        }
    }

    public void showChat() {
        View chatView = this.chatView;
        if (chatView != null && !chatView.isAttachedToWindow()) {
            View statusView = this.statusView;
            // Heights are captured only while the status view is off-screen, before the chat
            // layout changes them; onChatHidden relies on them.
            if (statusView != null && !statusView.isAttachedToWindow()) {
                statusViewHeight = crewInfoView.getHeight();
                bottomHeight = bottomSheetLayout.getHeight();
            }
            // When container animation is skipped, the chat is shown at once and onChatShown is
            // called directly, so both paths end in the same state.
            if (skipContainerAnimation) {
                showChatImmediately();
                onChatShown();
            } else {
                SelectCrewActivity activity = this;
                showChatThen(buildAnimationParams(null), () -> activity.onChatShown());
            }
        }
    }

    public void applyDepartureWithCrewsState() {
        // Clearing this flag makes the next selectAvailableCrew rebuild the crew list.
        availableCrewsShown = false;
        cancelCrewSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == OverlayView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.clearSelection();
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void setTabsVisible(boolean z) {
        // 0 is VISIBLE and 4 is INVISIBLE, so hidden tabs keep their layout space.
        tabLayout.setVisibility(z ? 0 : 4);
    }

    /**
     * Acts only when no crew is available. The list is cleared and re-sorted by nearest only the
     * first time; later calls just refresh.
     */
    public void selectAvailableCrew() {
        if (!crewState.equals(app.map.model.CrewState.CREW_UNAVAILABLE)) {
            return;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            this.orderContentView.expandCrewList();
            if (!availableCrewsShown) {
                availableCrewsShown = true;
                crewSelected = false;
                this.orderContentView.clearCrewList();
                this.orderContentView.setCurrentTabsState(app.map.model.CrewSortMode.NEAREST);
                app.crews.CrewsManager.getInstance().setCrewSelected(false);
                this.orderContentView.setListItemSelected(false);
                setCrewListVisible(true);
                CrewButtonsView crewButtonsView = this.crewButtonsView;
                if (crewButtonsView != null) {
                    showBottomView(R.id.select_crew_activity_bottom_container, crewButtonsView);
                }
                List list = app.crews.CrewsManager.getInstance().getAvailableCrews();
                PropertyAnimation.EndListener endListener = null;
                AnimatedBlockView animationParams;
                // The list animation is picked by data. An empty or null list shows the crews
                // block with no end action. A stored selection shows that crew. Otherwise the list
                // opens.
                if (list != null && !list.isEmpty()) {
                    if (!app.crews.CrewsManager.getInstance().hasSelectedCrew()) {
                        SelectCrewActivity activity = this;
                        showCrewListThen(buildAnimationParams(null), () -> activity.onCrewListShown());
                    } else {
                        animationParams = buildAnimationParams(null);
                        SelectCrewActivity activity = this;
                        endListener = () -> activity.onSelectedCrewShown();
                        showCrewsBlockThen(animationParams, endListener);
                    }
                } else {
                    animationParams = buildAnimationParams(null);
                    showCrewsBlockThen(animationParams, endListener);
                }
            }
            this.orderContentView.refresh();
        }
        if (mapView != null) {
            if (chatView.getDisplayState() == OverlayView.DisplayState.HIDDEN && !this.orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    class CrewsHolder {}
}
