/*
 * Shows the live status of a bundle of special-transport orders over a map, with a pager of the
 * bundle's orders in the top container, a draggable middle panel with bundle details or
 * requirements, and action buttons in the bottom container. loadBundle starts a reactive chain
 * that reloads the orders, the bundle and the order list, and each emission refreshes the screen
 * through refreshOnStateChange and refreshBundleView. The displayMode field (STATE, ATTRS or NONE)
 * is shared by the touch handlers, the back handling and the panel transitions, which run as
 * queues built by panelLayoutHelper and played by transitionScheduler. When the bundle is
 * canceled, finished or gone, a dialog or the cancel flow calls resetBundleState, which clears the
 * shared service state and uses subscribeOrders to reload and return to MainActivity. Timers and
 * streams go into disposables, which is cleared on destroy and once the bundle ends.
 */
package ru.zenrenix.taxophone.view.activities;

import dialogs.ConfirmDialog;

import analytics.AnalyticsManager;

import sequencing.AnimationSequencer;

import auth.AuthManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.injectors.BundleCrewInfoView;
import app.injectors.BundleInfoView;
import drag.DragListener;
import ru.zenrenix.taxophone.view.view.select_crew.SingleLineViewPlaceholder;

import city.CityResolver;

import com.bumptech.glide.Glide;

import company.TaxiCompanyProvider;

import app.tracking.CrewTypesCache;

import app.format.PhoneUtils;
import app.format.ScreenUtils;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import app.logging.Logger2;

import app.map.marker.MapViewFactory;

import app.map.model.MapMarkerDescriptor;
import app.map.model.OrderStep;

import app.order.OrderProvider;


import push.PushProvider;

import ui.special_transport.RequirementsListView;

import dialogs.AddressSelectListener;
import dialogs.RoadEventDialog;

import app.crew.RoadEventsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.JaldaToPlaceholderView;

import screens.ScreenIds;

import app.transport.special.JaldaToService;

import payment.PaymentFlow;

import ordertime.TimeProvider;

import dragparams.RouteTransportStore;

import tellato.VtmSelector;

