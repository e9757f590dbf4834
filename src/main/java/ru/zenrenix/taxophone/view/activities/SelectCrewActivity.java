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
import dialogs.ConfirmDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import app.tracking.CrewTypesCache;
import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.CardAuthDialog;
import drag.DragListener;
import flow.OrderFlowState;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import logging.ErrorLogger;
import app.order.OrderProvider;
import payment.PaymentFlow;
import push.PushProvider;
import requirements.RequirementsRepository;
import app.format.ScreenUtils;
import sequencing.AnimationSequencer;
import app.map.model.SheetState;
import app.map.model.MapLayer;
import app.map.model.OrderState;
import ordertime.TimeProvider;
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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.core.content.res.ResourcesCompat;
import analytics.AnalyticsManager;
import blocks.AnimatedBlockView;
import java.util.concurrent.TimeUnit;
import dialogs.CancelOrderDialog;
import app.logging.Logger2;
import app.orders2.PaymentController;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import app.map.model.AutoSearchStep;
import app.crews.CrewsManager;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import dialogs.OrderCostChangedDialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import dialogs.ConfirmDialog.AlertDialogBuilder;
import clientinfo.ClientInfoManager;
import dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import app.map.model.AddressFocus;
import app.push.PushManager;
import app.promotion.PromotionFacade;
import app.transport.special.JaldaToService;
import androidx.fragment.app.DialogFragment;
import app.crew.RoadEventsManager;
import app.map.model.MapMarkerDescriptor;
import ru.zenrenix.taxophone.provider.order_provider.internal.ContactInfoReader;
import location.LocationProvider;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import dialogs.RoadEventDialog;
import dialogs.CostChangedDialog;
import dialogs.AttributeErrorDialog;
import fragments.BaseDialogFragment;
import app.cancel.CancelReasonsRepository;
import screens.ScreenIds;
import android.content.Context;
import androidx.constraintlayout.widget.ConstraintSet;
import auth.AuthManager;
import company.TaxiCompanyProvider;
import app.format.PhoneUtils;
import mapfactory.MarkerMapFactory;
import tellato.VtmSelector;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import android.widget.ImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import city.CityResolver;
import app.format.BearingCalculator;
import java.util.ArrayList;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import app.format.NumberUtils;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimations;
import android.view.Window;
import android.view.WindowManager;
import startup.InitialDataLoader;
import dialogs.OrderAbortedDialog;
import app.location.MapSettings;
import app.map.model.CrewSortMode;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import android.view.ViewPropertyAnimator;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import io.reactivex.functions.Action;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import org.reactivestreams.Publisher;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

