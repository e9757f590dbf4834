package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.List;

import analytics.AnalyticsManager;
import appstate.ApplicationProvider;
import app.cancel.CancelReasonsRepository;
import clientinfo.ClientInfoManager;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.CardAuthDialog;
import drag.DragListener;
import fragments.BaseDialogFragment;
import fragments.ConfirmDialog;
import geolocation.CityResolver;
import logging.ErrorLogger;
import orderflow.OrderFlowState;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import push.PushProvider;
import app.requirements.RequirementsRepository;
import app.crew.RoadEventsManager;
import app.format.ScreenUtils;
import app.map.model.AddressFocus;
import app.map.model.CrewSortMode;
import states.CrewState;
import app.map.model.MapLayer;
import app.map.model.OrderState;
import app.map.model.SheetState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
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
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;

public class SelectCrewActivity extends OrdersCounterActivity
        implements CrewButtonsView.ButtonsListener,
                OrderContentView.ContentListener,
                MapViewBase.MapViewListener,
                MapViewTouchableLayer.TouchListener,
                OrderStatusView.OrderStatusListener,
                OrderAccelerationsView.AccelerationListener,
                CancelReasonsView.CloseListener,
                CancelReasonsView.CancelReasonListener,
                CardAuthDialog.CardAuthDialogListener,
                AddressSelectListener.SelectListener,
                ChatView.ChatViewListener,
                MapChatView.MapChatListener,
                DragListener,
                AuctionDriversView.AuctionListener,
                AuctionAmountView.AuctionAmountListener,
                ContainerAnimator.SheetListener,
                AccelerationDialog.AccelerationDialogListener {

    private static WeakReference activityListener;
    private static final String dialogTag = ConfirmDialog.AlertDialogBuilder.getTag();

    private View waitingView;
    private Vibrator vibrator;
    private FooterButtonView footerButton;
    private boolean isLocationRequested;
    private PinView pinView;
    private boolean expandedFlag;
    private boolean drawerLocked;
    private OrderFlowState orderMode;
    private boolean isSearchingCrews;
    private Snackbar errorSnackbar;
    private int bottomHeight;
    private boolean isCrewListLoading;
    private j8.b_2 auctionDisposable;
    private boolean dragStarted;
    private boolean isAwaitingCrew;
    private boolean doneButtonClicked;
    private int minOrdersCount;
    private int pendingCount;
    private boolean crewAssignmentHandled;
    private boolean holdFailedShown;
    private boolean availabilityPending;
    private CrewState currentCrewState;
    private MapLayer markersDisplayingType;
    private CreatedOrder createdOrder;
    private boolean alertShown;
    private List crewList;
    private ConstraintLayout rootLayout;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout bottomSheetLayout;
    private Handler animationHandler;
    OrderContentView orderContentView;
    private boolean gpayReady;
    private CrewButtonsView crewListView;
    private OrderStatusView crewInfoView;
    private OrderAccelerationsView accelerationView;
    private CancelReasonsView cancelView;
    private ChatView chatView;
    private String crewTitle;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;
    private MapChatView mapChatView;
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomSheetDragAnimator animationHelper;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 cardSubscriptions = new j8.a_2();
    private boolean autoCenterMap = true;
    private boolean isAnimating = false;
    private boolean downSwipeAllowed = false;
    private boolean isChatEnabled = true;
    private boolean isMapCentered = true;

    @Override
    public void onDismiss() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            // Chain: load the order text, check it for a document, load the document image, then
            // show the bitmap on the i8 scheduler. Errors from any step go to
            // onOrderDocumentError.
            j8.b_2 disposable = OrderProvider.getInstance()
                    .getOrderText(order.getOrderId())
                    .C(f9.a_2.b())
                    .l(text -> checkOrderDocument((String) text))
                    .l(hasDocument -> loadOrderDocumentImage((Boolean) hasDocument))
                    .t(i8.a_2.a())
                    .A(bitmap -> showOrderDocumentImage(this, (Bitmap) bitmap),
                       error -> onOrderDocumentError(this, (Throwable) error));
            // Kept in the shared disposables container so the request can be disposed together
            // with the others.
            disposables.c(disposable);
        }
    }

    @Override
    public void onCrewSelectionConfirmed() {
        confirmCrewSelection();
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        if (this.crewInfoView != null) {
            if (enabled) {
                this.crewInfoView.enableButtons();
                // The dim overlay is fully transparent while the buttons are enabled and
                // half-opaque (alpha 0.5) while they are disabled.
                this.crewInfoView.dimOverlay.setAlpha(0.0f);
            } else {
                this.crewInfoView.disableButtons();
                this.crewInfoView.dimOverlay.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void setPaymentButton(PaymentOptionsForEdit info, String currency) {
        if (footerButton != null) {
            CrewType crewType = OrderProvider.getInstance().getCrewTypeForOrder();
            if (info != null && OrderProvider.getInstance().isPaymentOptionsEnabled() && needsEstimate(crewType)) {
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
                    double discountForOrder = info.getDiscountForCurrentOrder();
                    double discounted = Math.max(totalSum - discountForOrder, 0);
                    String totalWithTilde = String.format("%1$s%2$s", tildePrefix, 
                        PaymentController.getInstance().formatTotal(totalSum));
                    showDiscountPrice(discounted, totalWithTilde, tildePrefix);
                } else {
                    showPriceFooter(info.getTotalSum(), currency, tildePrefix);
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
        requestLocationWithPermission(loc -> moveMapToLocation(loc), true);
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
    public void startSelectAddress(AddressFocus focus, UpdatedOrder plan, Runnable callback) {
        if (mapView != null) {
            // The current marker layer is saved so it can be restored after address selection in
            // ORDER_EDIT mode.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(plan);
            mapView.setMarkersDisplayingType(MapLayer.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(focus);
            mapView.refresh();
        }
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(plan);
            updatePinPoint(focus, plan);
            pinView.refresh();
        }
        // The sheet is hidden last, after the map and pin are set up for selection, and the
        // caller's callback runs through a deferred wrapper.
        animationHelper.hideSheet(buildAnimationParams(null), createDeferredCallback(callback));
    }

    @Override
    public void onCardAuthConfirmed(String paymentId) {
        PaymentController controller = PaymentController.getInstance();
        if (!controller.getPaymentSettings().useCard()) return;
        // Card authorization needs card payment enabled, a non-empty payment id, an active order
        // and a non-empty session id; if any is missing the call returns quietly.
        if (paymentId == null || TextUtils.isEmpty(paymentId)) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) return;
        String sessionId = controller.getPaymentSessionId(order.getOrderId());
        if (sessionId == null || TextUtils.isEmpty(sessionId)) return;
        j8.b_2 disposable = controller.authorizeCard(sessionId, paymentId)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(payment -> onCardPaymentReceived((CardPayment) payment),
                   error -> onCardPaymentError(this, (Throwable) error));
        // Card authorization requests are held in their own container, separate from the general
        // disposables.
        cardSubscriptions.c(disposable);
    }

    @Override
    public void simulateTap(MotionEvent event) {
        // The same event object is reused: its action is switched to DOWN and then to UP so the
        // target receives one complete tap.
        event.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(event);
    }

    @Override
    public void onError(int errorRes) {
        showSnackbar(rootLayout, errorRes, false);
    }

    @Override
    public void onWaitingClick() {
        LayoutAnimations.showInvoiceRequest(mainMenuView, auctionView.getBlackBackground(), 
            this::showCrewSelection, this::showCrewSearch);
    }

    @Override
    public void showError(String message) {
        AddCardActivity.start(this, message);
    }

    @Override
    public void onCancelConfirmed() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            j8.b_2 disposable = CancelReasonsRepository.getInstance()
                    .loadFee(order.getOrderId())
                    .C(f9.a_2.b())
                    .t(i8.a_2.a())
                    .A(fee -> onCancelFeeLoaded(this, (Double) fee),
                       error -> onCancelFeeError(this, (Throwable) error));
            disposables.c(disposable);
        }
    }

    @Override
    public void onCurrentLocationClicked() {
        if (mapChatView.getWorkMode() == MapChatView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MapLayer.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            mapChatView.setLocationButtonEnabled(false);
            requestLocationWithPermission(loc -> applyDeviceLocation(loc), true);
        }
    }

    @Override
    public void onStatusIdle() {
        BaseDialogFragment.show(this.getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    @Override
    public void onMapReadyStub() {}

    @Override
    public void onDismissRequested() {}

    @Override
    public void onMapPositionChanged(MapGeoPosition pos) {
        if (pos != null && pos.withCoordinates()) {
            Location loc = new Location("");
            loc.setLatitude(pos.getLatitude());
            loc.setLongitude(pos.getLongitude());
            OrderProvider.getInstance().setCorrectedLocation2(loc);
            // The location and finish buttons are enabled only while gpayReady is false.
            if (mapChatView != null && !gpayReady) {
                mapChatView.enableLocationButton(loc);
                mapChatView.setFinishButtonEnabled(true);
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
                auctionDisposable.f();
                auctionDisposable = null;
            }
            requestAuction(new AuctionRequestParam(order.getOrderId(), driverId));
        }
    }

    @Override
    public void resetPanel() {
        Window window = getWindow();
        // The value 32 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN.
        if (window != null) window.setSoftInputMode(32);
    }

    @Override
    public void onCardAuthCancelled() {}

    @Override
    public void onOrderCancelRequested(OrderStatusView.CancelAction action, OrderStatusView.CancelReason reason) {
        crewTitle = getCurrentCrewTitle();
        long orderId;
        if (OrderProvider.getInstance().getActiveOrder() != null) {
            orderId = OrderProvider.getInstance().getActiveOrder().getOrderId();
        } else {
            orderId = -1L;
        }
        // the order has no server id yet: drop the local draft and close the screen
        if (orderId < 0L && reason != null) {
            hideDriverViews();
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeChatView();
            }
            OrderProvider.getInstance().clearOrderDraft();
            RequirementsRepository.getInstance().clear();
            OrderProvider.getInstance().clearCrewSelection();
            OrderProvider.getInstance().clearCorrectedLocation();
            OrderProvider.getInstance().clearAutoUpdateOrder();
            OrderProvider.getInstance().clearUpdatedOrder();
            OrderProvider.getInstance().clearProcessedCrew();
            OrderProvider.getInstance().clearOrderOptions();
            OrderProvider.getInstance().clearOrderExtras();
            OrderProvider.getInstance().clearOrderComment();
            OrderProvider.getInstance().clearPaymentSelection();
            OrderProvider.getInstance().clearRouteData();
            restoreCrewSheet();
            crewTitle = null;
            finish();
        }
        // The id is copied into a final local so the completion lambda below can capture it.
        long requestedOrderId = orderId;
        // Steps: fetch the order state, check it, cancel from that state, then clear the payment
        // as a side effect. The result is delivered on the i8 scheduler, and the completion
        // callback runs after a second switch to the f9 scheduler.
        j8.b_2 disposable = OrderProvider.getInstance()
                .requestOrderState(String.valueOf(orderId))
                .k(response -> checkOrderState((OrderForStateResponse) response))
                .j(response -> cancelOrderFromState((OrderForStateResponse) response))
                .D(f9.a_2.b())
                .e(g8.b_2.i(PaymentController.getInstance()::clearPayment))
                .u(i8.a_2.a())
                .D(f9.a_2.b())
                .B(() -> onOrderCancelled(action, requestedOrderId),
                   error -> onOrderCancelError(this, reason, (Throwable) error));
        disposables.c(disposable);
    }

    @Override
    public void onAnimationsRestored() {
        applyWhiteMapBackground();
        animationHelper.showSheet(buildAnimationParams(null),
            SelectCrewActivity.this::refreshIfNeeded);
    }

    @Override
    public void onBonusShown() {
        j8.b_2 disposable = ClientInfoManager.getInstance()
                .observe()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(clientInfo -> showBonusList(this, (List) clientInfo),
                   ErrorLogger.getInstance()::log);
        disposables.c(disposable);
    }

    @Override
    public void onPanelUpdate() {
        FundsFillingActivity.launchEditOrder(this, this::onBonusShown);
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
                if (hasBottomPanel()) mapView.setBottomPadding(getCrewCount());
                mapView.refresh();
            } else {
                markersDisplayingType = MapLayer.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // The timed update starts only when the sheet is not collapsed and no edit, acceleration
        // or cancel view is open. It also requires that no crews are available (or crews are
        // disabled) and that no auction action is available.
        if (orderContentView != null && orderContentView.getAnimatingState() != SheetState.COLLAPSED
                && !orderContentView.isDetailEdit() && !orderContentView.hasNonDetailEdit()
                && accelerationView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && cancelView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && (!crewsManager.isEnabled() || !crewsManager.hasCrews()) && !auctionView.isAuctionActionAvailable()) {
            startTimedUpdate();
        }
    }

    @Override
    public void onCrewsUpdated() {
        updateCrewsPanel();
        updateCrewsMarkers();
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
        UncreatedOrder plan = OrderProvider.getInstance().getUncreatedOrder();
        if (plan != null) crewList = plan.getAddresses();
        ApplicationProvider.getInstance().reset();
        PaymentController.getInstance().setCashPreferred(true);
        placeOrder(order != null ? order : createdOrder, location);
        subscribePreliminaryInfo();
        isAwaitingCrew = false;
    }

    @Override
    public void onStopStub() {}

    public void showCrewSelectionState() {
        resetMarkers();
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
                    orderContentView.showDetailView(atBottomEdge);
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

    @Override
    public void onRestartStub() {}

    public void cancelOrderAndExit() {
        resetMarkers();
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) orderContentView.setOrderState(null);
        completePendingOrderCallback();
        PaymentController.getInstance().clearBonusParams();
        PushProvider.getInstance().clear();
        FinishOrderActivity.startWithReadyState(this);
        finish();
    }

    @Override
    public boolean handleOrderError3(Throwable error) {
        return onOrderError(error);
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
        hideDriverViews();
        stopSearchAndHidePanels();
        animationHelper.attach(bottomSheetLayout);
        orderContentView.saveEditView();
        orderContentView.hideDetailForCrews();
        // The drag edge is TOP when the sheet is taller than 75% of the screen, otherwise BOTTOM;
        // for example, on a 2000 px screen a sheet taller than 1500 px gets TOP.
        animationHelper.setEdge(bottomSheetLayout.getHeight() > (int)(ScreenUtils.getScreenHeight() * 0.75)
            ? BottomSheetDragAnimator.DragEdge.TOP
            : BottomSheetDragAnimator.DragEdge.BOTTOM);
    }

    @Override
    public void onDestroyStub() {
        super.onDestroyStub();
    }

    public void completeOrderAndExit() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        Location pos = CityResolver.getInstance().getLocation();
        OrderProvider.preserveAddresses();
        OrderProvider.preserveTimezone();
        saveOrderId();
        ApplicationProvider.getInstance().reset();
        placeOrder(order, pos);
        // In any other order mode the screen stays open here, but the pending callback and the
        // awaiting flag are still reset below.
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER) || orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderProvider.getInstance().setSelectedCrew(null);
            // The crew types cache is cleared only when it was active, and it is deactivated
            // first.
            if (CrewTypesCache.getInstance().isActive()) {
                CrewTypesCache.getInstance().setActive(false);
                CrewTypesCache.getInstance().clear();
            }
            MainActivity.startMainScreen(this);
            finish();
        }
        completePendingOrderCallback();
        isAwaitingCrew = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of -1 is Activity.RESULT_OK, so any other result is ignored.
        if (resultCode == -1) {
            if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 421) {
                OrderContentView orderContentView = this.orderContentView;
                if (orderContentView != null) orderContentView.finishPaymentsEdit();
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
                collapseOrderPanel();
            } else if (accelerationView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeAcceleration();
            } else if (cancelView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                onViewClosed(false);
            } else if (mapChatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeMapChat();
            } else if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                closeChatView();
            } else if (orderContentView.hasNonDetailEdit()) {
                doneButtonClicked = false;
                orderContentView.setDoneButtonClicked(false);
                orderContentView.finishCurrentEdit();
            } else if (orderContentView.isDetailEdit()) {
                if (order != null && order.getAssignedCrew() != null)
                    animateStatusTransition(buildAnimationParams(null), null);
                else
                    animateThen(null);
            } else if (order != null) {
                // With an active order, back is delegated to the superclass and the provider is
                // reset afterwards through the pending action. With no order, the addresses are
                // preserved and the screen closes.
                pendingBackAction = provider::resetAll;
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
        previousCost = getSelectedCost();
        findViews();
        initAnimators();
        loadCrewList();
        subscribeToOrderUpdates();
        // Without a resolved order mode, only an empty state and a launch error are shown and none
        // of the other views are built.
        if (orderMode == null) {
            prepareEmptyState();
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
            subscribeToStateUpdates();
            initAnimationHelper();
            updateOrdersBadge(OrderProvider.getInstance().getOrderCount());
            initFundsFillingViews();
            attachKeyboardListener();
        }
    }

}
