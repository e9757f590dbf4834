package ru.zenrenix.taxophone.view.activities;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.drawerlayout.widget.DrawerLayout;

import city.CityResolver;

import app.crews.CrewsManager;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.AttributeErrorDialog;
import dialogs.CardAuthDialog;

import app.crew.RoadEventsManager;

import app.format.BearingCalculator;

import gestures.DragListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.logging.Logger2;

import app.map.model.MapLayer;
import model.OrderState;
import app.map.model.SheetState;

import notifier.StateNotifier;

import orderflow.OrderFlowState;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import push.PushProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderDialog;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryInfoValidator;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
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

/**
 * Drives the crew-selection screen for an order. It receives callbacks from its child views, the
 * map, dialogs and auction panels, and switches which panel sits in the bottom sheet as the order
 * moves from search to assignment to arrival.
 */
public class SelectCrewActivity extends OrdersCounterActivity
        implements CrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.OrderStatusListener,
        OrderAccelerationsView.AccelerationListener,
        CancelReasonsView.CloseListener,
        CancelReasonsView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener,
        AddressSelectListener.Listener,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        DragListener,
        AuctionDriversView.AuctionListener,
        AuctionAmountView.AuctionAmountListener,
        ContainerAnimator.Listener,
        AccelerationDialog.AccelerationDialogListener {

    private View currentLocationButton;
    private OrderFlowState orderMode;
    private boolean isProcessingState;
    private boolean backgroundHidden;
    private boolean isMapReady;
    private j8.b_2 stateDisposable;
    private boolean crewSelectionChanged;
    private j8.b_2 preliminaryInfoTimer;
    private boolean statusAnimated;
    private boolean availabilityPending;
    private boolean crewRequestSent;
    private boolean crewAssignmentHandled;
    private OrderState previousCrewState;
    private OrderState currentCrewState;
    private MapLayer markersDisplayingType;
    private ContainerAnimator animationCoordinator;
    private List initialAddresses;
    private ViewGroup topContainer;
    private InterceptableFrameLayout bottomSheetLayout;
    private ViewGroup bottomContainer2;
    OrderContentView orderContentView;
    private CrewButtonsView crewListView;
    private OrderStatusView crewInfoView;
    private boolean crewAtPlaceLogged;
    private OrderAccelerationsView accelerationView;
    private boolean crewAssignedLogged;
    private CancelReasonsView cancelView;
    private ChatView chatView;
    private AuctionDriversView auctionView;
    private MapChatView availableCrewsView;
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomSheetDragAnimator animationHelper;
    /**
     * Every Rx subscription started here is added to this container, so all of them can be
     * disposed together. Add any new subscription here too, or it can outlive the screen.
     */
    private final j8.a_2 disposables7 = new j8.a_2();
    private boolean isAnimating = false;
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
     * The transaction argument is not read; only the intent string is passed on to build the cost
     * request.
     */
    private static g8.v_2 requestTransactionOrder(String intent, GpayTransaction transaction) {
        return PaymentController.getInstance().createCostRequest(intent);
    }

    /**
     * Puts the order content back into the sheet, hides the accelerations and resets the map.
     * isAnimating is cleared last so nothing reacts to the half-reset layout.
     */
    private void hideCrewPanel() {
        showInContainer(bottomSheetLayout, orderContentView);
        resetToAutoSearch();
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        resetMapView();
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
            hideDriverViews();
            hideOrderViews();
            showInsufficientFundsDialog(false, canRefillByBankCard(), false, createFundsListener());
        } else if (response.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (response.isNegativeBalance()) {
            showInsufficientFundsDialog(true, canRefillByBankCard(), false, createFundsListener());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            showCreateOrderError2();
        } else if (response.isRouteSuggest()) {
            handleOrderCreating(response);
        } else if (response.isIncorrectAttrValue()) {
            // The response is stored on the provider before the dialog opens, so a retry can see
            // which attribute was rejected.
            OrderProvider.getInstance().setCreatingResponse(response);
            OrderDialog orderDialog = OrderProvider.getInstance().getOrderDialog();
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
                    MainActivity.openMainActivity(SelectCrewActivity.this);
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

    public static void lambda$made$156(SelectCrewActivity activity, Throwable e1) {
        activity.onOrderCancelError(e1);
    }

    public static void lambda$made$159(SelectCrewActivity activity, String s1) {
        activity.showCancelOrderResult(s1);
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
        j8.b_2 cancelSubscription = OrderProvider.getInstance()
                .sendOrderDelete(orderId)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(this::showCallRequestSent, error -> lambda$made$30(this, (Throwable) error));

        this.disposables7.c(cancelSubscription);
    }

    private void initAnimationHelper() {
        animationCoordinator = new ContainerAnimator(this);
    }

    private void refreshCrewSelection() {
        crewInfoView.enableDriverCall();
    }

    private g8.v_2 continueWithDeviceInfo(DeviceInfo info) {
        return createPaymentRequest();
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
        StateNotifier.getInstance().reset();
        // The client-coming indicator is on only when the crew state differs from CREW_AVAILABLE
        // and the state has changed.
        boolean clientComing = currentCrewState != OrderState.CREW_AVAILABLE && hasStateChanged();
        // The status animation starts only when the sheet is not already in STATUS or MAXIMIZED,
        // no chat or cancel panel is visible, and no edit is in progress. Otherwise the user's
        // current panel is left alone.
        if (orderContentView.getAnimatingState() != SheetState.STATUS && orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            OrderAccelerationsView.DisplayState displayChatView = this.chatView.getDisplayState();
            OrderAccelerationsView.DisplayState displayVisible = OrderAccelerationsView.DisplayState.VISIBLE;
            if (displayChatView != displayVisible && !orderContentView.isDetailEdit() && !orderContentView.hasNonDetailEdit()
                    && cancelView.getDisplayState() != displayVisible) {
                SelectCrewActivity selectCrewActivity = this;
                animateStatusTransition(buildAnimationParams(null), () -> selectCrewActivity.onStatusShown());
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

        stopSearchAndHidePanels();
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
                    OrderProvider.getInstance().setAuctionEnabled(true);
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
                OrderProvider.getInstance().setAuctionEnabled(true);
            }
        }

        if (location != null) {
            CityResolver.getInstance().resolveCity(location);
        }
    }

    public static void lambda$made$163(SelectCrewActivity activity, Throwable e1) {
        activity.onRequestError(e1);
    }

    private void scheduleCrewRefresh() {
        j8.b_2 scheduleDisposable;

        // A one-shot timer that fires 10 seconds later on the main thread and re-enables the
        // driver call.
        scheduleDisposable = g8.b_2.E(10L, TimeUnit.SECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .A(this::refreshCrewSelection);

        this.disposables7.c(scheduleDisposable);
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
            // Lock mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can be swiped open
            // again.
            drawerLayout.setDrawerLockMode(0);
        }
        View view4 = this.crewInfoView;
        if (view4 != null) {
            view4.setVisibility(0);
        }
        View view5 = this.orderContentView;
        if (view5 != null) {
            view5.setVisibility(0);
        }
        OrderContentView orderContentView = this.orderContentView;
        // The order content goes back into the sheet in STATUS state only when no edit is open.
        // Otherwise the open editor stays in place.
        if (orderContentView != null && !orderContentView.isDetailEdit() && !this.orderContentView.hasNonDetailEdit()) {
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

    private void validatePreliminaryInfo(OrderPreliminaryInfo info) throws PreliminaryInfoValidator.PreliminaryInfoException {
        // Any positive cost change rejects the preliminary info. Zero or a decrease passes. The
        // info argument itself is not inspected.
        if (getCostChange() > 0.0d) {
            throw new PreliminaryInfoValidator.PreliminaryInfoException();
        }
    }

    private void hideChatAndRun(BaseActivity.ActionCallback action) {
        showInContainer(bottomSheetLayout, orderContentView);
        accelerationView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        resetMapView();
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
            StateNotifier.getInstance().reset();
            new Handler().postDelayed(() -> onAwaitingDeparture(), 2000L);
        } else {
            setOrderStatus(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateByOrderState();
        }
        isProcessingState = false;
        stopSearchAndHidePanels();
    }

    private void showContainersWithAnimation() {
        // A height of 0 or less, read from the container's tag, means none was recorded, and then
        // nothing is shown.
        int bottomHeight = animationHelper.parseTagHeight(bottomContainer2);
        if (bottomHeight > 0) {
            bottomContainer2.setAlpha(1.0F);
            crewInfoView.setAlpha(1.0F);
            ViewAnimUtils.setHeight(bottomContainer2, bottomHeight);
            bottomContainer2.setVisibility(0);
            crewInfoView.setVisibility(0);
        }
    }

    public static g8.v_2 lambda$made$166(String s1) {
        return hideDrivers(s1);
    }

    public static g8.v_2 lambda$made$167(OrderPreliminaryInfo info) {
        return requestPreliminaryCost(info);
    }

    final void scheduleCompletionCheck() {
        j8.b_2 scheduleCompletionCheckDisposable;
        // The disposable is kept both as preliminaryInfoTimer and in the shared container.
        // Preliminary info is reloaded on the main thread 1 second later.
        scheduleCompletionCheckDisposable = preliminaryInfoTimer = g8.b_2.E(1000L, TimeUnit.MILLISECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .A(this::loadPreliminaryInfo);

        this.disposables7.c(scheduleCompletionCheckDisposable);
    }

    private void subscribeToStateChanges() {
        j8.b_2 subscribeDisposable;
        // Push events are observed on the main thread. Errors are only logged, and logging one
        // ends this subscription.
        subscribeDisposable = PushProvider.getInstance().getPushStream()
                .a0(f9.a_2.b())
                .S(i8.a_2.a())
                .X(value -> lambda$made$106(this, (Boolean) value), Logger2.getInstance()::logException);

        this.disposables7.c(subscribeDisposable);
    }

    private void showCreatedOrderView() {
        View accelView = accelerationView;
        if (accelView != null) {
            accelView.setVisibility(0);
            accelerationView.setAlpha(1.0F);
        }
    }

    private static g8.v_2 getOrderPreliminaryObservable(OrderProvider provider, OrderPreliminaryInfo info) {
        return provider.loadOrderFirst().C(f9.a_2.b());
    }

    private void applyDisplayState(boolean expanded) {
        applyExpandState(expanded);
    }

    private void showTextInfo() {
        OrderContentView orderContentView = this.orderContentView;
        View textInfo = orderContentView.getTextInfoView();
        textInfo.setVisibility(0);
        orderContentView.getTextInfoView().setAlpha(1.0F);
    }

    private void refreshAfterOrderStart() {
        if (OrderProvider.getInstance().isUsePenalty())
            showPenaltySnackbar();

        OrderProvider provider = OrderProvider.getInstance();
        // The crews loading flag follows whether the order is still waiting.
        CrewsManager.getInstance().setLoading(provider.isOrderWaiting());
        loadPreliminaryInfo();
        StateNotifier.getInstance().reset();
        crewAssignmentHandled = false;

        if (crewInfoView != null) {
            boolean isFlagB = OrderProvider.getInstance().isApiVersionOk();
            crewInfoView.showCancelWithDriverCall(hasStateChanged(), isFlagB);
        }

        // The crew request flag and the crew assignment flag are both reset, so the next
        // assignment is handled again.
        crewRequestSent = false;
        showDepartureMarkers();

        if (!previousCrewState.equals(currentCrewState)) {
            statusAnimated = false;
            setupLayoutListeners();
        }

        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refresh();
        }

        stopSearchAndHidePanels();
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

    public static void lambda$made$169(SelectCrewActivity activity, Throwable e1) {
        activity.handleChatError(e1);
    }

    public static void lambda$made$170(SelectCrewActivity activity, Throwable e1) {
        activity.handleSelectionError(e1);
    }

    private void dispatchToBottomSheet(MotionEvent event) {
        // getChildCount is called before the null check on bottomSheetLayout, so that null check
        // does not guard this call.
        int childCount = bottomSheetLayout.getChildCount();
        if (event != null && bottomSheetLayout != null && childCount > 0) {
            // Only the first visible child receives the event
            for (int i = 0; i < childCount; i++) {
                View child = bottomSheetLayout.getChildAt(i);
                if (child != null && child.getVisibility() == 0) {
                    child.dispatchTouchEvent(event);
                    return;
                }
            }
        }
    }

    private void initCurrentLocationButton() {
        SelectCrewActivity activity = this;
        currentLocationButton.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> activity.onCurrentLocationClick(view));
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void hideOrderContent() {
        View orderContent = this.orderContentView;
        if (orderContent != null) {
            // Visibility 8 is View.GONE. Alpha is reset to 1 so that the next show starts fully
            // opaque.
            orderContent.setVisibility(8);
            this.orderContentView.setAlpha(1.0F);
        }
        View bottomContainer = bottomContainer2;
        if (bottomContainer != null) {
            bottomContainer.setVisibility(8);
        }
        View crewInfo = this.crewInfoView;
        if (crewInfo != null) {
            crewInfo.setAlpha(1.0F);
        }
    }

    private static boolean checkErrorHandled(SelectCrewActivity activity, Throwable error) {
        return activity.isHandled(error);
    }

    private void maximizeOrderPanel() {
        hidePenaltyViews();
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        prepareMaximizedOrder();
        showInContainer(bottomSheetLayout, auctionView);
        showCrewSelectionTimer();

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
        crewListView.setCrewSelectionEnabled(false);
    }

    /**
     * Stops the crew list stream and moves the screen into the crew-assigned state.
     */
    private void onCrewAssigned() {
        cancelCrewSubscription();
        StateNotifier.getInstance().reset();
        if (this.orderContentView.getAnimatingState() != SheetState.STATUS && this.orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
            OrderAccelerationsView.DisplayState cancelState = cancelView.getDisplayState();
            OrderAccelerationsView.DisplayState displayVisible = OrderAccelerationsView.DisplayState.VISIBLE;
            if (cancelState != displayVisible && this.chatView.getDisplayState() != displayVisible
                    && !this.orderContentView.isDetailEdit() && !this.orderContentView.hasNonDetailEdit()) {
                // This branch is inside a check that the cancel view is not visible, so only the
                // animation path is taken here.
                if (cancelView.getDisplayState() == displayVisible) {
                    onViewClosed(false);
                } else {
                    SelectCrewActivity activity = this;
                    animateStatusTransition(buildAnimationParams(null), () -> activity.onStatusShown());
                }
            }
        }
        OrderStatusView crewInfoView = this.crewInfoView;
        if (crewInfoView != null) {
            crewInfoView.showCrewAssigned(hasStateChanged());
        }
        if (!previousCrewState.equals(currentCrewState)) {
            statusAnimated = false;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        refreshCrewInfo();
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
        stopSearchAndHidePanels();
    }

    private void showAuctionOrCrews() {
        // Without an auction, the crew list is shown when there are no offers. With an auction,
        // the waiting panel is shown. In both cases, existing offers go to the drivers list.
        if (!CrewsManager.getInstance().isAuctionEnabled() && !OrderProvider.getInstance().isAuctionOrder()) {
            if (!auctionView.hasOffers()) {
                showCrewSelection();
                return;
            }
        } else if (!auctionView.hasOffers()) {
            showAuctionWaiting();
            return;
        }
        showAuctionDrivers();
    }

    public static boolean lambda$made$173(OrderForStateResponse response) {
        return isStateReceived(response);
    }

    public static void lambda$made$174(Long l1) {
        onTick(l1);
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
            bottomContainer2.setVisibility(0);
        }
    }

    private kb.a_2 delayAfterError(g8.f_2 errors) {
        // Each error is passed to the handler, and the retry signal is then delayed by 3000 ms, so
        // failed requests are retried no faster than every 3 seconds.
        return errors.C(error -> lambda$made$52(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void onExpandStateChanged(boolean expanded) {
        applyExpandState(expanded);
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

    private void onCrewsUpdated() {
        boolean selectionEnabled = false;
        isInitialState = false;
        hidePenaltyViews();
        OrderProvider provider = OrderProvider.getInstance();
        // A pending crew is applied only while no state update is being processed.
        if (provider.getPendingCrew() != null && !isProcessingState) {
            provider.applyCrew(provider.getPendingCrew());
            showPendingCrew();
        }
        if (!isProcessingState) {
            if (!provider.hasSearchStarted() && orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
                crewInfoView.showRestoredOrder();
            } else {
                crewInfoView.showCrewSearch(hasStateChanged());
            }
        }
        StateNotifier.getInstance().reset();
        cancelCrewSubscription();
        loadCrewList();
        OrderState currentCrewState = this.currentCrewState;
        OrderState unavailable = OrderState.CREW_UNAVAILABLE;
        // The crews transition runs only when the state leaves CREW_UNAVAILABLE.
        if (currentCrewState != unavailable && previousCrewState == unavailable) {
            if (isFirstRestore && orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
                isFirstRestore = false;
                createCrewsShownListener().onEnd();
            } else {
                if (orderContentView.canShowHint() && !CrewsManager.getInstance().isHintsDisabled()) {
                    orderContentView.hideHint();
                }
                animateCrewsTransition(buildAnimationParams(null), createCrewsShownListener());
            }
        }
        // Crew selection is enabled only when a crew is pending and the sheet is in SELECTION
        // state.
        crewListView.setCrewSelectionEnabled(OrderProvider.getInstance().getPendingCrew() != null
                && orderContentView.getAnimatingState() == SheetState.SELECTION ? true : selectionEnabled);
        stopSearchAndHidePanels();
    }

    private void updateAuctionPanel() {
        if (orderContentView.canShowHint() && !CrewsManager.getInstance().isHintsDisabled()) {
            orderContentView.showHint();
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null && order.getState() != null) {
            // The && binds tighter than the ||, so an OK API version alone is enough to show the
            // order status, whatever the state or the auction setting.
            if (!order.getState().equals("new") && !isAuctionAllowed() || OrderProvider.getInstance().isApiVersionOk()) {
                showOrderStatus();
            } else if (auctionView.hasOffers()) {
                showAuctionDrivers();
            } else {
                showAuctionWaiting();
            }
        }
    }
}
