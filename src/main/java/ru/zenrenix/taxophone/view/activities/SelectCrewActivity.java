package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import alerts.ConfirmDialog;

import animation.AnimationParams;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.tracking.CrewTypesCache;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.CardAuthDialog;

import drag.DragListener;

import flow.OrderFlowState;

import g8.t_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;

import logging.ErrorLogger;

import app.order.OrderProvider;

import payment.PaymentFlow;

import push.PushProvider;

import app.requirements.RequirementsRepository;

import app.format.ScreenUtils;

import sequencing.AnimationSequencer;

import states.ContainerState;
import states.MarkersDisplayingType;
import app.map.model.OrderState;

import time.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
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

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.OrderStatusListener, OrderAccelerationsView.AccelerationListener,
        CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener, AddressSelectListener.Listener, ChatView.ChatViewListener,
        MapChatView.MapChatListener, DragListener, AuctionDriversView.AuctionListener,
        AuctionAmountView.AuctionAmountListener, ContainerAnimator.Listener,
        AccelerationDialog.AccelerationDialogListener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    class StateHolder {}

    private static boolean chatRequested;
    private static WeakReference orderSubscriptionRef;
    private static WeakReference pendingCrewCallback;
    private static final String dialogTag = ConfirmDialog.AlertDialogBuilder.getTag();
    private View dimView;
    private ComplexAnimatorController animatorController;
    private View currentLocationButton;
    private AnimationSequencer animationSequencer;
    private TextView balanceView;
    private float startTranslationY;
    private Vibrator vibrator;
    private float lastTouchY;
    private FooterButtonView footerButton;
    private boolean dragStarted;
    private PinView pinView;
    private boolean backgroundHidden;
    private View topShadow;
    private TabLayout tabLayout;
    private ViewGroup tabsContainer;
    private boolean expandInProgress;
    private View alertContainer;
    private TextView alertTitle;
    private boolean alertShown;
    private TextView alertMessage;
    private TextView alertButton;
    private OrderFlowState mode;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private boolean doneButtonClicked;
    private boolean holdFailedShown;
    private boolean downSwipeAllowed;
    private Snackbar infoSnackbar;
    private boolean pinShown;
    private Snackbar errorSnackbar;
    private int frameHeight;
    private boolean mapReady;
    private int pendingCount;
    private boolean gpayReady;
    private j8.b_2 orderDisposable;
    private boolean fundsAvailable;
    private j8.b_2 timerDisposable;
    private boolean routeShown;
    private j8.b_2 pollingDisposable;
    private boolean ordersSummoned;
    private j8.b_2 crewsDisposable;
    private boolean minimalCostSet;
    private boolean crewTypeSet;
    private j8.b_2 auctionDisposable;
    private int minOrdersCount;
    private boolean profileWarningShown;
    private int selectedTabIndex;
    private int retryCount;
    private boolean resetMapOnReady;
    private boolean cancelOpenedFromExpanded;
    private boolean initialLoadDone;
    private boolean chatMaximized;
    private boolean gpayEnabled;
    private j8.b_2 msgCountSubscription;
    private boolean availabilityPending;
    private float bottomSheetOffset;
    private boolean crewSelectionChanged;
    private OrderState currentCrewState;
    private View fundsView;
    private OrderState previousCrewState;
    private ProgressBar fundsFillingProgress;
    private boolean crewAssigned;
    private TextView fundsText;
    private MarkersDisplayingType markersType;
    private ContainerAnimator containerAnimator;
    private boolean preliminaryInfoNeeded;
    private CreatedOrder createdOrder;
    private boolean crewRequestSent;
    private List crewList;
    private ConstraintLayout rootLayout;
    private Handler animationHandler;
    private ViewGroup topContainer;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout bottomSheetLayout;
    private Handler delayHandler;
    private ViewGroup bottomContainer;
    private Runnable delayRunnable;
    OrderContentView orderContentView;
    private boolean activityPaused;
    private CrewButtonsView crewListView;
    private boolean mapCentered;
    private OrderStatusView crewInfoView;
    private boolean drawerLocked;
    private OrderAccelerationsView accelerationsView;
    private boolean crewAssignmentHandled;
    private CancelReasonsView cancelView;
    private boolean crewChoiceMade;
    private ChatView chatView;
    private String pendingOrderCode;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;
    private PaymentFlow.Listener cancelListener;
    private MapChatView availableCrewsView;
    private PaymentFlow paymentFlow;
    private boolean orderSuccessful;
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomSheetDragAnimator animationHelper;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 cardSubscriptions = new j8.a_2();
    private boolean hasLocation = true;
    private boolean crewSelectionStarted = false;
    private boolean isAwaitingCrew = false;
    private boolean orderPanelReady = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean autoCenterMap = true;
    private boolean firstLaunch = true;
    private final StateHolder stateHolder = new StateHolder();

    public static boolean isRetryable(SelectCrewActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    private void expandBottomBlock(AnimationParams params, AnimationStep.Callback callback) {
        // Expanding is skipped when the bottom block is already visible, so the callback is not
        // invoked in that case.
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            Queue emptyQueue = animatorController.createEmptyQueue();
            Queue expandQueue = animatorController.createAnimationQueue(params,
                    ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, () -> onBottomExpandStarted(),
                    () -> onBottomExpandFinished());
            animationSequencer.play(expandQueue, emptyQueue, callback);
        }
    }

    private void callDriver() {
        runGuarded(() -> performDriverCall());
    }

    private void setFooterAction(Runnable action) {
        footerButton.setOnClickListener(view -> onFooterButtonClicked(action, view));
        MarkersDisplayingType markersType = this.markersType;
        if (markersType != null && mapView != null) {
            // The map stays still while the ripple or the departure address with crews is shown
            boolean interactive = markersType != MarkersDisplayingType.RIPPLE_ANIMATION
                    && markersType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            touchableMapLayer.setMapUserInteractionEnabled(interactive);
            touchableMapLayer.setLongPressable(interactive);
            mapView.setMarkersDisplayingType(this.markersType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refreshMarkers();
        }
    }

    private static void notifyCrewInfoError(OrderStatusView.ErrorCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(throwable);
        }
    }

    private void onPreliminaryReady(OrderProvider orderProvider) {
        crewInfoView.resetView();
        orderContentView.getItemHeightForState();
        CreatedOrder order = orderProvider.getCreatedOrder();
        // The created order is shown and tracked only when it is placed and still present in the
        // provider's order list; otherwise the selection is shown.
        if (orderProvider.isOrderPlaced() && order != null
                && orderProvider.containsOrder(String.valueOf(order.getOrderId()))) {
            showCreatedOrder();
            startOrderTracking();
        } else {
            showOrderSelection();
        }
        orderPanelReady = true;
        if (crewListView != null) {
            UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewListView.refresh();
                crewListView.setSelectionEnabled(true);
            }
        }
    }

    private void handleIntentData(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // The deep link is handled off the main thread and its result is delivered on the main
        // thread; the subscription is kept in the shared container so it can be released with the
        // screen.
        t_2 request = OrderProvider.getInstance().handleDeepLink(data).C(f9.a_2.b()).t(i8.a_2.a());
        m8.d_2 onResult = value -> onDeepLinkProcessed(this, (String) value);
        ErrorLogger logger = ErrorLogger.getInstance();
        j8.b_2 subscription = request.A(onResult, error -> logger.log((Throwable) error));
        disposables.c(subscription);
    }

    private void updateChatVisibility() {
        // A chat request from either this screen or a push opens the chat only once the order is
        // available and the screen is in the foreground; the push request is cleared first so it
        // opens the chat only once.
        if ((chatRequested || PushProvider.getInstance().isChatRequested())
                && OrderProvider.getInstance().isOrderAvailable()) {
            ChatView chatView = this.chatView;
            if (chatView != null && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && isInForeground()) {
                PushProvider.getInstance().setChatRequest(null);
                showChat();
                return;
            }
        }
        // Without a local chat request a visible chat is hidden, even if a push request is still
        // pending.
        if (!chatRequested) {
            ChatView chatView = this.chatView;
            if (chatView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                hideChat();
            }
        }
    }

    private g8.f_2 preliminaryInfoFlowable() {
        // The flag is cleared before the request is built, so the preliminary info is recalculated
        // at most once per setting of the flag; later calls reuse the cached info or an empty one.
        if (preliminaryInfoNeeded) {
            preliminaryInfoNeeded = false;
            OrderProvider orderProvider = OrderProvider.getInstance();
            return orderProvider.calculatePreliminaryInfo(orderProvider.getStartAddress()).D();
        }
        if (OrderProvider.getInstance().getPreliminaryInfo() != null) {
            return g8.f_2.U(OrderProvider.getInstance().getPreliminaryInfo());
        }
        return g8.f_2.U(new OrderPreliminaryInfo());
    }

    public static g8.v_2 toPreliminaryValue(TimeProvider timeProvider, OrderPreliminaryInfo preliminaryInfo) {
        return getPreliminaryValue(timeProvider, preliminaryInfo);
    }

    private void showCancelReasons(AnimationParams params, AnimationStep.Callback callback) {
        bottomSheetLayout.setAlpha(1.0F);
        prepareCancelReasons();
        cancelView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        // Records whether cancel was opened over the expanded order content, before the cancel
        // animation changes that state.
        cancelOpenedFromExpanded = orderContentView.getVisibility() == View.VISIBLE && orderContentView.isExpanded();
        showDimView();
        Queue dimQueue = animatorController.createDimmingQueue(params, true, () -> onCancelDimShown());
        Queue expandQueue = animatorController.createAnimationQueue(params,
                ComplexAnimatorController.Animation.CANCEL_EXPAND, () -> onCancelExpandStarted(),
                () -> onCancelExpandFinished());
        animationSequencer.play(expandQueue, dimQueue, callback);
    }

    private void callDispatcher() {
        runGuarded(() -> performDispatcherCall());
    }

    private void resetCrewFilter(Boolean orderCreated) {
        // The progress is hidden only for a created order; a null flag would fail on unboxing.
        if (crewInfoView != null && orderCreated) {
            crewInfoView.setProgressVisible(false);
            crewInfoView.updateState();
        }
    }

    private void onChatLocationReceived(Location location) {
        OrderProvider.getInstance().setCurrentLocation(location);
        MapChatView availableCrewsView = this.availableCrewsView;
        if (availableCrewsView != null) {
            availableCrewsView.setLocation(location);
        }
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.setMapVisible(true);
            this.mapView.setMarkersDisplayingType(MarkersDisplayingType.CHAT);
            this.mapView.refreshMarkers();
        }
    }

    private void scheduleReadyCheck() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        animationHandler = new Handler();
        pendingRunnable = () -> onPreliminaryReady(orderProvider);
        // The ready check runs two seconds later on the handler kept in the fields, so it can be
        // removed before it fires.
        animationHandler.postDelayed(pendingRunnable, 2000L);
    }

    private void hideMap() {
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * The previous state is saved before overwriting, so a transition can compare the two.
     */
    private void updateOrderState(OrderState orderState) {
        previousCrewState = this.currentCrewState;
        this.currentCrewState = orderState;
    }

    private void stopMsgCountBlinking() {
        j8.b_2 subscription = msgCountSubscription;
        if (subscription != null) {
            subscription.f();
            msgCountSubscription = null;
            // The counter colors are restored only when blinking was running.
            int color = ContextCompat.getColor(this, R.color.white);
            crewInfoView.getMsgCount().setTextColor(color);
            crewInfoView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
    }

    public static void handleBitmap(SelectCrewActivity activity, Bitmap bitmap) {
        activity.onBitmapLoaded(bitmap);
    }

    public static void handlePollingResult(SelectCrewActivity activity, Boolean result) {
        activity.onPollingResult(result);
    }

    private void expandOrderContent(AnimationParams params, AnimationStep.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        // Skips the expand when the content is already expanding or expanded, so the dim view is
        // not shown twice.
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            showDimView();
            Queue dimQueue = animatorController.createDimmingQueue(params, true, null);
            Queue expandQueue = animatorController.createAnimationQueue(params,
                    ComplexAnimatorController.Animation.EXPAND);
            animationSequencer.play(expandQueue, dimQueue, callback);
        }
    }

    private void maximizeChat() {
        beginContainerTransition(bottomContainer, chatView);
        // The maximized handler runs after 300ms, giving the container transition time to run.
        chatView.postDelayed(() -> onChatMaximized(), 300L);
        bottomContainer.setClickable(false);
        bottomContainer.setFocusable(false);
        // Lock mode 1 keeps the drawer closed while the chat is maximized.
        drawerLayout.setDrawerLockMode(1);
        drawerEnabled = false;
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        // The previous layout params are kept before the container is made full screen so they can
        // be restored later; -1 is MATCH_PARENT for both sides.
        if ((bottomLayoutParams = bottomContainer.getLayoutParams()) != null) {
            bottomContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        }
        MapChatView availableCrewsView = this.availableCrewsView;
        if (availableCrewsView != null) {
            availableCrewsView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }
    }

    private void onCloseButtonClick(View view) {
        onCloseClicked();
    }

    private void centerMapOnLocation(Location location) {
        if (OrderProvider.getInstance().getStartAddress() != null && location != null) {
            MapGeoPosition position = new MapGeoPosition();
            position.setLatitude(location.getLatitude());
            position.setLongitude(location.getLongitude());
            MapViewBase mapView = this.mapView;
            if (mapView != null) {
                mapView.moveTo(position, true);
            }
        }
    }

    private void hideDimView() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void showDimView() {
        // The dim view starts fully transparent so the dimming queue can fade it in from zero.
        dimView.setAlpha(0.0F);
        dimView.setVisibility(View.VISIBLE);
    }

    private int sumPanelHeights() {
        return ViewAnimUtils.measureHeight(bottomSheetLayout)
                + ViewAnimUtils.measureHeight(bottomContainer)
                + ViewAnimUtils.measureHeight(topContainer);
    }

    private void clearMapMarkers() {
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.clearMarkers();
            this.mapView.clearRoute();
        }
    }

    public static void handleRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static g8.v_2 preliminaryInfoRequest(OrderProvider orderProvider, OrderPreliminaryInfo preliminaryInfo) {
        return requestWithPreliminaryInfo(orderProvider, preliminaryInfo);
    }

    private void closeAfterCancel() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Creating a new order and auto-search orders finish the screen; restoring an order also
        // clears the stored order and crew type and opens the main screen first; any other mode
        // leaves the screen open.
        if (!mode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (mode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                OrderProvider.getInstance().setCurrentOrder(null);
                clearOrderState();
                // The crew type selection is cleared only when one was made, so the cache is reset
                // only in that case.
                if (CrewTypesCache.getInstance().isCrewTypeSelected()) {
                    CrewTypesCache.getInstance().setCrewTypeSelected(false);
                    CrewTypesCache.getInstance().reset();
                }
                MainActivity.open(this);
            } else if (!mode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
                return;
            }
        }
        finish();
    }

    private boolean isAccelerationsOpened() {
        OrderAccelerationsView accelerationsView = this.accelerationsView;
        return accelerationsView != null && accelerationsView.isOpened();
    }

    private void onPollingResult(Boolean result) {
        // The first true result stops polling and reloads the order state; later results find the
        // subscription gone and do nothing.
        if (result) {
            j8.b_2 subscription = pollingDisposable;
            if (subscription != null) {
                subscription.f();
                pollingDisposable = null;
                reloadOrderState();
            }
        }
    }

    private void showRoute() {
        routeShown = true;
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.updateRoute();
            this.mapView.refreshMarkers();
        }
    }

    private void returnToSelection(AnimationStep.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.prepareForSelection();
            this.orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        }
        if (OrderProvider.getInstance().isSelectingCrew()) {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.showCrewSelection();
            }
            if (this.crewListView != null) {
                UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
                if (order != null && order.getSelectedCrew() != null) {
                    this.crewListView.refresh();
                    this.crewListView.setSelectionEnabled(true);
                }
            }
        } else {
            CrewButtonsView crewListView = this.crewListView;
            if (crewListView != null) {
                crewListView.setSelectionEnabled(false);
            }
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.hideCrewSelection();
                this.orderContentView.showOrderInfo();
            }
        }
        // Map interaction is re-enabled after the selection state is set, and the callback runs
        // last, even with no content view.
        crewSelectionStarted = false;
        MapViewTouchableLayer touchableMapLayer = this.touchableMapLayer;
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void showDiscountPrice(double price, String withoutDiscountPrice, String prefix) {
        footerButton.setPriceText(prefix + formatPrice(price), R.string.fragment_referral_code_checked_button,
                FooterButtonView.TextStyle.DOUBLE_WORD);
        footerButton.setWithoutDiscountPrice(withoutDiscountPrice);
    }

    private void attachKeyboardListener() {
        final View decorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean keyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                if (cancelView == null) return;

                // The margin is adjusted only while the cancel reasons panel is visible; when it
                // is hidden the keyboard state is left unchanged, so the next visible pass
                // compares against the last seen state.
                if (cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                    DisplayMetrics dm = decorView.getResources().getDisplayMetrics();
                    // Height difference from which the keyboard counts as shown
                    int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, dm);

                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    int screenHeight = decorView.getRootView().getHeight();
                    int keypadHeight = screenHeight - (rect.bottom - rect.top);
                    boolean isKeyboardNowVisible = keypadHeight >= threshold;

                    // Acts only on a change of keyboard state, so the repeated layout passes a
                    // margin change causes do not re-apply it.
                    if (isKeyboardNowVisible != keyboardVisible) {
                        keyboardVisible = isKeyboardNowVisible;

                        int margin = 0;
                        if (isKeyboardNowVisible) {
                            // The cancel panel rises by 85% of the keyboard height less the medium
                            // margin; an 800px keyboard with a 32px margin gives 680 - 32 = 648px.
                            int shiftPercent = (int) (keypadHeight * 0.85f);
                            int mediumMargin = (int) getResources().getDimension(R.dimen.medium_margin);
                            margin = shiftPercent - mediumMargin;
                        }
                        cancelView.setMargin(margin);
                    }
                }
            }
        });
    }

    private void disposeTimer() {
        j8.b_2 subscription = timerDisposable;
        // Only a live timer is disposed; a finished one is left in the field.
        if (subscription != null && !subscription.i()) {
            timerDisposable.f();
            timerDisposable = null;
        }
    }

    public static kb.a_2 retryHandler(SelectCrewActivity activity, g8.f_2 errors) {
        return activity.buildRetryPublisher(errors);
    }

    private void selectCurrentOrder() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        if (order != null) {
            OrderProvider.getInstance().selectOrder(order.getOrderId());
        }
    }

    private AccelerationDialog.AccelerationState getAccelerationStatus() {
        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();
        int crewGroupId;
        CrewType orderCrewType;
        // A crew group id of zero or less means the order has no group to look up, so only the
        // selected crew type is checked.
        if (order != null && (crewGroupId = order.getCrewGroupId()) > 0) {
            orderCrewType = CrewTypesCache.getInstance().getCrewType(crewGroupId);
        } else {
            orderCrewType = null;
        }
        // Acceleration counts as used when either the order's crew type or the selected crew type
        // has a non-empty requirements list; a null list counts as empty.
        if (orderCrewType != null) {
            List requirements = RequirementsRepository.getInstance().getRequirements(orderCrewType);
            if (requirements != null && !requirements.isEmpty()) {
                return AccelerationDialog.AccelerationState.ACCELERATION_USED;
            }
        }
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        List requirements = RequirementsRepository.getInstance().getRequirements(selectedCrewType);
        if (requirements != null && !requirements.isEmpty()) {
            return AccelerationDialog.AccelerationState.ACCELERATION_USED;
        }
        return AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED;
    }

    private boolean isAuctionViewAttached() {
        View view = this.auctionView;
        return view != null && view.isAttachedToWindow();
    }

    private void onCollapsed() {
        orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        onContainerCollapsed();
    }

    private static g8.v_2 loadOrderCost(String tariffName) {
        return OrderProvider.getInstance().requestOrderCost(tariffName);
    }

    private void removeDimView() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void expandChat(AnimationParams params, AnimationStep.Callback callback) {
        // A maximized chat is not expanded again.
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            Queue dimQueue;
            // The dim view is faded in only when no overlay or expanded content already dims the
            // screen.
            if (!orderContentView.isShowingOverlay() && !orderContentView.isExpanded()) {
                showDimView();
                dimQueue = animatorController.createDimmingQueue(params, true, null);
            } else {
                dimQueue = animatorController.createEmptyQueue();
            }
            Queue expandQueue = animatorController.createAnimationQueue(params,
                    ComplexAnimatorController.Animation.CHAT_EXPAND, () -> onChatExpandStarted(),
                    () -> onChatExpandFinished());
            animationSequencer.play(expandQueue, dimQueue, callback);
        }
    }

    private void showPrice(double price, String subtitle, String prefix) {
        footerButton.setWithoutDiscountPrice(null);
        footerButton.setPriceText(prefix + formatPrice(price), subtitle, FooterButtonView.TextStyle.DOUBLE_WORD);
    }

    private g8.f_2 pendingOrderFlowable() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        long orderId = orderProvider.getPendingOrderId();
        // The order is loaded only when an id is pending (not -1), orders are available, the
        // screen is in the foreground and no load is already running; otherwise the id itself is
        // emitted.
        if (orderId != -1L && orderProvider.isOrderAvailable() && isInForeground()
                && !orderProvider.isOrderLoading()) {
            return orderProvider.loadOrderById(orderId).D();
        }
        return g8.f_2.U(orderId);
    }

    private void disposePolling() {
        j8.b_2 subscription = pollingDisposable;
        if (subscription != null) {
            subscription.f();
            pollingDisposable = null;
        }
    }

    public static kb.a_2 repeatHandler(SelectCrewActivity activity, g8.f_2 completions) {
        return activity.buildRepeatPublisher(completions);
    }

    public static g8.v_2 requestTransactionOrder(String tariffName, GpayTransaction gpayTransaction) {
        return createTransactionOrder(tariffName, gpayTransaction);
    }

    public static g8.v_2 requestPaymentBalance(Boolean notify) {
        return loadPaymentBalance(notify);
    }

    private int getChatHeight() {
        // The chat takes 40% of the screen height; on a 2000px screen that is 800px.
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private boolean isOrderNewUnassigned() {
        boolean result = false;

        CreatedOrder order = OrderProvider.getInstance().getCreatedOrder();

        // With no tracked crew state the order must be unassigned and in state "new"; with a
        // tracked state the NEW state stands in for the string check, and any non-null order state
        // is accepted.
        if (currentCrewState == null) {
            if (order == null) return false;

            if (order.getAssignedCrew() == null && order.getState() != null && order.getState().equals("new"))
                result = true;

        } else {
            if (!currentCrewState.equals(OrderState.NEW)) return false;
            if (order == null) return false;

            if (order.getAssignedCrew() == null && order.getState() != null)
                result = true;

        }

        return result;
    }

    private void startExpandAnimation() {
        animationHelper.collapseToInfoText(createAnimationParams(null), this::onCollapsed);
    }

    private static g8.v_2 loadPaymentBalance(Boolean notify) {
        return OrderProvider.getInstance().loadBalance();
    }
}
