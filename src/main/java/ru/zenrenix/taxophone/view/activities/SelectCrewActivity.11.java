package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import app.tracking.CrewTypesCache;

import app.map.model.MapLayer;

import app.map.model.SheetState;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.order.OrderProvider;

import drag.DragListener;

import app.format.PhoneUtils;

import java.util.concurrent.TimeUnit;

import companies.TaxiCompanyProvider;

import blocks.AnimatedBlockView;

import app.orders2.PaymentController;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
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
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;

import startup.InitialDataLoader;

import flow.OrderFlowState;

import geo.CityResolver;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectListener;
import dialogs.CardAuthDialog;
import dialogs.OrderAbortedDialog;

import app.location.MapSettings;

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
        ContainerAnimator.AnimationListener,
        AccelerationDialog.AccelerationDialogListener {
    private View placeholderView;
    private View badgeView;
    private FooterButtonView footerButton;
    private PinView pinView;
    private boolean crewChoiceMade;
    private View currentLocationButton;
    private TabLayout tabLayout;
    private boolean expandedFlag;
    private View alertContainer;
    private boolean isCrewListLoading;
    private TextView alertButton;
    private OrderFlowState orderMode;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private boolean expandInProgress;
    private boolean pinShown;
    private Snackbar errorSnackbar;
    private boolean backgroundHidden;
    private int pendingCount;
    private int bottomHeight;
    private boolean isOrderSuccessful;
    private j8.b_2 crewListSubscription;
    private j8.b_2 auctionDisposable;
    private boolean gpayEnabled;
    private boolean drawerLocked;
    private boolean crewAssignmentHandled;
    private boolean doneButtonClicked;
    private boolean availabilityPending;
    private boolean initialLoadDone;
    private boolean cancelable;
    private float bottomSheetOffset;
    private boolean crewSelectionStarted;
    private MapLayer markersDisplayingType;
    private ContainerAnimator animationCoordinator;
    private boolean activityPaused;
    private ViewGroup topContainer;
    private InterceptableFrameLayout bottomSheetLayout;
    private ViewGroup bottomContainer2;
    OrderContentView orderContentView;
    private CrewButtonsView crewListView;
    private OrderStatusView crewInfoView;
    private OrderAccelerationsView accelerationView;
    private boolean isAwaitingCrew;
    private CancelReasonsView cancelView;
    private ChatView chatView;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;
    private MapChatView availableCrewsView;
    private MapViewBase mapView;
    private boolean alertShown;
    private MapViewTouchableLayer touchableMapLayer;
    private BottomSheetDragAnimator animationHelper;
    private final j8.a_2 disposables7 = new j8.a_2();
    private boolean autoCenterMap = true;
    private boolean isAnimating = false;
    private boolean isChatEnabled = true;
    private boolean hasLocation = true;

    @Override
    public void onValidityChanged(boolean valid) {
        footerButton.setEnabled(!valid);
    }

    @Override
    public boolean isWaitingForConfirm() {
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
    public void showChat() {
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
        OrderProvider.getInstance().setSpecifiedLocation2(null);
    }

    @Override
    public void loadOrderText() {
        if (crewInfoView != null) {
            // Share trip stays disabled until the order text result arrives.
            crewInfoView.setShareTripEnabled(false);
        }

        j8.b_2 disposable = OrderProvider.getInstance()
                .getOrderText()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(
                        text -> onOrderTextLoaded(this, (String) text),
                        error -> onOrderTextFailed(this, (Throwable) error)
                );

        // The order text subscription joins the shared container, and the address subscription is
        // cancelled after it starts.
        disposables7.c(disposable);
        cancelAddressSubscription();
    }

    public void hideContainers(boolean animate) {
        // Only views already visible are scaled, so hidden views are left as they are.
        if (headerView.getVisibility() == View.VISIBLE) {
            animateScale(headerView, animate);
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
        if (!orderContentView.isInEditMode() && !orderContentView.isDetailEdit()) {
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

    @Override
    public boolean isDoneClicked() {
        return doneButtonClicked;
    }

    @Override
    public void resetMapLater() {
        // The map reset runs 100 ms later on a new handler, not at once.
        new Handler().postDelayed(
                this::resetMapAndRefresh,
                100L
        );
    }

    @Override
    public void onRouteCleared() {
    }

    @Override
    public void showOrderAbortedDialog() {
        // This flag lets the aborted-order dialog be shown at most once for this activity;
        // repeated calls return here without touching the bonuses block or the dialog.
        if (crewSelectionStarted) {
            return;
        }
        crewSelectionStarted = true;
        updateBonusesBlock();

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

    @Override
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

    @Override
    public void onMapRefresh() {
        if (mapView != null) {
            // Checking that all points are visible is turned off before this refresh.
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refresh();
        }
    }

    @Override
    public void showMapLayer(MapLayer type) {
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

            mapView.showUserLocation();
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

    @Override
    public boolean isAuctionActionAvailable() {
        return auctionView != null && auctionView.hasAuctionAction();
    }

    @Override
    public void onCrewSelected(CrewInfo crewInfo) {
        OrderProvider.getInstance().setSelectedCrew(crewInfo);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void showEditView() {
        focusEditView(mainMenuView.getEditView());
    }

    @Override
    public void onDismissed() {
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

    @Override
    public void onExpandFinished() {

        // All of the expand wrap-up runs once per expand: the flag is cleared first, so a second
        // call skips to the crew list refresh and the auto-centre reset below.
        if (orderContentView != null && expandedFlag) {

            expandedFlag = false;

            orderContentView.clearEdit();

            // The sheet state picked here decides the layout: a chosen crew that can still be
            // assigned shows the swipe pager, a chosen but fixed crew shows only its info, and no
            // crew collapses the sheet.
            if (orderContentView.hasChosenCrew()) {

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
                orderContentView.updateStateVisibility();
            }

            orderContentView.resetItemHeight();
            orderContentView.refresh();

            int targetH = calculateItemHeight();

            // A zero or negative computed height leaves the sheet at its current height instead of
            // collapsing it.
            if (targetH > 0) {
                ViewAnimUtils.setHeight(
                        bottomSheetLayout,
                        targetH);
            }

            AnimatedBlockView p = buildAnimationParams(null);

            if (p.content != null) {
                p.content.animate()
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

    @Override
    public void closeOrderPanel() {
        animateOrderHide(buildAnimationParams(null), this::hideBottomContainer);
    }

    @Override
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

            MainActivity.launch(this);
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
            orderContentView.setUpdating(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshDetailViews();
        }

        j8.b_2 disposable = PaymentController.getInstance()
                .computePaymentSplit(false, false)
                .e(resolvePaymentSource())
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(
                        this::onOrderChangesApplied,
                        error -> onOrderChangesFailed(this, (Throwable) error)
                );

        // Every subscription is added to this shared container so all of them can be released
        // together.
        disposables7.c(disposable);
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
                    confirmOrderEdit();
                }
            }
        }

        // The done flag is cleared on every call, whatever branch ran, so a press is honoured by
        // exactly one edit-mode change and a later exit without a press takes the no-press path.
        doneButtonClicked = false;
    }

    @Override
    public void onOrderFlowRequested() {
        j8.b_2 disposable = OrderProvider.getInstance()
                .loadOrderFlow()
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(
                        this::resetCrewList,
                        error -> onOrderFlowError((Throwable) error)
                );

        disposables7.c(disposable);
    }

    @Override
    public void onCrewListUpdated() {

    }

    @Override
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
                    this::checkCrewAvailabilityWithAuto
            );
        }
    }

    @Override
    public void onCrewChoice() {
        // With no crew selection the crew state is reset instead of expanding.
        if (OrderProvider.getInstance().hasCrewSelection()) {
            orderContentView.prepareExpand();
            expandPanel();
        } else {
            resetOrderCrewState();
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
        j8.b_2 disposable = paymentController.getPaymentSingle()
                .l(transaction -> requestSubmitDeviceInfo(paymentTitle, (GpayTransaction) transaction))
                .l(deviceInfo -> requestSubmitPreliminaryInfo(this, (DeviceInfo) deviceInfo))
                .C(f9.a_2.b())
                .h(info -> onSubmitPreliminaryInfo(this, (OrderPreliminaryInfo) info))
                .l(info -> requestSubmitOrder((OrderPreliminaryInfo) info))
                .e(500L, TimeUnit.MILLISECONDS)
                .t(i8.a_2.a())
                .C(f9.a_2.b())
                .h(response -> onSubmitOrderResponse(this, (OrderForCreatingResponse) response))
                .t(i8.a_2.a())
                .l(response -> requestSubmitPayment(this, paymentController, (OrderForCreatingResponse) response))
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(
                        result -> onSubmitFinished(this, (Boolean) result),
                        error -> onSubmitFailed(this, (Throwable) error)
                );

        disposables7.c(disposable);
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
                animateSheetClose(
                        buildAnimationParams(null),
                        () -> applyDisplayStateFlag(accepted)
                );
            }
        }
    }

    public void subscribeAuctionStream() {
        // The availability flag is set and any expand marked as not in progress before the auction
        // stream starts.
        availabilityPending = true;
        expandInProgress = false;

        j8.b_2 disposable = OrderProvider.getInstance()
                .getAuctionStream()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .e(2000L, TimeUnit.MILLISECONDS)
                .A(
                        result -> onAuctionResult(this, (Boolean) result),
                        error -> handleAuctionError(this, (Throwable) error)
                );

        disposables7.c(disposable);
    }

    @Override
    public void onOrderStateUpdated() {
        CrewInfo crew = OrderProvider.getInstance().getSelectedCrew();

        // A VTM contact with a selected crew subscribes to order state instead of dialling.
        // Otherwise the driver phone is preferred over the VTM phone, and with neither nothing is
        // dialled.
        if (crewInfoView.hasVtmContact() && crew != null) {
            subscribeOrderState();
        } else {
            if (crewInfoView.hasDriverPhone()) {
                String phone = getCrewDriverPhone();
                PhoneUtils.call(this, phone);
            } else if (crewInfoView.hasVtmPhone()) {
                VtmInfo vtm = VtmSelector.getInstance().getSelectedVtmInGroup();
                String phone = TaxiCompanyProvider.getInstance().getPhone(vtm);
                PhoneUtils.call(this, phone);
            }
        }

        // Whenever there is a VTM contact, the driver call is disabled and a crew refresh
        // scheduled, whichever branch ran above.
        if (crewInfoView.hasVtmContact()) {
            crewInfoView.disableDriverCall();
            scheduleCrewRefresh();
        }

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null) {
                // The state "new" logs a plain call event; any other non-null state logs a driver
                // call event, and a null state logs nothing.
                if ("new".equals(state)) {
                    logCallEvent();
                } else {
                    logDriverCallEvent();
                }
            }
        }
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

            MainActivity.launch(this);
            finish();
        }
    }

    public TabLayout getTabLayout() {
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
        j8.b_2 disposable = paymentController.getPaymentSingle()
                .l(transaction -> requestCreateDeviceInfo(paymentTitle, (GpayTransaction) transaction))
                .l(deviceInfo -> requestCreatePreliminaryInfo(this, (DeviceInfo) deviceInfo))
                .C(f9.a_2.b())
                .h(info -> onCreatePreliminaryInfo(this, (OrderPreliminaryInfo) info))
                .l(info -> requestCreateOrder(orderProvider, (OrderPreliminaryInfo) info))
                .e(500L, TimeUnit.MILLISECONDS)
                .t(i8.a_2.a())
                .h(response -> onCreateOrderResponse(this, (OrderForCreatingResponse) response))
                .C(f9.a_2.b())
                .l(response -> requestCreatePayment(this, paymentController, (OrderForCreatingResponse) response))
                .t(i8.a_2.a())
                .A(
                        result -> onCreateFinished((Boolean) result),
                        error -> onCreateFailed(this, (Throwable) error)
                );

        disposables7.c(disposable);
    }

    @Override
    public void onBeforeDriverRemoved() {
        // The auction subscription is disposed and the reference cleared, so a second call does
        // nothing.
        if (auctionDisposable != null) {
            auctionDisposable.f();
            auctionDisposable = null;
        }
    }
}