/**
 * Screen that shows an order's progress after it is placed: crew choice, status, acceleration,
 * cancellation, chat and auction. Most of its state is driven by animation sequences on the bottom
 * sheet, so many methods return early when the sheet is already in the target state.
 */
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
    /**
     * The launcher's callbacks, held weakly so they do not keep the launcher alive: start and
     * startWithSecondary overwrite the first on every launch; only startWithSecondary sets the
     * second, so a later plain start keeps the one an earlier launch stored.
     */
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
    private Disposable orderDisposable;
    private boolean fundsAvailable;
    private Disposable timerDisposable;
    private boolean routeShown;
    private Disposable pollingDisposable;
    private boolean ordersSummoned;
    private Disposable crewsDisposable;
    private boolean minimalCostSet;
    private boolean crewTypeSet;
    private Disposable auctionDisposable;
    private int minOrdersCount;
    private boolean profileWarningShown;
    private int selectedTabIndex;
    private int retryCount;
    private boolean resetMapOnReady;
    private boolean cancelOpenedFromExpanded;
    private boolean initialLoadDone;
    private boolean chatMaximized;
    private boolean gpayEnabled;
    private Disposable msgCountSubscription;
    private boolean availabilityPending;
    private float bottomSheetOffset;
    private boolean crewSelectionChanged;
    private OrderState currentCrewState;
    private View fundsView;
    private OrderState previousCrewState;
    private ProgressBar fundsFillingProgress;
    private boolean crewAssigned;
    private TextView fundsText;
    private MapLayer markersType;
    private ContainerAnimator containerAnimator;
    private boolean preliminaryInfoNeeded;
    private CreatedOrder createdOrder;
    private boolean crewRequestSent;
    private List orderAddresses;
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
    private boolean crewAssignmentHandled;
    private CancelReasonsView cancelView;
    private boolean crewChoiceMade;
    private ChatView chatView;
    private String pendingOrderCode;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;
    private PaymentFlow.Direction cancelListener;
    private MapChatView availableCrewsView;
    private PaymentFlow paymentFlow;
    private boolean orderSuccessful;
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomSheetDragAnimator animationHelper;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable cardSubscriptions = new CompositeDisposable();
    private boolean hasLocation = true;
    private boolean crewSelectionStarted = false;
    private boolean isAwaitingCrew = false;
    private boolean orderPanelReady = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean autoCenterMap = true;
    private boolean firstLaunch = true;
    private final StateHolder stateHolder = new StateHolder();

    private static boolean isRetryable(SelectCrewActivity selectCrewActivity, Throwable error) {
        return selectCrewActivity.shouldRetryOnError(error);
    }

    private void expandBottomBlock(AnimatedBlockView params, AnimationStep.Callback callback) {
        // Expanding is skipped when the bottom block is already visible, so the callback is not
        // invoked in that case.
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            Queue emptyQueue = animatorController.createEmptyQueue();
            Queue expandQueue = animatorController.buildQueue(params,
                    ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, () -> onBottomExpandStarted(),
                    () -> onBottomExpandFinished());
            animationSequencer.play(expandQueue, emptyQueue, callback);
        }
    }

    private void callDriver() {
        runGuarded(() -> performDriverCall());
    }

    private void setFooterAction(Runnable action) {
        footerButton.setOnClickListener(view -> onActionButtonClick(action, view));
        MapLayer markersType = this.markersType;
        if (markersType != null && mapView != null) {
            // The map stays still while the ripple or the departure address with crews is shown
            boolean interactive = markersType != MapLayer.RIPPLE_ANIMATION
                    && markersType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            touchableMapLayer.setMapUserInteractionEnabled(interactive);
            touchableMapLayer.setLongPressable(interactive);
            mapView.setMarkersDisplayingType(this.markersType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    private static void notifyCrewInfoError(OrderStatusView.ErrorCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(throwable);
        }
    }

    private void onPreliminaryReady(OrderProvider orderProvider) {
        crewInfoView.resetButtonLayout();
        orderContentView.getItemHeightForState();
        CreatedOrder order = orderProvider.getActiveOrder();
        // The created order is shown and tracked only when it is placed and still present in the
        // provider's order list; otherwise the selection is shown.
        if (orderProvider.hasActiveOrder() && order != null
                && orderProvider.isOrderCached()) {
            updateContainerState();
            loadPreliminaryInfo();
        } else {
            returnToSelection(null);
        }
        orderPanelReady = true;
        if (crewListView != null) {
            UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewListView.refresh();
                crewListView.setConfirmVisible(true);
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
        Single request = Single.fromCallable(() -> ContactInfoReader.readContactPhoneAndName(data)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onResult = value -> forwardPhoneToDial(this, (String) value);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = request.subscribe(onResult, error -> logger.log((Throwable) error));
        disposables.add(subscription);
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
                closeChat();
            }
        }
    }

    private Flowable preliminaryInfoFlowable() {
        // The flag is cleared before the request is built, so the preliminary info is recalculated
        // at most once per setting of the flag; later calls reuse the cached info or an empty one.
        if (preliminaryInfoNeeded) {
            preliminaryInfoNeeded = false;
            OrderProvider orderProvider = OrderProvider.getInstance();
            return orderProvider.calculatePreliminaryCost().toFlowable();
        }
        if (OrderProvider.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderProvider.getInstance().getPreliminaryInfo());
        }
        return Flowable.just(new OrderPreliminaryInfo());
    }

    public static SingleSource toPreliminaryValue(TimeProvider timeProvider, OrderPreliminaryInfo preliminaryInfo) {
        return loadTimeZone(timeProvider, preliminaryInfo);
    }

    private void showCancelReasons(AnimatedBlockView params, AnimationStep.Callback callback) {
        bottomSheetLayout.setAlpha(1.0F);
        showCancelView();
        cancelView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        cancelView.refresh(); // loads the reasons
        // Records whether cancel was opened over the expanded order content, before the cancel
        // animation changes that state.
        cancelOpenedFromExpanded = orderContentView.getVisibility() == View.VISIBLE && orderContentView.isComboExpanded();
        showDimView();
        Queue dimQueue = animatorController.buildFadeQueue(params, true, null);
        Queue expandQueue = animatorController.buildQueue(params,
                ComplexAnimatorController.Animation.CANCEL_EXPAND, () -> showCancelView(),
                () -> hideOrderViews5());
        animationSequencer.play(expandQueue, dimQueue, callback);
    }

    private void callDispatcher() {
        runGuarded(() -> performDispatcherCall());
    }

    private void resetCrewFilter(Boolean orderCreated) {
        // The progress is hidden only for a created order; a null flag would fail on unboxing.
        if (crewInfoView != null && orderCreated) {
            crewInfoView.setProgressVisible(false);
            crewInfoView.updateAccelerationVisibility();
        }
    }

    private void onChatLocationReceived(Location location) {
        OrderProvider.getInstance().setSpecifiedLocation(location);
        MapChatView availableCrewsView = this.availableCrewsView;
        if (availableCrewsView != null) {
            availableCrewsView.enableLocationButton(location);
        }
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.setMapVisible(true);
            this.mapView.setMarkersDisplayingType(MapLayer.CHAT);
            this.mapView.refresh();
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

    /**
     * Makes the view the container's only child, taking it from wherever it stood before.
     */
    private void showInContainer(ViewGroup container, View view) {
        if (container == null || view == null || view.getParent() == container) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
    }

    private void stopMsgCountBlinking() {
        Disposable subscription = msgCountSubscription;
        if (subscription != null) {
            subscription.dispose();
            msgCountSubscription = null;
            // The counter colors are restored only when blinking was running.
            int color = ContextCompat.getColor(this, R.color.white);
            crewInfoView.getMsgCount().setTextColor(color);
            crewInfoView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
    }

    public static void handleBitmap(SelectCrewActivity activity, Bitmap bitmap) {
        activity.onAgreementDownloaded(bitmap);
    }

    public static void handlePollingResult(SelectCrewActivity activity, Boolean result) {
        activity.onPollingResult(result);
    }

    private void expandOrderContent(AnimatedBlockView params, AnimationStep.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        // Skips the expand when the content is already expanding or expanded, so the dim view is
        // not shown twice.
        if (orderContentView != null && orderContentView.getAnimatingState() != SheetState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            showDimView();
            Queue dimQueue = animatorController.buildFadeQueue(params, true, null);
            Queue expandQueue = animatorController.buildQueue(params,
                    ComplexAnimatorController.Animation.EXPAND);
            animationSequencer.play(expandQueue, dimQueue, callback);
        }
    }

    private void maximizeChat() {
        beginContainerTransition(bottomContainer, chatView);
        // The maximized handler runs after 300ms, giving the container transition time to run.
        chatView.postDelayed(() -> resizeContentContainer(), 300L);
        bottomContainer.setClickable(false);
        bottomContainer.setFocusable(false);
        // The drawer is kept closed while the chat is maximized.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        lockDrawerMenu();
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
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
        closeMapChat();
    }

    private void centerMapOnLocation(Location location) {
        if (OrderProvider.getInstance().getDepartureAddress() != null && location != null) {
            MapGeoPosition position = new MapGeoPosition();
            position.setLatitude(location.getLatitude());
            position.setLongitude(location.getLongitude());
            MapViewBase mapView = this.mapView;
            if (mapView != null) {
                mapView.moveCamera(position, true);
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
            mapView.clearMap(true);
            this.mapView.refresh();
        }
    }

    public static void handleRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    public static SingleSource preliminaryInfoRequest(OrderProvider orderProvider, OrderPreliminaryInfo preliminaryInfo) {
        return getOrderPreliminaryObservable(orderProvider, preliminaryInfo);
    }

    private void closeAfterCancel() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Creating a new order and auto-search orders finish the screen; restoring an order also
        // clears the stored order and crew type and opens the main screen first; any other mode
        // leaves the screen open.
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                OrderProvider.getInstance().clearActiveOrder();
                clearOrderData();
                // The crew type selection is cleared only when one was made, so the cache is reset
                // only in that case.
                if (CrewTypesCache.getInstance().isCrewTypeSelected()) {
                    CrewTypesCache.getInstance().setCrewTypeSelected(false);
                    CrewTypesCache.getInstance().resetCrewTypes();
                }
                MainActivity.startMainActivity(this);
            } else if (!orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
                return;
            }
        }
        finish();
    }

    private boolean isAccelerationsOpened() {
        OrderAccelerationsView accelerationsView = this.accelerationView;
        return accelerationsView != null && accelerationsView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE;
    }

    private void onPollingResult(Boolean result) {
        // The first true result stops polling and reloads the order state; later results find the
        // subscription gone and do nothing.
        if (result) {
            Disposable subscription = pollingDisposable;
            if (subscription != null) {
                subscription.dispose();
                pollingDisposable = null;
                loadPreliminaryInfo();
            }
        }
    }

    private void showRoute() {
        routeShown = true;
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void returnToSelection(AnimationStep.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.closeAllEdits();
            this.orderContentView.setAnimatingContainerState(SheetState.SELECTION);
        }
        if (OrderProvider.getInstance().isCrewSelectionEnabled()) {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.showCrewSelection();
            }
            if (this.crewListView != null) {
                UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
                if (order != null && order.getSelectedCrew() != null) {
                    this.crewListView.refresh();
                    this.crewListView.setConfirmVisible(true);
                }
            }
        } else {
            CrewButtonsView crewListView = this.crewListView;
            if (crewListView != null) {
                crewListView.setConfirmVisible(false);
            }
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.hideCrewSelection();
                this.orderContentView.showCrewInfoOnly();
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
            callback.onEnd();
        }
    }

    private void showDiscountPrice(double price, String withoutDiscountPrice, String prefix) {
        footerButton.setLabel(prefix + PaymentController.getInstance().formatPrice(price), R.string.fragment_referral_code_checked_button,
                FooterButtonView.LineType.DOUBLE_WORD);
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
        Disposable subscription = timerDisposable;
        // Only a live timer is disposed; a finished one is left in the field.
        if (subscription != null && !subscription.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    public static Publisher retryHandler(SelectCrewActivity activity, Flowable errors) {
        return activity.withRetryDelay(errors);
    }

    private void selectCurrentOrder() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            OrderProvider.getInstance().setActiveOrder(order.getOrderId());
        }
    }

    private AccelerationDialog.AccelerationState getAccelerationStatus() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        int crewGroupId;
        CrewType orderCrewType;
        // A crew group id of zero or less means the order has no group to look up, so only the
        // selected crew type is checked.
        if (order != null && (crewGroupId = order.getCrewGroupId()) > 0) {
            orderCrewType = CrewTypesCache.getInstance().findCrewType(crewGroupId);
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
        orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
        resetOrderContainer();
    }

    private static SingleSource loadOrderCost(String tariffName) {
        return OrderProvider.getInstance().calculatePreliminaryCost();
    }

    private void removeDimView() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void expandChat(AnimatedBlockView params, AnimationStep.Callback callback) {
        // A maximized chat is not expanded again.
        if (orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            Queue dimQueue;
            // The dim view is faded in only when no overlay or expanded content already dims the
            // screen.
            if (!orderContentView.isShowingOverlay() && !orderContentView.isComboExpanded()) {
                showDimView();
                dimQueue = animatorController.buildFadeQueue(params, true, null);
            } else {
                dimQueue = animatorController.createEmptyQueue();
            }
            Queue expandQueue = animatorController.buildQueue(params,
                    ComplexAnimatorController.Animation.CHAT_EXPAND, () -> showChatView(),
                    () -> hideOrderViews());
            animationSequencer.play(expandQueue, dimQueue, callback);
        }
    }

    private void showPrice(double price, String subtitle, String prefix) {
        footerButton.setWithoutDiscountPrice(null);
        footerButton.setLabel(prefix + PaymentController.getInstance().formatPrice(price), subtitle, FooterButtonView.LineType.DOUBLE_WORD);
    }

    private Flowable pendingOrderFlowable() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        long orderId = orderProvider.getOrderId();
        // The order is loaded only when an id is pending (not -1), orders are available, the
        // screen is in the foreground and no load is already running; otherwise the id itself is
        // emitted.
        if (orderId != -1L && orderProvider.isOrderAvailable() && isInForeground()
                && !orderProvider.isCrewSearching()) {
            return orderProvider.fetchOrderState(orderId).toFlowable();
        }
        return Flowable.just(orderId);
    }

    private void disposePolling() {
        Disposable subscription = pollingDisposable;
        if (subscription != null) {
            subscription.dispose();
            pollingDisposable = null;
        }
    }

    public static Publisher repeatHandler(SelectCrewActivity activity, Flowable completions) {
        return completions.delay(3000L, TimeUnit.MILLISECONDS);
    }

    public static SingleSource requestTransactionOrder(String tariffName, GpayTransaction gpayTransaction) {
        return onOrderStatusTap(tariffName, gpayTransaction);
    }

    public static SingleSource requestPaymentBalance(Boolean notify) {
        return loadPaymentBalance(notify);
    }

    private int getChatHeight() {
        // The chat takes 40% of the screen height; on a 2000px screen that is 800px.
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private boolean isOrderNewUnassigned() {
        boolean result = false;

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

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
        animationHelper.collapseToInfoText(buildAnimationParams(null), this::onCollapsed);
    }

    private static SingleSource loadPaymentBalance(Boolean notify) {
        return ClientInfoManager.getInstance().requestClientInfo().firstOrError();
    }

    private boolean isAnimating = false;
    private boolean isCrewsAvailable;
    private boolean isCrewsRequested;
    private boolean accelerationHintShown;

    private Disposable locationSubscription;
    private final CompositeDisposable disposables7 = new CompositeDisposable();
    private Disposable interactionResetTimer;

    private TextView badgeText;
    private OrderAccelerationsView accelerationView;
    private View placeholderView;

    /**
     * Restores the info text to full height, visible and opaque. A missing inner view is
     * tolerated.
     */
    private void showInfoText() {
        if (orderContentView != null) {
            try {
                ViewAnimUtils.setHeightWrapContent(orderContentView.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1);
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }

    /**
     * Does nothing while the sheet is maximized. With any edit in progress, the default queue
     * replaces the fade of the block.
     */
    private void animateAuctionExpand(AnimatedBlockView animatedBlock, PropertyAnimation.EndListener endListener) {
        if (orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            Queue fadeQueue;
            if (orderContentView.hasActiveEdit() || orderContentView.isHasDetailEdit()) {
                fadeQueue = animatorController.createEmptyQueue();
            } else {
                fadeQueue = animatorController.buildFadeQueue(animatedBlock, false, null);
            }

            Queue expandQueue = animatorController.buildQueue(animatedBlock,
                    ComplexAnimatorController.Animation.AUCTION_EXPAND,
                    this::showOrderViews, this::resetOrderViews);

            animationSequencer.play(expandQueue, fadeQueue, endListener);
        }
    }

    /**
     * Only payments that wait for confirmation act. "amount" opens a non-cancelable card dialog.
     * "web_form" hands the confirmation path to PaymentController and opens the payment screen. A
     * null or empty type or path does nothing.
     */
    private void handleCardPayment(CardPayment cardPayment) {
        if (cardPayment == null) {
            return;
        }

        String confirmationType = cardPayment.getConfirmation();
        if (confirmationType == null || TextUtils.isEmpty(confirmationType)) {
            return;
        }

        if (cardPayment.isWaitingConfirmation()) {
            if (confirmationType.equals("amount")) { pendingCardPayment = cardPayment;
                CardAuthDialog dlg = new CardAuthDialog();
                dlg.setListener(this);
                dlg.setCancelable(false);
                dlg.showWithTag(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
            } else {
                if (confirmationType.equals("web_form")) {
                    String confirmationUrl = cardPayment.getConfirmationPath();
                    if (confirmationUrl != null && !TextUtils.isEmpty(confirmationUrl)) {
                        PaymentController.getInstance().setPaymentReference(confirmationUrl);
                        PaymentAuthActivity.startPaymentAuthForResult(this);
                    }
                }
            }
        }
    }

    private void updateRequirementsBackground() {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.requirements_count_background, null);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            badgeText.setBackground(drawable);
            badgeText.postInvalidate();
        }
    }

    /**
     * Subscribes only when the provider is in the new-order state. Each preliminary value first
     * passes through loadUpdatedOrder, then is observed on the main thread. Errors are logged, not
     * shown.
     */
    private void subscribeToOrderUpdates() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (orderProvider.isNewNowOrder()) {
            Observable observable = orderProvider.getPreliminarySubject()
                    .flatMap(order -> loadUpdatedOrder(orderProvider, (UpdatedOrder) order))
                    .observeOn(AndroidSchedulers.mainThread());
            Logger2 logger = Logger2.getInstance();
            Disposable subscription = observable.subscribe(
                    info -> onPreliminaryInfoUpdated((OrderPreliminaryInfo) info),
                    t -> logger.logException((Throwable) t)
            );

            disposables7.add(subscription);
        }
    }

    private void setupTouchListeners() {
        mainMenuView.setOnTouchListener((v, event) -> onOverlayTouch(v, event));
        mainMenuView.getEditView().setOnTouchListener((v, event) -> onBlackBackgroundTouch(v, event));
        mainMenuView.getDraggableView().setOnTouchListener((v, event) -> onBlackBackgroundDrag(v, event));
    }

    private CrewInfo findAssignedCrew() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order == null ? null : order.getAssignedCrew();
    }

    /**
     * True only for a downward swipe while the sheet is taller than one row. The row is the crew
     * item when a crew is selected, otherwise the info text. The allow flag lets the check pass
     * even when downSwipeAllowed is set.
     */
    private boolean isPanelOverflowing(boolean allow) {
        boolean isCrewSelected = OrderProvider.getInstance().getSelectedCrew() != null;
        int itemHeight = isCrewSelected ? orderContentView.getItemHeight() : orderContentView.getInfoTextHeight();

        ViewGroup.LayoutParams params = bottomSheetLayout.getLayoutParams();

        return (allow || !downSwipeAllowed) && cancelListener == PaymentFlow.Direction.DOWN && params.height > itemHeight;
    }

    private void showExpandedState() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        applyContainerLayout();
    }

    /**
     * The transporter indicator is hidden whether the download worked or not.
     */
    private void onAgreementDownloaded(Bitmap docBitmap) {
        if (docBitmap != null) {
            AgreementActivity.start(this);
        } else {
            onError(R.string.download_agreement_error);
        }
        if (orderContentView != null) {
            orderContentView.setTransporterVisible(false);
        }
    }

    /**
     * The edit is cleared and the STATUS state set before endListener runs. The map bottom padding
     * is updated only once the layout is idle. A NullPointerException from a view torn down
     * mid-call is swallowed.
     */
    private void resetContainerToStatus(PropertyAnimation.EndListener endListener) {
        if (orderContentView != null) {
            try {
                orderContentView.clearEdit();
                orderContentView.setAnimatingContainerState(SheetState.STATUS);
                orderContentView.showCrewInfoOnly();

                isAnimating = false;

                if (endListener != null) {
                    endListener.onEnd();
                }

                boolean valid = mapView != null && isLayoutIdle();
                if (valid) {
                    int height = sumPanelHeights();
                    mapView.setBottomPadding(height);
                }
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }

    /**
     * Uses the AUCTION_EXPAND animation like the expand path, but rounds the main screen corners
     * at the end instead of restoring order views.
     */
    private void animateAuctionCollapse(AnimatedBlockView animatedBlock, PropertyAnimation.EndListener endListener) {
        if (orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            Queue fadeQueue = animatorController.createEmptyQueue();

            Queue collapseQueue = animatorController.buildQueue(animatedBlock,
                    ComplexAnimatorController.Animation.AUCTION_EXPAND,
                    null, this::roundMainScreenCorners);

            animationSequencer.play(collapseQueue, fadeQueue, endListener);

        }
    }

    /**
     * The cached card for the active order is cleared even when no message can be shown; with no
     * active order, id 0 is passed.
     */
    private void onPaymentError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        if (isInForeground()) {
            showMessageView(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        final OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder order = orderProvider.getActiveOrder();
        long orderId = order != null ? order.getOrderId() : 0;
        PaymentController.getInstance().clearCachedCard(orderId);
    }

    /**
     * After 5 seconds the map's user-interaction flag is cleared, so automatic map behaviour can
     * resume. Each call creates a new timer and adds it to the container.
     */
    private void scheduleInteractionReset() {
        interactionResetTimer = Completable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetUserInteracted);

        disposables7.add(interactionResetTimer);
    }

    /**
     * A single 1000 ms delay, then showMap on the main thread; errors are only logged.
     */
    private void startPeriodicUpdate() {
        final Completable observable = Completable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Logger2 logger = Logger2.getInstance();
        Disposable subscription =
                observable.subscribe(this::showMap, t -> logger.logException(t));

        disposables7.add(subscription);
    }

    private void setupOverlayTouch() {
        placeholderView.setOnTouchListener((v, event) -> onPlaceholderTouch(v, event));
    }

    private Runnable createCancelCallback() {
        if (cancelView.getCancelState() != null) {
            return this::handleCancelState;
        }
        return null;
    }

    /**
     * The start point is read from startTranslationY and lastTouchY; -1 in either means no touch
     * is recorded and the result is false.
     */
    private boolean isNearTouchStart(float currentX, float currentY) {
        // A move that stays within 30 px of the start point counts as a tap
        if (startTranslationY != -1 && lastTouchY != -1) {
            float diffY = Math.abs(startTranslationY - currentY);
            float diffX = Math.abs(lastTouchY - currentX);

            // Both offsets must be under 30, for example a move of 12 by 29 is still a tap but 12
            // by 30 is not.
            return diffY < 30 && diffX < 30;
        }
        return false;
    }

    private void showCollapsedState() {
        orderContentView.setAnimatingContainerState(SheetState.COLLAPSED);
        applyContainerLayout();
    }

    private void onAgreementError(Throwable throwable) {
        if (orderContentView != null) {
            orderContentView.setTransporterVisible(false);
        }
        onError(R.string.download_agreement_error);
        Logger2.getInstance().logException(throwable);
    }

    private void resetUserInteracted() {
        mapView.setUserInteracted(false);
    }

    /**
     * A change is reported only when both states are known and differ; a null on either side
     * always yields false, so the first update after entering the screen never counts as a change.
     */
    private boolean hasStateChanged() {
        // Returning to NEW from a waiting, arrived or restored state is not treated as a change
        if (previousCrewState != null && currentCrewState != null &&
                (previousCrewState == OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS ||
                        previousCrewState == OrderState.RESTORE_EXISTING_ORDER) &&
                currentCrewState == OrderState.NEW) {
            return false;
        }

        // Going from CREW_ARRIVED_TO_DEPARTURE_ADDRESS back to NEW is excluded the same way as the
        // waiting and restore states above.
        if (previousCrewState != null && currentCrewState != null &&
                previousCrewState == OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS &&
                currentCrewState == OrderState.NEW) {
            return false;
        }

        return previousCrewState != null && currentCrewState != null &&
                !previousCrewState.equals(currentCrewState);
    }

    /**
     * Dispatches on the current crew state. While availabilityPending is set, nothing runs,
     * including the payment hold check and alert dialogs. The shared steps before the switch run
     * on every update, whatever the state.
     */
    private void updateByOrderState() {
        if (availabilityPending) {
            return;
        }
        checkPaymentHold();
        showAlertDialog();
        ensureStartTime();
        // The acceleration hint takes priority; the order dialog is considered only when no auto
        // search is needed.
        if (needsAutoSearch()) {
            showAccelerationHint();
        } else if (isNotNewOrAssigned()) {
            showOrderDialog();
        }
        if (currentCrewState != null) {
            if (currentCrewState.equals(OrderState.ORDER_STATE_WAITING_HOLD)) {
                refreshCrewVisibility();
            } else if (currentCrewState.equals(OrderState.AUTO_SEARCH)) {
                enableAutoSearch();
            } else if (currentCrewState.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                enableAutoSearch();
            } else if (currentCrewState.equals(OrderState.NEW)) {
                OrderProvider orderProvider = OrderProvider.getInstance();
                // When the API version check fails, a NEW order drops the selected crew, which
                // matches calculateItemHeight sizing the sheet to the info text for "new" orders
                // in that case.
                if (!orderProvider.isApiVersionOk()) {
                    orderProvider.setSelectedCrew(null);
                }
                onOrderStateChanged();
            } else if (currentCrewState.equals(OrderState.AUTO_SEARCH_CANCELED)) {
                resetAndRefresh();
            } else if (currentCrewState.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                resetOrderAndLoad();
            } else if (currentCrewState.equals(OrderState.CREW_UNAVAILABLE)) {
                selectAvailableCrew();
            } else if (currentCrewState.equals(OrderState.CREW_AVAILABLE)) {
                refreshAfterOrderStart();
            } else if (currentCrewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                PropertyAnimation.EndListener done;
                BaseActivity.ActionCallback newHandler;
                // While the chat view is attached but no longer shown, the crew panel is animated
                // in first and the state handler runs when that animation ends; the early return skips
                // closeSelectorOrRun so the handler runs only once.
                if (isChatViewAttached()) {
                    done = this::refreshOrderState;
                    showCrewWithAnimation(done);
                    return;
                }
                newHandler = this::refreshOrderState;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
                PropertyAnimation.EndListener done;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    done = this::onCrewsUpdated;
                    showCrewWithAnimation(done);
                    return;
                }
                newHandler = this::onCrewsUpdated;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
                PropertyAnimation.EndListener done;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    done = this::onSearchFinished;
                    showCrewWithAnimation(done);
                    return;
                }
                newHandler = this::onSearchFinished;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                PropertyAnimation.EndListener done;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    done = this::onOrderStateUpdated;
                    showCrewWithAnimation(done);
                    return;
                }
                newHandler = this::onOrderStateUpdated;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.CREW_IS_ON_THE_WAY)) {
                PropertyAnimation.EndListener done;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    done = this::applyArrivalMapState;
                    showCrewWithAnimation(done);
                    return;
                }
                newHandler = this::applyArrivalMapState;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                resetOrderState();
            } else if (currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                openFinishOrder();
            } else if (currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                finishOrderAndExit();
            } else if (currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                showOrderAbortedDialog();
            } else if (currentCrewState.equals(OrderState.ORDER_CANCELED)) {
                retryLoad();
            } else if (currentCrewState.equals(OrderState.RESTORE_EXISTING_ORDER)) {
                onRestoreExistingOrder();
            } else if (currentCrewState.equals(OrderState.IN_QUEUE)) {
                onOrderResumed();
            }
        }
    }

    /**
     * Shown only while the activity is not paused. The order flag is set before the dialog opens.
     */
    private void showAccelerationHint() {
        final boolean isActivityAlive = !activityPaused;
        if (!isActivityAlive) {
            return;
        }
        accelerationHintShown = true;

        OrderProvider.getInstance().setOrderConfirmed(true);

        AccelerationDialog.AccelerationState accelerationStatus = getAccelerationStatus();
        AccelerationDialog accelerationHintDialog = new AccelerationDialog(accelerationStatus);
        accelerationHintDialog.setListener(this);
        accelerationHintDialog.showWithTag(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
    }

    private void cancelPriceCalculation() {
        // Reading the field once keeps the dispose and the null reset on the same subscription.
        // Calling this again when nothing is pending does nothing.
        Disposable locSub = locationSubscription;
        if (locSub != null) {
            locSub.dispose();
            locationSubscription = null;
        }
    }


    private void setupBackgroundTouch() {
        topContainer.setOnTouchListener((v, event) -> onSwipeTouch(v, event));
    }

    /**
     * Picks the sheet's collapsed height from the order stage. Without an active order, it is the
     * selection row if the uncreated order already has a crew, otherwise the info text. With an
     * active order it is the state row once a crew is selected.
     */
    private int calculateItemHeight() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        UncreatedOrder uncreated = OrderProvider.getInstance().getUncreatedOrder();
        if (order == null) {
            if (uncreated != null && uncreated.getSelectedCrew() != null) {
                return orderContentView.getItemHeightForSelection();
            } else {
                return orderContentView.getInfoTextHeight();
            }
        } else {
            String status = order.getState();
            boolean isApiVersionOk = OrderProvider.getInstance().isApiVersionOk();
            if (status != null && status.equals("new") && !isApiVersionOk) {
                return orderContentView.getInfoTextHeight();
            } else {
                final OrderProvider orderProvider = OrderProvider.getInstance();
                boolean hasSelectedCrew = orderProvider.getSelectedCrew() != null;
                if (hasSelectedCrew) {
                    return orderContentView.getItemHeightForState();
                } else {
                    return orderContentView.getItemHeightForSelection();
                }
            }
        }
    }

    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    /**
     * UNKNOWN leaves the sheet as it is; only a known choice expands or collapses it.
     */
    private void updateCrewsChoiceView() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationHelper.expandFully(buildAnimationParams(null), this::showExpandedState);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationHelper.collapseToInfoText(buildAnimationParams(null), this::showCollapsedState);
        }
    }

    private void onCrewsLoaded(List crews) {
        if (orderContentView != null) {
            orderContentView.resumePaymentsLoad();
        }
    }

    private static void handleAuthFinished(SelectCrewActivity activity) {
        activity.closeScreen();
    }

    private boolean isPriceRequestIdle() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // Idle means an active order exists and no auction price request is running: either none
        // was started, or the last one is disposed.
        return order != null && (auctionDisposable == null || auctionDisposable.isDisposed());
    }

    private void handleOrderCreating(OrderForCreatingResponse response) {
        showRouteValidationDialog(
                response.data,
                () -> finishWithRouteInfo(response),
                () -> handleOrderCreated(response),
                this::finishToMain
        );
    }

    /**
     * The only button closes the screen and the dialog cannot be dismissed otherwise.
     */
    private void showLaunchTypeError() {
        new ConfirmDialog.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, () -> handleAuthFinished(this))
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
    }

    /**
     * A cost of zero or less is ignored. Any earlier auction request is disposed before the new
     * rating is sent, so only the latest value can report back.
     */
    private void submitCostUpdate() {
        double orderCost = mainMenuView.getValue();
        if (orderCost > 0) {
            if (auctionDisposable != null) {
                auctionDisposable.dispose();
                auctionDisposable = null;
            }

            Disposable disposable = OrderProvider.getInstance().updateCost(orderCost)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(update -> handleUpdateResult((UpdatedOrder.OrderResult) update),
                            error -> handleAuctionError(error));

            // Registered in the shared container so it is released together with the other
            // subscriptions.
            disposables7.add(disposable);
        }
    }

    private void setupDraggableTouch() {
        bottomSheetLayout.setOnTouchListener((v, event) -> onSwipeTouchDispatch(v, event));
    }

    /**
     * Negative costs are shown as 0. The "from" template is skipped when the order has several
     * addresses.
     */
    private String formatMinimalCost(double clientCost) {
        PaymentController paymentController = PaymentController.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();

        String template = orderProvider.hasMultipleAddresses() ? "%s" :
                getString(R.string.available_crew_minimal_cost_format_from);

        if (PaymentController.getInstance().isFormattedPriceEnabled()) {
            return PaymentController.getInstance().formatPrice(Math.max(clientCost, 0));
        } else {
            return String.format(template, paymentController.formatTotal(Math.max(clientCost, 0)));
        }
    }

    /**
     * A missing active order also counts as refused.
     */
    private boolean isOrderRefused() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order == null || order.getState() != null && order.getState().equals("driver_refused");
    }

    /**
     * Once the auction list is maximized, map auto-centering is turned off.
     */
    private void showMaximizedState() {
        hidePenaltyViews();
        showInContainer(bottomSheetLayout, auctionView);
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        applyContainerLayout();

        autoCenterMap = false;

        trackAuctionDriverListOpen();
    }

    private void onPreliminaryInfoUpdated(OrderPreliminaryInfo preliminaryInfo) {
        OrderContentView contentView = orderContentView;
        if (contentView == null || !contentView.isRequirementsEditing()) {
            return;
        }
        contentView.updateCostProgress(false);
        contentView.updatePreliminaryCost();
    }

    /**
     * Closes the reasons view only if it is currently visible.
     */
    private void hideCancelState() {
        CancelReasonsView reasonsView = cancelView;
        if (reasonsView != null && reasonsView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            onViewClosed(false);
        }
    }

    /**
     * Acceleration needs flag eight and no pre-cost flag.
     */
    private boolean canAccelerate() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        return orderProvider.isFlagEight() && !orderProvider.isPreCostRequested();
    }

    private void logAcceleration() {
        Bundle bundle = new Bundle();
        double lastAccelerationValue = accelerationView.getLastAccelerationValue();
        bundle.putDouble("value", lastAccelerationValue);
        AnalyticsManager.getInstance().trackCustomEvent("on_accelerate", bundle);
    }

    private void showCancelOrderDialog() {
        CancelOrderDialog cancelOrderDialog = new CancelOrderDialog();
        cancelOrderDialog.setCancelable(true);
        cancelOrderDialog.setListener(this::hideCancelState);
        cancelOrderDialog.show(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }
    private int bottomHeight;
    private int bottomHeight2;

    private boolean cancelable;
    private MapLayer markersDisplayingType;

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
            stopMsgCountBlinking();
        }
    }

    public static void handleOrderUpdate(SelectCrewActivity selectCrewActivity, OrderProvider orderProvider, boolean orderUpdated, UpdatedOrder.OrderResult updateOrderResult) {
        selectCrewActivity.onOrderUpdateResult(orderProvider, orderUpdated, updateOrderResult);
    }
    private ViewGroup bottomContainer2;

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
        return cancelListener != null && cancelListener != PaymentFlow.Direction.NOT_DETECTED;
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

    private void onStatusClick(View view) {
        hideTimedAlert();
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
                submitOrderRequest();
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

    public static void handleLoadErrorCallback(SelectCrewActivity selectCrewActivity, Throwable error) {
        selectCrewActivity.onLoadError(error);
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
            return OrderProvider.getInstance().isOrderPriceFixed();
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

    private void resetChatAndCrew() {
        crewInfoView.hideButtonsSilently();
        restoreOrderState();
    }

    private void dismissSecondSnackbar(View view) {
        infoSnackbar.dismiss();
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
                .positiveButton(R.string.app_ok, this::refreshViews)
                .cancelable(true)
                .onCancel(this::refreshViews)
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

    public static void handleRequestErrorCallback(SelectCrewActivity selectCrewActivity, Throwable error) {
        selectCrewActivity.onLoadError(error);
    }

    private boolean isChatEnabled() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        // Chat opens only when no other overlay panel is visible, no crew is being awaited and the
        // order is not in auction mode. cancelView is not null-checked here, unlike the other
        // panels.
        return isChatEnabled && !isAwaitingCrew
                && chatView != null && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && availableCrewsView != null && availableCrewsView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && accelerationView != null && accelerationView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && cancelView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && (activeOrder == null || !activeOrder.isInAuctionMode());
    }

    private void subscribeOrderUpdates() {
        Completable paymentBar = PaymentController.getInstance().getPaymentBar()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Logger2 logger = Logger2.getInstance();
        // Observed on the main-thread scheduler so that the completion handler can touch views.
        // The subscription is added to disposables7 so it can be released together with the
        // others.
        Disposable orderUpdatesDisposable = paymentBar.subscribe(() -> updatePaymentInfo(),
                error -> logger.logException(error));

        disposables7.add(orderUpdatesDisposable);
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
        errorSnackbar.dismiss();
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

    public static boolean isErrorHandledCallback(SelectCrewActivity selectCrewActivity, Throwable error) {
        return checkErrorHandled(selectCrewActivity, error);
    }

    /**
     * Returns false while any of the views is still null, so padding and layout updates wait until
     * the views exist. availableCrewsView is not part of the null check here.
     */
    private boolean isLayoutIdle() {
        if (orderContentView == null || chatView == null || accelerationView == null || cancelView == null) {
            return false;
        }

        return !orderContentView.hasActiveEdit() && !orderContentView.isHasDetailEdit() && !orderContentView.isSuggestedEdit() && !orderContentView.isCrewGroupEdit() && !orderContentView.isRequirementsEdit()
                && !orderContentView.isCommentEdit() && !orderContentView.isPhoneEdit() && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
                && (availableCrewsView.getDisplayState() == null || !availableCrewsView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE)) && (accelerationView.getDisplayState() == null || !accelerationView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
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

            animatedBlockView.dimView = this.dimView;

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

            animatedBlockView.layoutLocked = isAnimating;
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

        int taxiStatus = OrderProvider.getInstance().getAccelerationDialogTimeout();
        // getTaxiStatus is read as minutes and converted to milliseconds, e.g. 3 gives 3 * 1000 *
        // 60 = 180000 ms. A value of 0 turns auto search off.
        int delayMs = taxiStatus * 1000 * 60;

        if (delayMs == 0) {
            return false;
        }

        if (isAcceptingUpdates()) {
            return false;
        }

        long createdAt = OrderProvider.getInstance().getOrderSavedTime();
        long now = System.currentTimeMillis();

        // The order becomes eligible only when now has reached createdAt + delayMs; before that
        // this returns false.
        return currentCrewState == OrderState.NEW && now >= createdAt + delayMs && OrderProvider.getInstance().isAccelerationEnabled() && !gpayEnabled && !OrderProvider.getInstance().isOrderConfirmed();
    }

    public void showChat() {
        // Heights are captured only while the chat is off-screen, before the chat takes the bottom
        // container; closing the chat (closeChatAnimated) brings both blocks back to them.
        if (chatView != null && !chatView.isAttachedToWindow()) {
            pendingCount = crewInfoView.getHeight();
            bottomHeight = bottomSheetLayout.getHeight();
        }
        hideContainers(true);

        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            // onDestroy is called on the map here while the map object is still used right after,
            // with interaction and geocoding switched off first.
            mapView.onDestroy();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refresh();
            // The map zoom is restored from bottomSheetOffset, which showMapLayer sets from the
            // map's current zoom.
            mapView.setZoom(bottomSheetOffset);
        }

        int whiteColor = ContextCompat.getColor(this, R.color.white);
        bottomContainer2.setBackgroundColor(whiteColor);
        placeholderView.setVisibility(View.VISIBLE);

        if (chatView != null) {
            showInContainer(bottomContainer2, chatView);
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
            if (availableCrewsView != null) {
                availableCrewsView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
            }
        }

        // Entering chat clears the specified location.
        OrderProvider.getInstance().setSpecifiedLocation(null);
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
            auctionDisposable.dispose();
            auctionDisposable = null;
        }
        availabilityPending = false;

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
            updateOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateByOrderState();

            if (orderContentView != null) {
                orderContentView.setOrderState(AutoSearchStep.UPDATING_CREATED_ORDER_STATE);
            }

            hideBalanceProgress();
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
                .onCancel(this::finishToMain)
                .cancelable(true)
                .show(ConfirmDialog.Builder.defaultStyle());
    }

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private boolean isMapCentered = true;
    private boolean isSearchingCrews;
    private Runnable delayTask;
    private boolean familyOrderAlertShown;
    private View badgeView;
    private String crewTitle;
    private ContainerAnimator animationCoordinator;
    private Disposable hmTimerSubscription;


    private boolean isCrewNotAssigned() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        // False when there is no active order, so an absent order is never treated as waiting for
        // a crew.
        return activeOrder != null && activeOrder.getAssignedCrew() == null;
    }

    private String getCrewDriverPhone() {
        CrewInfo assignedCrew = findAssignedCrew();
        if (assignedCrew == null) return null;

        return assignedCrew.getDriverPhone();
    }


    private boolean isOrderCounterShown() {
        return (OrderProvider.getInstance().isMultiOrderEnabled() && OrderProvider.getInstance().hasOrdersList())
                || canUseJaldaTo();
    }

    private void handleOrderState(CreatedOrder order) {
        // The first state that arrives after a crew search reloads the acceleration values once
        // and then clears the flag.
        if (isSearchingCrews) {
            isSearchingCrews = false;
            accelerationView.reloadSavedValues();
            crewInfoView.updateAccelerationVisibility();
        }
        // A null order or null state changes nothing, and unknown state strings fall through the
        // switch untouched, but the current state is still logged.
        if (order != null && order.getState() != null) {
            switch (order.getState()) {
                case "calc_completed":
                    // calc_completed, finished, aborted and pay_type_defined are applied only when
                    // they differ from the current state, so repeated polls with the same state do
                    // not redraw the screen; the other states refresh it every time.
                    if (!currentCrewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                        updateOrderState(OrderState.ORDER_CALCULATION_COMPLETED);
                        updateByOrderState();
                    }
                    break;
                case "new":
                    updateOrderState(OrderState.NEW);
                    availabilityPending = false;
                    updateByOrderState();
                    break;
                case "in_queue":
                    updateOrderState(OrderState.IN_QUEUE);
                    updateByOrderState();
                    break;
                case "waiting_confirm":
                    // Only the owner gets the confirm step; any other viewer sees the order as
                    // still new.
                    updateOrderState(isOrderOwner() ? OrderState.CREW_AVAILABLE : OrderState.NEW);
                    updateByOrderState();
                    break;
                case "crew_assigned":
                    updateOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    updateByOrderState();
                    break;
                case "driver_refused":
                    // A refusal is shown as unavailable only to the owner; other viewers see the
                    // order as new again.
                    updateOrderState(isOrderOwner() ? OrderState.CREW_UNAVAILABLE : OrderState.NEW);
                    updateByOrderState();
                    break;
                case "moving_to_source_address":
                    updateOrderState(OrderState.MOVING_TO_SOURCE_ADDRESS);
                    updateByOrderState();
                    break;
                case "crew_at_place":
                    updateOrderState(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    updateByOrderState();
                    break;
                case "client_inside":
                    updateOrderState(OrderState.CREW_IS_ON_THE_WAY);
                    updateByOrderState();
                    break;
                case "finished":
                    if (!currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                        updateOrderState(OrderState.TRIP_COMPLETED);
                        updateByOrderState();
                    }
                    break;
                case "aborted":
                    if (!currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                        updateOrderState(OrderState.ORDER_ABORTED);
                        updateByOrderState();
                    }
                    break;
                case "waiting_hold":
                    updateOrderState(OrderState.ORDER_STATE_WAITING_HOLD);
                    updateByOrderState();
                    break;
                case "pay_type_defined":
                    if (!currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                        updateOrderState(OrderState.PAY_TYPE_DEFINED);
                        updateByOrderState();
                    }
                    break;
            }
            Logger2.getInstance().debug(getClass(), currentCrewState.name());
        }
    }

    public static void forwardResult(Boolean result) {
        acceptFlag(result);
    }

    private void showOrderContentMessage(String phone) {
        if (orderContentView != null) {
            orderContentView.setPhoneToDial(phone);
        }
    }

    private void handleOrderError(Throwable throwable) {
        if (crewInfoView != null) {
            crewInfoView.resetCancelButton();
        }
        showCannotCancelDialog2();
        Logger2.getInstance().logException(throwable);
    }

    private void onBottomButtonClick(View v) {
        hideAlertPanel();
    }

    private void logCallEvent() {
        Bundle eventParams = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_call", eventParams);
    }

    private void showCreateOrderDataError() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismissListener(this::finishToMain)
                .setCancelable(true)
                .show(AlertDialogBuilder.getDefaultTag());
    }

    private void updateOrdersBadge(int ordersCount) {
        // When paying is allowed the badge counts at least one order, even if the given count is
        // zero or negative.
        if (ordersCount <= 0 && OrderProvider.getInstance().isMultiOrderEnabled()) {
            ordersCount = 1;
        }

        if (isOrderCounterShown()) {
            // Special transport bundles are added to the order count only when that transport is
            // allowed; for example 2 orders and 3 bundles show 5.
            int sbCount = canUseJaldaTo() ?
                    JaldaToService.getInstance().getBundlesCount() :
                    0;
            int countToShow = ordersCount + sbCount;
            badgeView.setVisibility(countToShow > 0 ? View.VISIBLE : View.GONE);
            updateCounterView(countToShow, badgeText);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    public static void forwardTimeZone(TaxophoneTimeZone zone) {
        applyTimeZone(zone);
    }

    private boolean canRefillByBankCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // All three checks need client info; without it refilling by bank card is refused.
        boolean isRefillAllowed = clientInfo != null && !clientInfo.isCashDenied();

        boolean isCanRefillBalanceByBankCard =
                clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();

        boolean isFamilyAccountCanRefill =
                clientInfo != null && !clientInfo.isFamilyAccountForSimpleUser();

        return isRefillAllowed && isCanRefillBalanceByBankCard && isFamilyAccountCanRefill;
    }

    private int calculateSheetOffset() {
        float headerHeight = getResources().getDimension(R.dimen.header_view_height_small);

        float defaultCornerRadius =
                getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int orderViewHeight =
                crewInfoView.isAttachedToWindow() ? crewInfoView.getHeight() : crewListView.getHeight();

        // Height left for the sheet is the root height minus the small header, one corner radius
        // and the order view. When comments are allowed the radius is added back. For example 1800
        // - 120 - 24 - 400 + 24 gives 1280.
        int rootHeight = rootLayout.getMeasuredHeight() - (int) headerHeight
                - (int) defaultCornerRadius - orderViewHeight
                + (OrderProvider.getInstance().isCommentAllowed() ? (int) defaultCornerRadius : 0);

        return rootHeight;
    }

    private boolean isOrderOwner() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        // With no active order the user counts as the owner, so owner-only dialogs and snackbars
        // still appear.
        return activeOrder == null || activeOrder.isOrderOwner();
    }

    private void resetPinView() {
        pinView.resetSubtitlePadding();
    }

    // Fails when the order's state does not allow the user to cancel it
    private static boolean checkOrderStateAllowed(OrderForStateResponse state) throws Exception {
        // Throwing rather than returning false lets this serve as a stream step that turns a
        // non-cancellable state into an error; a true result is the only normal return, so callers
        // never see false.
        boolean isOrderStateAllowed =
                OrderProvider.getInstance().canUserCancelState(state.getState());

        if (!isOrderStateAllowed) {
            throw new Exception();
        }
        return true;
    }

    private Long toggleMsgCountColor(Long tick) {
        if (isMapCentered) {
            int color = ContextCompat.getColor(this, R.color.accent);
            crewInfoView.getMsgCount().setTextColor(color);

            crewInfoView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            crewInfoView.getMsgCount().setTextColor(color);
            crewInfoView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        // Each call flips the message counter between the accent and white styles. The value
        // passes through unchanged, so this can be used as a step in a timer stream.
        isMapCentered = !isMapCentered;
        return tick;
    }

    private void onStateChanged(OrderState state) {
        updateOrderState(state);
        updateByOrderState();
    }


    private void hideCrewCard() {
        bottomSheetLayout.removeView(mainMenuView);
        auctionView.getBlackBackground().setVisibility(View.GONE);
        bottomSheetLayout.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        crewInfoView.hideFlap();
        // The main menu is refreshed on the next frame, after mainMenuView has been removed from
        // the sheet.
        mainMenuView.post(() -> refreshMainMenu());
    }

    private void logCrewAssignedEvent() {
        Bundle eventParams = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_status_crew_assigned", eventParams);
    }

    private void showAlertDialog() {
        // The alert is shown only to a user who does not own the order, only when the state has
        // actually changed, only while no edit is in progress, and never for aborted or cancelled
        // orders.
        if (!isOrderOwner() && currentCrewState != previousCrewState && !orderContentView.isCrewGroupEdit()
                && !orderContentView.hasActiveEdit() && !currentCrewState.equals(OrderState.ORDER_ABORTED)
                && !currentCrewState.equals(OrderState.ORDER_CANCELED)) {
            alertTitle.setText(R.string.dialog_alert_title);
            alertMessage.setText(getFamilyMemberOrderInfo());

            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(this::onStatusClick);
            if (!familyOrderAlertShown) {
                familyOrderAlertShown = true;
                ViewTransitions.fadeVisibility(alertContainer, true, null);
                ViewTransitions.fadeVisibility(alertTitle, true, null);
                ViewTransitions.fadeVisibility(alertMessage, true, null);
                ViewTransitions.fadeVisibility(alertButton, true, null);

                // The order is finished locally the first time the alert appears, so a viewer who
                // is not the owner stops following it; familyOrderAlertShown keeps this and the fade-in from
                // running again on later state changes.
                OrderProvider.getInstance().markOrderViewed();


                // A new Handler is created on each first showing, and delayTask is kept in a field
                // so the pending hidePenaltyViews call can be found and removed later.
                animationHandler = new Handler();
                // hidePenaltyViews(), с интервалом 10 секунд
                delayTask = this::hidePenaltyViews;
                // 10 * 1000L is 10,000 ms, so the alert views are hidden after ten seconds.
                animationHandler.postDelayed(delayTask, 10 * 1000L);
            }

        }
    }

    public static void forwardPhoneToDial(SelectCrewActivity activity, String phone) {
        activity.showOrderContentMessage(phone);
    }


    private void requestAuction(AuctionRequestParam param) {
        Disposable d = OrderProvider.getInstance().requestAuctionPriceAsync(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleAuctionResponse(param, (Boolean) result),
                        error -> handleAuctionError(error));
        // The request is added to the group so it can be disposed together with the others.
        compositeDisposable.add(d);
    }

    private InsufficientFundsDialog.Listener createFundsListener() {
        // Cancel returns to the main screen. A new order opens funds filling, and this activity
        // finishes in both cases.
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onDismissed() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);
                // When buses are selected, the crew type cache is turned off and the selection is
                // refreshed before leaving the screen.
                if (CrewTypesCache.getInstance().isBusesSelected()) {
                    CrewTypesCache.getInstance().setCacheEnabled(false);
                    CrewTypesCache.getInstance().updateSelection();
                }
                MainActivity.startMainActivity(SelectCrewActivity.this);
                finish();
            }

            @Override
            public void onFillFunds() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);
                final SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startFromMain(activity, () -> returnToSelf(activity));
                finish();
            }

            private static void returnToSelf(SelectCrewActivity activity) {
                activity.completePendingCrewCallback();
            }
        };
    }

    private boolean isSheetExpandable(boolean fromButton) {
        int offset = calculateSheetOffset();
        ViewGroup.LayoutParams params = bottomSheetLayout.getLayoutParams();
        // A drag may expand the sheet only while no animation runs, but a button press may expand
        // it at any time. Either way the sheet must be in the UP position and still shorter than
        // the offset.
        return (fromButton || !isAnimating) && cancelListener == PaymentFlow.Direction.UP
                && (params.height < offset);
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1f);
        }
    }

    private static Completable getOrderParams(OrderForStateResponse state) {
        return OrderProvider.getInstance().cancelOrderAction();
    }

    private void onAlertRetryClick(View v) {
        hidePenaltyViews();
    }

    private void handleAuctionError(Throwable throwable) {
        onError(R.string.auction_request_error);
        if (throwable != null) Logger2.getInstance().logException(throwable);
        // A completion check is scheduled even after an error, so the auction flow does not stall.
        scheduleCompletionCheck();
    }

    private void logCrewAtPlaceEvent() {
        Bundle eventParams = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_status_crew_at_place", eventParams);
    }

    private void showHoldConfirmDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_hold_confirm_wait)
                .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, this::processCardPayment)
                .setCancelable(false)
                .show(dialogTag);
    }

    private void updatePinPoint(AddressFocus target, UpdatedOrder order) {
        if (order == null || target == null) return;

        final int index = order.getSelectedArrivalIndex();
        final int lastIndex = order.getDestinationAddressesCount() - 1;

        switch (target) {
            case DEPARTURE:
                pinView.setPoint(0);
                break;
            case ARRIVAL:
                // Any index at or past the last destination uses point 1; an earlier stop uses
                // point 2. With three destinations, lastIndex is 2.
                if (index >= lastIndex) {
                    pinView.setPoint(1);
                } else {
                    pinView.setPoint(2);
                }
                break;
        }
    }

    private void cancelPendingRequest() {
        // Clearing the field after disposing makes a second call do nothing.
        if (hmTimerSubscription != null) {
            hmTimerSubscription.dispose();
            hmTimerSubscription = null;
        }
    }

    private InsufficientFundsDialog.Listener createCrewFundsListener() {
        // Unlike createFundsListener, neither action here finishes the activity; a new order opens
        // funds filling to edit the current order.
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onDismissed() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);

                if (CrewTypesCache.getInstance().isBusesSelected()) {
                    CrewTypesCache.getInstance().setCacheEnabled(false);
                    CrewTypesCache.getInstance().updateSelection();
                }
            }

            @Override
            public void onFillFunds() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);

                final SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startEdit(activity, () -> returnToSelf(activity));
            }

            private static void returnToSelf(SelectCrewActivity activity) {
                activity.completePendingCrewCallback();
            }

        };
    }

    private boolean isSheetMoving() {
        // A null position counts as not moving.
        return cancelListener != null &&
                (cancelListener == PaymentFlow.Direction.DOWN || cancelListener == PaymentFlow.Direction.UP);
    }

    private void hideOrderViews() {
        if (orderContentView != null) {
            // Alpha is reset to 1 so the view is not left transparent when it is shown again.
            orderContentView.setAlpha(1f);
            orderContentView.setVisibility(View.GONE);
        }
        if (crewInfoView != null) {
            crewInfoView.setVisibility(View.GONE);
            crewInfoView.setAlpha(1f);
        }
        if (bottomSheetLayout != null) {
            bottomSheetLayout.setVisibility(View.GONE);
        }
        if (chatView != null) {
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        }

    }

    private void onOrderConfirmed(OrderStatusView.VoidCallback callback, long orderId) {
        // Nothing is cleaned up when there is no callback. When there is one, it runs twice: once
        // before the views are reset and once after.
        if (callback != null) {
            callback.run();

            cancelPendingSubscription();
            CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
            if (selectedCrewType != null) {
                if (selectedCrewType.isDeliveryType() || selectedCrewType.isBusType()) {
                    CrewTypesCache.getInstance().setCacheEnabled(true);
                }
            }
            if (orderContentView != null) {
                ViewAnimUtils.stopAnimation(orderContentView);
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.resetContent();
            }
            if (crewInfoView != null) crewInfoView.setVisibility(View.INVISIBLE);
            callback.run();
            updateByOrderState();
            // The order's state is polled again, so the cancelled order's end (its abort) is taken.
            loadPreliminaryInfo();
            // A card is stored in the cache only under a real order id, so ids of zero or below
            // are skipped.
            if (orderId > 0) {
                PaymentController.getInstance().removeCardFromCache(String.valueOf(orderId));
            }
            PaymentController.getInstance().setDeviceInfoField(null);
            crewTitle = null;

        }
    }

    private void applyState(OrderState state) {
        updateOrderState(state);
    }

    private void logCrewOnTheWayEvent() {
        Bundle eventParams = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_status_crew_on_the_way", eventParams);
    }

    private void showPaymentChangedSnackbar() {
        // Open dialogs are closed first so they do not cover the snackbar; this happens even when
        // the user is not the owner and no snackbar follows.
        dismissDialogs();
        if (isOrderOwner()) {
            // An indefinite snackbar stays until its action is pressed. It is moved to the top of
            // the screen and allows seven lines, so the long message about the changed payment
            // type stays readable.
            infoSnackbar = Snackbar.make(rootLayout, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.app_error_dialog_btn, this::dismissSecondSnackbar);

            final View snackBarView = infoSnackbar.getView();
            TextView snackbarText = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
            snackbarText.setMaxLines(7);

            snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            snackbarText.setTextColor(ContextCompat.getColor(this, R.color.white));

            infoSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackBarView.setLayoutParams(params);

            infoSnackbar.show();

            onAuctionSoundPlayed();
        }
    }

    private void resizeContentContainer() {
        int height = ScreenUtils.getAvailableHeight();

        ViewGroup.LayoutParams params = bottomContainer2.getLayoutParams();
        params.height = height;
        bottomContainer2.setLayoutParams(params);
        bottomContainer2.requestLayout();
        // The chat gets the active order after each resize, and that order may be null.
        chatView.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());

    }

    public static void forwardLoadError(SelectCrewActivity activity, Throwable throwable) {
        activity.onLoadError(throwable);
    }

    private void closeSelectorOrRun(BaseActivity.ActionCallback callback) {
        // The penalty dialog does not stop the flow: the callback still runs, or the crew
        // selection starts, right after it.
        if (OrderProvider.getInstance().isUsePenalty()) {
            showPenaltySnackbar();
        }
        // While the acceleration panel is visible, the callback is passed on through crew
        // selection instead of running at once.
        if (accelerationView != null && accelerationView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            selectCrewWithCallback(callback);
        } else if (callback != null) {
            callback.run();
        }
    }

    private int calculateBottomOffset() {
        int otherHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.hasDynamicHeight()) {
                CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
                if (order != null) {
                    // Only a refused order takes its expanded height from the measured view; every
                    // other state uses the collapsed height.
                    if (order != null && order.getState() != null && order.getState().equals("driver_refused")) {
                        if (orderContentView.getAnimatingState() == SheetState.EXPANDED) {
                            otherHeight += orderContentView.getMeasuredHeight();
                        } else {
                            otherHeight += orderContentView.getItemHeight();
                        }
                    } else {
                        otherHeight += orderContentView.getItemHeight();
                    }
                } else {
                    // Without an active order the panel heights are summed instead.
                    otherHeight += sumPanelHeights();
                }
            } else {
                otherHeight += orderContentView.getItemHeight();
            }
        }
        if (crewInfoView != null) {
            otherHeight += ViewAnimUtils.measureHeight(crewInfoView);
        }
        return otherHeight;
    }

    private boolean onOverlayTouch(View view, MotionEvent event) {
        animationCoordinator.handleTouch(mainMenuView, auctionView.getBlackBackground(), event);
        // Returning false leaves the touch event unconsumed, so the views underneath still receive
        // it.
        return false;
    }

    private void showOrderViews() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1f);
        }
        if (bottomContainer2 != null) {
            bottomContainer2.setVisibility(View.VISIBLE);
        }

        if (cancelView != null) {
            cancelView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }

    }

    private void handleCancelError(OrderStatusView.ErrorCallback errorCallback, Throwable throwable) {
        crewTitle = null;
        Logger2.getInstance().logException(throwable);
        // A CancelOrderException gets its own dialog; any other error goes to the callback, and is
        // dropped silently when the callback is null.
        if (throwable instanceof CancelOrderException) {
            showCancelOrderDialog();
        } else {
            if (errorCallback != null) {
                errorCallback.onError(throwable);
            }
        }
    }

    private void onAuctionFinished(boolean success) {
        // A failed auction goes through the error handler with no throwable, so there is nothing
        // to log; the completion check is then scheduled once more.
        if (!success) handleAuctionError(null);
        scheduleCompletionCheck();
    }

    private void logDriverCallEvent() {
        Bundle eventParams = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_driver_call", eventParams);
    }

    private void checkPaymentHold() {
        if (isOrderOwner()) {
            final OrderProvider orderProvider = OrderProvider.getInstance();
            final CreatedOrder activeOrder = orderProvider.getActiveOrder();
            if (activeOrder == null) return;
            if (activeOrder.getState() == null) return;

            final PaymentOptions options =
                    PaymentController.getInstance().getPaymentOptions();

            // While the activity is paused, failed and successful holds are ignored so they can be
            // handled after resume. A hold waiting for confirmation is handled even while paused.
            if (!activityPaused && options.autoPaymentHoldStateIsFailed()) {
                // Ошибка холдирования, уведомляем пользователя
                if (!holdFailedShown &&
                        !activeOrder.isStateCancelled() &&
                        !activeOrder.isOrderEnds()) {
                    // holdFailedShown and crewChoiceMade limit each notice to one per screen, and
                    // neither is shown for cancelled or ended orders.
                    holdFailedShown = true;
                    showPaymentChangedSnackbar();
                }
            } else if (options.autoPaymentHoldStateIsWaitingConfirm()) {
                if (!crewChoiceMade &&
                        !activeOrder.isStateCancelled() &&
                        !activeOrder.isOrderEnds()) {
                    crewChoiceMade = true;
                    showHoldConfirmDialog();
                }
            } else if (!activityPaused && options.autoPaymentHoldStateIsSuccess()) {

                if (!activeOrder.isStateCancelled() &&
                        !orderProvider.isOrderPaid()) {
                    orderProvider.markOrderDone();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }
    private boolean expandedFlag;
    private PaymentFlow callbackHandler;

    /**
     * A referral link that opened the app cannot be used while this order is in progress.
     */
    private void warnIfCurrentOrderActive() {
        if (PromotionFacade.getInstance().isLinkAvailable()) {
            showMessage(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    /**
     * Static bridges like the ones below let a reactive callback reach the activity instance
     * without capturing it.
     */
    public static void paymentErrorHandler(SelectCrewActivity selectCrewActivity, Throwable throwable) {
        selectCrewActivity.onPaymentError(throwable);
    }

    public static void crewsLoadedHandler(SelectCrewActivity selectCrewActivity, List markerDescriptors) {
        selectCrewActivity.onCrewsLoaded(markerDescriptors);
    }

    public static void roadEventsHandler(SelectCrewActivity selectCrewActivity, List roadEvents) {
        selectCrewActivity.onRoadEventsUpdated(roadEvents);
    }

    public static void preliminaryInfoHandler(SelectCrewActivity selectCrewActivity, OrderPreliminaryInfo preliminaryInfo) {
        selectCrewActivity.onPreliminaryInfoUpdated(preliminaryInfo);
    }

    /**
     * With Sber as the only payment system and no Google Pay transaction, this completes only
     * after the payment single produces a value, which is then ignored. In every other case it
     * completes at once.
     */
    private Completable resolvePaymentSource() {
        PaymentController paymentController = PaymentController.getInstance();
        PaymentOptions paymentOptions = paymentController.getPaymentOptions();
        GpayTransaction transaction = paymentOptions != null ? paymentOptions.getGPayTransaction() : null;
        if (paymentController.isSberPaymentSystemOnly() && transaction == null) {
            return paymentController.createPaymentTransaction().ignoreElement();
        }
        return Completable.complete();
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
            this.orderContentView.updateInfoVisibility();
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
        View snackbarView = errorSnackbar.getView();
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        // Up to 7 lines are allowed so the longer hold message is not cut off.
        textView.setMaxLines(7);
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        errorSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        ViewGroup.LayoutParams layoutParams = snackbarView.getLayoutParams();
        // The cast assumes the snackbar's parent is a FrameLayout; gravity TOP moves it to the top
        // of the screen.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        params.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(params);
        errorSnackbar.show();
    }

    private SingleSource getPreliminaryOrderSource(DeviceInfo deviceInfo) {
        return getPreliminaryOrderInfo();
    }

    private void onAwaitingDeparture() {
        updateOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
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
            this.animateAuctionExpand(buildAnimationParams(null), this::showMaximizedOrder);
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
                unreadCount = OrderProvider.getInstance().getUnreadMessagesCount();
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
        if (isLayoutIdle() && motionEvent != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down position is stored so that the up event can tell a tap from a drag
                    // by comparing against it.
                    lastTouchY = motionEvent.getRawY();
                    startTranslationY = motionEvent.getRawX();
                    dispatchToTopContainer(motionEvent);
                    dispatchToBottomSheet(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchToTopContainer(motionEvent);
                    // The container receives the release only if a move was already forwarded to
                    // it (pinShown) or the finger stayed near where it went down. This keeps a
                    // drag that was handled as a sheet gesture from also arriving as a click.
                    if (pinShown || isNearTouchStart(motionEvent.getRawY(), motionEvent.getRawX())) {
                        dispatchToBottomSheet(motionEvent);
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
                    // Until the gesture's direction is detected, moves are not forwarded to the
                    // container at all.
                    if (!isDetected()) {
                        break;
                    }
                    if (isSheetMoving()) {
                        // When the sheet can still expand or its panel overflows, the move goes to
                        // the main container instead. Once a drag has started, later moves are not
                        // re-sent there.
                        if (isSheetExpandable(false) || isPanelOverflowing(false)) {
                            if (!dragStarted) {
                                dispatchToTopContainer(motionEvent);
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
                    dispatchToBottomSheet(motionEvent);
                    pinShown = true;
                    break;
            }

            // The payment-flow gesture detector sees every event of a chat-enabled gesture,
            // whichever branch handled it.
            callbackHandler.onTouchEvent(motionEvent);
        } else if (motionEvent != null) {
            // Without chat, every event goes straight to the container with no drag logic.
            dispatchToBottomSheet(motionEvent);
        }

        return false;
    }

    private void ensureNoOrderCost(OrderPreliminaryInfo preliminaryInfo) throws ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException {
        // Any positive cost change aborts with CostException. The preliminaryInfo argument is not
        // read.
        if (getCostChange() > 0) throw new ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException();
    }

    /**
     * The pending subscription is cancelled before the order id and state are cleared, so a late
     * emission cannot refer to a cleared order.
     */
    private void resetAllCrewState() {
        cancelPendingSubscription();
        clearCreatedOrderSession();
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
                .setMessageText(PaymentController.getInstance().formatPrice(fee))
                .setNegativeButton(R.string.app_no, this::hideCancelState)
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
            errorSnackbar.dismiss();
        }
        if (infoSnackbar != null) {
            infoSnackbar.dismiss();
        }
    }

    public static SingleSource preliminaryOrderSourceHandler(SelectCrewActivity selectCrewActivity, DeviceInfo deviceInfo) {
        return selectCrewActivity.getPreliminaryOrderSource(deviceInfo);
    }

    public static void crewInfoErrorHandler(OrderStatusView.ErrorCallback callback, Throwable throwable) {
        notifyCrewInfoError(callback, throwable);
    }

    public static SingleSource crewSelectionHandler(SelectCrewActivity selectCrewActivity, PaymentController paymentController, OrderForCreatingResponse orderForCreatingResponse) {
        return selectCrewActivity.createOrderObservable(paymentController, orderForCreatingResponse);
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
        crewInfoView.hideButtonsSilently();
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
        return selectCrewActivity.isTimezoneMissing(preliminaryInfo);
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
    private Single getPreliminaryOrderInfo() {
        return canAccelerate() ? OrderProvider.getInstance().calculatePreliminaryCost() : Single.just(new OrderPreliminaryInfo());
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
        crewInfoView.hideButtons();
        completeOrderAndExit();
    }

    private Publisher withOrderTimeout(Flowable source) {
        // Errors pass through only while handleSubscribeError accepts them, and each one is
        // delayed by 3000 ms, so a retry happens at most once every 3 seconds.
        return source.takeWhile(throwable -> forwardRetryCheck(this, (Throwable) throwable)).delay(3000L, TimeUnit.MILLISECONDS);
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
            updateOrderState(OrderState.CREW_AVAILABLE);
            updateByOrderState();
        } else if (orderForCreatingResponse.isInsufficientFunds()) {
            hideCrewInfoView();
            hideOrderViews();
            showInsufficientFundsDialog(false, canRefillByBankCard(), false, createFundsListener());
        } else if (!orderForCreatingResponse.isCrewUnavailable() && !orderForCreatingResponse.isCrewWithIdNotFound()) {
            if (orderForCreatingResponse.isNegativeBalance()) {
                showInsufficientFundsDialog(true, canRefillByBankCard(), false, createFundsListener());
            } else if (orderForCreatingResponse.isAttemptToCreateWithInsufficientData()) {
                showCreateOrderDataError();
            } else if (orderForCreatingResponse.isRouteSuggest()) {
                handleOrderCreating(orderForCreatingResponse);
            } else if (orderForCreatingResponse.isIncorrectAttrValue()) {
                // The response is stored on the provider before the dialog opens, because the
                // dialog's redirect info is read back from it.
                OrderProvider.getInstance().setCreatingResponse(orderForCreatingResponse);
                ru.zenrenix.taxophone.provider.order_provider.internal.OrderState state = OrderProvider.getInstance().getOrderDialog();
                // A redirect is offered only when redirect info exists and allows it.
                showAttributeErrorDialog(orderForCreatingResponse.getIncorrectAttrMessage(), (state != null && state.canRedirect()), false, new AttributeErrorDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        // On exit the selected crew is cleared and the bus selection is reset
                        // before returning to MainActivity. This activity then finishes so it does
                        // not stay on the back stack.
                        OrderProvider.getInstance().setSelectedCrew(null);
                        completePendingOrderCallback();
                        if (CrewTypesCache.getInstance().isBusesSelected()) {
                            CrewTypesCache.getInstance().setCacheEnabled(false);
                            CrewTypesCache.getInstance().updateSelection();
                        }
                        MainActivity.startMainActivity(SelectCrewActivity.this);
                        SelectCrewActivity.this.finish();
                    }

                    @Override
                    public void onRetry() {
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
            updateOrderState(OrderState.CREW_UNAVAILABLE);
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
                if (countdownSubscription != null) {
                    countdownSubscription.dispose();
                    countdownSubscription = null;
                }
                onOrderConfirmRequested();
            }

            @Override
            public void onConfirmed() {
                if (countdownSubscription != null) {
                    countdownSubscription.dispose();
                    countdownSubscription = null;
                }

                // The confirmed cost is remembered as the new baseline before the order is
                // resubmitted with a pre-cost request.
                lastKnownCost = getSelectedCost();

                OrderProvider.getInstance().setPreCostRequested(true);
                submitOrderRequest();
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");

        // The countdown starts after the dialog is shown and declines the change if the user does
        // not answer in time.
        startCountdown(dialog, this::onOrderConfirmRequested);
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
    private boolean onPlaceholderTouch(View view, MotionEvent motionEvent) {
        // The whole overlay ignores touches while isAwaitingCrew is set; roundMainScreenCorners
        // sets that flag.
        if (motionEvent != null && !isAwaitingCrew) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (accelerationView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE)) {
                        closeAcceleration();
                    } else if (cancelView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE)) {
                        onViewClosed(false);
                    } else if (orderContentView.hasSelectedCrew() && orderContentView.isCrewAssignable()) {
                        animateCrewSelectionStart(buildAnimationParams(null), null);
                    } else if (orderContentView.hasActiveEdit()) {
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

    private static SingleSource onOrderStatusTap(String type, GpayTransaction transaction) {
        return PaymentController.getInstance().loadDeviceInfoSingle(type);
    }

    private void reportOrderFailure(Throwable throwable) {
        showCannotCancelDialog2();
        Logger2.getInstance().logException(throwable);
    }

    private void onRoadEventsUpdated(List roadEvents) {
        refreshOnResume();
    }

    private void onOrderRedirect(ru.zenrenix.taxophone.provider.order_provider.internal.OrderState state) {
        // A redirect without info, or without a crew in it, cancels the order. Otherwise the
        // redirect crew becomes the selected crew and the order is submitted again with loading
        // shown.
        if (state != null && state.getCrew() == null || state == null || state.getCrew() == null) {
            crewListView.cancelOrder();
        } else {
            CrewsManager.getInstance().setLoading(true);
            OrderProvider.getInstance().setSelectedCrew(state.getCrew());
            orderContentView.refreshCrewState();
            submitOrderRequest();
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
                OrderProvider.getInstance().markOrderViewed();
            }
        }
    }

    public static void crewSearchResultHandler(SelectCrewActivity selectCrewActivity, Boolean success) {
        selectCrewActivity.onCrewAvailabilityChanged(success);
    }

    public static void cardPaymentCallbackHandler(CardPayment cardPayment) {
        onCardPayment(cardPayment);
    }

    public static boolean shouldRetryHandler(SelectCrewActivity selectCrewActivity, Throwable throwable) {
        return shouldRetry(selectCrewActivity, throwable);
    }

    public static Publisher subscriptionHandler(SelectCrewActivity selectCrewActivity, OrderProvider orderProvider, Long orderId) {
        return selectCrewActivity.pollOrderFlow(orderProvider, orderId);
    }

    /**
     * Clears only the bonus flag and card value, leaving the other cached order payment data in
     * place.
     */
    private void clearOrderDataPartial() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentController.getInstance().clearSavedBonus(activeOrder.getOrderId());
            PaymentController.getInstance().clearCardValue(activeOrder.getOrderId());
        }
    }

    private PropertyAnimation.EndListener createDeferredActionCallback(Runnable runnable) {
        return () -> showFundsFillingAction(runnable);
    }

    /**
     * Touch handler that drives the bottom-sheet drag animation. It always returns true, so the
     * touch counts as consumed even when chat is unavailable.
     */
    private boolean onSwipeTouch(View view, MotionEvent motionEvent) {
        if (isLayoutIdle() && motionEvent != null) {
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
                        hideKeyboard(orderContentView);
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
                    animationHelper.computeFinishAction(bottomSheetLayout);
                    animationHelper.onTouch(buildAnimationParams(motionEvent), this);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    autoCenterMap = true;
                    expandInProgress = false;
                    animationHelper.computeFinishAction(bottomSheetLayout);
                    animationHelper.onTouch(buildAnimationParams(motionEvent), this);
                    break;
            }

            callbackHandler.onTouchEvent(motionEvent);
        }

        return true;
    }

    public static Publisher retryPublisherHandler(SelectCrewActivity context, Flowable source) {
        return context.delayAfterError(source);
    }

    public static void crewFilterHandler(SelectCrewActivity context, Boolean hasData) {
        context.resetCrewFilter(hasData);
    }

    public static SingleSource deviceInfoSingleHandler(SelectCrewActivity activity, DeviceInfo deviceInfo) {
        return activity.continueWithDeviceInfo(deviceInfo);
    }

    /**
     * Reset to false on every launch through start or startWithSecondary, so each new screen plays
     * its animation unless something sets the flag again before it runs.
     */
    private static boolean skipAnimation;
    private View chatOverlay;
    private boolean isLocationRequested;
    private boolean isCrewListLoading;
    private boolean isAwaitingExpand;
    private boolean drawerClosed;
    private boolean orderRequestInProgress;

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
     * onAuctionFinished runs in both cases. succeeded is unboxed, so a null value throws.
     */
    private void handleAuctionResponse(AuctionRequestParam auctionRequestParam, Boolean succeeded) {
        if (succeeded.booleanValue()) {
            this.auctionView.removeDriver(auctionRequestParam.crewId);
        }
        onAuctionFinished(succeeded.booleanValue());
    }

    /**
     * The preliminary info argument is ignored; the load always starts from the provider's first
     * order and subscribes on the io scheduler.
     */
    private static SingleSource loadOrderOnIo(OrderPreliminaryInfo orderPreliminaryInfo) {
        return OrderProvider.getInstance().loadOrderFirst().subscribeOn(Schedulers.io());
    }

    private void handleFinishOrderError(Throwable error) {
        Logger2.getInstance().logException(error);
        if (isInForeground()) {
            showMessageView(this.rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    /**
     * The tick is ignored, so every poll re-requests the whole order flow; errors are routed to
     * handleOrderFlowError before switching schedulers.
     */
    private Publisher pollOrderFlow(OrderProvider orderProvider, Long tick) {
        return orderProvider.observeOrderState().doOnError(error -> logThrowable(error)).onErrorResumeNext(Flowable.empty()).subscribeOn(Schedulers.io());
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
                OrderProvider.getInstance().markOrderViewed();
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

    public static CompletableSource orderParamsFor(OrderForStateResponse orderForStateResponse) {
        return getOrderParams(orderForStateResponse);
    }

    public static SingleSource createOrderFor(SelectCrewActivity selectCrewActivity, PaymentController paymentController, OrderForCreatingResponse orderForCreatingResponse) {
        return selectCrewActivity.createOrderObservable(paymentController, orderForCreatingResponse);
    }

    public static Publisher timeoutAndRetryFor(SelectCrewActivity selectCrewActivity, Flowable flowable) {
        return selectCrewActivity.withOrderTimeout(flowable);
    }

    /**
     * The request subscribes on the io scheduler and observes on the main thread, so both the
     * result and the error callbacks may touch views.
     */
    private void startAuction(AuctionRequestParam auctionRequestParam) {
        Disposable disposable = OrderProvider.getInstance().requestAuctionAsync(auctionRequestParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onAuctionFinished(result), error -> handleAuctionError(error));
        // Added to disposables7 so the auction request can be disposed of along with the rest of
        // this screen's subscriptions.
        this.disposables7.add(disposable);
    }

    /**
     * While isAwaitingExpand is set, the fade step is skipped and the placeholder is not hidden;
     * the collapse still shows the order views and hides the acceleration view.
     */
    private void closeAccelerationsAnimated(AnimatedBlockView animatedBlockView, PropertyAnimation.EndListener endListener) {
        Queue fadeQueue;
        if (this.isAwaitingExpand) {
            fadeQueue = this.animatorController.createEmptyQueue();
        } else {
            fadeQueue = this.animatorController.buildFadeQueue(animatedBlockView, false, () -> hidePlaceholderAfterAcceleration());
        }
        Queue collapseQueue = this.animatorController.buildQueue(animatedBlockView, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViewsAfterAcceleration(), () -> hideAccelerationView());
        // The collapse queue and the fade queue are handed to the sequencer together, and
        // endListener runs once the sequence finishes.
        this.animationSequencer.play(collapseQueue, fadeQueue, endListener);
    }

    /**
     * Hides the same alert views the penalty snackbar uses, so calling this also hides a penalty
     * alert that is on screen.
     */
    private void hideTimedAlert() {
        if (this.familyOrderAlertShown) {
            ViewTransitions.fadeVisibility(this.alertContainer, false, null);
            ViewTransitions.fadeVisibility(this.alertTitle, false, null);
            ViewTransitions.fadeVisibility(this.alertMessage, false, null);
            ViewTransitions.fadeVisibility(this.alertButton, false, null);
            // The handler, the task and the flag are cleared only when both the handler and the
            // task are set; otherwise familyOrderAlertShown keeps its value.
            if (!(this.animationHandler == null || this.delayTask == null)) {
                this.animationHandler.removeCallbacks(this.delayTask);
                this.animationHandler = null;
                this.delayTask = null;
                this.familyOrderAlertShown = false;
            }
        }
    }

    private void hidePlaceholderAfterAcceleration() {
        View view = this.placeholderView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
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
            hideBottomContainer();
        } else if (!this.isCrewListLoading || createdOrder.getSuggestedCrew() != null) {
            this.isCrewListLoading = orderProvider.isApiVersionOk();
        } else {
            orderProvider.setSpecifiedLocation(null);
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
                this.orderContentView.setUpdateProgressVisible(false);
            }
        }
        AuctionDriversView auctionDriversView = this.auctionView;
        if (auctionDriversView != null && auctionDriversView.isAuctionActionAvailable()) {
            this.auctionView.refresh();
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
                .setPositiveButton(R.string.app_yes, () -> showCancelState(orderState))
                .setNegativeButton(R.string.app_no, null).setCancelable(true)
                .show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public static boolean shouldRetryFor(SelectCrewActivity selectCrewActivity, Throwable error) {
        return isRetryable(selectCrewActivity, error);
    }

    /**
     * Does nothing while bottomContainer2 is GONE, which is 8. In that case endListener is never
     * called, so a caller must not depend on it to go on.
     */
    private void collapseBottomBlock(AnimatedBlockView animatedBlockView, PropertyAnimation.EndListener endListener) {
        if (this.bottomContainer2.getVisibility() != View.GONE) {
            Queue emptyQueue = this.animatorController.createEmptyQueue();
            Queue collapseQueue = this.animatorController.buildQueue(animatedBlockView, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            this.animationSequencer.play(collapseQueue, emptyQueue, endListener);
        }
    }

    /**
     * The order state is saved locally only when the alert panel was shown; nothing here resets
     * alertShown.
     */
    private void hideAlertPanel() {
        if (this.alertShown) {
            OrderProvider.getInstance().saveStateCopy(OrderProvider.getInstance().getOrderState());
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
            view.setVisibility(View.VISIBLE);
        }
        View view2 = this.crewInfoView;
        if (view2 != null) {
            view2.setAlpha(0.0f);
            this.crewInfoView.setVisibility(View.VISIBLE);
        }
        View view3 = this.bottomContainer2;
        if (view3 != null) {
            view3.setVisibility(View.VISIBLE);
        }
        resetOrderContainer();
    }

    /**
     * A retried error waits 3000 ms, which is 3 seconds, before resubscribing; shouldRetryFor
     * decides which errors are retried.
     */
    private Publisher withRetryDelay(Flowable flowable) {
        return flowable.filter(error -> shouldRetryFor(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The penalty views are hidden and the sheet is maximized before the draggable view is bound
     * to the auction list.
     */
    private void openAuctionList() {
        hidePenaltyViews();
        this.orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        refreshCrewGroups();
        showInContainer(this.bottomSheetLayout, this.auctionView);
        trackAuctionDriverListOpen();
        OrderStatusView orderStatusView = this.crewInfoView;
        if (orderStatusView != null) {
            orderStatusView.showAcceleration(hasStateChanged());
        }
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
            orderStatusView.updateAccelerationVisibility();
        }
        // onInitialLoad runs only on the first crews update that reaches this point.
        if (!this.initialLoadDone) {
            this.initialLoadDone = true;
            dismissOrderPanel();
        }
        showCrewSelectionState();
        // Moves the status to MOVING_TO_SOURCE_ADDRESS at most once, and only while the
        // preliminary cost is not ready.
        if (!this.crewAssignmentHandled && !OrderProvider.getInstance().isPreCostReady()) {
            this.crewAssignmentHandled = true;
            updateOrderState(OrderState.MOVING_TO_SOURCE_ADDRESS);
            updateByOrderState();
        }
        if (!this.currentCrewState.equals(this.previousCrewState)) {
            this.crewSelectionChanged = false;
            setupLayoutListeners();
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
                    && !this.orderContentView.isHasDetailEdit() && !this.orderContentView.hasActiveEdit()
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
                orderContentView2.restoreOrderState();
            }
        }
    }

    private void showBalanceProgress() {
        this.chatOverlay.setVisibility(View.VISIBLE);
        this.fundsFillingProgress.setVisibility(View.VISIBLE);
        this.balanceView.setVisibility(View.VISIBLE);
    }

    public static void handleOrderStatusFor(SelectCrewActivity selectCrewActivity, Boolean isOnline) {
        selectCrewActivity.handleOrderStatus(isOnline);
    }

    public static SingleSource paymentFromTransactionFor(String type, GpayTransaction gpayTransaction) {
        return onOrderStatusTap(type, gpayTransaction);
    }

    public static void logErrorFor(Throwable error) {
        logError(error);
    }

    /**
     * When an edit is in progress, the fade step is skipped and the placeholder stays visible.
     */
    private void closeChatAnimated(AnimatedBlockView animatedBlockView, PropertyAnimation.EndListener endListener) {
        Queue fadeQueue;
        if (!this.orderContentView.hasActiveEdit() && !this.orderContentView.isHasDetailEdit()) {
            fadeQueue = this.animatorController.buildFadeQueue(animatedBlockView, false, () -> hidePlaceholderAfterChat());
        } else {
            fadeQueue = this.animatorController.createEmptyQueue();
        }
        Queue collapseQueue = this.animatorController.buildQueue(animatedBlockView, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViewsAfterChat(), () -> restoreDefaultLayout());
        this.animationSequencer.play(collapseQueue, fadeQueue, endListener);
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
        View acc = accelerationView;
        if (acc != null) acc.setVisibility(View.GONE);
    }

    /**
     * The creating response is ignored; the payment state is retried through retryPaymentState on
     * the io scheduler.
     */
    private SingleSource loadPaymentState(PaymentController paymentController, OrderForCreatingResponse orderForCreatingResponse) {
        return paymentController.getPaymentStateSingle().retryWhen(flowable -> retryPublisherHandler(this, (Flowable) flowable)).subscribeOn(Schedulers.io());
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
    private Publisher withPaymentRetryDelay(Flowable flowable) {
        return flowable.filter(error -> shouldRetryHandler(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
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
        clearMapMarkers();
        saveOrderId();
        OrderProvider.getInstance().clearGuid();
        OrderProvider.getInstance().resetCrewDialog();
        OrderProvider.getInstance().clearUpdatedOrder();
        OrderProvider.getInstance().sendOrderStatusAsync();
        OrderProvider.getInstance().sendOrderProgress();
        OrderProvider.getInstance().resetOrderCrew();
        OrderProvider.getInstance().markChatClosed();
        OrderProvider.getInstance().saveOrderCancel();
        OrderProvider.getInstance().resetOrderLocation();
        OrderProvider.getInstance().resetOrderCache();
        dismissSnackbars();
        boolean isHoldUsed = PaymentController.getInstance().getPaymentOptions().autoPaymentHoldStateIsSuccess();
        subscribeOrderUpdates();
        // With a payment hold in use, the activity finishes and shows the current orders;
        // otherwise it stays open and its views are reset.
        if (isHoldUsed) {
            clearOrderDataPartial();
            cancelPendingSubscription();
            finishWithCurrentOrders();
        } else {
            hideOrderContent();
            dismissSnackbars();
            clearOrderDataPartial();
            AnalyticsManager.getInstance().resetSession();
            cancelPendingSubscription();
            this.crewInfoView.clearOrderAndReset();
        }
        OrderProvider.getInstance().saveOrderAddresses();
        RequirementsRepository.getInstance().clearCrewCache();
        hideAlertPanel();
    }

    private void startOrdersRefresh() {
        Completable completable = OrderProvider.getInstance().loadOrders().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Action action = () -> updateOrdersCounter();
        Logger2 logger = Logger2.getInstance();
        Disposable disposable = completable.subscribe(action, logger::logException);
        this.disposables7.add(disposable);
    }

    /**
     * Each launch replaces the static listener and clears skipAnimation before the activity
     * starts.
     */
    public static void start(Context context, BaseActivity.ActionCallback listener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        skipAnimation = false;
        orderSubscriptionRef = new WeakReference<>(listener);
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
            this.footerButton.setVisibility(View.GONE);
            this.touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue fadeQueue = this.animatorController.buildFadeQueue(buildAnimationParams(null), false, () -> hideCrewStatusView());
            Queue collapseQueue = this.animatorController.buildQueue(buildAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            this.animationSequencer.play(collapseQueue, fadeQueue, () -> onAnimationFinished(endListener));
        }
    }

    private void hideContent() {
        this.bottomContainer2.setVisibility(View.GONE);
        this.badgeView.setVisibility(View.GONE);
    }

    private void hidePlaceholderAfterChat() {
        View view = this.placeholderView;
        if (view != null) {
            view.setVisibility(View.GONE);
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
    private void showCancelError(String message) {
        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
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
    private Publisher requestOrderWithRetry(CreatedOrder createdOrder) {
        return preliminaryInfoFlowable().retryWhen(flowable -> retryHandler(this, (Flowable) flowable)).subscribeOn(Schedulers.io());
    }

    private void enableAutoSearch() {
        cancelTimeoutTask();
        // getUncreatedOrder is called twice, so the null check holds only if the provider keeps
        // returning the same order.
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(true);
        }
        this.crewInfoView.showSearchState();
        showAutoSearchState();
        hideAlertPanel();
    }

    private void detachMainMenuTouch() {
        this.mainMenuView.setOnTouchListener(null);
    }

    /**
     * Like start, but also replaces the secondary listener.
     */
    public static void startWithSecondary(Context context, BaseActivity.ActionCallback listener, BaseActivity.ActionCallback secondaryListener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        skipAnimation = false;
        orderSubscriptionRef = new WeakReference<>(listener);
        pendingCrewCallback = new WeakReference<>(secondaryListener);
        context.startActivity(intent);
    }

    public static Publisher orderRequestFor(SelectCrewActivity selectCrewActivity, CreatedOrder createdOrder) {
        return selectCrewActivity.requestOrderWithRetry(createdOrder);
    }

    public static void acceptPreliminaryInfoFor(OrderPreliminaryInfo orderPreliminaryInfo) {
        acceptPreliminaryInfo(orderPreliminaryInfo);
    }

    public static void handleCancelErrorFor(SelectCrewActivity selectCrewActivity, OrderStatusView.ErrorCallback errorCallback, Throwable error) {
        selectCrewActivity.handleCancelError(errorCallback, error);
    }

    /**
     * With an active order, crew info counts as unavailable only when neither flag is set and the
     * assigned crew has no driver name.
     */
    private boolean isCrewInfoUnavailable() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        boolean hasDriverName = true;
        if (activeOrder != null) {
            CrewInfo assignedCrew = activeOrder.getAssignedCrew();
            boolean isFlagA = CrewsManager.getInstance().isFlagA();
            boolean isFlagZ = CrewsManager.getInstance().isFlagZ();
            if (!(assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverName()))) {
                hasDriverName = false;
            }
            if (isFlagA || isFlagZ || hasDriverName) {
                return false;
            }
            return true;
        }
        // Without an active order, this returns true only when neither flag is set and there is no
        // named driver.
        boolean isFlagA = CrewsManager.getInstance().isFlagA();
        boolean isFlagZ = CrewsManager.getInstance().isFlagZ();
        boolean hasNamedDriver = CrewsManager.getInstance().hasNamedDriver();
        if (isFlagA || isFlagZ || hasNamedDriver) {
            return false;
        }
        return hasDriverName;
    }

    private void showPlaceholderOnly() {
        this.bottomContainer2.setVisibility(View.GONE);
        this.bottomSheetLayout.setVisibility(View.GONE);
        this.bottomContainer.setVisibility(View.GONE);
        this.topContainer.setVisibility(View.GONE);
        this.placeholderView.setVisibility(View.VISIBLE);
    }

    private void showOrderViewsAfterChat() {
        View view = this.chatView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View view2 = this.orderContentView;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
        View view3 = this.crewInfoView;
        if (view3 != null) {
            view3.setAlpha(0.0f);
            this.crewInfoView.setVisibility(View.VISIBLE);
        }
        View view4 = this.bottomContainer2;
        if (view4 != null) {
            view4.setVisibility(View.VISIBLE);
        }
        View view5 = this.bottomSheetLayout;
        if (view5 != null) {
            view5.setVisibility(View.VISIBLE);
        }
    }

    private void handleCreateOrderError(Throwable error) {
        // A cost change and a crew error each get their own dialog; every failure re-enables
        // submit and clears orderRequestInProgress.
        if (error instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (error instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CrewException) {
            showCrewDialog();
        } else {
            showCreateOrderError();
        }
        enableSubmit();
        Logger2.getInstance().logException(error);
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
    private boolean isMapReady;
    private Disposable crewListSubscription;
    private Disposable timerSubscription;
    private Disposable preliminaryInfoSubscription;
    private boolean crewListAttached;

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
            timerSubscription = Flowable.interval(1L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(tick -> forwardMsgCountTick(this, (Long) tick))
                    .subscribe(tick -> onOrderIdChanged((Long) tick), Logger2.getInstance()::logException);
            // Added to disposables7 so the timer is disposed together with the other subscriptions
            // of this screen.
            disposables7.add(timerSubscription);
        }
    }

    private void initMap() {
        mapView = new MarkerMapFactory().createMapView(this, this);
        if (mapView != null) {
            showInContainer(findViewById(R.id.select_crew_activity_map_container), mapView);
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

    private void hideBalanceProgress() {
        chatOverlay.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        balanceView.setVisibility(View.GONE);
    }

    private void refreshCrewState() {
        hideCrewCard();
        detachMainMenuTouch();
    }

    private void onCancelOrderError(Throwable error) {
        onError(R.string.dialog_about_unable_to_cancel_order_title);
        Logger2.getInstance().logException(error);
        View statusView = crewInfoView;
        // Crew search is enabled again 500 ms after a failed cancel, and only if the status view
        // exists.
        if (statusView != null) statusView.postDelayed(this::enableShareTrip, 500L);
    }

    private static SingleSource loadTimeZone(TimeProvider timeProvider, OrderPreliminaryInfo info) {
        return timeProvider.loadTimeZone();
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
                && !orderContentView.isHasDetailEdit()
                && !orderContentView.hasActiveEdit()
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
            dismissOrderPanel();
        }
        showCrewSelectionState();
        // Runs at most once: crewAssignmentHandled is set before the status changes, and only
        // while preliminary cost is not ready.
        if (!crewAssignmentHandled) {
            if (!OrderProvider.getInstance().isPreCostReady()) {
                crewAssignmentHandled = true;
                updateOrderState(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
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
        cancelTimeoutTask();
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

    public static void startWithoutAnimation(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Static flag set before launch so the new instance can skip its entry animation; it is
        // shared by all instances.
        skipAnimation = true;
        context.startActivity(intent);
    }

    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.initLayout();
        showOrderPlaceholders();
        attachView(bottomSheetLayout, orderContentView);
        OrderContentView contentView;
        AutoSearchStep step;
        // Each order mode sets its own starting step; any mode other than the three handled
        // returns before applyOrderState runs.
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            processCardPayment();
            contentView = orderContentView;
            step = AutoSearchStep.UPDATING_CREATED_ORDER_STATE;
            contentView.setOrderState(step);
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            showAuctionOrCrews();
            contentView = orderContentView;
            step = AutoSearchStep.ORDER_AUTO_SEARCH;
            contentView.setOrderState(step);
        } else {
            if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
                return;
            }
            showAuctionOrCrews();
            orderContentView.setOrderState(AutoSearchStep.SELECTING_AVAILABLE_CREW);
            // The placeholder is shown fully opaque only when the sheet starts out expanded.
            if (orderContentView.getAnimatingState().equals(SheetState.EXPANDED)) {
                placeholderView.setVisibility(View.VISIBLE);
                placeholderView.setAlpha(1.0F);
            }
            logSelectCrewScreenOpen();
        }
        orderContentView.refresh();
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
            closeChat();
        }
        OrderProvider.getInstance().saveOrderAddresses();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().clearGuid();
        OrderProvider.getInstance().clearTrackInfo();
        OrderProvider.getInstance().resetCrewDialog();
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

    /**
     * Stops the crew list stream, so that the next loadCrewList subscribes again.
     */
    private void cancelCrewSubscription() {
        if (crewListSubscription != null) {
            crewListSubscription.dispose();
            crewListSubscription = null;
        }
    }

    private void loadCrewList() {
        // Only one crew list load runs at a time; while crewListSubscription is set, further calls
        // return without subscribing again.
        if (crewListSubscription != null) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        CrewsManager manager = CrewsManager.getInstance();
        Flowable flowable = null;
        // With flag W set and the order not new and unassigned, open crews are loaded for an
        // active order and cached crews otherwise. Without flag W, crews load only when flag C is
        // clear; if neither branch applies, no subscription is made.
        if (manager.isFlagW() && !isOrderNewUnassigned()) {
            if (order != null) {
                flowable = manager.loadOpenCrews();
            } else {
                flowable = manager.loadCrewsFromCache();
            }
        } else if (!manager.isHideCrewsOnAutosearch()) {
            flowable = manager.loadCrewsObservable();
        }
        if (flowable != null) {
            // Failed loads are passed through retryCrewsLoading before reaching handleCrewError;
            // results are delivered on the main thread.
            crewListSubscription = flowable.retryWhen(errors -> timeoutAndRetryFor(this, (Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            crews -> crewsLoadedHandler(this, (List) crews),
                            throwable -> logThrowable((Throwable) throwable)
                    );
            disposables7.add(crewListSubscription);
        }
    }

    private void setupOrdersButton() {
        badgeView.findViewById(R.id.orders_clickable)
                .setOnClickListener(this::onOrdersClicked);
        updateCounterView(0, badgeText);
        updateRequirementsBackground();
        TextView titleView = findViewById(R.id.orders_title);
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
        if (orderProvider.isOrderNotFinished()) {
            state = OrderFlowState.RESTORING_EXISTING_ORDER;
        } else if (!orderProvider.getUncreatedOrder().isDepartureTimeNow()) {
            if (!orderProvider.isPendingOrderFlag()) return;
            orderProvider.setPendingOrderFlag(false);
            state = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
        } else if (crewsManager.isFlagW()
                && !PaymentController.getInstance().isAuctionOrder()
                && !OrderProvider.getInstance().isAuctionAvailable()
                && crewsManager.hasCrews()) {
            state = OrderFlowState.CREATING_NEW_ORDER;
        } else {
            if (!orderProvider.isPendingOrderFlag()) return;
            orderProvider.setPendingOrderFlag(false);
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
        trackAuctionMyPriceEditAfterStart();
    }

    private void handleOrderError2(Throwable e) {
        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
            try {
                // Only a message that parses to the code 104 resets the order screen and session;
                // a non-numeric message is logged as a NumberFormatException and the original
                // error is logged in either case.
                if (Integer.parseInt(e.getMessage()) == CreatedOrder.ORDER_NOT_FOUND_ERROR_CODE) {
                    subscribeOrderUpdates();
                    resetAllCrewState();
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
        OrderProvider.getInstance().saveOrderAddresses();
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
        Disposable preInfoSubscription = this.preliminaryInfoSubscription;
        // Returns early while a previous preliminary-info chain is still running, so only one
        // chain is active at a time; a disposed or finished one is replaced.
        if (preInfoSubscription != null && !preInfoSubscription.isDisposed()) {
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
        preliminaryInfoSubscription = Flowable.just(0L)
                .flatMap(orderId -> subscriptionHandler(this, prov, (Long) orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(order -> onOrderUpdatedFor(this, prov, (CreatedOrder) order))
                .flatMap(order -> orderRequestFor(this, (CreatedOrder) order))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(info -> preliminaryCostHandler(this, (OrderPreliminaryInfo) info))
                .flatMapSingle(info -> toPreliminaryValue(timeProvider, (OrderPreliminaryInfo) info))
                .subscribe(zone -> forwardTimeZone((TaxophoneTimeZone) zone),
                        error -> forwardPreliminaryInfoError(this, (Throwable) error));
        disposables7.add(preliminaryInfoSubscription);
    }

    private void setupBottomPanel() {
        this.crewListView.setListener(this);
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            showInContainer(findViewById(R.id.select_crew_activity_bottom_container), this.crewListView);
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
            CurrentOrdersActivity.launch(this, getListType());
            finish();
        }
    }

    private void onCrewAvailabilityChanged(Boolean available) {
        // A null result means availability could not be determined and is shown as a create-order
        // error; the pending flag is cleared in both cases.
        if (available == null) {
            showCreateOrderError();
        } else {
            updateOrderState(available ? OrderState.CREW_AVAILABLE : OrderState.CREW_UNAVAILABLE);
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
        return isRetryableError(activity, err);
    }

    private void retryLoad() {
        hidePenaltyViews();
        if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderProvider.getInstance().saveOrderAddresses();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().clearGuid();
        OrderProvider.getInstance().clearTrackInfo();
        OrderProvider.getInstance().resetCrewDialog();
        OrderProvider.getInstance().sendOrderStatusAsync();
        OrderProvider.getInstance().sendOrderProgress();
        OrderProvider.getInstance().resetOrderCrew();
        OrderProvider.getInstance().markChatClosed();
        OrderProvider.getInstance().sendOrderFinish2();
        OrderProvider.getInstance().resetOrderLocation();
        OrderProvider.getInstance().resetOrderCache();
        onCrewConfirmRequested(this::resetOrderFlowAndRefresh, this::reportOrderError);
        cancelTimeoutTask();
    }

    private void subscribePreliminaryInfo() {
        Disposable disposable = OrderProvider.getInstance().calculatePreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        info -> preliminaryInfoHandler(this, (OrderPreliminaryInfo) info),
                        error -> handleLoadErrorCallback(this, (Throwable) error)
                );
        disposables7.add(disposable);
    }

    private void subscribeCrewLocation() {
        // Road events load only with an auth token and a valid cache, and only once while
        // locationSubscription is set.
        if (!AuthManager.getInstance().hasToken()) return;
        RoadEventsManager manager = RoadEventsManager.getInstance();
        if (!manager.isCacheValid()) return;
        if (locationSubscription == null) {
            locationSubscription = manager.fetchEventTypes().ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(manager.requestEventTypes())
                    .retryWhen(errors -> withOrderTimeoutCallback(this, (Flowable) errors))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            list -> onAddressesUpdated((List) list),
                            error -> Logger2.getInstance().logException((Throwable) error));
            disposables7.add(locationSubscription);
        }
    }

    private void setupBottomContainer() {
        crewInfoView.setListener(this);
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            // Restore and auto-search modes show the status view in the bottom container; the
            // new-order mode is handled in setupBottomPanel.
            showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewInfoView);
            updateOrderState(OrderState.RESTORE_EXISTING_ORDER);
            updateByOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewInfoView);
            updateOrderState(OrderState.AUTO_SEARCH);
            updateByOrderState();
            trackAutoSearchOpen();
            submitOrderRequest();
        }
    }

    private void createBottomView() {
        auctionView = new AuctionDriversView(this);
        auctionView.setListener(this);
    }

    private void showCallRequestSent() {
        if (isInForeground()) {
            showMessageView(rootLayout, R.string.select_crew_activity_call_request_send, false);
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

    private Publisher createTimeoutObservable(Flowable upstream) {
        // Errors that isRetryAllowed accepts are resubscribed after a 3000 ms delay, i.e. 3
        // seconds between attempts.
        return upstream.filter(error -> shouldRetryFor(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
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
        disposables7.add(OrderProvider.getInstance().getAuctionStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> auctionResultHandler(this, (Boolean) result),
                        error -> handleAuctionError(error)
                ));
    }

    private void processCardPayment() {
        PaymentController controller = PaymentController.getInstance();
        // Card payment is loaded only when card payment is enabled and an active order exists; the
        // subscription goes to cardSubscriptions, not disposables7.
        if (!controller.getPaymentOptions().useCard()) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) return;
        cardSubscriptions.add(controller.loadOrderPaymentSingle(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> cardPaymentHandler(this, (CardPayment) payment),
                        error -> paymentErrorHandler(this, (Throwable) error)));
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
            } else if (TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhoneNumber(vtmInfo))) {
                if (isInForeground()) {
                    showMessageView(rootLayout, R.string.select_crew_no_phone_exits, false);
                }
            } else {
                String phone = TaxiCompanyProvider.getInstance().getPhoneNumber(vtmInfo);
                PhoneUtils.dial(this, phone);
            }
        }
        Logger2.getInstance().logException(e);
    }
    private boolean isProcessingState;

    @Override
    public boolean isProcessing() {
        return isProcessingState;
    }
    private Disposable stateDisposable;
    private Disposable preliminaryInfoTimer;
    private boolean statusAnimated;
    private List initialAddresses;
    private boolean crewAtPlaceLogged;
    private boolean crewAssignedLogged;
    private boolean selectingOnMap = false;
    /**
     * Cleared the first time the crews list is updated, so it marks whether any crew update has
     * been processed yet.
     */
    private boolean isInitialState = true;
    /**
     * Lets a restored order skip the crews-shown animation exactly once. After that the transition
     * animates as usual.
     */
    private boolean isFirstRestore = true;

    /**
     * Puts the order content back into the sheet, hides the accelerations and resets the map.
     * isAnimating is cleared last so nothing reacts to the half-reset layout.
     */
    private void hideCrewPanel() {
        showInContainer(bottomSheetLayout, orderContentView);
        resetToAutoSearch();
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        onMapRefresh();
        isAnimating = false;
    }

    private void onAddressesUpdated(List addresses) {
        // Road events are flagged as pending even when the map is missing, so they can still be
        // picked up later.
        RoadEventsManager.getInstance().setPending(true);

        if (mapView != null) {
            ChatView chatView = this.chatView;
            // The map refreshes only when it is ready and the chat panel is hidden. While the chat
            // is showing, a refresh is skipped.
            if (chatView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && isMapReady) {
                mapView.setMapReady();
                mapView.refresh();
            }
        }
    }

    /**
     * Submit is re-enabled and the availability flag cleared before branching, so every outcome,
     * success or error, leaves the button usable.
     */
    private void handleOrderCreationResponse2(OrderForCreatingResponse response) {
        enableSubmit();
        availabilityPending = false;
        // On success, preliminary info is loaded and none of the error branches run.
        if (response.isOrderSuccessfullyCreated()) {
            loadPreliminaryInfo();
            return;
        }
        // The branches are checked in order, and only the first matching flag is handled. Anything
        // unrecognised falls through to the generic create-order error.
        if (response.isInsufficientFunds()) {
            // Only the insufficient-funds case hides the driver and order views before its dialog.
            // The negative-balance case keeps them visible.
            hideCrewInfoView();
            hideOrderViews();
            showInsufficientFundsDialog(false, canRefillByBankCard(), false, createFundsListener());
        } else if (response.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (response.isNegativeBalance()) {
            showInsufficientFundsDialog(true, canRefillByBankCard(), false, createFundsListener());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            showCreateOrderDataError();
        } else if (response.isRouteSuggest()) {
            handleOrderCreating(response);
        } else if (response.isIncorrectAttrValue()) {
            // The response is stored on the provider before the dialog opens, so a retry can see
            // which attribute was rejected.
            OrderProvider.getInstance().setCreatingResponse(response);
            ru.zenrenix.taxophone.provider.order_provider.internal.OrderState orderDialog = OrderProvider.getInstance().getOrderDialog();
            // Retry is offered only when an order dialog exists and reports itself retryable. A
            // null dialog means no retry.
            boolean isRetryable = orderDialog != null && orderDialog.isRetryable();
            showAttributeErrorDialog(response.getIncorrectAttrMessage(), isRetryable, false, new AttributeErrorDialog.Listener() {
                @Override
                public void onConfirm() {
                    // Confirming drops the selected crew and leaves for the main screen. finish()
                    // comes after opening the main activity, so this screen closes once the next
                    // one is launched.
                    OrderProvider.getInstance().setSelectedCrew(null);
                    SelectCrewActivity.this.completePendingOrderCallback();
                    // When buses are selected, caching is turned off before the selection is
                    // refreshed, so the refresh is not served from the cache.
                    if (CrewTypesCache.getInstance().isBusesSelected()) {
                        CrewTypesCache.getInstance().setCacheEnabled(false);
                        CrewTypesCache.getInstance().updateSelection();
                    }
                    MainActivity.startMainActivity(SelectCrewActivity.this);
                    SelectCrewActivity.this.finish();
                }

                @Override
                public void onRetry() {
                    // Custom validation is switched off before redirecting, so the retried order
                    // skips it.
                    OrderProvider.getInstance().setNeedCustomValidate(false);
                    SelectCrewActivity.this.onOrderRedirect(orderDialog);
                }

                @Override
                public void onError(int i) {
                    SelectCrewActivity.this.onError(i);
                }
            });
        } else {
            showCreateOrderError();
        }
    }

    /**
     * The current crew subscription is cancelled before reloading, so two crew streams never run
     * at once.
     */
    private void refreshViews() {
        cancelCrewSubscription();
        loadCrewList();
    }

    public static void onOrderCancelErrorOf(SelectCrewActivity activity, Throwable error) {
        activity.onOrderCancelError(error);
    }

    public static void showCancelErrorOf(SelectCrewActivity activity, String message) {
        activity.showCancelError(message);
    }

    private void sendOrderCancel() {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        // -1 is sent as the order id when there is no active order.
        long orderId = -1L;
        if (createdOrder != null) {
            orderId = createdOrder.getOrderId();
        }
        // The delete request runs on a background scheduler, and its result is delivered on the
        // main-thread scheduler, where the views are touched.
        Disposable cancelSubscription = OrderProvider.getInstance()
                .deleteOrderAsync(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCallRequestSent, error -> showPhoneError(error));

        this.disposables7.add(cancelSubscription);
    }

    private void initAnimationHelper() {
        animationCoordinator = new ContainerAnimator(this);
    }

    private void refreshCrewSelection() {
        crewInfoView.enableDriverCall();
    }

    private SingleSource continueWithDeviceInfo(DeviceInfo info) {
        return getPreliminaryOrderInfo();
    }

    private static void runCallback(BaseActivity.ActionCallback action) {
        if (action != null) {
            action.run();
        }
    }

    private void expandOrderPanel() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        showInContainer(bottomSheetLayout, accelerationView);
        resetPanel();
    }

    private void onOrderStateUpdated() {
        new PushManager().start();
        // The client-coming indicator is on only when the crew state differs from CREW_AVAILABLE
        // and the state has changed.
        boolean clientComing = currentCrewState != OrderState.CREW_AVAILABLE && hasStateChanged();
        // The status animation starts only when the sheet is not already in STATUS or MAXIMIZED,
        // no chat or cancel panel is visible, and no edit is in progress. Otherwise the user's
        // current panel is left alone.
        if (orderContentView.getAnimatingState() != SheetState.STATUS && orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            OrderAccelerationsView.DisplayState displayChatView = this.chatView.getDisplayState();
            OrderAccelerationsView.DisplayState displayVisible = OrderAccelerationsView.DisplayState.VISIBLE;
            if (displayChatView != displayVisible && !orderContentView.isHasDetailEdit() && !orderContentView.hasActiveEdit()
                    && cancelView.getDisplayState() != displayVisible) {
                animateStatusTransition(buildAnimationParams(null), () -> this.checkCrewAvailability());
            }
        }

        OrderStatusView crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.showClientComing(clientComing);
        }

        refreshOrderState();

        // When the crew state differs from the previous one, the status must animate again, so the
        // flag is reset and the layout listeners are re-attached.
        if (!previousCrewState.equals(currentCrewState)) {
            statusAnimated = false;
            setupLayoutListeners();
        }

        // While chat is available, map interaction and markers are turned off, and the chat is
        // bound to the active order.
        if (OrderProvider.getInstance().canUseChat()) {
            setMapInteractive(false);
            setMarkersVisible(false);

            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());
            }
        }

        isProcessingState = false;

        // The crew-at-place event is logged at most once for the lifetime of this activity.
        if (!crewAtPlaceLogged) {
            crewAtPlaceLogged = true;
            logCrewAtPlaceEvent();
        }

        cancelTimeoutTask();
    }

    /**
     * Rebuilds the uncreated order's addresses from a created order and re-enables the auction.
     * When the order is null, only the city is resolved from the location.
     */
    private void placeOrder(CreatedOrder createdOrder, Location location) {
        if (createdOrder != null) {
            List<AddressAfterCreating> addressesAfterCreating = createdOrder.getAddresses();
            List initialAddresses = this.initialAddresses;

            // The entered addresses can be reused only when both lists are non-empty and of equal
            // size. Otherwise the created order's addresses are converted instead.
            if (initialAddresses != null && !initialAddresses.isEmpty() && addressesAfterCreating != null
                    && !addressesAfterCreating.isEmpty() && this.initialAddresses.size() == addressesAfterCreating.size()) {
                // The addresses entered before creating are kept when the created order has the same points
                boolean sameAddresses = true;
                for (int i = 0; i < this.initialAddresses.size(); i++) {
                    AddressBeforeCreating addressBeforeCreating = (AddressBeforeCreating) this.initialAddresses.get(i);
                    AddressAfterCreating addressAfterCreating = addressesAfterCreating.get(i);

                    // A null entry on either side does not count as a mismatch. Only two non-null
                    // points at different locations break the match.
                    if (addressBeforeCreating != null && addressAfterCreating != null
                            && !BearingCalculator.isSameLocation(addressBeforeCreating.getLatitude(),
                            addressBeforeCreating.getLongitude(), addressAfterCreating.getLatitude(),
                            addressAfterCreating.getLongitude())) {
                        sameAddresses = false;
                        break;
                    }
                }

                if (sameAddresses) {
                    UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

                    if (uncreatedOrder != null) {
                        uncreatedOrder.setAddresses(this.initialAddresses);
                        OrderProvider.getInstance().setUncreatedOrder(uncreatedOrder);
                    }
                    OrderProvider.getInstance().setAuctionActive(true);
                    if (location != null) {
                        CityResolver.getInstance().resolveCity(location);
                    }
                    // Returns early because the city was already resolved above. Without this
                    // return, the code below would resolve it a second time.
                    return;
                }
            }

            if (addressesAfterCreating != null && !addressesAfterCreating.isEmpty()) {
                List<AddressBeforeCreating> addressesBeforeCreating = new ArrayList<>();

                for (AddressAfterCreating addressAfterCreating : addressesAfterCreating) {
                    // Empty addresses from the created order are dropped, so the rebuilt list can
                    // be shorter than the original.
                    if (!addressAfterCreating.isEmptyAddress()) {
                        addressesBeforeCreating.add(new AddressBeforeCreating(addressAfterCreating));
                    }
                }

                UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(addressesBeforeCreating);
                    OrderProvider.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderProvider.getInstance().setAuctionActive(true);
            }
        }

        if (location != null) {
            CityResolver.getInstance().resolveCity(location);
        }
    }

    public static void onLoadErrorOf(SelectCrewActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    private void scheduleCrewRefresh() {
        Disposable scheduleDisposable;

        // A one-shot timer that fires 10 seconds later on the main thread and re-enables the
        // driver call.
        scheduleDisposable = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshCrewSelection);

        this.disposables7.add(scheduleDisposable);
    }

    private void initChatView() {
        ChatView chat = new ChatView(this);
        this.chatView = chat;
        this.chatView.setWorkMode(ChatView.WorkMode.STATE);
        this.chatView.setListener(this);
    }

    private void restoreLayout(PropertyAnimation.EndListener callback) {
        View view = this.crewInfoView;
        if (view != null) {
            view.setAlpha(1.0F);
        }
        View view2 = this.orderContentView;
        if (view2 != null) {
            view2.setAlpha(1.0F);
        }
        ViewGroup bottomContainer = bottomContainer2;
        if (bottomContainer != null) {
            View view3 = this.crewInfoView;
            if (view3 != null) {
                showInContainer(bottomContainer, view3);
            }
        }
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            // Unlocked, so the drawer can be swiped open again.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        View view4 = this.crewInfoView;
        if (view4 != null) {
            view4.setVisibility(View.VISIBLE);
        }
        View view5 = this.orderContentView;
        if (view5 != null) {
            view5.setVisibility(View.VISIBLE);
        }
        OrderContentView orderContentView = this.orderContentView;
        // The order content goes back into the sheet in STATUS state only when no edit is open.
        // Otherwise the open editor stays in place.
        if (orderContentView != null && !orderContentView.isHasDetailEdit() && !this.orderContentView.hasActiveEdit()) {
            showInContainer(bottomSheetLayout, this.orderContentView);
            this.orderContentView.setAnimatingContainerState(SheetState.STATUS);
            this.orderContentView.refresh();
        }
        if (mapView != null) {
            if (isLayoutIdle()) {
                // The crew count is used as the map's bottom padding. Any value below 100 is
                // replaced by the chat height. For example, 3 crews gives a padding equal to the
                // chat height, while 150 stays 150.
                int padding = getCrewCount();
                if (padding < 100) {
                    padding = getChatHeight();
                }

                mapView.setBottomPadding(padding);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
        isAnimating = false;
        // The sheet starts intercepting touches again only after the layout is restored, and the
        // callback runs last, once everything is back in place.
        bottomSheetLayout.setInterceptable(true);
        if (callback != null) {
            callback.onEnd();
        }
    }

    private void validatePreliminaryInfo(OrderPreliminaryInfo info) throws ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException {
        // Any positive cost change rejects the preliminary info. Zero or a decrease passes. The
        // info argument itself is not inspected.
        if (getCostChange() > 0.0d) {
            throw new ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException();
        }
    }

    private void hideChatAndRun(BaseActivity.ActionCallback action) {
        showInContainer(bottomSheetLayout, orderContentView);
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        onMapRefresh();
        // The action runs one second after the panels are hidden. When the action is null, the
        // delayed call does nothing.
        new Handler().postDelayed(() -> runCallback(action), 1000L);
    }

    private void expandStatusPanel() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        showInContainer(bottomSheetLayout, accelerationView);
        resetPanel();
    }

    private void onSearchFinished() {
        // For a new order, only the cancel button is shown, and the awaiting-departure step runs 2
        // seconds later. A restored order switches straight to the awaiting-arrival state.
        if (orderMode != OrderFlowState.RESTORING_EXISTING_ORDER) {
            OrderStatusView crewInfoView = this.crewInfoView;
            if (crewInfoView != null) {
                crewInfoView.showCancelOnly();
            }
            new PushManager().start();
            new Handler().postDelayed(() -> onAwaitingDeparture(), 2000L);
        } else {
            updateOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateByOrderState();
        }
        isProcessingState = false;
        cancelTimeoutTask();
    }

    private void showContainersWithAnimation() {
        // A height of 0 or less, read from the container's tag, means none was recorded, and then
        // nothing is shown.
        int bottomHeight = animationHelper.parseTagHeight(bottomContainer2);
        if (bottomHeight > 0) {
            bottomContainer2.setAlpha(1.0F);
            crewInfoView.setAlpha(1.0F);
            ViewAnimUtils.setHeight(bottomContainer2, bottomHeight);
            bottomContainer2.setVisibility(View.VISIBLE);
            crewInfoView.setVisibility(View.VISIBLE);
        }
    }

    public static SingleSource loadOrderCostFor(String tariffName) {
        return loadOrderCost(tariffName);
    }

    public static SingleSource loadOrderOnIoFor(OrderPreliminaryInfo info) {
        return loadOrderOnIo(info);
    }

    final void scheduleCompletionCheck() {
        Disposable scheduleCompletionCheckDisposable;
        // The disposable is kept both as preliminaryInfoTimer and in the shared container.
        // Preliminary info is reloaded on the main thread 1 second later.
        scheduleCompletionCheckDisposable = preliminaryInfoTimer = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadPreliminaryInfo);

        this.disposables7.add(scheduleCompletionCheckDisposable);
    }

    private void subscribeToStateChanges() {
        Disposable subscribeDisposable;
        // Push events are observed on the main thread. Errors are only logged, and logging one
        // ends this subscription.
        subscribeDisposable = PushProvider.getInstance().getPushStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> handlePollingResult(this, (Boolean) value), Logger2.getInstance()::logException);

        this.disposables7.add(subscribeDisposable);
    }

    private void showCreatedOrderView() {
        View accelView = accelerationView;
        if (accelView != null) {
            accelView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0F);
        }
    }

    private static SingleSource getOrderPreliminaryObservable(OrderProvider provider, OrderPreliminaryInfo info) {
        return provider.loadOrderFirst().subscribeOn(Schedulers.io());
    }

    private void applyDisplayState(boolean expanded) {
        restoreOrderPanel(expanded);
    }

    private void showTextInfo() {
        OrderContentView orderContentView = this.orderContentView;
        View textInfo = orderContentView.getTextInfoView();
        textInfo.setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0F);
    }

    private void refreshAfterOrderStart() {
        if (OrderProvider.getInstance().isUsePenalty())
            showPenaltySnackbar();

        OrderProvider provider = OrderProvider.getInstance();
        // The crews loading flag follows whether the order is still waiting.
        CrewsManager.getInstance().setLoading(provider.isOrderWaiting());
        loadPreliminaryInfo();
        new PushManager().start();
        crewAssignmentHandled = false;

        if (crewInfoView != null) {
            boolean isFlagB = OrderProvider.getInstance().isApiVersionOk();
            crewInfoView.showCancelWithDriverCall(hasStateChanged(), isFlagB);
        }

        // The crew request flag and the crew assignment flag are both reset, so the next
        // assignment is handled again.
        crewRequestSent = false;
        showDepartureAddressState();

        if (!previousCrewState.equals(currentCrewState)) {
            statusAnimated = false;
            setupLayoutListeners();
        }

        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refresh();
        }

        cancelTimeoutTask();
    }

    private void shrinkContainerForBottom() {
        int bottomHeight = animationHelper.parseTagHeight(bottomContainer2);
        if (bottomHeight > 0) {
            // The sheet shrinks by the bottom container's height. For example, a measured height
            // of 900 and a tag height of 300 gives 600. It is skipped when either value is not
            // positive.
            int totalHeight = bottomSheetLayout.getMeasuredHeight();
            if (totalHeight > 0) {
                ViewAnimUtils.setHeight(bottomSheetLayout, totalHeight - bottomHeight);
            }
        }
    }

    public static void handleChatErrorOf(SelectCrewActivity activity, Throwable error) {
        activity.handleChatError(error);
    }

    public static void handleSelectionErrorOf(SelectCrewActivity activity, Throwable error) {
        activity.handleSelectionError(error);
    }

    private void dispatchToBottomSheet(MotionEvent event) {
        // getChildCount is called before the null check on bottomSheetLayout, so that null check
        // does not guard this call.
        int childCount = bottomSheetLayout.getChildCount();
        if (event != null && bottomSheetLayout != null && childCount > 0) {
            // Only the first visible child receives the event
            for (int i = 0; i < childCount; i++) {
                View child = bottomSheetLayout.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(event);
                    return;
                }
            }
        }
    }

    private void initCurrentLocationButton() {
        currentLocationButton.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> this.requestCurrentPositionForGeocode());
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void hideOrderContent() {
        View orderContent = this.orderContentView;
        if (orderContent != null) {
            // Visibility 8 is View.GONE. Alpha is reset to 1 so that the next show starts fully
            // opaque.
            orderContent.setVisibility(View.GONE);
            this.orderContentView.setAlpha(1.0F);
        }
        View bottomContainer = bottomContainer2;
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        View crewInfo = this.crewInfoView;
        if (crewInfo != null) {
            crewInfo.setAlpha(1.0F);
        }
    }

    private static boolean checkErrorHandled(SelectCrewActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private void maximizeOrderPanel() {
        hidePenaltyViews();
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        refreshCrewGroups();
        showInContainer(bottomSheetLayout, auctionView);
        subscribeAuctionStream();

        OrderStatusView crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.showAccelerationWithClear(hasStateChanged());
        }
    }

    private void enableMapInteractionMode() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        orderContentView.showCrewPager();
        selectingOnMap = false;
        touchableMapLayer.setMapUserInteractionEnabled(true);
        crewListView.setConfirmVisible(false);
    }

    /**
     * Stops the crew list stream and moves the screen into the crew-assigned state.
     */
    private void onCrewAssigned() {
        cancelCrewSubscription();
        new PushManager().start();
        if (this.orderContentView.getAnimatingState() != SheetState.STATUS && this.orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            OrderAccelerationsView.DisplayState cancelState = cancelView.getDisplayState();
            OrderAccelerationsView.DisplayState displayVisible = OrderAccelerationsView.DisplayState.VISIBLE;
            if (cancelState != displayVisible && this.chatView.getDisplayState() != displayVisible
                    && !this.orderContentView.isHasDetailEdit() && !this.orderContentView.hasActiveEdit()) {
                // This branch is inside a check that the cancel view is not visible, so only the
                // animation path is taken here.
                if (cancelView.getDisplayState() == displayVisible) {
                    onViewClosed(false);
                } else {
                    animateStatusTransition(buildAnimationParams(null), () -> this.checkCrewAvailability());
                }
            }
        }
        OrderStatusView crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.showCancelAndCall(hasStateChanged());
        }
        if (!previousCrewState.equals(currentCrewState)) {
            statusAnimated = false;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        if (this.crewInfoView != null) this.crewInfoView.updateAccelerationVisibility();
        if (OrderProvider.getInstance().canUseChat()) {
            setMapInteractive(false);
            setMarkersVisible(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());
            }
        }
        isProcessingState = false;
        // The crew-assigned event is logged at most once for the lifetime of this activity.
        if (!crewAssignedLogged) {
            crewAssignedLogged = true;
            logCrewAssignedEvent();
        }
        cancelTimeoutTask();
    }

    private void showAuctionOrCrews() {
        // Without an auction, the crew list is shown when there are no offers. With an auction,
        // the waiting panel is shown. In both cases, existing offers go to the drivers list.
        if (!CrewsManager.getInstance().isAuctionEnabled() && !OrderProvider.getInstance().isAuctionOrder()) {
            if (!auctionView.isAuctionAvailable()) {
                showCrewSelection();
                return;
            }
        } else if (!auctionView.isAuctionAvailable()) {
            showBalanceProgress();
            return;
        }
        openAuctionList();
    }

    public static boolean hasOrderState(OrderForStateResponse response) {
        return response.getState() != null;
    }

    public static void onOrderIdChangedOf(Long orderId) {
        onOrderIdChanged(orderId);
    }

    private void dispatchToTopContainer(MotionEvent event) {
        if (event != null) {
            ViewGroup topContainer = this.topContainer;
            if (topContainer != null) {
                topContainer.dispatchTouchEvent(event);
            }
        }
    }

    private void initMapChatView() {
        MapChatView mapChat = new MapChatView(this);
        this.availableCrewsView = mapChat;
        this.availableCrewsView.setListener(this);
    }

    private void clearBottomContainer() {
        ViewGroup bottomContainer = bottomContainer2;
        if (bottomContainer != null) {
            bottomContainer.removeAllViews();
            // Clearing the container leaves it visible (0 is View.VISIBLE), but empty.
            bottomContainer2.setVisibility(View.VISIBLE);
        }
    }

    private Publisher delayAfterError(Flowable errors) {
        // Each error is passed to the handler, and the retry signal is then delayed by 3000 ms, so
        // failed requests are retried no faster than every 3 seconds.
        return errors.filter(error -> isRetryable(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void onExpandStateChanged(boolean expanded) {
        restoreOrderPanel(expanded);
    }

    private void showTabsPanel() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        }

        InterceptableFrameLayout bottomSheetLayout = this.bottomSheetLayout;
        if (bottomSheetLayout != null) {
            CancelReasonsView cancelView = this.cancelView;
            if (cancelView != null) {
                showInContainer(bottomSheetLayout, cancelView);
            }
        }
        resetPanel();
    }

    private void updateAuctionPanel() {
        if (orderContentView.hasCrewsForTab() && !CrewsManager.getInstance().isHintsDisabled()) {
            orderContentView.showOpenListInfo();
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null && order.getState() != null) {
            // The && binds tighter than the ||, so an OK API version alone is enough to show the
            // order status, whatever the state or the auction setting.
            if (!order.getState().equals("new") && !isAuctionActionAvailable() || OrderProvider.getInstance().isApiVersionOk()) {
                showCrewWithAnimation(null);
            } else if (auctionView.isAuctionAvailable()) {
                openAuctionList();
            } else {
                showBalanceProgress();
            }
        }
    }


  private void showCrewWithAnimation(final PropertyAnimation.EndListener endListener) {
    crewInfoView.resetMinHeight();
    crewInfoView.clearAccelerationText();
    applyWhiteMapBackground();

    AnimatedBlockView animationParams = buildAnimationParams(null);
    animateStatusTransition(animationParams, () -> restoreLayout(endListener));
  }


  private void initCancelView() {
    cancelView = new CancelReasonsView(this);
    cancelView.setViewCloseListener(this);
    cancelView.setListener(this);
  }


  private void attachCrewContainer() {
    attachView(bottomContainer2, crewInfoView);
  }

  private SingleSource createOrderObservable(PaymentController controller, OrderForCreatingResponse response) {
      return controller.getPaymentStateSingle()
          .retryWhen(source -> withOrderTimeoutCallback(this, (Flowable) source))
          .subscribeOn(Schedulers.io());
  }


  /**
   * Uses the same teardown as finishToMain, but passes the route from the response to the main
   * screen.
   */
  private void finishWithRouteInfo(OrderForCreatingResponse response) {
    OrderProvider.getInstance().setSelectedCrew(null);
    disposeTimer();


    // With buses selected, the crew type cache is turned off and the selection is recalculated
    // before leaving the screen.
    if (CrewTypesCache.getInstance().isBusesSelected()) {
      CrewTypesCache.getInstance().setCacheEnabled(false);
      CrewTypesCache.getInstance().updateSelection();
    }

    MainActivity.startWithRoute(this, response.data.getRouteInfo());

    finish();
  }


  private static ObservableSource loadUpdatedOrder(OrderProvider provider, UpdatedOrder ignored) {
      return provider.calculateUpdatedOrderCost(provider.getUpdatedOrder())
              .toObservable()
              .subscribeOn(Schedulers.io());
  }

  private void refreshCrewVisibility() {
    if (crewInfoView != null) {
      crewInfoView.showAccelerationWithClear(hasStateChanged());
    }
  }


  /**
   * Runs the callback once, after the next global layout pass, then unregisters itself so later
   * layouts do not call it again. If the root's ViewTreeObserver is no longer alive, nothing is
   * registered and the callback never runs.
   */
  private void runAfterLayout(final BaseActivity.ActionCallback callback) {
    if (rootLayout.getViewTreeObserver().isAlive()) {
      rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // The listener must be removed before calling back, otherwise every later layout pass
          // would fire the callback again.
          rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          if (callback != null) {
            callback.run();
          }
        }
      });
    }
  }


  private void resetToAutoSearch() {
    if (orderContentView != null) {
      orderContentView.setOrderState(AutoSearchStep.ORDER_AUTO_SEARCH);
      orderContentView.requestDetailReturn();
      orderContentView.refresh();
    }

    if (crewInfoView != null) {
      showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewInfoView);
      CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
      // An order id of 0 counts as "no created order", whether the active order is missing or has
      // no id yet.
      long orderId = order != null ? order.getOrderId() : 0L;
      updateOrderState(
          orderId != 0L ? OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER : OrderState.AUTO_SEARCH);
      updateByOrderState();
    }

    // Status observation restarts only when the previous state was not plain AUTO_SEARCH.
    if (OrderProvider.getInstance().getActiveOrder() != null && previousCrewState != OrderState.AUTO_SEARCH) {
      observeOrderStatus();
    }

    if (mapView != null) {
      // While chat is showing or a suggestion is pending, the ripple layer is only remembered in
      // markersDisplayingType instead of being applied to the map now.
      if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN &&
              !orderContentView.isSuggestedPending()) {
        mapView.setMarkersDisplayingType(MapLayer.RIPPLE_ANIMATION);
        touchableMapLayer.setMapUserInteractionEnabled(false);
        touchableMapLayer.setLongPressable(false);
        mapView.refresh();
      } else {
        markersDisplayingType = MapLayer.RIPPLE_ANIMATION;
      }
    }
  }


  private void resetCrewStateAndRefresh(OrderState orderState) {
    updateOrderState(orderState);
    updateByOrderState();
    if (crewInfoView != null) {
      crewInfoView.resetButtonLayout();
    }
  }


  private void showPlaceholder() {
    placeholderView.setVisibility(View.VISIBLE);
    placeholderView.setAlpha(1.0F);
  }

  private static void acceptFlag(Boolean ignored) {
  }

  private void handleOrderCreated(OrderForCreatingResponse response) {
    OrderProvider.getInstance().setCreatingResponse(response);
    final ru.zenrenix.taxophone.provider.order_provider.internal.OrderState dialog = OrderProvider.getInstance().getOrderDialog();
    OrderProvider.getInstance().setNeedCustomValidate(false);
    onOrderRedirect(dialog);
  }


  private static void acceptPreliminaryInfo(OrderPreliminaryInfo info) {
  }

  private void onOrderResumed() {
    OrderProvider.getInstance().clearGuid();
    OrderProvider.getInstance().setCrewSearching(false);
    OrderProvider.getInstance().setCrewUnavailable(false);

    // The status transition animation is skipped while the sheet is already in STATUS or
    // MAXIMIZED, while chat is visible, or while any detail is being edited; in those cases
    // checkCrewAvailability is not triggered from here.
    if (orderContentView.getAnimatingState() != SheetState.STATUS &&
        orderContentView.getAnimatingState() != SheetState.MAXIMIZED &&
        chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
        !orderContentView.isHasDetailEdit() && !orderContentView.hasActiveEdit()) {
      AnimatedBlockView animationParams = buildAnimationParams(null);
      animateStatusTransition(animationParams, () -> checkCrewAvailability());
    }

    if (crewInfoView != null) {
      crewInfoView.showCancelAndCall(hasStateChanged());
    }

    if (OrderProvider.getInstance().canUseChat()) {
      setMapInteractive(false);
      setMarkersVisible(false);

      if (chatView != null) {
        chatView.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());
      }
    }

    refreshOrderState();

    // The queue animation runs only on the transition into IN_QUEUE, that is when the previous
    // state was something else, and only from a collapsed sheet. refreshOrderState must run first
    // so that currentCrewState is up to date.
    if (previousCrewState != OrderState.IN_QUEUE &&
        currentCrewState == OrderState.IN_QUEUE &&
        orderContentView.getAnimatingState() == SheetState.COLLAPSED) {
      AnimatedBlockView animationParams = buildAnimationParams(null);
      animateCrewSelectionStart(animationParams, this::showCollapsedState);
    }

    showOrderInQueueAlert();
  }

  private void ensureStartTime() {
    // -1 marks "no trip time recorded yet", so the timer is started once with the current time and
    // is not reset on later calls.
    if (OrderProvider.getInstance().getOrderSavedTime() == -1L) {
      OrderProvider.getInstance().saveOrderTime(System.currentTimeMillis());
    }
  }


  /**
   * Same state setup as startAvailabilityCheck, but it does not mark the check as pending, does
   * not reset the session, and does not call the existing or new order check hooks.
   */
  private void checkCrewAvailability() {
    if (drawerLocked) {
      drawerLocked = false;
    }

    if (orderContentView != null) {
      orderContentView.setOrderState(AutoSearchStep.UPDATING_CREATED_ORDER_STATE);
      orderContentView.refresh();
    }

    if (crewInfoView != null) {
      boolean isApiOk = OrderProvider.getInstance().isApiVersionOk();
      CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();

      long orderId = (createdOrder != null) ? createdOrder.getOrderId() : 0L;
      // For an existing order, cancel with driver call is offered only while no crew has been
      // assigned or is en route, at the place or in queue. A null state offers it neither.
      if (orderId != 0L) {
        updateOrderState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
        if (createdOrder.getState() != null &&
            !createdOrder.getState().equals("crew_assigned") &&
            !createdOrder.getState().equals("moving_to_source_address") &&
            !createdOrder.getState().equals("crew_at_place") &&
            !createdOrder.getState().equals("in_queue")) {
          crewInfoView.showCancelWithDriverCall(hasStateChanged(), isApiOk);
        }
        // Auto-search is turned off on the pending uncreated order once the availability check
        // starts, in both branches.
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
          OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        }
      } else {
        updateOrderState(OrderState.CHECKING_CREW_AVAILABILITY);
        crewInfoView.showCancelWithDriverCall(hasStateChanged(), isApiOk);
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
          OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        }
      }

      showDepartureAddressState();
      // A chat opened while the status animation ran (by its button or a push) keeps its place;
      // closing it brings the crew card back.
      if (chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE) showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewInfoView);
    }

    if (mapView != null) {
      // Map bottom padding is updated only when no layout animation is running; the map is
      // refreshed either way.
      if (isLayoutIdle()) {
        mapView.setBottomPadding(sumPanelHeights());
      }
      mapView.refresh();
    }
  }

  private void hidePinView() {
    if (pinView != null) {
      pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
      pinView.hideAddress(false);
      pinView.setVisibility(View.GONE);
    }
  }

  private void showCancelView() {
    if (cancelView != null) {
      cancelView.setVisibility(View.VISIBLE);
      cancelView.setAlpha(1.0F);
    }
  }

  /**
   * Only cost-changed and crew-dialog errors show a dialog. Every error re-enables submit, clears
   * the pending availability flag and is logged.
   */
  private void handleAvailabilityCheckError(Throwable error) {
    if (error instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException) {
      showOrderCostChangedDialog();
    } else if (error instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CrewException) {
      showCrewDialog();
    }
    enableSubmit();
    availabilityPending = false;
    Logger2.getInstance().logException(error);
  }

  private void finishToMain() {
    OrderProvider.getInstance().setSelectedCrew(null);
    disposeTimer();

    if (CrewTypesCache.getInstance().isBusesSelected()) {
      CrewTypesCache.getInstance().setCacheEnabled(false);
      CrewTypesCache.getInstance().updateSelection();
    }

    MainActivity.startMainActivity(this);
    finish();
  }


  private void showMap() {
    if (mapView != null) {
      mapView.setMapVisible(true);
    }
  }

  private void resetCrewState() {
    cancelTimeoutTask();
    loadCrewList();
    showAutoSearchState();

    if (accelerationView != null) {
      accelerationView.loadOnce();
    }
    // Cleared so that the next crew list load is treated as the initial one.
    initialLoadDone = false;

    // The crew-declined dialog appears only when the previous state had a crew assigned, on the
    // way or arrived; falling back to search from any other state shows no dialog.
    if (previousCrewState != null && (previousCrewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED) || previousCrewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
        || previousCrewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
      showCrewDeclinedDialog();
    }

    if (crewInfoView != null) {
      crewInfoView.resetMinHeight();
      crewInfoView.showAccelerationWithClear(hasStateChanged());
    }

    // Padding here uses getCrewCount(), not sumPanelHeights(), and is applied only while the
    // layout is idle.
    if (mapView != null && isLayoutIdle()) {
      mapView.setBottomPadding(getCrewCount());
    }

    // Acceleration is re-enabled only if the view was still listening for order state updates; it
    // is then detached from those updates.
    if (accelerationView != null && accelerationView.isListeningOrderState()) {
      accelerationView.setListenOrderStateUpdate(false);
      accelerationView.enableAcceleration();
      accelerationView.setCanAccelerate(true);
    }

    if (orderContentView != null) {
      orderContentView.refresh();
    }

    if (OrderProvider.getInstance().isUsePenalty()) {
      showPenaltySnackbar();
    }

    if (OrderProvider.getInstance().hasSuggestedCrewPosition()) {
      if (orderContentView != null) {
        orderContentView.showSuggestedInfo();
      }
    } else if (orderContentView != null) {
      orderContentView.hideCrewInfo();
    }
  }

  /**
   * Retrieve the current order state from the active order.
   */
  private String getOrderState() {
    CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
    if (activeOrder != null) {
      return activeOrder.getState();
    }
    // Without an active order an empty string is returned, never null.
    return "";
  }

  private void startAvailabilityCheck() {
    // The flag is set before any branch and is cleared again in handleAvailabilityCheckError when the check
    // fails.
    availabilityPending = true;
    // A locked drawer means the search views were replaced, so the session is reset and those
    // views are restored before the check starts.
    if (drawerLocked) {
      CrewsManager.getInstance().setCrewSelected(false);
      enableMapInteractionMode();
      drawerLocked = false;
    }

    if (orderContentView != null) {
      orderContentView.setOrderState(AutoSearchStep.UPDATING_CREATED_ORDER_STATE);
      orderContentView.refresh();
    }

    if (crewInfoView != null) {
      boolean isApiOk = OrderProvider.getInstance().isApiVersionOk();
      CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();

      long orderId = (createdOrder != null) ? createdOrder.getOrderId() : 0L;
      if (orderId != 0L) {
        updateOrderState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
        if (createdOrder.getState() != null &&
            !createdOrder.getState().equals("crew_assigned") &&
            !createdOrder.getState().equals("moving_to_source_address") &&
            !createdOrder.getState().equals("crew_at_place") &&
            !createdOrder.getState().equals("in_queue")) {
          crewInfoView.showCancelWithDriverCall(hasStateChanged(), isApiOk);
        }
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
          OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        }
        scheduleCompletionCheck();
      } else {
        updateOrderState(OrderState.CHECKING_CREW_AVAILABILITY);
        crewInfoView.showCancelWithDriverCall(hasStateChanged(), isApiOk);
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
          OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        }
        scheduleCompletionCheck();
      }

      showDepartureAddressState();
      showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewInfoView);
    }

    if (mapView != null) {
      mapView.refresh();
    }
  }

  /**
   * Shows the placeholder matching the current order flow and order state.
   */
  private void showOrderPlaceholders() {
    OrderProvider provider = OrderProvider.getInstance();
    UncreatedOrder uncreatedOrder = provider.getUncreatedOrder();
    CreatedOrder createdOrder = provider.getActiveOrder();
    OrderFlowState mode = orderMode;
    OrderContentView contentView;
    OrderContentView.PlaceHoldersType type;
    // Restoring an existing order needs an active order; without one no placeholder is shown. An
    // assigned crew takes priority over the prior-order flag.
    if (mode == OrderFlowState.RESTORING_EXISTING_ORDER) {
      if (createdOrder == null) {
        return;
      }
      if (createdOrder.getAssignedCrew() != null) {
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.ORDER_STATE;
      } else if (!createdOrder.isPrior()) {
        // A non-prior restored order without a crew gets the auto-search placeholder only while
        // its state is "new"; a null or any other state shows nothing.
        if (createdOrder.getState() == null || !createdOrder.getState().equals("new")) {
          return;
        }
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
      } else {
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.PRE_ORDER;
      }
    } else if (mode == OrderFlowState.CREATING_NEW_ORDER) {
      // In the creating flows the uncreated order is dereferenced without a null check, so it must
      // be set before this runs.
      if (!uncreatedOrder.isPrior()) {
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
      } else {
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.PRE_ORDER;
      }
    } else {
      // Any flow other than the three handled here leaves the placeholders unchanged.
      if (mode != OrderFlowState.CREATING_AUTO_SEARCH_ORDER) {
        return;
      }
      if (!uncreatedOrder.isPrior()) {
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
      } else {
        contentView = orderContentView;
        type = OrderContentView.PlaceHoldersType.PRE_ORDER;
      }
    }
    contentView.showPlaceholder(type);
  }

  private void resetChatState() {
    if (crewInfoView != null) {
      crewInfoView.clearChatBadge();
      crewInfoView.setChatButtonVisible(true);
      // The notification count is reset only when the crew view exists.
      OrderProvider.getInstance().markChatRead();
    }
  }

  private static void acceptOrderInfo() {
  }

  private void handleUpdateResult(UpdatedOrder.OrderResult result) {
    // Any code other than SUCCESS is routed to the auction error handler. The completion check is
    // scheduled in both cases.
    if (result.code == UpdatedOrder.SUCCESS) {
      if (mainMenuView.isAttachedToWindow()) {
        mainMenuView.refresh();
      }
      refreshOrderContent();
    } else {
      handleAuctionError(new Exception("error code " + result.code));
    }
    scheduleCompletionCheck();
  }

  private void onOrderStateChanged() {
    // The two API paths differ: a supported API version runs the availability check, animated when
    // the sheet and overlays allow it, while an older version falls back to resetting the crew
    // search.
    if (OrderProvider.getInstance().isApiVersionOk()) {
      if (orderContentView != null &&
              orderContentView.getAnimatingState() != SheetState.STATUS &&
              cancelView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
              chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
              availableCrewsView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
              !orderContentView.isHasDetailEdit() &&
        !orderContentView.hasActiveEdit() &&
              orderContentView.getAnimatingState() != SheetState.STATUS &&
              orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
        AnimatedBlockView animationParams = buildAnimationParams(null);
        animateStatusTransition(animationParams, this::checkCrewAvailability);
      } else {
        checkCrewAvailability();
      }
    } else {
      // With the older API, when the sheet is not collapsed and no auction action is available,
      // the sheet animates first and the reset runs afterwards. An available auction expands the
      // auction panel instead, unless the sheet is already maximized.
      if (orderContentView != null && isLayoutIdle()) {
        if (orderContentView.getAnimatingState() != SheetState.COLLAPSED &&
                !auctionView.isAuctionActionAvailable()) {
          animateThen(this::resetCrewState);
        } else if (auctionView != null &&
                auctionView.isAuctionActionAvailable() &&
                orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
          crewInfoView.setMinHeightFromResources();
          AnimatedBlockView animationParams = buildAnimationParams(null);
          animateAuctionExpand(animationParams, this::showMaximizedOrder);
        } else {
          resetCrewState();
        }
      }

      // While crew selection is in progress the reset runs, even if it already ran in the branch
      // above.
      if (mainMenuView.isAttachedToWindow()) {
        resetCrewState();
      }
    }
    cancelTimeoutTask();
  }

  public static void startAuctionRequestCallback(SelectCrewActivity activity, AuctionRequestParam param, Boolean flag) {
    activity.handleAuctionResponse(param, flag);
  }

  public static Publisher withOrderTimeoutCallback(SelectCrewActivity activity, Flowable source) {
    return activity.withOrderTimeout(source);
  }

  /**
   * notifyHidden chooses the ending: true calls the hide callback; false clears the cancel
   * selection and then either finishes a pending expand or returns the sheet to STATUS.
   */
  private void restoreOrderPanel(boolean notifyHidden) {
    if (bottomSheetLayout != null && animationHelper != null) {
      if (!notifyHidden) {
        if (cancelView != null) {
          cancelView.resetSelection();
        }
      }
      if (auctionView != null && auctionView.isAuctionActionAvailable()) {
        refreshCrewGroups();
        showInContainer(bottomSheetLayout, auctionView);
        trackAuctionDriverListOpen();
      } else if (orderContentView != null) {
        showInContainer(bottomSheetLayout, orderContentView);
      }
      // With no assigned crew, the panel returns to the auto-search state.
      if (!hasAssignedCrew()) {
        resetToAutoSearch();
      }
      if (accelerationView != null) {
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
      }
      if (cancelView != null) {
        cancelView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
      }
      resetTopMargin();
      // The animating flag is cleared before any callback or expand, so a callback that starts a
      // new animation is not blocked.
      isAnimating = false;
      if (notifyHidden) {
        Runnable hideCallback = createCancelCallback();
        if (hideCallback != null) {
          hideCallback.run();
        }
      } else if (isAwaitingExpand) {
        if (orderContentView != null) {
          orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
          ViewAnimUtils.setHeight(bottomSheetLayout, calculateSheetOffset());
          if (!OrderProvider.getInstance().isOrderConfirmed() && OrderProvider.getInstance().canOpenOrderDetail()) {
            orderContentView.setSpaceVisible(false);
          } else {
            // The extra bottom preparation step runs only when the drag direction was toward the
            // bottom.
            boolean fromBottom = animationHelper.getEdge() == BottomSheetDragAnimator.DragEdge.BOTTOM;
            if (fromBottom) {
              orderContentView.setDetailEdit();
            }
            orderContentView.expand(fromBottom);
            onSheetExpanded();
          }
          orderContentView.refresh();
        }
        if (placeholderView != null) {
          placeholderView.setVisibility(View.VISIBLE);
          placeholderView.setAlpha(1.0F);
        }
        // Cleared so the expand happens only once per request.
        isAwaitingExpand = false;
      } else {
        if (orderContentView != null) {
          orderContentView.setAnimatingContainerState(SheetState.STATUS);
          orderContentView.setVisibility(View.VISIBLE);
          orderContentView.setAlpha(1.0F);
          ViewTransitions.fadeVisibility(orderContentView, true, null);
          orderContentView.refresh();
        }
      }
    }
  }

  private void observeFlagUpdates() {
    // Flag updates are observed on one scheduler and handled on another. Their subscription is
    // added to disposables7 so it is released with the others.
    Observable flagUpdates = PushProvider.getInstance().getPushStream().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    Consumer onFlag = flag -> crewFilterHandler(this, (Boolean) flag);
    Disposable disposable = flagUpdates.subscribe(onFlag, error -> Logger2.getInstance().logException((Throwable) error));
    disposables7.add(disposable);
  }

  private void handleCancelState() {
    // States other than the two auction or availability cancellations cancel the whole order.
    switch (cancelView.getCancelState()) {
      case AUTO_SEARCH_CANCELED:
        resetAndRefresh();
        break;
      case CHECKING_CREW_AVAILABILITY_CANCELED:
        resetOrderAndLoad();
        break;
      default:
        retryLoad();
        break;
    }
  }

  private static void logError(Throwable error) {
    Logger2.getInstance().logException(error);
  }

  private void handlePreliminaryInfo(OrderPreliminaryInfo info) {
    refreshOrderContent();
  }

  /**
   * Writes the zone to the updated order and stores it back only when an updated order exists; the
   * zone is always returned so the chain can go on.
   */
  private static TaxophoneTimeZone applyDepartureTimezone(OrderProvider provider, TaxophoneTimeZone zone) {
    UpdatedOrder updatedOrder = provider.getUpdatedOrder();
    if (updatedOrder != null) {
      updatedOrder.setDepartureTimezone(zone);
      provider.setUpdatedOrder(updatedOrder);
    }
    return zone;
  }

  private void onOrderCanceled() {
    cancelTimeoutTask();
    // Chat is closed only if it is visible; chatView must not be null here.
    if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
      closeChat();
    }
    // The order is reset before tracking stops and before the search and crew list state are
    // cleared, and the views are cleared last.
    OrderProvider.getInstance().resetAll();
    cancelPendingSubscription();
    OrderProvider.getInstance().clearGuid();
    OrderProvider.getInstance().setCrewSearching(false);
    OrderProvider.getInstance().setCrewUnavailable(false);
    crewInfoView.clearAndHide();
    refreshMainMenu();
    hideOrderContent();
    cancelTimeoutTask();
  }
    private static boolean chatActive;
    private boolean isOrderSuccessful;

    /**
     * Refreshes the order panel and map only when no availability check is pending; the order
     * panel also waits until crews have stopped loading, so it does not redraw over half-loaded
     * data.
     */
    private void refreshOnResume() {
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
        activity.onLoadError(error);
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
            orderContent.updateInfoVisibility();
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

        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        balanceView = findViewById(R.id.funds_filling_transfer_progress_msg);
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
        onBackPressed();
    }

    private static SingleSource resolveTimeZone(OrderProvider orderProvider, TaxophoneTimeZone zone) {
        return orderProvider.updateCrewType();
    }

    private void animateCrewSelection(AnimatedBlockView animationParams, PropertyAnimation.EndListener callback) {
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        showDimView();

        // The dim fade and the semi-expand run together. The selection view is shown as the
        // expansion starts, and the order views are hidden when it ends.
        Queue dimQueue = animatorController.buildFadeQueue(animationParams, true, null);
        Queue acceleratedQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> {
            this.showSelectionView();
        }, () -> {
            this.hideOrderViews5();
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
     * Keeps the direction PaymentFlow detects in cancelListener, for the touch handling to read.
     */
    private void initCallbackHandler() {
        callbackHandler = new PaymentFlow(this) {
            @Override
            public void onDirectionDetected(PaymentFlow.Direction direction) {
                cancelListener = direction;
            }
        };
    }

    /**
     * Drops the pending address only when the pin is in update mode and an address is actually
     * held.
     */
    private void clearAddressUpdate() {
        if (pinView.isAddressUpdateMode() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.setAddress(null);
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
        orderProvider.setNeedRefresh(false);
        int code = result.code;

        if (code == UpdatedOrder.SUCCESS) {
            PaymentController.getInstance().clearBonusParams();
            isLocationRequested = true;
            CrewsManager.getInstance().clearCrews();

            // The stored track is dropped only when the caller asked for it.
            if (clearTrack) {
                orderProvider.setTrack(null);
            }

            isOrderSuccessful = true;
            isSearchingCrews = true;

            accelerationView.resetAccelerating();
            accelerationView.setListenOrderStateUpdate(true);
            accelerationView.enableFooterButton();
            accelerationView.onApplyDone();
            orderContentView.refreshDetailViews();

            // Addresses are re-synced to the map only for an order in the new state.
            if (mapView != null && orderProvider.isNewNowOrder()) {
                orderProvider.syncOrderAddresses();
                mapView.refresh();
            }
        } else {
            if (code == UpdatedOrder.ATTR_ERROR) {
                ru.zenrenix.taxophone.provider.order_provider.internal.OrderState orderState = orderProvider.getOrderDialog();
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
        return () -> this.scheduleReadyCheck();
    }

    public static SingleSource forwardResolveTimeZone(OrderProvider orderProvider, TaxophoneTimeZone zone) {
        return resolveTimeZone(orderProvider, zone);
    }

    public static void forwardPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) throws ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException {
        activity.handlePreliminaryInfo(info);
    }

    public static void forwardPreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.onLoadError(error);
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
        OrderProvider.getInstance().resetChatManager();
        VtmSelector.getInstance().markUserChoseCity();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        topContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        bottomSheetLayout = findViewById(R.id.select_crew_activity_main_container);
        bottomSheetLayout.setInterceptable(true);
        bottomContainer2 = findViewById(R.id.select_crew_activity_bottom_container);

        // The crew choice views are set up before the remaining views are looked up.
        updateCrewsChoice();

        pinView = findViewById(R.id.map_position_pin);
        currentLocationButton = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        badgeView = findViewById(R.id.orders_button);
        badgeText = findViewById(R.id.orders_count);

        placeholderView = findViewById(R.id.transparent_black_background);
        dimView = findViewById(R.id.select_crew_activity_dim_view);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        // These three views are created in code, not inflated from the layout, and are placed into
        // containers later.
        orderContentView = new OrderContentView(this);

        crewListView = new CrewButtonsView(this);

        crewInfoView = new OrderStatusView(this);

        initMapChatView();

        alertContainer = findViewById(R.id.penalty_background);
        alertTitle = findViewById(R.id.penalty_header);
        alertMessage = findViewById(R.id.penalty_msg);
        alertButton = findViewById(R.id.penalty_action);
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
        showInContainer(bottomSheetLayout, auctionView);
        subscribeAuctionStream();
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
        OrderProvider.getInstance().setNeedRefresh(false);
        orderContentView.setUpdateProgressVisible(false);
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

    private void onRestoreExistingOrder() {
        disableMapInteraction();
        loadPreliminaryInfo();
        cancelTimeoutTask();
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
        Queue fadeQueue = animatorController.buildFadeQueue(animationParams, false, () -> this.hideDimView());
        Queue selectQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.SELECT);

        animationSequencer.play(selectQueue, fadeQueue, () -> this.onAnimationFinished(callback));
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
        activity.handleUpdateResult(result);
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
        runAfterLayout(() -> this.startExpandAnimation());
    }

    private void showFundsFillingAction(Runnable action) {
        footerButton.setVisibility(View.VISIBLE);
        // The containers are re-shown and shrunk only if the bottom container was fully gone.
        if (bottomContainer2.getVisibility() == View.GONE) {
            showContainersWithAnimation();
            shrinkContainerForBottom();
        }

        ViewTransitions.fadeVisibility(pinView, true, () -> this.clearAddressUpdate());
        ViewTransitions.fadeVisibility(currentLocationButton, true, null);

        if (mapView != null) {
            mapView.subscribeGeocoding();
        }

        // A new listener replaces the previous one, so only the latest action runs.
        footerButton.setOnClickListener((view) -> {
            this.onActionButtonClick(action, view);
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
            showInContainer(bottomContainer2, crewInfoView);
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
        if (orderContentView != null && !orderContentView.isHasDetailEdit() && !orderContentView.hasActiveEdit()) {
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
        orderContentView.setUpdateProgressVisible(false);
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
            fadeQueue = animatorController.createEmptyQueue();
        }

        Queue statusQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.STATUS, () -> {
            this.showInfoText();
        });

        animationSequencer.play(statusQueue, fadeQueue, () -> this.resetContainerToStatus(callback));
    }

    public static boolean forwardRetryCheck(SelectCrewActivity activity, Throwable throwable) {
        return activity.shouldRetryOnError(throwable);
    }

    public static Long forwardMsgCountTick(SelectCrewActivity activity, Long tick) {
        return activity.toggleMsgCountColor(tick);
    }

    private void animateOrderExpand(AnimatedBlockView animationParams, PropertyAnimation.EndListener callback) {
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        showDimView();

        Queue dimQueue = animatorController.buildFadeQueue(animationParams, true, null);
        Queue expandQueue = animatorController.buildQueue(animationParams, ComplexAnimatorController.Animation.ACCELERATE_EXPAND, () -> {
            this.showCreatedOrderView();
        }, () -> {
            this.hideOrderViews5();
        });

        animationSequencer.play(expandQueue, dimQueue, callback);
    }

    private void dismissOrderPanel() {
        runAfterLayout(() -> this.updateCrewsChoiceView());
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
        orderContentView.setUpdateProgressVisible(false);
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

        if (PaymentController.getInstance().isError158(throwable)) {
            showMessageView(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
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
        OrderProvider.getInstance().saveOrderAddresses();
        RequirementsRepository.getInstance().clearCrewCache();
        OrderProvider.getInstance().clearGuid();
        OrderProvider.getInstance().clearTrackInfo();
        OrderProvider.getInstance().resetCrewDialog();
        cancelCrewSubscription();
        OrderContentView orderContent = orderContentView;
        if (orderContent != null) {
            orderContent.setOrderState(null);
        }
        PaymentController.getInstance().clearBonusParams();
        FinishOrderActivity.startReadyToProcess(this);
        completePendingOrderCallback();
        finish();
        cancelTimeoutTask();
    }

    private void forwardTouchEvent(MotionEvent event) {
        bottomContainer.dispatchTouchEvent(event);
    }

    /**
     * Opens cancel reasons only if they are not already visible and the order can be cancelled.
     * The current heights are saved first so the layout can be restored later.
     */
    public void showCancelState(OrderState cancelState) {
        CancelReasonsView cancelBase = cancelView;
        if (cancelBase != null && cancelBase.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE && OrderProvider.getInstance().canCancelOrder()) {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            cancelView.setCancelState(cancelState);
            pendingCount = bottomContainer2.getHeight();

            // The sheet height is remembered only outside auction mode.
            if (order == null || !order.isInAuctionMode()) {
                bottomHeight = bottomSheetLayout.getHeight();
            }

            AnimatedBlockView animationParams = buildAnimationParams(null);
            showCancelReasons(animationParams, () -> {
                this.showTabsPanel();
            });
        }
    }

    @Override
    public void onRequestReasons(OrderStatusView.VoidCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        // Reasons load on a background scheduler and results are delivered on the main thread; the
        // subscription is tracked for disposal.
        Disposable disposable = CancelReasonsRepository.getInstance().loadReasons().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> invokeCallback(onSuccess), error -> {
                    if (onError != null) {
                        onError.onError((Throwable) error);
                    }
                });
        disposables7.add(disposable);
    }

    @Override
    public void onCostChanged(double newCost) {
    }

    public void selectCrewWithCallback(BaseActivity.ActionCallback callback) {
        closeAccelerationsAnimated(buildAnimationParams(null), () -> {
            this.hideChatAndRun(callback);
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

        if (!canModify && !isAccelerationsOpened()) {
            return;
        }

        isAwaitingCrew = true;
        boolean addressesChanged = orderProvider.isComparatorMatch(UpdatedOrder.OrderChangeType.ADDRESSES);
        orderContentView.setUpdateProgressVisible(true);
        orderContentView.setOrderUpdatedNow(true);
        // Earlier subscriptions and requests are cancelled so an older update result cannot
        // overwrite this one.
        cancelPendingSubscription();

        if (isAccelerationsOpened()) {
            logAcceleration();
        }

        cancelPendingRequest();

        // Loads the time zone, checks it, then requests the order update on a background thread,
        // delivering the result on the main thread.
        Disposable disposable = TimeProvider.getInstance().loadTimeZone()
                .map(zone -> departureTimezoneFor(orderProvider, (TaxophoneTimeZone) zone))
                .flatMap(zone -> forwardResolveTimeZone(orderProvider, (TaxophoneTimeZone) zone))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleOrderUpdate(this, orderProvider, addressesChanged, (UpdatedOrder.OrderResult) result),
                    error -> onOrderUpdateError((Throwable) error));

        disposables7.add(disposable);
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
        closeMapChat();
        if (chatView != null) {
            chatView.onLocationReceived(OrderProvider.getInstance().getCorrectedLocation());
        }
    }

    /**
     * Hides the keyboard before the auction amount view animates away, then refreshes crew state
     * when it ends.
     */
    @Override
    public void onAuctionClosed() {
        hideKeyboard(mainMenuView.getEditView());
        View overlay = auctionView.getBlackBackground();
        LayoutAnimations.hideWithTopMargin(mainMenuView, overlay, () -> {
            this.refreshCrewState();
        });
    }

    @Override
    public void onValidityChanged(boolean valid) {
        footerButton.setEnabled(!valid);
    }

    @Override
    public boolean isAcceptingUpdates() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        boolean result = false;
        if (activeOrder != null) {
            String state = activeOrder.getState();
            // Only a non-owner with a known state can be waiting for confirmation; the owner, a
            // null state and a missing order all give false.
            if (!isOrderOwner() && state != null) {
                result = state.equals("waiting_confirm") || state.equals("driver_refused");
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onShareTrip() {
        if (crewInfoView != null) {
            // Share trip stays disabled until the order text result arrives.
            crewInfoView.setShareTripEnabled(false);
        }

        Disposable disposable = OrderProvider.getInstance()
                .loadOrderReceiptAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        text -> shareOrderText((String) text),
                        error -> onShareTripFailed(error)
                );

        // The order text subscription joins the shared container, and the address subscription is
        // cancelled after it starts.
        disposables7.add(disposable);
        cancelPendingRequest();
    }

    public void hideContainers(boolean animate) {
        // Only views already visible are scaled, so hidden views are left as they are.
        if (topContainer.getVisibility() == View.VISIBLE) {
            animateScale(topContainer, animate);
        }
        if (badgeView.getVisibility() == View.VISIBLE) {
            animateScale(badgeView, animate);
        }
    }

    @Override
    public void onDragCollapse() {
        // Collapse by drag only acts while no crew is assigned and the acceleration panel exists
        // and is not already visible.
        if (accelerationView == null
                || accelerationView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE
                || !isCrewNotAssigned()) {
            return;
        }

        // Heights are saved before animating so onExpandFinished can restore the bottom container
        // later.
        pendingCount = bottomContainer2.getHeight();
        // The sheet height is not saved while an edit is in progress, so the stored height is the
        // one from outside edit mode.
        if (!orderContentView.isInEditMode() && !orderContentView.isHasDetailEdit()) {
            bottomHeight = bottomSheetLayout.getHeight();
        }

        // The numeric attribute picks which animation and end action run: crew selection then
        // order expand, or order expand then status panel.
        if (accelerationView.isNumericAttr()) {
            animateCrewSelection(
                    buildAnimationParams(null),
                    this::expandOrderPanel
            );
        } else {
            animateOrderExpand(
                    buildAnimationParams(null),
                    this::expandStatusPanel
            );
        }
    }

    public boolean isDoneClicked() {
        return doneButtonClicked;
    }

    public void resetMapLater() {
        // The map reset runs 100 ms later on a new handler, not at once.
        new Handler().postDelayed(
                this::onMapRefresh,
                100L
        );
    }

    public void onRouteCleared() {
    }

    public void showOrderAbortedDialog() {
        // This flag lets the aborted-order dialog be shown at most once for this activity;
        // repeated calls return here without touching the bonuses block or the dialog.
        if (crewSelectionStarted) {
            return;
        }
        crewSelectionStarted = true;
        onBonusShown();

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // With no active order the dialog gets an empty reason rather than null.
        String abortReason = order != null ? order.getAbortReason() : "";

        OrderAbortedDialog dialog = new OrderAbortedDialog();
        // The dialog cannot be dismissed by back or outside touch, so the only way out runs the
        // close action that stops the auction timer.
        dialog.setCancelable(false);
        dialog.setReason(abortReason);
        dialog.setOnCloseAction(this::stopAuctionTimer);
        dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
    }

    public void hidePinAndPanel(Runnable action) {
        if (mapView != null) {
            mapView.onDestroy();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }

        // Pin and location button fade out before the panel slides in; the given action runs
        // through a deferred callback.
        ViewTransitions.fadeVisibility(pinView, false, null);
        ViewTransitions.fadeVisibility(currentLocationButton, false, null);

        animationHelper.slideInAndShow(
                buildAnimationParams(null),
                createDeferredActionCallback(action)
        );
    }

    public void onMapRefresh() {
        if (mapView != null) {
            // Checking that all points are visible is turned off before this refresh.
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refresh();
        }
    }

    @Override
    public void onCoordinatorAction(MapLayer type) {
        hideContainers(false);

        if (mapView != null) {
            mapView.setBottomPadding(0);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(type);
            mapView.setMapVisible(false);
            mapView.refresh();
            bottomSheetOffset = mapView.getCurrentZoom();

            // The camera is reset for every map provider except the 2GIS vector one.
            if (MapSettings.getInstance().getProvider() != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
                mapView.resetCamera();
            }

            mapView.showLocationMarkers(CityResolver.getInstance().getLocation());
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }

        touchableMapLayer.setMapUserInteractionEnabled(true);
        placeholderView.setVisibility(View.GONE);

        if (availableCrewsView != null) {
            // Only the chat and driver location layers change the title and work mode; other
            // layers show the view with its previous mode.
            if (type == MapLayer.CHAT) {
                availableCrewsView.setTopBarTitle(R.string.chat_msg_map_header);
                availableCrewsView.setWorkMode(MapChatView.ChatWorkMode.CHAT);
                availableCrewsView.refresh();
            } else if (type == MapLayer.DRIVER_LOCATION) {
                availableCrewsView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                availableCrewsView.setWorkMode(MapChatView.ChatWorkMode.DRIVER_LOCATION);
                availableCrewsView.refresh();
            }
            showInContainer(bottomContainer2, availableCrewsView);
            // The background is removed so the map shows through behind the available crews view.
            bottomContainer2.setBackground(null);
            availableCrewsView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }
    }

    public boolean isAuctionActionAvailable() {
        return auctionView != null && auctionView.isAuctionActionAvailable();
    }

    @Override
    public void setSelectedCrew(CrewInfo crewInfo) {
        OrderProvider.getInstance().setSelectedCrew(crewInfo);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void showEditView() {
        showKeyboard(mainMenuView.getEditView());
    }

    /** The panel dragged up came to rest at the top (BottomSheetDragAnimator): the sheet expands. */
    @Override
    public void onDismissed() {
        onSheetExpanded();
    }

    /** A drag of the panel began: the sheet is readied for it as onSheetCollapsed does. */
    @Override
    public void onDragStarted() {
        onSheetCollapsed();
    }

    /** The panel dragged down came to rest at its row: the sheet goes back to the crew's state. */
    @Override
    public void onOpened() {
        onExpandFinished();
    }

    @Override
    public void setCrewGroupFocus(boolean focus) {
        AnimatedBlockView params = buildAnimationParams(null);
        // The focus flag is set on the animation params before the sheet is revealed.
        params.focus = focus;
        animationHelper.revealSheet(
                params,
                this::applyWhiteMapBackground
        );
    }

    @Override
    public void refreshCrewGroups() {
        int transparent = android.R.color.transparent;
        int transparentColor = ContextCompat.getColor(this, transparent);
        // Both the sheet and the order content are made transparent together.
        bottomSheetLayout.setBackgroundColor(transparentColor);
        orderContentView.setBackgroundColor(transparentColor);
    }

    public void onExpandFinished() {

        // All of the expand wrap-up runs once per expand: the flag is cleared first, so a second
        // call skips to the crew list refresh and the auto-centre reset below.
        if (orderContentView != null && expandedFlag) {

            expandedFlag = false;

            orderContentView.clearEdit();

            // The sheet state picked here decides the layout: a chosen crew that can still be
            // assigned shows the swipe pager, a chosen but fixed crew shows only its info, and no
            // crew collapses the sheet.
            if (orderContentView.hasSelectedCrew()) {

                if (orderContentView.isCrewAssignable()) {
                    orderContentView.setAnimatingContainerState(
                            SheetState.SELECTION);
                    orderContentView.showCrewSwipePager();
                } else {
                    orderContentView.setAnimatingContainerState(
                            SheetState.STATUS);
                    orderContentView.showCrewInfoOnly();
                }
            } else {
                orderContentView.setAnimatingContainerState(
                        SheetState.COLLAPSED);
                orderContentView.updateInfoVisibility();
            }

            orderContentView.resetItemHeightValue();
            orderContentView.refresh();

            int targetH = calculateItemHeight();

            // A zero or negative computed height leaves the sheet at its current height instead of
            // collapsing it.
            if (targetH > 0) {
                ViewAnimUtils.setHeight(
                        bottomSheetLayout,
                        targetH);
            }

            AnimatedBlockView animationParams = buildAnimationParams(null);

            if (animationParams.alphaAnimatedView != null) {
                animationParams.alphaAnimatedView.animate()
                        .alpha(1f)
                        .setDuration(150)
                        .start();
            }

            // If the acceleration or cancel panel was still open, its container is put back to the
            // height saved in pendingCount by onDragCollapse, the order content is shown again,
            // and both panels are hidden.
            if (accelerationView.getDisplayState() ==
                    OrderAccelerationsView.DisplayState.VISIBLE
                    || cancelView.getDisplayState() ==
                    OrderAccelerationsView.DisplayState.VISIBLE) {

                ViewAnimUtils.setHeight(bottomContainer2, pendingCount);
                bottomContainer2.setVisibility(View.VISIBLE);

                orderContentView.setVisibility(View.VISIBLE);

                showInContainer(bottomSheetLayout, orderContentView);

                accelerationView.setDisplayState(
                        OrderAccelerationsView.DisplayState.HIDDEN);

                cancelView.setDisplayState(
                        OrderAccelerationsView.DisplayState.HIDDEN);
            }

            crewListView.setConfirmVisible(hasSelectedCrew());

            isAnimating = false;

            placeholderView.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(this::hideCrewInfoView)
                    .start();

            footerButton.setVisibility(View.GONE);
            crewInfoView.hideFlap();
            tabLayout.setVisibility(View.GONE);

            // A hidden top container is brought back at the height of the default corner radius,
            // not at its content height.
            if (topContainer.getVisibility() == View.GONE) {

                int radius = (int)getResources()
                        .getDimension(
                                R.dimen.main_screen_default_corner_radius);

                ViewAnimUtils.setHeight(
                        topContainer,
                        radius);

                topContainer.setAlpha(1f);
                topContainer.setVisibility(View.VISIBLE);
            }

            if (bottomContainer2.getVisibility() == View.GONE) {
                showContainersWithAnimation();
            }
        }

        // This check runs whether or not the expand wrap-up above ran, so a draft with a selected
        // crew always ends with the confirm button shown.
        if (crewListView != null) {
            UncreatedOrder draft =
                    OrderProvider.getInstance().getUncreatedOrder();
            if (draft != null && draft.getSelectedCrew() != null) {
                crewListView.refresh();
                crewListView.setConfirmVisible(true);
            }
        }

        // Auto-centring is switched off after every expand finish, including calls that skipped
        // the wrap-up.
        autoCenterMap = false;
    }

    public void closeOrderPanel() {
        collapseBottomBlock(buildAnimationParams(null), this::hideBottomContainer);
    }

    public void onOrderClosed() {
        // The pending order callback is completed and the session restored before the activity may
        // finish.
        completePendingOrderCallback();
        InitialDataLoader.getInstance().restoreSession();

        // Each flow state ends the screen differently. A restored order also clears the selected
        // crew, turns off and refreshes the crew type cache when buses are selected, and reopens
        // the main screen before finishing. Any other state leaves the activity open.
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);

            if (CrewTypesCache.getInstance().isBusesSelected()) {
                CrewTypesCache.getInstance().setCacheEnabled(false);
                CrewTypesCache.getInstance().updateSelection();
            }

            MainActivity.startMainActivity(this);
            finish();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        // The assignment flag is cleared after the flow branch, even when finish was already
        // called.
        crewAssignmentHandled = false;
    }

    public void adjustSoftInput() {
        Window window = getWindow();
        if (window != null) {
            // The keyboard is kept hidden whenever this window gets focus.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
        }
    }

    public void submitPayment() {
        // Only the order owner may submit a payment change; other users return before any request
        // is cancelled.
        if (!isOrderOwner()) {
            return;
        }

        // Pending requests and subscriptions are cancelled first so an earlier result cannot land
        // after this submit.
        cancelPendingRequest();
        cancelPendingSubscription();

        // The detail view is marked as updating before the request so it shows progress until the
        // result or the error comes back.
        if (orderContentView != null) {
            orderContentView.setDetailEdit();
            orderContentView.setUpdateProgressVisible(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshDetailViews();
        }

        Disposable disposable = PaymentController.getInstance()
                .sendPaymentSums(false, false)
                .andThen(resolvePaymentSource())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::resetPreliminaryOrder,
                        error -> onOrderUpdateError(error)
                );

        // Every subscription is added to this shared container so all of them can be released
        // together.
        disposables7.add(disposable);
    }

    @Override
    public void setEditMode(boolean editing, Runnable doneAction,
                            boolean hasChanges, boolean autoSubmit) {
        footerButton.setVisibility(editing ? View.VISIBLE : View.GONE);

        if (doneAction != null) {
            footerButton.setOnClickListener(
                    v -> onDoneClick(doneAction, v)
            );
        } else {
            footerButton.setOnClickListener(null);
        }

        if (!editing) {
            if (mapView != null) {
                mapView.refresh();
            }

            // An exit from edit mode after the done button was pressed with auto-submit requested
            // goes straight to submitPayment, skipping both the revert branch and
            // confirmOrderEdit.
            if (autoSubmit && doneButtonClicked) {
                submitPayment();
            } else {
                // Only an exit with no changes and no done press reverts the edit views. Any
                // change, or a done press without auto-submit, goes to confirmOrderEdit instead.
                if (!hasChanges && !doneButtonClicked) {
                    if (orderContentView != null) {
                        // A suggested edit keeps its edit views and chat manager as they are; only
                        // the map and pin below still get the updated order copy.
                        if (!orderContentView.isSuggestedEdit()) {
                            OrderProvider.getInstance().resetChatManager();
                            orderContentView.refreshAllEditViews();
                            orderContentView.refreshDetailViews();
                            orderContentView.setOrderUpdatedNow(false);
                        }

                        if (mapView != null) {
                            // The map and pin each get their own copyUpdatedOrder result rather
                            // than sharing one object.
                            mapView.setUpdatedOrderWorkCopy(
                                    orderContentView.copyUpdatedOrder()
                            );
                            mapView.refresh();
                        }

                        if (pinView != null) {
                            pinView.setUpdatedOrderWorkCopy(
                                    orderContentView.copyUpdatedOrder()
                            );
                            pinView.refresh();
                        }
                    }
                } else {
                    onAccelerated();
                }
            }
        }

        // The done flag is cleared on every call, whatever branch ran, so a press is honoured by
        // exactly one edit-mode change and a later exit without a press takes the no-press path.
        doneButtonClicked = false;
    }

    public void onOrderFlowRequested() {
        Disposable disposable = OrderProvider.getInstance()
                .loadOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::removeCrewFromList,
                        error -> handleSelectionError(error)
                );

        disposables7.add(disposable);
    }

    public void onCrewListUpdated() {

    }

    public void expandPanel() {
        initialLoadDone = true;

        // When the sheet is already at status or maximized, availability is checked at once;
        // otherwise it is checked only after the status transition finishes.
        if (orderContentView.getAnimatingState() == SheetState.STATUS ||
                orderContentView.getAnimatingState() == SheetState.MAXIMIZED) {
            checkCrewAvailability();
        } else {
            animateStatusTransition(
                    buildAnimationParams(null),
                    this::checkCrewAvailability
            );
        }
    }

    @Override
    public void onCrewChosen() {
        // With no crew selection the crew state is reset instead of expanding.
        if (OrderProvider.getInstance().hasSelectedCrew()) {
            orderContentView.setCrewListPending();
            expandPanel();
        } else {
            removeCrewFromList();
        }
    }

    public void submitOrderRequest() {
        // Submitting is disabled before the chain starts so a second tap cannot start a parallel
        // order submission.
        disableSubmit();

        PaymentController paymentController = PaymentController.getInstance();
        // The payment title is read once here, before the chain runs.
        String paymentTitle = PaymentController.getInstance().getPaymentTitle(this);

        // The steps run strictly in order: payment, device info, preliminary cost, order creation,
        // then payment for the created order. A failure at any step skips the rest and reaches
        // onSubmitFailed.
        Disposable disposable = paymentController.createPaymentTransaction()
                .flatMap(transaction -> paymentFromTransactionFor(paymentTitle, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> preliminaryOrderSourceHandler(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> validatePreliminaryInfo((OrderPreliminaryInfo) info))
                .flatMap(info -> loadOrderOnIoFor((OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> handleOrderCreationFor(this, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> createOrderFor(this, paymentController, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> handleOrderStatusFor(this, (Boolean) result),
                        error -> handleCreateOrderError((Throwable) error)
                );

        disposables7.add(disposable);
    }

    @Override
    public void onPositiveAction() {
        AccelerationDialog.AccelerationState state = getAccelerationStatus();

        // Only the two named acceleration states act; any other state does nothing.
        if (state == AccelerationDialog.AccelerationState.ACCELERATION_USED) {
            onDragCollapse();
            trackAccelerateClick();
        } else if (state == AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED) {
            onCancelConfirmed();
        }
    }

    @Override
    public void onViewClosed(boolean accepted) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        if (order != null) {
            // An auction order that was accepted collapses the auction view; an auction order that
            // was not accepted expands it and maximizes the order panel; any other order closes
            // the sheet. With no active order nothing happens.
            if (order.isInAuctionMode() && accepted) {
                AnimatedBlockView params = buildAnimationParams(null);
                params.inAuction = true;
                params.crewAccepted = true;
                animateAuctionCollapse(
                        params,
                        () -> applyDisplayState(accepted)
                );
            } else if (order.isInAuctionMode()) {
                AnimatedBlockView params = buildAnimationParams(null);
                params.auctionOnly = true;
                animateAuctionExpand(
                        params,
                        this::maximizeOrderPanel
                );
            } else {
                closeAccelerationsAnimated(
                        buildAnimationParams(null),
                        () -> restoreOrderPanel(accepted)
                );
            }
        }
    }

    public void subscribeAuctionStream() {
        // The availability flag is set and any expand marked as not in progress before the auction
        // stream starts.
        availabilityPending = true;
        expandInProgress = false;

        Disposable disposable = OrderProvider.getInstance()
                .getAuctionStream()
                .subscribeOn(Schedulers.io())
                .delay(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> auctionResultHandler(this, (Boolean) result),
                        error -> handleAuctionError(error)
                );

        disposables7.add(disposable);
    }

    @Override
    public void onOrderConfirmRequested() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        Location currentPos = CityResolver.getInstance().getLastLocation();
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

        // Addresses and timezone are preserved before the session is restored and the pending
        // callback completed.
        OrderProvider.preserveAddresses();
        OrderProvider.preserveTimezone();

        InitialDataLoader.getInstance().restoreSession();

        completePendingOrderCallback();

        // An active order is placed again at the last known location. With no active order, the
        // cached draft takes the addresses of the draft read at the start of this method.
        if (activeOrder != null) {
            placeOrder(activeOrder, currentPos);
        } else if (uncreatedOrder != null) {
            UncreatedOrder cached = OrderProvider.getInstance().getUncreatedOrder();
            if (cached != null) {
                cached.setAddresses(uncreatedOrder.getAddresses());
                OrderProvider.getInstance().setUncreatedOrder(cached);
            }
        }

        // New and auto-search orders just finish here. A restored order also clears the crew and
        // cache selection and goes back to the main screen.
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)
                || orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);

            if (CrewTypesCache.getInstance().isBusesSelected()) {
                CrewTypesCache.getInstance().setCacheEnabled(false);
                CrewTypesCache.getInstance().updateSelection();
            }

            MainActivity.startMainActivity(this);
            finish();
        }
    }

    public TabLayout getIndicator() {
        return tabLayout;
    }

    public void createOrderAndPay() {
        // Marked pending and submit disabled before the chain, so availability checks and repeat
        // taps wait for this order.
        availabilityPending = true;
        disableSubmit();

        PaymentController paymentController = PaymentController.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();
        String paymentTitle = PaymentController.getInstance().getPaymentTitle(this);

        // This follows the same payment, device, preliminary, order and payment order as
        // submitOrderRequest, but its handlers are the create variants.
        Disposable disposable = paymentController.createPaymentTransaction()
                .flatMap(transaction -> requestTransactionOrder(paymentTitle, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> deviceInfoSingleHandler(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(info -> ensureNoOrderCost((OrderPreliminaryInfo) info))
                .flatMap(info -> preliminaryInfoRequest(orderProvider, (OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> forwardOrderCreationResponse(this, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> crewSelectionHandler(this, paymentController, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onOrderRequestDone((Boolean) result),
                        error -> handleAvailabilityCheckError((Throwable) error)
                );

        disposables7.add(disposable);
    }

    @Override
    public void onBeforeDriverRemoved() {
        // The auction subscription is disposed and the reference cleared, so a second call does
        // nothing.
        if (auctionDisposable != null) {
            auctionDisposable.dispose();
            auctionDisposable = null;
        }
    }

    private View waitingView;

    @Override
    public void onDismiss() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            // Chain: load the order text, check it for a document, load the document image, then
            // show the bitmap on the main thread. Errors from any step go to
            // onOrderDocumentError.
            Disposable disposable = OrderProvider.getInstance()
                    .loadOrderTextAsync(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .flatMap(text -> AgreementActivity.saveAgreement((String) text))
                    .flatMap(hasDocument -> AgreementActivity.loadPreview((java.io.File) hasDocument))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> handleBitmap(this, (Bitmap) bitmap),
                       error -> onAgreementError(error));
            // Kept in the shared disposables container so the request can be disposed together
            // with the others.
            disposables.add(disposable);
        }
    }

    public void onCrewSelectionConfirmed() {
        createOrderAndPay();
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        if (this.crewInfoView != null) {
            if (enabled) {
                this.crewInfoView.enableButtons();
            } else {
                this.crewInfoView.disableButtons();
            }
        }
    }

    @Override
    public void setPaymentButton(PaymentOptionsForEdit info, String currency) {
        if (footerButton != null) {
            CrewType crewType = OrderProvider.getInstance().getCrewTypeForOrder();
            if (info != null && PaymentController.getInstance().isNotPaymentBlocked() && needsEstimate(crewType)) {
                double totalSum = info.getTotalSum();
                double bonusSum = info.getBonusSum();
                boolean isFixedPrice = isEstimateFinal(crewType);
                // A tilde marks an approximate price and is shown only when the crew type's
                // estimate is not final and the total is positive. A fixed price, or a total of
                // zero, gets no prefix.
                String tildePrefix = !isFixedPrice && totalSum > 0 ? "~" : "";
                // A positive bonus sum takes precedence over the per-order discount; the discount
                // applies only when there is no bonus sum and useBonus() is set.
                if (bonusSum > 0) {
                    // Bonuses never push the shown price below zero; for example, total 300 with
                    // bonus 500 shows 0, while the original total keeps its tilde.
                    double discounted = Math.max(totalSum - bonusSum, 0);
                    String totalWithTilde = String.format("%1$s%2$s", tildePrefix, 
                        PaymentController.getInstance().formatTotal(totalSum));
                    showDiscountPrice(discounted, totalWithTilde, tildePrefix);
                } else if (info.useBonus()) {
                    double discountForOrder = info.getDiscount();
                    double discounted = Math.max(totalSum - discountForOrder, 0);
                    String totalWithTilde = String.format("%1$s%2$s", tildePrefix, 
                        PaymentController.getInstance().formatTotal(totalSum));
                    showDiscountPrice(discounted, totalWithTilde, tildePrefix);
                } else {
                    showPrice(info.getTotalSum(), currency, tildePrefix);
                }
            } else {
                // Without payment info, or with payment options disabled, or when the crew type
                // needs no estimate, the footer drops the struck-through price and shows only the
                // currency text.
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setText(currency);
            }
        }
    }

    @Override
    public void setCrewSelectionVisible(boolean visible) {
        isChatEnabled = visible;
    }

    public void requestCurrentPositionForGeocode() {
        if (mapView != null) mapView.setCanGeocodeFromCurrentPosition(true);
        requestLocationWithPermission(loc -> centerMapOnLocation(loc), true);
    }

    @Override
    public void setPanelState(boolean flag, boolean param) {
        isAnimating = flag;
        downSwipeAllowed = param;
        // The sheet intercepts touches while it is animating or while a downward swipe is allowed.
        bottomSheetLayout.setInterceptable(param || flag);
    }

    @Override
    public void onAuctionSoundPlayed() {
        // The vibration lasts 500 ms and only happens on devices that report a vibrator.
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(500);
    }

    public void requestCrewsUpdate() {
        if (mapView != null) mapView.setNeedToUpdateCrews(true);
    }

    @Override
    public void startSelectAddress(AddressFocus focus, UpdatedOrder updatedOrder, Runnable callback) {
        if (mapView != null) {
            // The current marker layer is saved so it can be restored after address selection in
            // ORDER_EDIT mode.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(updatedOrder);
            mapView.setMarkersDisplayingType(MapLayer.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(focus);
            mapView.refresh();
        }
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(updatedOrder);
            updatePinPoint(focus, updatedOrder);
            pinView.refresh();
        }
        // The sheet is hidden last, after the map and pin are set up for selection, and the
        // caller's callback runs through a deferred wrapper.
        animationHelper.slideOutAndHide(buildAnimationParams(null), createDeferredCallback(callback));
    }

    @Override
    public void onCardAuthConfirmed(String paymentId) {
        PaymentController controller = PaymentController.getInstance();
        if (!controller.getPaymentOptions().useCard()) return;
        // Card authorization needs card payment enabled, a non-empty payment id, an active order
        // and a non-empty session id; if any is missing the call returns quietly.
        if (paymentId == null || TextUtils.isEmpty(paymentId)) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) return;
        String sessionId = pendingCardPayment != null ? pendingCardPayment.getPaymentId() : null;
        if (sessionId == null || TextUtils.isEmpty(sessionId)) return;
        Disposable disposable = controller.loadPaymentSingle(sessionId, paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> handleCardPayment((CardPayment) payment),
                   error -> paymentErrorHandler(this, (Throwable) error));
        // Card authorization requests are held in their own container, separate from the general
        // disposables.
        cardSubscriptions.add(disposable);
    }

    @Override
    public void onMapTap(MotionEvent event) {
        // The same event object is reused: its action is switched to DOWN and then to UP so the
        // target receives one complete tap.
        event.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(event);
    }

    @Override
    public void onError(int errorRes) {
        showMessageView(rootLayout, errorRes, false);
    }

    @Override
    public void onWaitingClick() {
        LayoutAnimations.showInvoiceRequest(mainMenuView, auctionView.getBlackBackground(), 
            this::showCrewSelection, this::showCrewSearch);
    }

    @Override
    public void onAuthorizationPath(String path) {
        AddCardActivity.start(this, path);
    }

    @Override
    public void showError(String error) {
        showMessage(error);
    }

    /**
     * The partner's offer: the active order's agreement is downloaded, saved and its first page
     * drawn, as the orders history does.
     */
    @Override
    public void onOfferRequested() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            onError(R.string.download_agreement_error);
            return;
        }
        Disposable disposable = OrderProvider.getInstance().loadOrderTextAsync(order.getOrderId())
                .subscribeOn(Schedulers.io())
                .flatMap(url -> AgreementActivity.saveAgreement((String) url))
                .flatMap(file -> AgreementActivity.loadPreview((java.io.File) file))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> onAgreementDownloaded((Bitmap) bitmap),
                        error -> onAgreementError(error));
        disposables.add(disposable);
    }

    @Override
    public void onCancelConfirmed() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            Disposable disposable = CancelReasonsRepository.getInstance()
                    .loadFee(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(fee -> onTimeTick((Double) fee),
                       error -> handleOrderError((Throwable) error));
            disposables.add(disposable);
        }
    }

    @Override
    public void onCurrentLocationClicked() {
        if (availableCrewsView.getWorkMode() == MapChatView.ChatWorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MapLayer.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            availableCrewsView.setLocationButtonEnabled(false);
            requestLocationWithPermission(loc -> onChatLocationReceived(loc), true);
        }
    }

    @Override
    public void onStatusIdle() {
        BaseDialogFragment.showDialog(this.getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    @Override
    public void onMapLoaded() {
        isMapReady = true;
    }

    @Override
    public void onDismissRequested() {}

    @Override
    public void onPositionChanged(MapGeoPosition pos) {
        if (pos != null && pos.withCoordinates()) {
            Location loc = new Location("");
            loc.setLatitude(pos.getLatitude());
            loc.setLongitude(pos.getLongitude());
            OrderProvider.getInstance().setCorrectedLocation(loc);
            // The location and finish buttons are enabled only while gpayReady is false.
            if (availableCrewsView != null && !gpayReady) {
                availableCrewsView.enableLocationButton(loc);
                availableCrewsView.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void onDriverSelected(int driverId) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            // Any running auction request is disposed before a new one starts, so responses for an
            // earlier driver choice are not delivered.
            if (auctionDisposable != null) {
                auctionDisposable.dispose();
                auctionDisposable = null;
            }
            requestAuction(new AuctionRequestParam(order.getOrderId(), driverId));
        }
    }

    @Override
    public void resetPanel() {
        Window window = getWindow();
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCardAuthCancelled() {}

    @Override
    public void onCrewConfirmRequested(OrderStatusView.VoidCallback onConfirmed, OrderStatusView.ErrorCallback onError) {
        crewTitle = getOrderState();
        long orderId;
        if (OrderProvider.getInstance().getActiveOrder() != null) {
            orderId = OrderProvider.getInstance().getActiveOrder().getOrderId();
        } else {
            orderId = -1L;
        }
        // the order has no server id yet: drop the local draft and close the screen
        if (orderId < 0L && onConfirmed != null) {
            hideCrewInfoView();
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeChat();
            }
            OrderProvider.getInstance().clearTemplateOrder();
            RequirementsRepository.getInstance().clearCache();
            OrderProvider.getInstance().setSelectedCrew(null);
            OrderProvider.getInstance().setCorrectedLocation(null);
            OrderProvider.getInstance().resetCrewDialog();
            OrderProvider.getInstance().clearUpdatedOrder();
            OrderProvider.getInstance().setCrewUnavailable(false);
            OrderProvider.getInstance().clearAddressesBackup();
            OrderProvider.getInstance().clearGuid();
            OrderProvider.getInstance().setComment(null);
            PaymentController.getInstance().resetOptions();
            OrderProvider.getInstance().clearTrackInfo();
            clearBottomContainer();
            crewTitle = null;
            finish();
            return;
        }
        // The id is copied into a final local so the completion lambda below can capture it.
        long requestedOrderId = orderId;
        // Steps: fetch the order state, check it, cancel from that state, then clear the payment
        // as a side effect. The result is delivered on the main thread, and the completion
        // callback runs after a second switch to the io scheduler.
        Disposable disposable = OrderProvider.getInstance()
                .fetchOrderState(orderId)
                .filter(response -> hasOrderState((OrderForStateResponse) response))
                .flatMapCompletable(response -> orderParamsFor((OrderForStateResponse) response))
                .subscribeOn(Schedulers.io())
                .andThen(Completable.fromRunnable(PaymentController.getInstance()::resetPaymentState))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onOrderConfirmed(onConfirmed, requestedOrderId),
                   error -> handleCancelError(onError, (Throwable) error));
        disposables.add(disposable);
    }

    public void onAnimationsRestored() {
        applyWhiteMapBackground();
        animationHelper.slideInAndShow(buildAnimationParams(null),
            SelectCrewActivity.this::refreshOnResume);
    }

    @Override
    public void onBonusShown() {
        Disposable disposable = ClientInfoManager.getInstance()
                .observeClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientInfo -> refreshOrderContent(),
                   ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    @Override
    public void onRefillRequested() {
        FundsFillingActivity.startEdit(this, this::onBonusShown);
    }

    @Override
    public void onFamilyEditRequested() {
        FamilyActivity.launch(this, this::onFamilyClosed);
    }

    /** The codes open inside the payment list itself, as on the finish screen. */
    @Override
    public void onCodesOpened() {
    }

    @Override
    public void setTab(CrewSortMode sortType) {
        if (mapView != null) {
            mapView.setSelectedListTab(sortType);
            mapView.refresh();
        }
    }

    public void showAutoSearchState() {
        CrewsManager crewsManager = CrewsManager.getInstance();
        if (mapView != null) {
            // While the chat is shown or a suggestion is pending, the map is not switched; the
            // layer is only stored in markersDisplayingType to be applied later.
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                auctionView.isAuctionActionAvailable();
                mapView.setMarkersDisplayingType(MapLayer.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                // Bottom padding is sized from the crew count only when a bottom panel exists.
                if (isLayoutIdle()) mapView.setBottomPadding(getCrewCount());
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(AutoSearchStep.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // The timed update starts only when the sheet is not collapsed and no edit, acceleration
        // or cancel view is open. It also requires that no crews are available (or crews are
        // disabled) and that no auction action is available.
        if (orderContentView != null && orderContentView.getAnimatingState() != SheetState.COLLAPSED
                && !orderContentView.isHasDetailEdit() && !orderContentView.hasActiveEdit()
                && accelerationView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && cancelView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && (!crewsManager.isEnabled() || !crewsManager.hasCrews()) && !auctionView.isAuctionActionAvailable()) {
            startExpandAnimation();
        }
    }

    public void restoreOrderState() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // The field keeps the last known order, so a later call with no active order still places
        // the previously saved one.
        if (order != null) createdOrder = order;
        Location location = CityResolver.getInstance().getLocation();
        saveOrderId();
        AnalyticsManager.getInstance().trackCancelOrder();
        OrderProvider.preserveAddresses();
        OrderProvider.preserveTimezone();
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) orderAddresses = uncreatedOrder.getAddresses();
        PaymentController.getInstance().setCashPreferred(true);
        placeOrder(order != null ? order : createdOrder, location);
        subscribePreliminaryInfo();
        isAwaitingCrew = false;
    }

    public void onStopStub() {}

    public void showCrewSelectionState() {
        clearMapMarkers();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(RoadEventsManager.getInstance().isCacheValid());
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refresh();
            if (orderContentView.getAnimatingState() != SheetState.SELECTION) orderContentView.showCrewInfoAndClearEdit();
        }
    }

    @Override
    public void onSheetExpanded() {
        // expandedFlag is set by onSheetCollapsed, so this body runs once per collapse-then-expand
        // cycle rather than on every expand callback.
        if (expandedFlag) {
            boolean atBottomEdge = false;
            expandedFlag = false;
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
                int offset = calculateSheetOffset();
                ViewAnimUtils.setHeight(bottomSheetLayout, offset);
                if (OrderProvider.getInstance().canOpenOrderDetail() || !isOrderOwner()) {
                    // The detail view opens in edit mode only when the drag edge is BOTTOM.
                    atBottomEdge = animationHelper.getEdge() == BottomSheetDragAnimator.DragEdge.BOTTOM;
                    if (atBottomEdge) orderContentView.setDetailEdit();
                    orderContentView.setSpaceVisible(atBottomEdge);
                    logOrderEditOpened();
                } else {
                    orderContentView.showCrewPager();
                }
            }
            if (crewListView != null) crewListView.setConfirmVisible(false);
            if (accelerationView != null && accelerationView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                accelerationView.animate().alpha(1.0f).setDuration(150).start();
            } else if (cancelView != null && cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                cancelView.animate().alpha(1.0f).setDuration(150).start();
            }
            if (waitingView != null) waitingView.animate().alpha(1.0f).setDuration(150).start();
        }
        // Any expansion turns off automatic map centering, whether or not expandedFlag was set.
        autoCenterMap = false;
    }

    public void onRestartStub() {}

    public void cancelOrderAndExit() {
        clearMapMarkers();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) orderContentView.setOrderState(null);
        completePendingOrderCallback();
        PaymentController.getInstance().clearBonusParams();
        PushProvider.getInstance().clear();
        FinishOrderActivity.startReadyToProcess(this);
        finish();
    }

    @Override
    public boolean handleError(Throwable error) {
        return super.handleError(error);
    }

    public void showDepartureAddressState() {
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void onSheetCollapsed() {
        expandedFlag = true;
        applyWhiteMapBackground();
        hideCrewInfoView();
        cancelTimeoutTask();
        animationHelper.setContainer(bottomSheetLayout);
        orderContentView.saveCurrentEditView();
        orderContentView.hideDetailForCrews();
        // The drag edge is TOP when the sheet is taller than 75% of the screen, otherwise BOTTOM;
        // for example, on a 2000 px screen a sheet taller than 1500 px gets TOP.
        animationHelper.setEdge(bottomSheetLayout.getHeight() > (int)(ScreenUtils.getScreenHeight() * 0.75)
            ? BottomSheetDragAnimator.DragEdge.TOP
            : BottomSheetDragAnimator.DragEdge.BOTTOM);
    }

    public void completeOrderAndExit() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        Location pos = CityResolver.getInstance().getLocation();
        OrderProvider.preserveAddresses();
        OrderProvider.preserveTimezone();
        saveOrderId();
        InitialDataLoader.getInstance().restoreSession();
        placeOrder(order, pos);
        // In any other order mode the screen stays open here, but the pending callback and the
        // awaiting flag are still reset below.
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER) || orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            // The crew types cache is cleared only when it was active, and it is deactivated
            // first.
            if (CrewTypesCache.getInstance().isBusesSelected()) {
                CrewTypesCache.getInstance().setCacheEnabled(false);
                CrewTypesCache.getInstance().updateSelection();
            }
            MainActivity.startMainActivity(this);
            finish();
        }
        completePendingOrderCallback();
        isAwaitingCrew = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 421) {
                OrderContentView orderContentView = this.orderContentView;
                if (orderContentView != null) orderContentView.reloadPayments();
            }
        }
    }

    @Override
    public void onBackPressed() {
        OrderProvider provider = OrderProvider.getInstance();
        CreatedOrder order = provider.getActiveOrder();
        // While the drawer is locked, back presses are ignored entirely.
        if (!drawerLocked) {
            // Back closes the topmost layer first: main menu, then acceleration, cancel reasons,
            // map chat, chat, a non-detail edit, and the detail edit. Only then does it leave the
            // screen.
            if (mainMenuView.isAttachedToWindow()) {
                onAuctionClosed();
            } else if (accelerationView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeAcceleration();
            } else if (cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                onViewClosed(false);
            } else if (availableCrewsView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeMapChat();
            } else if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeChat();
            } else if (orderContentView.hasActiveEdit()) {
                doneButtonClicked = false;
                orderContentView.setDoneButtonClicked(false);
                orderContentView.finishCurrentEdit();
            } else if (orderContentView.isHasDetailEdit()) {
                if (order != null && order.getAssignedCrew() != null)
                    animateStatusTransition(buildAnimationParams(null), null);
                else
                    animateThen(null);
            } else if (order != null) {
                // With an active order, back is delegated to the superclass and the provider is
                // reset afterwards through the pending action. With no order, the addresses are
                // preserved and the screen closes.
                exitCallback = provider::resetAll;
                super.onBackPressed();
            } else {
                OrderProvider.preserveAddresses();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostType(MenuActivity.HostType.SELECT_CREW_ACTIVITY);
        determineOrderState();
        initMenu(R.layout.activity_select_crew);
        lastKnownCost = getSelectedCost();
        findViews();
        initAnimators();
        loadCrewList();
        subscribeToOrderUpdates();
        // Without a resolved order mode, only an empty state and a launch error are shown and none
        // of the other views are built.
        if (orderMode == null) {
            showPlaceholderOnly();
            showLaunchTypeError();
        } else {
            createAccelerationView();
            initChatView();
            createBottomView();
            createMainMenu();
            initCrewListView();
            initCancelView();
            setupOrdersButton();
            initMap();
            initFundsFillingViews(); // the auction's waiting panel, which setupOrderContent may show
            setupOrderContent();
            setupBottomPanel();
            setupBottomContainer();
            warnIfCurrentOrderActive();
            hidePinView();
            initCurrentLocationButton();
            initCallbackHandler();
            setupBackgroundTouch();
            setupDraggableTouch();
            setupOverlayTouch();
            initServices();
            subscribeToStateChanges();
            observeFlagUpdates();
            initAnimationHelper();
            updateOrdersBadge(OrderProvider.getInstance().getOrdersCount());
            attachKeyboardListener();
        }
    }
    private static boolean skipContainerAnimation;
    private boolean availableCrewsShown;
    private int statusViewHeight;
    private boolean finishingOrder;
    private boolean crewSelected;
    private boolean mapTouched;
    private CrewButtonsView crewButtonsView;

    /**
     * Releases everything the screen holds. Disposing the subscriptions first keeps late results
     * from reaching views that are released and nulled below. Each view field is null-checked
     * because creation may not have got that far.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        stopTimers();
        detachMainMenuTouch();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.release();
            this.orderContentView = null;
        }
        OrderStatusView crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.clearListener();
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
            chatView.clearDisposables();
            this.chatView = null;
        }
        if (availableCrewsView != null) {
            availableCrewsView = null;
        }
        AuctionDriversView auctionView = this.auctionView;
        if (auctionView != null) {
            auctionView.clear();
            this.auctionView = null;
        }
        createdOrder = null;
        // Frees the image cache for this context; the orders counter subscription is dropped last,
        // just before the base class tears down.
        com.bumptech.glide.Glide.get(this).clearMemory();
        cancelCrewSubscription();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        com.bumptech.glide.Glide.get(this).clearMemory();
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
        if (OrderProvider.getInstance().isNeedRefresh()) {
            recreate();
        }
        warnIfCurrentOrderActive();
        updateChatVisibility();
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
        stopMsgCountBlinking();
        if (isAuctionViewAttached()) {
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
        if (activityPaused) {
            loadPreliminaryInfo();
        }
        if (orderMode != null) {
            restoreOrderState();
            startOrdersRefresh();
            updateOrdersCounter();
        }
        activityPaused = false;
        scheduleCompletionCheck();
        refreshOnResume();
        if (isPriceRequestIdle()) {
            loadPreliminaryInfo();
        }
        // The changed-payment flag is cleared right after it is consumed, so payment methods
        // reload once per change and not on every resume.
        if (orderContentView != null && PaymentController.getInstance().isCardChanged()) {
            orderContentView.reloadPayments();
            PaymentController.getInstance().setCardChanged(false);
            updatePaymentInfo();
        }
        if (isAuctionViewAttached()) {
            auctionView.setActivityPaused(false);
        }
        // A chat push's request opens the chat once the screen it started is in the foreground
        // (resumed only after this method returns).
        if (PushProvider.getInstance().isChatRequested()) {
            getWindow().getDecorView().post(this::updateChatVisibility);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logScreenOpened();
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        MapViewBase mapView = this.mapView;
        if (mapView != null) {
            mapView.onPause();
            this.mapView.pauseUpdates();
        }
        super.onStop();
    }

    /**
     * Undoes the chat layout. The saved bottom layout params are put back, and the bottom
     * container is re-anchored to the root's bottom. In ConstraintSet, 3 is TOP and 4 is BOTTOM,
     * so its top constraint is cleared and its bottom is pinned with no margin.
     */
    @Override
    public void onDetach() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && !orderContentView.hasNoEdit()) {
            View view = waitingView;
            if (view != null) {
                // 0 is View.VISIBLE; the waiting view comes back only when the order can still be
                // edited.
                view.setVisibility(View.VISIBLE);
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
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }
        AnimatedBlockView animationParams = buildAnimationParams(null);
        ConstraintLayout rootLayout = this.rootLayout;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.clear(R.id.select_crew_activity_bottom_container, 3);
        constraintSet.connect(R.id.select_crew_activity_bottom_container, 4, R.id.select_crew_activity_root_view, 4, 0);
        constraintSet.applyTo(rootLayout);
        applyWhiteOrderBackground();
        expandBottomBlock(animationParams, () -> this.restoreDefaultLayout());
        // Map gestures and markers are turned back on only once a crew is assigned, because other
        // states set their own map mode.
        if (OrderProvider.getInstance().isOrderDriverAssigned()) {
            setMapInteractive(true);
            setMarkersVisible(true);
        }
    }

    public void enableSubmit() {
        footerButton.setEnabled(true);
    }

    public void onGeocodeStarted() {
        footerButton.setEnabled(false);
    }

    public void onOverlayCloseRequested() {
        closeMapChat();
    }

    public void disableSubmit() {
        footerButton.setEnabled(false);
    }

    @Override
    public void onChatOpen() {
        if (OrderProvider.getInstance().isOrderDriverAssigned()) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCrewInfo(OrderProvider.getInstance().getActiveOrder().getAssignedCrew());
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
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !this.orderContentView.isSuggestedPending()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isCacheValid();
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
        if (cancelView != null && cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE && !OrderProvider.getInstance().isOrderCanceled()) {
            hideCancelState();
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(AutoSearchStep.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refresh();
            }
        }
    }

    /**
     * Every event is passed on to the map container before it is inspected. A press marks the map
     * as touched and a release ends that state.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        bottomContainer.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mapTouched = true;
            if (availableCrewsView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                availableCrewsView.setFinishButtonEnabled(false);
            }
            Disposable timer = interactionResetTimer;
            // A running interaction reset timer is cancelled on each press, so it cannot fire
            // while the finger is still down.
            if (timer != null && !timer.isDisposed()) {
                interactionResetTimer.dispose();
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
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mapTouched = false;
            scheduleInteractionReset();
        }
    }

    public void onCrewDetailsRequested() {
        collapseBottomBlock(buildAnimationParams(null), () -> this.orderContentView.showCrewInfoOnly());
    }

    @Override
    public void setMainContainerDraggingState(boolean interceptable) {
        bottomSheetLayout.setInterceptable(interceptable);
    }

    /**
     * Runs the same teardown as completeOrder but keeps the order data. The main screen is
     * launched only when an existing order was restored; a new-order flow just finishes back to
     * its caller.
     */
    public void finishWithPendingOrders() {
        completePendingOrderCallback();
        InitialDataLoader.getInstance().restoreSession();
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER) && orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            if (app.tracking.CrewTypesCache.getInstance().isBusesSelected()) {
                app.tracking.CrewTypesCache.getInstance().setCacheEnabled(false);
                app.tracking.CrewTypesCache.getInstance().updateSelection();
            }
            MainActivity.startMainActivity(this);
        }
        finish();
    }

    @Override
    public void setUpdatedOrder(UpdatedOrder order) {
        OrderProvider provider = OrderProvider.getInstance();
        if (provider.isPreliminaryCostEnabled()) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.updateCostProgress(true);
            }
            // Shows cost progress first, then works out the cost off the main thread and delivers
            // the result or error on it. The subscription is kept so it is disposed with the
            // screen.
            Disposable disposable = provider.calculateUpdatedOrderCost(order).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> preliminaryInfoHandler(this, (OrderPreliminaryInfo) info),
                    error -> handleChatErrorOf(this, (Throwable) error));
            disposables.add(disposable);
        }
    }

    public void onBlockHideRequested() {
        collapseBottomBlock(buildAnimationParams(null), null);
    }

    @Override
    public void onRoadEventRequested(MotionEvent event) {
        if (RoadEventsManager.getInstance().isCacheValid()) {
            MapGeoPosition position = mapView.screenToGeoPosition(event.getX(), event.getY());
            AddressSelectListener dialog = new AddressSelectListener();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    protected void onOffline() {
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isAnyDialogVisible()) {
            showRetryDialog();
        }
        cancelPendingSubscription();
    }

    public void animateScale(View view, boolean visible) {
        ViewPropertyAnimator animator = view.animate();
        float scale;
        if (visible) {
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
        List list = OrderProvider.getInstance().getOrders();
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
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            if (app.tracking.CrewTypesCache.getInstance().isBusesSelected()) {
                app.tracking.CrewTypesCache.getInstance().setCacheEnabled(false);
                app.tracking.CrewTypesCache.getInstance().updateSelection();
            }
            if (size > 0) {
                CurrentOrdersActivity.launch(this, getListType());
            } else {
                MainActivity.startMainActivity(this);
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
        Location location = LocationProvider.getInstance().getLastLocation();
        completePendingOrderCallback();
        saveOrderId();
        cancelCrewSubscription();
        analytics.AnalyticsManager.getInstance().onOrderFinished();
        OrderProvider.getInstance().clearActiveOrder();
        OrderProvider.getInstance().clearOrderStorage();
        InitialDataLoader.getInstance().restoreSession();
        placeOrder(order, location);
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER) && orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            if (app.tracking.CrewTypesCache.getInstance().isBusesSelected()) {
                app.tracking.CrewTypesCache.getInstance().setCacheEnabled(false);
                app.tracking.CrewTypesCache.getInstance().updateSelection();
            }
            MainActivity.startMainActivity(this);
        }
        finish();
        // Reset after finish() so the flag is not left set if this instance keeps running.
        finishingOrder = false;
    }

    @Override
    protected void onOnline() {
        // The reload waits 2000 ms after connectivity returns, likely so the connection can
        // settle. The Handler posts on the looper of the calling thread.
        new Handler().postDelayed(() -> this.loadPreliminaryInfo(), 2000L);
        dismissErrorDialog();
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            this.chatView.onScreenResumed();
        }
    }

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
            if (cancelView != null && cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                CrewInfo info = OrderProvider.getInstance().getActiveOrder() != null ? OrderProvider.getInstance().getActiveOrder().getAssignedCrew() : null;
                float dimension = getResources().getDimension(R.dimen.order_content_approximate_view);
                // The cancel overlay has covered the bottom sheet, so with an assigned crew the
                // saved height is raised to the content's approximate size. It is raised only when
                // that size is more than 1.75 times the old one. For example, with bottomHeight
                // 400 and a dimension of 800, 800 > 700, so bottomHeight becomes 800.
                if (info != null && dimension > bottomHeight * 1.75F) {
                    bottomHeight = (int) dimension;
                }
                hideCancelState();
            }
            orderContentView.refreshCrewInfo();
            crewInfoView.showClientComingState(true);
        }
        if (mapView != null) {
            // Map padding is changed only when no layout animation is running; otherwise the map
            // would pad to a height that is still changing.
            if (isLayoutIdle()) {
                mapView.setBottomPadding(calculateBottomOffset());
            }
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isCacheValid();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onReset() {
        crewTitle = getOrderState();
        // Resets the order off the main thread and clears payment data along the way. It then
        // moves to the main thread and back to a background scheduler before the final callbacks
        // run. crewTitle is built before the reset starts.
        Disposable disposable = Completable.fromAction(OrderProvider.getInstance()::resetAll).subscribeOn(Schedulers.io()).andThen(Completable.fromRunnable(PaymentController.getInstance()::resetPaymentState)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(() -> this.resetAllCrewState(), error -> handleLoadErrorCallback(this, (Throwable) error));
        disposables.add(disposable);
    }

    public void onOverlayClosed() {
        if (crewInfoView != null) {
            OrderAccelerationsView.DisplayState displayState = cancelView.getDisplayState();
            OrderAccelerationsView.DisplayState visible = OrderAccelerationsView.DisplayState.VISIBLE;
            // The crew info block is shown again only when no other overlay (cancel reasons or
            // chat) is still visible and container animation is not skipped.
            if (displayState != visible && chatView.getDisplayState() != visible && !skipContainerAnimation) {
                showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewInfoView);
            }
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(AutoSearchStep.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refresh();
            }
        }
    }

    /**
     * A settings flag decides whether crew state changes are animated or applied at once.
     */
    public void applyCrewState(OrderState state) {
        if (CrewsManager.getInstance().isCrewsTrackingEnabled()) {
            resetCrewStateAndRefresh(state);
        } else {
            applyState(state);
        }
    }

    public void openFinishOrder() {
        cancelCrewSubscription();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        completePendingOrderCallback();
        PaymentController.getInstance().resetState();
        // The finish screen is launched before this activity finishes, and pushes are cleared so
        // stale order notifications do not remain.
        FinishOrderActivity.start(this);
        PushProvider.getInstance().clear();
        finish();
    }

    public void onDriversCountSelected(int driversCount) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            // Any auction already running is disposed before a new one starts, so only the latest
            // driver count is in effect.
            Disposable disposable = auctionDisposable;
            if (disposable != null) {
                disposable.dispose();
                auctionDisposable = null;
            }
            AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), driversCount);
            hideBalanceProgress();
            startAuction(param);
        }
    }

    public void onGeocodeFinished() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        // The address is shown again only if the drag hid it; resetPinView runs once it is
        // visible.
        if (pinView.isAddressHidden()) {
            pinView.showAddress(() -> this.resetPinView());
        }
    }

    @Override
    public void onOrderCancelled() {
        // The reset runs at once unless the sheet is expanded or in selection, in which case it
        // waits for the animation to finish.
        if (orderContentView.getAnimatingState() != app.map.model.SheetState.EXPANDED && orderContentView.getAnimatingState() != app.map.model.SheetState.SELECTION) {
            resetToAutoSearch();
        } else {
            animateThen(() -> this.resetToAutoSearch());
        }
    }

    @Override
    public void onAttach() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void applyDepartureWithCrewsState() {
        // Clearing this flag makes the next selectAvailableCrew rebuild the crew list.
        availableCrewsShown = false;
        cancelCrewSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                OrderProvider.getInstance().setSelectedCrew(null);
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void setTabsVisible(boolean visible) {
        // Hidden tabs are INVISIBLE, so they keep their layout space.
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Acts only when no crew is available. The list is cleared and re-sorted by nearest only the
     * first time; later calls just refresh.
     */
    public void selectAvailableCrew() {
        if (!currentCrewState.equals(OrderState.CREW_UNAVAILABLE)) {
            return;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setOrderState(AutoSearchStep.SELECTING_AVAILABLE_CREW);
            this.orderContentView.showCrewPager();
            if (!availableCrewsShown) {
                availableCrewsShown = true;
                crewSelected = false;
                this.orderContentView.clearCrewList();
                this.orderContentView.setCurrentTabsState(app.map.model.CrewSortMode.NEAREST);
                app.crews.CrewsManager.getInstance().setCrewSelected(false);
                this.orderContentView.setListItemSelected(false);
                setTabsVisible(true);
                CrewButtonsView crewButtonsView = this.crewButtonsView;
                if (crewButtonsView != null) {
                    showInContainer(findViewById(R.id.select_crew_activity_bottom_container), crewButtonsView);
                }
                List list = app.crews.CrewsManager.getInstance().getAvailableCrews();
                AnimationStep.Callback endListener = null;
                AnimatedBlockView animationParams;
                // The list animation is picked by data. An empty or null list shows the crews
                // block with no end action. A stored selection shows that crew. Otherwise the list
                // opens.
                if (list != null && !list.isEmpty()) {
                    if (!app.crews.CrewsManager.getInstance().hasSelectedCrew()) {
                        expandOrderContent(buildAnimationParams(null), () -> this.showExpandedState());
                    } else {
                        animationParams = buildAnimationParams(null);
                        endListener = () -> this.showCollapsedState();
                        expandBottomBlock(animationParams, endListener);
                    }
                } else {
                    animationParams = buildAnimationParams(null);
                    expandBottomBlock(animationParams, endListener);
                }
            }
            this.orderContentView.refresh();
        }
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !this.orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = RoadEventsManager.getInstance().isCacheValid();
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

    class CrewsHolder {}
    private void onBottomExpandStarted() {
        bottomContainer.setVisibility(View.VISIBLE);
    }

    private void onBottomExpandFinished() {
        setupLayoutListeners();
    }

    /**
     * A failing call step is logged and the screen stays.
     */
    private void runGuarded(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            Logger2.getInstance().logException(e);
        }
    }

    /**
     * The driver is reached through a call request; when it fails, showPhoneError dials directly.
     */
    private void performDriverCall() {
        logDriverCallEvent();
        sendOrderCancel();
    }

    private void performDispatcherCall() {
        logCallEvent();
        VtmInfo vtmInfo = VtmSelector.getInstance().getSelectedVtmInGroup();
        PhoneUtils.dial(this, TaxiCompanyProvider.getInstance().getPhoneNumber(vtmInfo));
    }

    private void beginContainerTransition(ViewGroup container, View content) {
        android.transition.TransitionManager.beginDelayedTransition(container);
        showInContainer(container, content);
    }

    private void closeMapChat() {
        if (availableCrewsView != null) {
            availableCrewsView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }
        restoreDefaultLayout();
    }

    /**
     * Sizes the sheet for the state just set: the offset height when expanded or maximized, else
     * the item height of the order stage.
     */
    private void applyContainerLayout() {
        SheetState state = orderContentView.getAnimatingState();
        int height = state == SheetState.EXPANDED || state == SheetState.MAXIMIZED
                ? calculateSheetOffset() : calculateItemHeight();
        if (height > 0) {
            ViewAnimUtils.setHeight(bottomSheetLayout, height);
        }
        orderContentView.updateInfoVisibility();
        isAnimating = false;
        setupLayoutListeners();
    }

    private boolean isChatViewAttached() {
        // The chat still stands in the crew card's place while it is no longer shown; an open one
        // (VISIBLE, by its button or a push) stays until it is closed.
        ChatView view = this.chatView;
        return view != null && view.isAttachedToWindow()
                && view.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE;
    }

    private void updatePaymentInfo() {
        if (orderContentView != null) {
            orderContentView.updatePaymentOptions();
        }
    }

    private void cancelPendingSubscription() {
        Disposable subscription = preliminaryInfoSubscription;
        if (subscription != null) {
            subscription.dispose();
            preliminaryInfoSubscription = null;
        }
    }

    /**
     * Network failures are worth retrying; anything else is not.
     */
    private boolean isFatalError(Throwable throwable) {
        return !(throwable instanceof java.io.IOException);
    }

    private void closeAcceleration() {
        closeAccelerationsAnimated(buildAnimationParams(null), () -> accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN));
    }

    private boolean isAnyDialogVisible() {
        return getSupportFragmentManager().findFragmentByTag(dialogTag) != null;
    }

    private void closeChat() {
        closeChatAnimated(buildAnimationParams(null), null);
    }

    private void updateOrdersCounter() {
        updateOrdersBadge(OrderProvider.getInstance().getOrdersCount());
    }

    private void shareOrderText(String text) {
        logShareTrip();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, null));
        restoreShareTrip();
    }

    private void onShareTripFailed(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        restoreShareTrip();
    }

    private void initCrewListView() {
        crewButtonsView = crewListView;
    }

    private void stopTimers() {
        disposeTimer();
        disposePolling();
        cancelTimeoutTask();
        cancelPendingCheck();
        disposables7.clear();
        compositeDisposable.clear();
        cardSubscriptions.clear();
    }

    @Override
    public void runAfterTransition(Runnable callback) {
        runAfterLayout(callback::run);
    }

    @Override
    public void setDragEnabled(boolean enabled) {
        setMainContainerDraggingState(enabled);
    }

    @Override
    public void showTrackList() {
        showRoute();
    }

    @Override
    public void showCrewGroupButtons() {
        footerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCrewSelected() {
        if (crewListView != null) {
            crewListView.setConfirmVisible(true);
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onCitySelected(CityInfo city) {
        loadPreliminaryInfo();
    }

    @Override
    public void onOrderDataChanged() {
        setUpdatedOrder(OrderProvider.getInstance().getUpdatedOrder());
    }

    @Override
    public void onAddressesShown() {
        onMapRefresh();
    }

    @Override
    public boolean isOrderActive() {
        return OrderProvider.getInstance().hasActiveOrder();
    }

    @Override
    public void onEntityRefillRequested() {
        FundsFillingActivity.startCreated(this, this::onBonusShown);
    }

    /**
     * Accept with no acceleration picked closes the panel.
     */
    @Override
    public void onAcceptRequested() {
        closeAcceleration();
    }

    /** Reading back through a page of history opens the chat full screen. */
    @Override
    public void onNeedMoreHistory() {
        if (orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            maximizeChat();
        }
    }

    @Override
    public void onRefreshRequested() {
        loadPreliminaryInfo();
    }

    /**
     * Newly shown messages update the unread counter and the chat icon.
     */
    @Override
    public void onMessagesShown() {
        setMapInteractive(false);
        setMarkersVisible(false);
    }

    @Override
    public void onTopBarClicked() {
        closeMapChat();
    }

    @Override
    public void onDriverRemoved() {
        updateOrderPanelState();
    }

    @Override
    public void onDriverAccepted(int crewId) {
        onDriversCountSelected(crewId);
    }

    private boolean contentVisible;
    private CardPayment pendingCardPayment;


    /**
     * The buttons' confirm: the order goes out with the crew picked.
     */
    @Override
    public void onOrderCancelRequested() {
        onCrewSelectionConfirmed();
    }

    @Override
    public void onDriverCall() {
        callDriver();
    }

    @Override
    public void onAccelerate() {
        onDragCollapse();
    }

    /**
     * The crew is at the place: the driver is told that the client is coming out.
     */
    @Override
    public void onCrewAtPlaceClick() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        Disposable disposable = OrderProvider.getInstance().notifyDriverAsync(order.getOrderId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> OrderProvider.getInstance().saveOrderNotice(), error -> logThrowable(error));
        disposables7.add(disposable);
    }

    /** Inside the car the button finishes the order (shown where the company lets clients finish orders). */
    @Override
    public void onClientInside() {
        Disposable disposable = OrderProvider.getInstance().confirmOrderAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateByOrderState, error -> logThrowable(error));
        disposables7.add(disposable);
    }

    @Override
    public void onClientComingShown() {
        onAuctionSoundPlayed();
    }


}