public class BundlesStatusActivity extends OrdersCounterActivity
        implements MapViewTouchableLayer.TouchListener, MapViewBase.MapViewListener,
                   BundleCrewInfoView.OrderSelectionListener, JaldaToBottomView.BottomViewListener,
                   BundleInfoView.Listener, AddressSelectListener.Listener,
                   RequirementsListView.RequestListener, DragListener {

    /**
     * Fragment tag for the road event details dialog opened from a map marker click.
     */
    private static final String ROAD_EVENT_VIEW_DIALOG_TAG = "ROAD_EVENT_VIEW_DIALOG_TAG";

    private MapViewBase mapView;
    private JaldaToBottomView bottomView;
    private BundleInfoView bundleOrdersView;
    private BundleCrewInfoView orderHeaderView;
    private JaldaToPlaceholderView bottomStateView;
    private SingleLineViewPlaceholder topStateView;
    private ViewGroup rootContainer;

    private View dimBackground;
    private ViewGroup bottomContainer;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout topContainer;
    private InterceptableFrameLayout middleContainer;

    private View ordersButton;
    private TextView ordersCountView;

    /**
     * Set by onMiddleOpening and consumed by onMiddleShown or onMiddleHidden, so only one of those
     * finishing callbacks acts for each opening.
     */
    private boolean middlePanelPending;
    /**
     * Set when a push switches to another bundle; the next refreshOnStateChange then rebuilds the
     * order views through restoreOrderView instead of ensureViewsAttached.
     */
    private boolean pendingBundleSwitch;
    /**
     * Set when the bundle ends while the activity is not in the foreground; onResume shows the
     * finished dialog and clears it.
     */
    private boolean pendingFinishDialog;
    /**
     * Set on ACTION_DOWN or ACTION_UP over the draggable container and required for MOVE events to
     * drive the drag; the panel callbacks clear it.
     */
    private boolean touchStarted;

    /**
     * Order id taken from a push, with 0 meaning none; restoreOrderView selects that order and
     * sets this back to 0.
     */
    private long pendingOrderId;

    private ComplexAnimatorController panelLayoutHelper;
    private AnimationSequencer transitionScheduler;

    /**
     * STATE and NONE let touches drive the drag gesture; ATTRS blocks them and makes back return
     * to STATE.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    private DragAnimator slideAnimator;

    /**
     * Subscription of subscribeOrders; it is disposed in its own result and error handlers and
     * again in onDestroy.
     */
    private Disposable ordersSubscription;
    /**
     * Current loadBundle stream, disposed before a bundle switch or after a successful cancel so
     * that only one load runs.
     */
    private Disposable bundleLoadSubscription;
    private Disposable locationSubscription;
    /**
     * Five-second timer started when a map touch ends; a new ACTION_DOWN disposes it.
     */
    private Disposable userInactivityTimer;
    /**
     * bundleFinished and bundleCanceled make sure the finished and canceled dialogs are each shown
     * at most once per bundle.
     */
    private boolean bundleFinished;
    private boolean bundleCanceled;

    /**
     * The detector reports a direction through swipeDirection; both touch handlers feed it events
     * until a direction is known.
     */
    private PaymentFlow swipeDetector;
    private PaymentFlow.Direction swipeDirection;
    private RequirementsListView statusView;
    private MapViewTouchableLayer mapTouchLayer;

    /**
     * Holds the timers, the cancel and call requests and the bundle load; clearing it when the
     * bundle ends stops further refreshes.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public static void launch(Context context) {
        final Intent intent = new Intent(context, BundlesStatusActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs when an existing instance receives a new intent, so push data for another order or
     * bundle is applied to the shown screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!canUseJaldaTo()) {
            showNotAvailableDialog();
            return;
        }
        handleNewIntentOrder();
    }

    private void hideDim() {
        dimBackground.setVisibility(View.GONE);
    }

    /**
     * End action of the dim fade-out in onMiddleHidden, so the view is removed from layout only
     * after it has reached alpha 0.
     */
    private void hideDimAfterAnimation() {
        dimBackground.setVisibility(View.GONE);
    }

    /**
     * Runs as the state step of the transition to ATTRS: the top header is removed, the bottom
     * view switches to its attributes layout and the status list is made fully opaque.
     */
    private void showAttributesPanel() {
        clearContainer(topContainer);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ATTRS);
        bottomView.updateState();
        statusView.setAlpha(1);
    }

    /**
     * Final step of onAttrsClick, putting the requirements list in the middle container after the
     * animations end.
     */
    private void showStatusPanel() {
        attachView(middleContainer, statusView);
    }

    /**
     * Closes the panels to NONE: the close queue hides the dim, the state link empties the middle
     * container, and onTransitionEnd then sets NONE and runs onComplete. Back from STATE passes
     * null; refreshBundleView passes refreshHeader so the header updates only after the panels
     * close.
     */
    private void runTransition(final PropertyAnimation.EndListener onComplete) {
        final Queue closeQueue = panelLayoutHelper.buildCloseAnimation(false, this::hideDim);
        Queue stateQueue = panelLayoutHelper.buildStateLink(
            DisplayMode.NONE,
            null,
            this::hideMiddlePanel);
        transitionScheduler.play(
            stateQueue,
            closeQueue,
            () -> onTransitionEnd(onComplete));
    }

    private void hideMiddlePanel() {
        clearContainer(middleContainer);
    }

    private void onTransitionEnd(final PropertyAnimation.EndListener onComplete) {
        displayMode = DisplayMode.NONE;

        if (onComplete != null) {
            onComplete.onEnd();
        }
    }

    /**
     * The controller is attached at once and again after the first global layout, when the
     * containers have their measured sizes; the listener removes itself so this second attach
     * happens once. The listener reads panelLayoutHelper only when it fires, after the assignment
     * below.
     */
    private void initLayoutHelpers() {
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                panelLayoutHelper.attachTo(rootContainer);
            }
        });
        panelLayoutHelper = new ComplexAnimatorController();
        panelLayoutHelper.attachTo(rootContainer);
        transitionScheduler = new AnimationSequencer();
        slideAnimator = new DragAnimator();
    }

    /**
     * Tapping the dim behaves like back, but only while the dim is visible.
     */
    private void onDimClick(final View v) {
        if (dimBackground.getVisibility() == View.VISIBLE) {
            handleBack();
        }
    }

    /**
     * Disposes all streams, detaches and releases the map, drops the view references and resets
     * the end-of-bundle flags so a new instance starts clean; Glide's memory cache is also
     * cleared.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        if (ordersSubscription != null) {
            ordersSubscription.dispose();
        }
        if (mapView != null) {
            mapView.release();
            mapView.setListener(null);
        }
        mapView = null;
        bottomView = null;
        bundleOrdersView = null;
        orderHeaderView = null;
        bundleCanceled = false;
        bundleFinished = false;
        Glide.get(this).clearMemory();

        super.onDestroy();
    }

    /**
     * Stops map updates and hides the map, drops the location stream and the connectivity
     * receiver; onResume restarts each of them.
     */
    @Override
    protected void onPause() {
        pauseMapUpdates();
        hideMap();
        cancelLocationSubscription();
        unregisterConnectivityReceiver();

        super.onPause();
    }

    private void pauseMapUpdates() {
        if (mapView != null) {
            mapView.pauseUpdates();
            mapView.pauseUpdates();
        }
    }

    /**
     * Nulls the field so that subscribeLocation, which only subscribes when it is null, can create
     * a new stream.
     */
    private void cancelLocationSubscription() {
        if (locationSubscription != null) {
            locationSubscription.dispose();
            locationSubscription = null;
        }
    }

    /**
     * Reverses onPause: the counter is refreshed, the location stream restarted and the map shown
     * after a delay; a finished dialog deferred while in the background is shown now.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerConnectivityReceiver();
        updateOrdersCounter();
        subscribeLocation();
        startMapRefresh();
        logScreenOpen();

        if (pendingFinishDialog) {
            pendingFinishDialog = false;
            showBundleFinishedDialog();
        }
    }

    /**
     * Shows the map one second (1000 ms) after resume on the main thread; errors are only logged.
     * The timer is kept in disposables so destroy cancels it.
     */
    private void startMapRefresh() {
        final Completable timer = Completable.timer(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
        final Logger2 logger = Logger2.getInstance();
        final Disposable d = timer.subscribe(this::showMap, logger::logException);
        disposables.add(d);
    }

    private void logScreenOpen() {
        AnalyticsManager.getInstance().logScreen(this, ScreenIds.SPECIAL_TRANSPORT_STATUS, getClass(), new Bundle());
    }

    @Override
    protected void onOnline() {
        if (!isNetworkReady()) {
            dismissErrorDialog();
        }
    }

    @Override
    protected void onOffline() {
        if (isNetworkReady()) {
            showPaymentFailureDialog();
        }
    }
    
    /**
     * Bound to the yes button of the confirmation in onCancelRequested. The submit task runs on
     * the io scheduler, its completion becomes TRUE, and the bundle is then reloaded by id; the
     * reloaded list goes to onBundleCanceled and any error to showCancelError.
     */
    public void confirmCancelBundle() {
        final JaldaToService api = JaldaToService.getInstance();
        final Disposable s = api.createSubmitTask().toSingleDefault(Boolean.TRUE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter(res -> isTrue((Boolean) res))
            .flatMap(res -> loadOrderBundleStream(api, (Boolean) res))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                res -> onBundleCanceled((List) res),
                e -> showCancelError((Throwable) e));
        disposables.add(s);
    }

    /**
     * The throwable is not inspected: every failure shows the same dialog, which only has an OK
     * button.
     */
    private void showCancelError(final Throwable e) {
        new ConfirmDialog.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(true)
            .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
    }

    /**
     * A reloaded list that still holds orders counts as a failed cancel. On an empty list the
     * current order is marked aborted, the view refreshed, the bundle stream stopped and the
     * shared state reset. bundleCanceled is set first so updateBottomState does not show the
     * canceled dialog for this user-driven cancel.
     */
    private void onBundleCanceled(final List<JaldaToOrder> orders) {
        bundleCanceled = true;
        if (!orders.isEmpty()) {
            showCancelError(new IOException());
            return;
        }
        JaldaToOrder order = JaldaToService.getInstance().getTransportOrder();
        if (order != null) {
            order.setState("aborted");
        }
        refreshBundleView();
        if (bundleLoadSubscription != null) {
            bundleLoadSubscription.dispose();
            bundleLoadSubscription = null;
        }
        resetBundleState();
    }

    /**
     * With every order completed and a bundle that is null or not new, the bundle is simply closed
     * through resetBundleState; otherwise the user must confirm, and the yes button runs
     * confirmCancelBundle. An empty order list counts as all completed.
     */
    @Override
    public void onCancelRequested() {
        final OrderBundle bundle = JaldaToService.getInstance().getOrderBundle();
        if (areAllOrdersCompleted() && (bundle == null || !bundle.isNew())) {
            resetBundleState();
        } else {
            new ConfirmDialog.AlertDialogBuilder(this)
                .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                .setPositiveButton(R.string.app_yes, this::confirmCancelBundle)
                .setCancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
        }
    }

    /**
     * The mode is set before the animation so the touch handlers stop driving the drag at once.
     * The state link runs animateBottomIn and showAttributesPanel, and showStatusPanel runs after
     * both queues end.
     */
    @Override
    public void onAttrsClick() {
        setDisplayMode(DisplayMode.ATTRS);

        final Queue emptyQueue = panelLayoutHelper.createEmptyQueue();
        final Queue stateQueue = panelLayoutHelper.buildStateLink(
            DisplayMode.ATTRS,
            this::animateBottomIn,
            this::showAttributesPanel);
        transitionScheduler.play(stateQueue, emptyQueue, this::showStatusPanel);
    }

    /**
     * When the service is unavailable only the dialog is shown and no view is bound, so every view
     * field stays null. bindViews must run before the setup steps that use the bound containers,
     * createStateViews before showBottomStates, and initLayoutHelpers after the containers exist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!canUseJaldaTo()) {
            showNotAvailableDialog();
            return;
        }
        setHostType(MenuActivity.HostType.SELECT_CREW_ACTIVITY);
        initMenu(R.layout.activity_special_transport_status);

        bindViews();
        setupMap();
        setupOrdersButton();
        loadBundle();
        createStatusView();
        setupDimClick();
        setupDraggableTouch();
        setupContainerTouch(topContainer);
        setupContainerTouch(middleContainer);
        createSwipeDetector();
        createStateViews();
        showBottomStates();
        initLayoutHelpers();
        VtmSelector.getInstance().markUserChoseCity();
    }

    /**
     * The button runs subscribeOrders, which reloads the data and leaves for MainActivity.
     */
    private void showNotAvailableDialog() {
        new ConfirmDialog.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.special_transport_not_available_dialog_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, this::subscribeOrders)
            .setCancelable(true)
            .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
    }

    /**
     * Placeholders shown in the top and bottom containers until data arrives and again after the
     * bundle ends.
     */
    private void createStateViews() {
        bottomStateView = new JaldaToPlaceholderView(this);
        topStateView = new SingleLineViewPlaceholder(this, null);
    }

    /**
     * The override only records the direction; onContainerTouch and onDraggableTouch read
     * swipeDirection to decide between dragging the panel and passing the event to a child.
     */
    private void createSwipeDetector() {
        swipeDetector = new PaymentFlow(this) {
            @Override
            public void onDirectionDetected(final PaymentFlow.Direction sd) {
                swipeDirection = sd;
            }
        };
    }

    /**
     * The requirements list is used in its status layout for the ATTRS panel, with this activity
     * receiving its requests.
     */
    private void createStatusView() {
        statusView = new RequirementsListView(this);
        statusView.setDisplayMode(RequirementAdapter.DisplayMode.STATUS);
        statusView.setListener(this);
    }

    /**
     * Top and middle containers are made interceptable so their touch listeners see the events and
     * can route them to the draggable container.
     */
    private void bindViews() {
        rootContainer = findViewById(R.id.all_container);

        topContainer = findViewById(R.id.top_container);
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.bottom_container);
        ordersCountView = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);

        mapTouchLayer = findViewById(R.id.map_touchable_layer);
        dimBackground = findViewById(R.id.transparent_black_background);
    }

    /**
     * The factory may return null, in which case no map is attached and the null checks on mapView
     * elsewhere skip map calls. Long press on the map is enabled only while the road events cache
     * is valid.
     */
    private void setupMap() {
        mapView = new MapViewFactory().create(this, this);
        if (mapView != null) {
            pushView(R.id.map_container, mapView);
        }
        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);
        mapTouchLayer.setLongPressable(RoadEventsManager.getInstance().isCacheValid());

        if (mapView != null) {
            mapView.setShouldUseCoordinatesCorrection(true);
        }
    }

    @Override
    public void onMapLoaded() {
    }

    private void subscribeOrders() {
        // The crew types resetBundleState cleared are loaded again first: the main screen's switch
        // and tariffs are built from them.
        ordersSubscription = CrewTypesCache.getInstance().loadCrewTypes().ignoreElement()
            .andThen(JaldaToService.getInstance().loadOrdersListAsync())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(res -> exitToMain(res), e -> onOrderLoadError(e));
    }

    /**
     * The loaded map is not used here; the subscription is disposed, stored push data cleared, and
     * the main screen started before this activity finishes.
     */
    private void exitToMain(final Map<OrderBundle, List<JaldaToOrder>> userState) {
        ordersSubscription.dispose();
        PushProvider.getInstance().clear();
        MainActivity.startMainActivity(this);
        finish();
    }

    private void onOrderLoadError(Throwable e) {
        ordersSubscription.dispose();
        Logger2.getInstance().logException(e);
    }

    /**
     * True when the service holds no current transport order; the loadBundle chain then skips the
     * time zone step for that emission.
     */
    private static boolean isOrderMissing(final JaldaToService api, final Map<OrderBundle, List<JaldaToOrder>> userState) {
        return api.getTransportOrder() == null;
    }

    /**
     * Reloads the bundle for the service's current bundle id, as a Maybe on the io scheduler; the
     * result does not depend on the flag passed in.
     */
    private static MaybeSource loadOrderBundleStream(final JaldaToService api, final Boolean ok) {
        return api.loadOrderBundleAsync(api.getOrderBundleIdValue())
            .toMaybe()
            .subscribeOn(Schedulers.io());
    }

    private static boolean isTrue(Boolean b) {
        return b;
    }

    /**
     * Loads the full order list as a Flowable on the io scheduler, whatever bundle details came
     * before.
     */
    private static Publisher loadOrderStream(final JaldaToService api, final List bundleDetails) {
        return api.loadOrdersListAsync()
            .toFlowable()
            .subscribeOn(Schedulers.io());
    }

    private void onOrdersUpdated(final Map<OrderBundle, List<JaldaToOrder>> bundleOrderRelation) {
        refreshOnStateChange();
    }

    /**
     * Despite the name, it loads the time zone; the map from the previous step only triggers the
     * call.
     */
    private static SingleSource provideCrewStream(final Map<OrderBundle, List<JaldaToOrder>> bundleOrderRelation) {
        return TimeProvider.getInstance()
            .loadTimeZone();
    }

    /**
     * Ignores null zones and emissions that arrive before the bundle view exists.
     */
    private void onTimeZoneChanged(final TaxophoneTimeZone timeZone) {
        if (timeZone != null && bundleOrdersView != null) {
            bundleOrdersView.updateViews();
        }
    }

    /**
     * Receives the road event types requested in subscribeLocation, marks road events for refresh
     * and redraws the map.
     */
    private void onCrewListUpdated(final List crewInfos) {
        RoadEventsManager.getInstance().setRefreshRequired(true);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    /**
     * The title is capped at the screen width divided by 2.75, so a 1080 px screen gives a maximum
     * of 392 px after the int cast.
     */
    private void setupOrdersButton() {
        final TextView text = findViewById(R.id.orders_title);
        text.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        text.setText(R.string.orders_button_title);
        findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersButtonClick);
    }

    private void setupContainerTouch(final ViewGroup container) {
        container.setOnTouchListener((v, event) -> onContainerTouch(container, v, event));
    }

    /**
     * Only acts in STATE or NONE. ACTION_DOWN goes to both the draggable container and the
     * container's first child; MOVE goes to the draggable container for a vertical swipe and to
     * the child otherwise; UP and CANCEL go to both and reset the direction. Returning false
     * leaves the event unconsumed.
     */
    private boolean onContainerTouch(final ViewGroup container, final View v, final MotionEvent e) {
        if (e != null && isDefaultDisplayMode()) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dispatchToDraggable(e);
                    dispatchToGroupChild(container, e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isSwipeVertical()) {
                        dispatchToDraggable(e);
                    } else {
                        dispatchToGroupChild(container, e);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    container.performClick();
                    dispatchToDraggable(e);
                    dispatchToGroupChild(container, e);
                    swipeDirection = PaymentFlow.Direction.NOT_DETECTED;
                    break;
            }

            // The detector keeps receiving events only until it reports a direction, so the
            // direction stays fixed for the rest of the gesture.
            if (swipeDirection == null || swipeDirection == PaymentFlow.Direction.NOT_DETECTED) {
                swipeDetector.onTouchEvent(e);
            }
        }

        return false;
    }

    private boolean isSwipeVertical() {
        return swipeDirection != null &&
               (swipeDirection == PaymentFlow.Direction.DOWN
                || swipeDirection == PaymentFlow.Direction.UP);
    }

    /**
     * Only the first child gets the event, as each container holds one panel view.
     */
    private void dispatchToGroupChild(final ViewGroup container, final MotionEvent e) {
        if (e != null && container.getChildCount() > 0) {
            final View child = container.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(e);
            }
        }
    }

    private void dispatchToDraggable(final MotionEvent e) {
        if (e != null) {
            draggableContainer.dispatchTouchEvent(e);
        }
    }

    private boolean isDefaultDisplayMode() {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    private void setupDraggableTouch() {
        draggableContainer.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
    }

    /**
     * DOWN and UP start a drag step with the current event; MOVE continues only after such a start
     * and only when swiping up, or swiping down while the middle container is taller than the
     * animator's collapse height. Returning true consumes the stream, so later MOVE and UP events
     * keep arriving here.
     */
    private boolean onDraggableTouch(final View v, final MotionEvent e) {
        if (e != null && isDefaultDisplayMode()) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    touchStarted = true;
                    slideAnimator.startDrag(buildGestureParams(e), this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchStarted &&
                        (swipeDirection == PaymentFlow.Direction.UP || (
                            swipeDirection == PaymentFlow.Direction.DOWN &&
                            middleContainer.getHeight() > slideAnimator.collapseHeight()
                        ))) {
                        slideAnimator.startDrag(buildGestureParams(e), this);
                    }
                    break;
            }

            if (swipeDirection == null || swipeDirection == PaymentFlow.Direction.NOT_DETECTED) {
                swipeDetector.onTouchEvent(e);
            }
        }

        return true;
    }

    /**
     * Packs the containers, dim view and event for each drag step; a new object is created for
     * every event.
     */
    private RouteTransportStore buildGestureParams(final MotionEvent e) {
        final RouteTransportStore params = RouteTransportStore.create();
        params.rootView = rootContainer;
        params.draggableContainer = draggableContainer;
        params.topContainer = topContainer;
        params.middleContainer = middleContainer;
        params.bottomContainer = bottomContainer;
        params.backgroundView = dimBackground;
        params.event = e;
        return params;
    }

    /**
     * Looks up the map container on each call and passes the event to it as a raw touch.
     */
    private void dispatchToMap(final MotionEvent motionEvent) {
        final View mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onMapTap(final MotionEvent event) {
        // replays the event to the map as a full tap
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMap(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchToMap(event);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * STATE closes the panels to NONE, ATTRS returns to STATE, and in NONE the default back runs
     * after resetSessionState is stored in the inherited exitCallback.
     */
    private void handleBack() {
        if (displayMode == DisplayMode.STATE) {
            runTransition(null);
        } else if (displayMode == DisplayMode.ATTRS) {
            onCloseRequested();
        } else {
            exitCallback = BundlesStatusActivity::resetSessionState;
            super.onBackPressed();
        }
    }
    
    private static void resetSessionState() {
        JaldaToService.getInstance().resetState();
        OrderProvider.getInstance().resetAll();
    }

    /**
     * The bottom view and its placeholder both start in ORDER layout so swapping between them does
     * not change the bottom panel's form.
     */
    private void createBottomView() {
        bottomView = new JaldaToBottomView(this);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomStateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.updateState();
    }

    /**
     * The header is filled with the current bundle's orders and its pager rebuilt before it is
     * first attached.
     */
    private void createHeaderView() {
        orderHeaderView = new BundleCrewInfoView(this);
        orderHeaderView.setListener(this);
        orderHeaderView.setOrders(JaldaToService.getInstance().getCurrentBundleItems());
        orderHeaderView.refreshPager();
    }

    private void createBundleOrdersView() {
        bundleOrdersView = new BundleInfoView(this);
        bundleOrdersView.setListener(this);
    }

    /**
     * Creates the three panel views lazily and attaches them only when the container's first child
     * is not already of that type. The header is not put back in ATTRS mode because that panel
     * keeps the top container empty.
     */
    private void ensureViewsAttached() {
        if (bottomView == null) {
            createBottomView();
            setupCallDriverClick();
        }
        if (bottomContainer != null && !(bottomContainer.getChildAt(0) instanceof JaldaToBottomView)) {
            attachView(R.id.bottom_container, bottomView);
        }
        if (orderHeaderView == null) {
            createHeaderView();
        }
        if (topContainer != null && displayMode != DisplayMode.ATTRS && !(topContainer.getChildAt(0) instanceof BundleCrewInfoView)) {
            attachView(R.id.top_container, orderHeaderView);
        }
        if (bundleOrdersView == null) {
            createBundleOrdersView();
        }
    }

    /**
     * Replaces the real panels with placeholders, at start and when the bundle ends or is
     * canceled.
     */
    private void showBottomStates() {
        attachView(bottomContainer, bottomStateView);
        attachView(topContainer, topStateView);
    }

    /**
     * An empty list counts as all canceled and null entries are skipped; for example a list of one
     * null and one canceled order gives true.
     */
    private boolean areAllOrdersCanceled() {
        final List<JaldaToOrder> orders = JaldaToService.getInstance().getCurrentBundleItems();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && !order.isOrderCanceled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as areAllOrdersCanceled with isOrderFinished: empty gives true, nulls are skipped.
     */
    private boolean areAllOrdersFinished() {
        final List<JaldaToOrder> orders = JaldaToService.getInstance().getCurrentBundleItems();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && !order.isOrderFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule with isOrderCompleted; onCancelRequested and the cancel button text depend on it.
     */
    private boolean areAllOrdersCompleted() {
        final List<JaldaToOrder> orders = JaldaToService.getInstance().getCurrentBundleItems();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && !order.isOrderCompleted()) {
                return false;
            }
        }
        return true;
    }

    private void enableDriverCall() {
        bottomView.setDriverCallEnableState(true);
    }

    /**
     * Clears the order lists and state in the service, the crew types cache, the order provider
     * and the selected city, and flags the service for reload; subscribeOrders then loads again
     * and leaves for the main screen.
     */
    private void resetBundleState() {
        JaldaToService.getInstance().clearLists();
        JaldaToService.getInstance().resetState();
        CrewTypesCache.getInstance().clear();
        JaldaToService.getInstance().setNeedsReload(true);
        OrderProvider.getInstance().resetAll();
        CityResolver.getInstance().reset();
        CityResolver.getInstance().setCity(null);
        subscribeOrders();
    }

    /**
     * Loads the orders, then the bundle for the current id, retrying IO failures; then the order
     * list, which refreshes the screen on the main thread. Emissions without a current transport
     * order stop there; the rest load the time zone on io and update the bundle view on the main
     * thread. Other errors are only logged.
     */
    private void loadBundle() {
        final JaldaToService api = JaldaToService.getInstance();
        final Flowable stream =
            api.loadOrdersAsync()
                .subscribeOn(Schedulers.io())
                .flatMap(res -> loadBundleStream(api, (List) res))
                .subscribeOn(Schedulers.io())
                .retryWhen(res -> withRetryTimeout((Flowable) res))
                .flatMap(res -> loadOrderStream(api, (List) res))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(res -> onOrdersUpdated((Map) res))
                .filter(res -> !isOrderMissing(api, (Map) res))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapSingle(res -> provideCrewStream((Map) res))
                .observeOn(AndroidSchedulers.mainThread());
        final Logger2 logger = Logger2.getInstance();
        bundleLoadSubscription = stream.subscribe(
            res -> onTimeZoneChanged((TaxophoneTimeZone) res),
            e -> logger.logException((Throwable) e));
        disposables.add(bundleLoadSubscription);
    }

    /**
     * Fetches the bundle for the service's current id; the orders passed in only trigger it.
     */
    private static Publisher loadBundleStream(final JaldaToService api, final List orderBundles) {
        return api.loadOrderBundleAsync(api.getOrderBundleIdValue()).toFlowable();
    }

    /**
     * Lost connections and failed requests are retried; other errors end the stream.
     */
    private static boolean isRecoverableError(final Throwable e) {
        return e instanceof IOException;
    }

    /**
     * Each IOException emits a timer item after 3000 ms, which makes retryWhen subscribe again;
     * any other throwable ends the stream with that error. For example two IO failures in a row
     * delay the load by about 6 seconds.
     */
    private Publisher withRetryTimeout(final Flowable f) {
        return f
            .flatMap(e -> isRecoverableError((Throwable) e)
                ? Flowable.timer(3000, TimeUnit.MILLISECONDS)
                : Flowable.error((Throwable) e));
    }

    /**
     * Regular orders and special-transport bundles are summed; 2 orders and 1 bundle give a
     * counter of 3.
     */
    private int getOrdersCount() {
        return OrderProvider.getInstance().getOrdersCount() +
               JaldaToService.getInstance().getBundlesCount();
    }

    /**
     * A zero count hides the button and clears the text; otherwise the button is shown with the
     * number.
     */
    private void updateOrdersCounter() {
        if (getOrdersCount() > 0) {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            if (ordersCountView != null) {
                updateCounterView(getOrdersCount(), ordersCountView);
            }
        } else {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.GONE);
            }
            if (ordersCountView != null) {
                ordersCountView.setText(null);
            }
        }
    }

    /**
     * If the service has no current order, the first order of the current bundle in the bundles
     * map becomes it. With a bundle present, the views are filled and the header updated; without
     * one, the bundle is treated as ended once: placeholders are shown, the finished dialog shown
     * or deferred, and all streams cleared.
     */
    private void refreshBundleView() {
        final JaldaToService api = JaldaToService.getInstance();
        JaldaToOrder currentOrder = api.getTransportOrder();
        if (currentOrder == null) {
            final OrderBundle currentBundle = api.getOrderBundle();
            final Map<OrderBundle, List<JaldaToOrder>> userState = api.getBundlesMap();
            if (userState != null && currentBundle != null) {
                final List<JaldaToOrder> bundleOrders = userState.get(currentBundle);
                if (bundleOrders != null && !bundleOrders.isEmpty()) {
                    currentOrder = bundleOrders.get(0);
                    api.setTransportOrder(currentOrder);
                }
            }
        }

        final OrderBundle bundle = api.getOrderBundle();
        if (bundle != null) {
            final List<JaldaToOrder> orders = api.getBundlesMap().get(bundle);
            boolean hasMultipleOrders = orders != null && orders.size() > 1;

            bundleOrdersView.setOrderBundles(api.getBundlesMap());
            bundleOrdersView.setCurrentBundle(api.getOrderBundle());
            bundleOrdersView.setJaldaToOrder(currentOrder);
            bundleOrdersView.updateViews();
            bottomView.updateState();
            if (mapView != null) {
                mapView.refresh();
            }

            // Checked before setOrders so the comparison is against the list the header still
            // shows; a changed list resets the drag animator.
            final boolean needsRefresh = orderHeaderView.hasOrdersChanged(api.getCurrentBundleItems());
            if (needsRefresh) {
                slideAnimator.reset();
            }
            orderHeaderView.setOrders(api.getCurrentBundleItems());

            // With no order the header shows the bundle in multi-line form without the page
            // indicator, and a NEW bundle gets the status text for a null state.
            if (currentOrder == null) {
                Logger2.getInstance().debug(getClass(), "currentOrder == null");
                orderHeaderView.setSingleLine(false);
                orderHeaderView.setIndicatorVisible(false);
                if (api.getOrderBundle().getState() == OrderBundle.State.NEW) {
                    orderHeaderView.setStatusText(JaldaToOrder.getStatusString(null));
                }
                updateBottomState();
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            } else {
                updateBottomState();
                final String state = currentOrder.getState();
                // An order without state returns here, so the header and the cancel button text
                // keep their previous values.
                if (TextUtils.isEmpty(state)) {
                    return;
                }
                Logger2.getInstance().debug(getClass(), state);
                orderHeaderView.setSingleLine(true);
                orderHeaderView.setIndicatorVisible(hasMultipleOrders);
                orderHeaderView.setStatusText(JaldaToOrder.getStatusString(state));
                // When the order list changed, the panels are first closed to NONE and the header
                // content is updated after the animation.
                if (!needsRefresh) {
                    orderHeaderView.updateContent();
                } else {
                    runTransition(this::refreshHeader);
                }
                // The button closes the bundle when every order is completed and cancels it
                // otherwise.
                bottomView.setCancelButtonText(areAllOrdersCompleted() ? R.string.special_transport_close_bundle : R.string.special_transport_cancel_bundle);
            }
        } else if (!bundleFinished) {
            bundleFinished = true;
            showBottomStates();
            if (isInForeground()) {
                showBundleFinishedDialog();
            } else {
                pendingFinishDialog = true;
            }
            disposables.clear();
        }
    }

    private void refreshHeader() {
        orderHeaderView.updateContent();
    }

    /**
     * The canceled check comes first: a non-new bundle whose orders are all canceled shows the
     * canceled dialog unless a cancel was already handled. Else, all finished with no cancel
     * request and no earlier finish shows the finished dialog or defers it. In either case
     * placeholders replace the panels and all streams are cleared; otherwise nothing changes.
     */
    private void updateBottomState() {
        final JaldaToService api = JaldaToService.getInstance();

        if (areAllOrdersCanceled() && !api.getOrderBundle().isNew() && !bundleCanceled) {
            showBottomStates();
            showBundleCanceledDialog();
        } else if (areAllOrdersFinished() && !api.getOrderBundle().isNew() && !bottomView.isCancelRequested() && !bundleFinished) {
            showBottomStates();
            if (isInForeground()) {
                showBundleFinishedDialog();
            } else {
                pendingFinishDialog = true;
            }
        } else {
            return;
        }
        disposables.clear();
    }

    /**
     * Not cancelable, so the only way out is OK, which resets the bundle state and leaves for the
     * main screen.
     */
    private void showBundleCanceledDialog() {
        bundleCanceled = true;

        new ConfirmDialog.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.special_transport_bundle_canceled)
            .setPositiveButton(android.R.string.ok, this::resetBundleState)
            .setCancelable(false)
            .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
    }

    /**
     * Also sets bundleFinished so refreshBundleView and updateBottomState do not show it twice.
     */
    private void showBundleFinishedDialog() {
        bundleFinished = true;

        new ConfirmDialog.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.special_transport_bundle_finished)
            .setPositiveButton(android.R.string.ok, this::resetBundleState)
            .setCancelable(false)
            .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
    }

    /**
     * State step of the ATTRS-to-STATE transition: the header returns to the top, the bottom view
     * goes back to ORDER layout and the top container wraps its content again.
     */
    private void showStateView() {
        attachView(topContainer, orderHeaderView);
        bundleOrdersView.setAlpha(1);
        orderHeaderView.setAlpha(1);
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.updateState();
        bundleOrdersView.updateViews();
        orderHeaderView.updateContent();
        ViewAnimUtils.setHeightWrapContent(topContainer);
    }

    /**
     * Leaves ATTRS for STATE; the bundle orders view is put in the middle container after the
     * animation.
     */
    @Override
    public void onCloseRequested() {
        setDisplayMode(DisplayMode.STATE);

        final Queue emptyQueue = panelLayoutHelper.createEmptyQueue();
        final Queue stateQueue = panelLayoutHelper.buildStateLink(
            DisplayMode.STATE,
            null,
            this::showStateView);

        transitionScheduler.play(stateQueue, emptyQueue, this::showBundleOrdersInMiddle);
    }

    /**
     * Only in STATE or NONE are the order views rebuilt or reattached, so the ATTRS panel is not
     * replaced; the bundle view is refreshed in every mode.
     */
    private void refreshOnStateChange() {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            if (pendingBundleSwitch) {
                pendingBundleSwitch = false;
                restoreOrderView();
            } else {
                ensureViewsAttached();
            }
        }
        refreshBundleView();
    }

    /**
     * Converts the long-press point to a map position and opens the road event creation dialog
     * there, but only while the road events cache is valid.
     */
    @Override
    public void onRoadEventRequested(final MotionEvent e) {
        if (RoadEventsManager.getInstance().isCacheValid()) {
            final MapGeoPosition position = mapView.screenToGeoPosition(e.getX(), e.getY());
            final AddressSelectListener dialog = new AddressSelectListener();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    /**
     * In STATE or NONE the event is passed to the map. ACTION_DOWN cancels the inactivity timer
     * and marks the user as interacting; ACTION_UP starts the five-second timer that clears that
     * mark.
     */
    @Override
    public void onMapTouch(final MotionEvent motionEvent) {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            final ViewGroup mapContainer = findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (userInactivityTimer != null && !userInactivityTimer.isDisposed()) {
                    userInactivityTimer.dispose();
                }
                mapView.setUserInteracted(true);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                startIdleTimer();
            }
        }
    }

    @Override
    public void onMapClick() {
    }

    @Override
    public void onPositionChanged(final MapGeoPosition mapGeoPosition) {
    }

    @Override
    public void onCityChanged(final CityInfo cityInfo) {
    }

    @Override
    public void onLocationReceived() {
    }

    public void refreshMenu() {
        // NOP
    }

    @Override
    public void onMarkerClick(final MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null) {
            // -105 is the marker type of road events
            if (markerDescriptor.getMarkerType().intValue() == -105 && RoadEventsManager.getInstance().isCacheValid()) {
                showRoadEvent(markerDescriptor);
            }
        }
    }

    /**
     * The marker's last-updated value is compared with road event ids, with -1 meaning no event. A
     * dialog is opened for each cached event whose id matches.
     */
    private void showRoadEvent(final MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null && markerDescriptor.getLastUpdated() != -1) {
            final List<RoadEvent> events = RoadEventsManager.getInstance().getCachedTypes();
            if (!events.isEmpty()) {
                for (RoadEvent event : events) {
                    if (event != null && event.getId() == markerDescriptor.getLastUpdated()) {
                        final RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), ROAD_EVENT_VIEW_DIALOG_TAG, this);
                    }
                }
            }
        }
    }

    private void showBundleOrdersInMiddle() {
        attachView(middleContainer, bundleOrdersView);
    }

    /**
     * Step of the ATTRS transition that sizes the bottom view to its new content.
     */
    private void animateBottomIn() {
        ViewAnimUtils.setHeightToContent(bottomView);
    }

    private void setDisplayMode(final DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    private void setupCallDriverClick() {
        if (bottomView != null) {
            bottomView.setCallDriverClickHandler(this::onCallDriverClick);
        }
    }

    private void setupDimClick() {
        dimBackground.setOnClickListener(this::onDimClick);
    }

    @Override
    public void onMiddleShown() {
        // middlePanelPending is set by onMiddleOpening, so these panel callbacks act once per swipe;
        // touchStarted is cleared either way to end the gesture.
        if (middlePanelPending) {
            middlePanelPending = false;

            // The middle container was emptied by onMiddleOpening, so the bundle orders view is
            // added back when it has no child.
            middleContainer.setVisibility(View.VISIBLE);
            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                pushView(middleContainer, bundleOrdersView);
            }
            slideAnimator.prepareShow(middleContainer);
            slideAnimator.setContainer(middleContainer);

            if (dimBackground.getVisibility() != View.VISIBLE) {
                dimBackground.setVisibility(View.VISIBLE);
            }

            if (slideAnimator.getContentView() != null && slideAnimator.getContentView().getAlpha() < 1) {
                slideAnimator.getContentView().setAlpha(1);
            }

            // Fades the dim in over 150 ms when it is not fully opaque yet.
            if (dimBackground.getAlpha() < 1) {
                dimBackground.animate()
                    .alpha(1)
                    .setDuration(150)
                    .start();
            }

            bundleOrdersView.updateViews();
            setDisplayMode(DisplayMode.STATE);
        }

        touchStarted = false;
    }

    /**
     * Counterpart of onMiddleShown: the middle panel is removed, the header restored in the top
     * container if missing, the dim faded out over 150 ms and hidden at the end, and the mode set
     * to NONE.
     */
    @Override
    public void onMiddleHidden() {
        if (middlePanelPending) {
            middlePanelPending = false;
            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();
            slideAnimator.prepareHide(middleContainer);
            slideAnimator.setContainer(middleContainer);

            if (topContainer.indexOfChild(orderHeaderView) == -1) {
                orderHeaderView.setVisibility(View.VISIBLE);
                orderHeaderView.setAlpha(1);
                pushView(topContainer, orderHeaderView);
            }

            if (slideAnimator.getContentView() != null && slideAnimator.getContentView().getAlpha() < 1) {
                slideAnimator.getContentView().setAlpha(1);
            }

            if (dimBackground.getAlpha() > 0) {
                dimBackground.animate()
                    .alpha(0)
                    .setDuration(150)
                    .withEndAction(this::hideDimAfterAnimation)
                    .start();
            }

            bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
            bottomView.updateState();
            bundleOrdersView.updateViews();

            setDisplayMode(DisplayMode.NONE);
        }

        touchStarted = false;
    }

    /**
     * Marks that a panel move is under way, shows the middle container and empties it, so the
     * finishing callback attaches fresh content.
     */
    @Override
    public void onMiddleOpening() {
        middlePanelPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        slideAnimator.setContainer(middleContainer);
        clearContainer(middleContainer);
    }

    public void showMessage(int messageId) {
        showSnackbar(rootContainer, getString(messageId), false);
    }

    private void showCallRequestSent() {
        showMessage(R.string.select_crew_activity_call_request_send);
    }

    /**
     * Sends the driver call request on the io scheduler; success shows a snackbar and failure
     * falls back to dialing in onCrewCallError.
     */
    private void requestCrewCall() {
        final Disposable s = JaldaToService.getInstance()
            .requestDriverCall()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::showCallRequestSent,
                this::onCrewCallError
            );
        disposables.add(s);
    }

    public void onSelectionChanged() {
    }

    public void onRequirementsUpdated() {
    }

    /**
     * Re-enables the call driver button ten seconds after a request.
     */
    private void startCallButtonDelay() {
        final Disposable d = Completable.timer(10, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::enableDriverCall);
        disposables.add(d);
    }

    private void onOrdersButtonClick(final View v) {
        CurrentOrdersActivity.launch(this, getListType());
        finish();
    }

    /**
     * A call request is preferred, then the driver's phone, then the company phone of the selected
     * VTM. When a request is possible the button is also disabled and re-enabled after ten
     * seconds.
     */
    private void onCallDriverClick(final View v) {
        if (DriverCallHelper.canRequestCall()) {
            requestCrewCall();
        } else if (DriverCallHelper.hasDriverPhone()) {
            PhoneUtils.dial(this, DriverCallHelper.getDriverPhone());
        } else if (DriverCallHelper.hasCompanyPhone()) {
            final VtmInfo vtm = VtmSelector.getInstance().getSelectedVtm();
            final String bradaDexPhone = TaxiCompanyProvider.getInstance().getVtmPhone(vtm);
            PhoneUtils.dial(this, bradaDexPhone);
        }
        if (DriverCallHelper.canRequestCall()) {
            bottomView.setDriverCallEnableState(false);
            startCallButtonDelay();
        }
    }

    /**
     * Static checks on the service's current transport order and its crew; every lookup returns
     * null or false when there is no order or crew.
     */
    public static abstract class DriverCallHelper {
        private static boolean canRequestCall() {
            return OrderProvider.getInstance().isCallDriverEnabled() && getCrewInfo() != null;
        }

        public static boolean hasCompanyPhone() {
            final VtmInfo vtm = VtmSelector.getInstance().getSelectedVtm();
            final String bradaDexPhone = TaxiCompanyProvider.getInstance().getVtmPhone(vtm);
            return !TextUtils.isEmpty(bradaDexPhone);
        }

        public static boolean hasDriverPhone() {
            return !TextUtils.isEmpty(getDriverPhone());
        }

        private static CrewInfo getCrewInfo() {
            final JaldaToOrder order = JaldaToService.getInstance().getTransportOrder();
            if (order == null) {
                return null;
            }
            return order.getCrewInfo();
        }

        private static String getDriverPhone() {
            final CrewInfo crewInfo = getCrewInfo();
            if (crewInfo == null) {
                return null;
            }
            return crewInfo.getDriverPhone();
        }
    }

    /**
     * On a failed request the driver's phone is dialed if known, else the selected VTM's phone,
     * and the button is enabled again; the error is logged either way.
     */
    private void onCrewCallError(final Throwable e) {
        final VtmInfo vtm = VtmSelector.getInstance().getSelectedVtm();

        if (!TextUtils.isEmpty(DriverCallHelper.getDriverPhone())) {
            PhoneUtils.dial(this, DriverCallHelper.getDriverPhone());
            enableDriverCall();
        } else if (!TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getVtmPhone(vtm))) {
            final String bradaDexPhone = TaxiCompanyProvider.getInstance().getVtmPhone(vtm);
            PhoneUtils.dial(this, bradaDexPhone);
            enableDriverCall();
        }

        Logger2.getInstance().logException(e);
    }

    /**
     * Makes the order with that id in the current bundle the service's current order and updates
     * the header status, map, bundle view and bottom view for it.
     */
    @Override
    public void onOrderSelected(final long orderId) {
        for (JaldaToOrder order : JaldaToService.getInstance().getCurrentBundleItems()) {
            if (order != null && order.getId() == orderId) {
                JaldaToService.getInstance().setTransportOrder(order);

                orderHeaderView.setSingleLine(true);
                orderHeaderView.setStatusText(JaldaToOrder.getStatusString(order.getState()));
                if (mapView != null) {
                    mapView.refresh();
                }
                if (bundleOrdersView != null) {
                    bundleOrdersView.setJaldaToOrder(order);
                    bundleOrdersView.updateViews();
                }
                if (bottomView != null) {
                    bottomView.updateState();
                }
            }
        }
    }

    /**
     * Used after a bundle switch: the bottom views go back to ORDER, the header gets the new
     * bundle's orders, and the current order becomes the push order if pendingOrderId is set and
     * found, otherwise the first order.
     */
    private void restoreOrderView() {
        final JaldaToService api = JaldaToService.getInstance();
        bottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomStateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        bottomView.updateState();
        orderHeaderView.setOrders(api.getCurrentBundleItems());

        orderHeaderView.refreshPager();

        final List<JaldaToOrder> orders = api.getBundlesMap().get(api.getOrderBundle());
        if (orders != null && !orders.isEmpty()) {
            if (pendingOrderId != 0) {
                for (JaldaToOrder order : orders) {
                    if (order != null && order.getId() == pendingOrderId) {
                        api.setTransportOrder(order);

                        orderHeaderView.setSingleLine(true);
                        orderHeaderView.setStatusText(JaldaToOrder.getStatusString(order.getState()));
                        orderHeaderView.selectOrder(pendingOrderId);

                        pendingOrderId = 0;
                        break;
                    }
                }
            } else {
                api.setTransportOrder(orders.get(0));
                orderHeaderView.setSingleLine(true);
                orderHeaderView.setStatusText(JaldaToOrder.getStatusString(orders.get(0).getState()));
            }
        }

        bundleOrdersView.setOrderBundles(api.getBundlesMap());
        bundleOrdersView.setCurrentBundle(api.getOrderBundle());
        bundleOrdersView.updateViews();
    }

    /**
     * Reads the order and bundle ids stored by the push provider; both must be present, and they
     * are cleared first so each push is applied once. For example "42" and "7" give order 42 in
     * bundle 7: if 7 is the current bundle, the header selects order 42 unless it is already
     * current; otherwise bundle 7 is looked up and loaded.
     */
    private void handleNewIntentOrder() {
        final PushProvider pushProvider = PushProvider.getInstance();
        final JaldaToService api = JaldaToService.getInstance();
        final String id = pushProvider.getOrderId();
        final String bundleId = pushProvider.getBundleId();

        if (bundleId != null && !bundleId.isEmpty() && id != null && !id.isEmpty()) {
            pushProvider.setOrderId(null);
            pushProvider.setBundleId(null);

            long orderId = -1;
            long bundleIdValue = -1;
            try {
                orderId = Long.parseLong(id);
                bundleIdValue = Long.parseLong(bundleId);
                pendingOrderId = orderId;
            } catch (NumberFormatException e) {
                Logger2.getInstance().logException(e);
            }
            // A parse failure leaves one value at -1, so the push is dropped.
            if (orderId == -1 || bundleIdValue == -1) {
                return;
            }

            if (api.getOrderBundleIdValue() != bundleIdValue) {
                final Map<OrderBundle, List<JaldaToOrder>> bundles = api.getBundlesMap();
                if (bundles == null || bundles.isEmpty()) {
                    return;
                }
                for (OrderBundle bundle : bundles.keySet()) {
                    if (bundle != null && bundle.getId() == bundleIdValue) {
                        // The old stream is stopped before the service is pointed at the new
                        // bundle, so its emissions cannot refresh the screen with the new bundle
                        // half set.
                        if (bundleLoadSubscription != null) {
                            bundleLoadSubscription.dispose();
                            bundleLoadSubscription = null;
                        }
                        pendingBundleSwitch = true;
                        api.setOrderBundleId(bundle.getId());
                        api.setOrderBundle(bundle);
                        loadBundle();
                        break;
                    }
                }
            } else {
                final JaldaToOrder order = api.getTransportOrder();
                if (order == null) {
                    return;
                }
                if (order.getId() != orderId) {
                    orderHeaderView.selectOrder(orderId);
                }
            }
        }
    }

    /**
     * After five seconds without a map touch, the map is told the user stopped interacting.
     */
    private void startIdleTimer() {
        userInactivityTimer = Completable.timer(5, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> mapView.setUserInteracted(false));
        disposables.add(userInactivityTimer);
    }

    @Override
    public void onRequest(final OrderStep orderStep) {
    }

    public void refreshLocation() {
        cancelLocationSubscription();
        subscribeLocation();
    }

    /**
     * Needs an auth token and a valid road events cache, and only subscribes when no stream is
     * active. It fetches the event types, then requests them, and passes the result to
     * onCrewListUpdated on the main thread.
     */
    private void subscribeLocation() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        final RoadEventsManager eventsManager = RoadEventsManager.getInstance();
        if (!eventsManager.isCacheValid()) {
            return;
        }
        if (locationSubscription == null) {
            final Flowable f = eventsManager.fetchEventTypes()
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .andThen(eventsManager.requestEventTypes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

            final Logger2 logger = Logger2.getInstance();
            locationSubscription = f.subscribe(res -> onCrewListUpdated((List) res),
                e -> logger.logException((Throwable) e));
        }
    }

    /**
     * STATE shows the bundle orders in the middle panel, ATTRS shows the attributes panel with the
     * requirements list, and NONE is the collapsed screen with the map.
     */
    @Keep
    public enum DisplayMode {
        STATE,
        ATTRS,
        NONE
    }
}
