package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import alerts.InfoDialog.AlertDialogBuilder;

import analytics.AnalyticsManager;

import clients.ClientInfoManager;

import com.google.android.material.snackbar.Snackbar;

import app.tracking.CrewTypesCache;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectDialog;
import dialogs.CardAuthDialog;
import dialogs.FundsDialog;

import gestures.DragListener;

import app.logging.Logger2;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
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

import app.format.ScreenUtils;

import sheet.PaymentFlow;

import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.OrderState;
import app.map.model.SheetState;

import subscriptions.Subscription;
import subscriptions.SubscriptionGroup;

import tasks.OrderParams;

import app.transport.special.JaldaToService;

import uithread.MainScheduler;

import workers.IoScheduler;

public class SelectCrewActivity extends OrdersCounterActivity
        implements CrewButtonsView.ButtonsListener, OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderStatusView.OrderStatusListener,
        OrderAccelerationsView.AccelerationListener, CancelReasonsView.CloseListener, CancelReasonsView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener, AddressSelectDialog.AddressSelectListener, ChatView.ChatViewListener, MapChatView.MapChatListener,
        DragListener, AuctionDriversView.AuctionListener, AuctionAmountView.AuctionAmountListener, ContainerAnimator.ContainerListener, AccelerationDialog.AccelerationDialogListener {

    private static final String dialogTag = AlertDialogBuilder.getDialogTag();

    private final SubscriptionGroup compositeDisposable = new SubscriptionGroup();

    private boolean isAnimating = false;
    private boolean isMapCentered = true;
    private boolean isSearchingCrews;

    private ConstraintLayout rootLayout;
    private InterceptableFrameLayout bottomSheetLayout;
    OrderContentView orderContentView;
    private CrewButtonsView crewListView;
    private OrderStatusView crewInfoView;
    private OrderAccelerationsView accelerationView;
    private CancelReasonsView cancelView;
    private ChatView chatView;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;

    private PinView pinView;
    private FooterButtonView footerButton;
    private View alertContainer;
    private TextView alertTitle;
    private TextView alertMessage;
    private TextView alertButton;
    private ViewGroup bottomContainer2;
    private Handler animationHandler;
    private Runnable delayTask;

    private boolean crewChoiceMade;
    private boolean availabilityPending;
    private boolean holdFailedShown;

    private boolean activityPaused;
    private boolean alertShown2;
    private Snackbar infoSnackbar;
    private TextView badgeText;
    private View badgeView;
    private String crewTitle;
    private ContainerAnimator animationCoordinator;
    private MapLayer markersDisplayingType;
    private OrderState currentCrewState;
    private OrderState previousCrewState;

    private PaymentFlow.Position cancelListener;
    private Subscription hmTimerSubscription;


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
        return (OrderProvider.getInstance().isPayAllowed() && OrderProvider.getInstance().hasOrdersList())
                || isJaldaToAllowed();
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
                        setOrderStatus(OrderState.ORDER_CALCULATION_COMPLETED);
                        updateByOrderState();
                    }
                    break;
                case "new":
                    setOrderStatus(OrderState.NEW);
                    availabilityPending = false;
                    updateByOrderState();
                    break;
                case "in_queue":
                    setOrderStatus(OrderState.IN_QUEUE);
                    updateByOrderState();
                    break;
                case "waiting_confirm":
                    // Only the owner gets the confirm step; any other viewer sees the order as
                    // still new.
                    setOrderStatus(isOrderOwner() ? OrderState.CREW_AVAILABLE : OrderState.NEW);
                    updateByOrderState();
                    break;
                case "crew_assigned":
                    setOrderStatus(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    updateByOrderState();
                    break;
                case "driver_refused":
                    // A refusal is shown as unavailable only to the owner; other viewers see the
                    // order as new again.
                    setOrderStatus(isOrderOwner() ? OrderState.CREW_UNAVAILABLE : OrderState.NEW);
                    updateByOrderState();
                    break;
                case "moving_to_source_address":
                    setOrderStatus(OrderState.MOVING_TO_SOURCE_ADDRESS);
                    updateByOrderState();
                    break;
                case "crew_at_place":
                    setOrderStatus(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    updateByOrderState();
                    break;
                case "client_inside":
                    setOrderStatus(OrderState.CREW_IS_ON_THE_WAY);
                    updateByOrderState();
                    break;
                case "finished":
                    if (!currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                        setOrderStatus(OrderState.TRIP_COMPLETED);
                        updateByOrderState();
                    }
                    break;
                case "aborted":
                    if (!currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                        setOrderStatus(OrderState.ORDER_ABORTED);
                        updateByOrderState();
                    }
                    break;
                case "waiting_hold":
                    setOrderStatus(OrderState.ORDER_STATE_WAITING_HOLD);
                    updateByOrderState();
                    break;
                case "pay_type_defined":
                    if (!currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                        setOrderStatus(OrderState.PAY_TYPE_DEFINED);
                        updateByOrderState();
                    }
                    break;
            }
            Logger2.getInstance().debug(getClass(), currentCrewState.name());
        }
    }

    public static void forwardResult(Boolean result) {
        onResultReceived(result);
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
        updateBottomButtons();
    }

    private void logCallEvent() {
        Bundle eventParams = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_call", eventParams);
    }

    private void showCreateOrderError2() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismiss(this::exitCrewSelection)
                .setCancelable(true)
                .show(AlertDialogBuilder.getDialogTag());
    }

    private void updateOrdersBadge(int ordersCount) {
        // When paying is allowed the badge counts at least one order, even if the given count is
        // zero or negative.
        if (ordersCount <= 0 && OrderProvider.getInstance().isPayAllowed()) {
            ordersCount = 1;
        }

        if (isOrderCounterShown()) {
            // Special transport bundles are added to the order count only when that transport is
            // allowed; for example 2 orders and 3 bundles show 5.
            int sbCount = isJaldaToAllowed() ?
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
                + (orderContentView.isCommentAllowed() ? (int) defaultCornerRadius : 0);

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

    private Long toggleMsgCountColor(Long l) {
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
        return l;
    }

    private void onStateChanged(OrderState state) {
        handleCrewState(state);
    }


    private void hideCrewCard() {
        bottomSheetLayout.removeView(mainMenuView);
        auctionView.getBlackBackground().setVisibility(View.GONE);
        bottomSheetLayout.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        crewInfoView.resetToNeutral();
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
                && !orderContentView.hasNonDetailEdit() && !currentCrewState.equals(OrderState.ORDER_ABORTED)
                && !currentCrewState.equals(OrderState.ORDER_CANCELED)) {
            alertTitle.setText(R.string.dialog_alert_title);
            alertMessage.setText(getFamilyMemberInfoMessage());

            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(this::onStatusClick);
            if (!alertShown2) {
                alertShown2 = true;
                ViewTransitions.fadeVisibility(alertContainer, true, null);
                ViewTransitions.fadeVisibility(alertTitle, true, null);
                ViewTransitions.fadeVisibility(alertMessage, true, null);
                ViewTransitions.fadeVisibility(alertButton, true, null);

                // The order is finished locally the first time the alert appears, so a viewer who
                // is not the owner stops following it; alertShown2 keeps this and the fade-in from
                // running again on later state changes.
                OrderProvider.getInstance().finishActiveOrder();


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
        Subscription d = OrderProvider.getInstance().getAuctionPrice(param)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(result -> onAuctionResult(this, param, (Boolean) result),
                        error -> onAuctionRequestError(this, (Throwable) error));
        // The request is added to the group so it can be disposed together with the others.
        compositeDisposable.add(d);
    }

    private FundsDialog.FundsDialogListener createFundsListener() {
        // Cancel returns to the main screen. A new order opens funds filling, and this activity
        // finishes in both cases.
        return new FundsDialog.FundsDialogListener() {
            @Override
            public void onCancel() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);
                // When buses are selected, the crew type cache is turned off and the selection is
                // refreshed before leaving the screen.
                if (CrewTypesCache.getInstance().isBusesSelected()) {
                    CrewTypesCache.getInstance().setCacheEnabled(false);
                    CrewTypesCache.getInstance().updateSelection();
                }
                MainActivity.launchMainScreen(SelectCrewActivity.this);
                finish();
            }

            @Override
            public void onNewOrder() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);
                final SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.launchNewOrderFromMain(activity, () -> returnToSelf(activity));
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
        return (fromButton || !isAnimating) && cancelListener == PaymentFlow.Position.UP
                && (params.height < offset);
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1f);
        }
    }

    private static OrderParams getOrderParams(OrderForStateResponse state) {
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

    private FundsDialog.FundsDialogListener createCrewFundsListener() {
        // Unlike createFundsListener, neither action here finishes the activity; a new order opens
        // funds filling to edit the current order.
        return new FundsDialog.FundsDialogListener() {
            @Override
            public void onCancel() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);

                if (CrewTypesCache.getInstance().isBusesSelected()) {
                    CrewTypesCache.getInstance().setCacheEnabled(false);
                    CrewTypesCache.getInstance().updateSelection();
                }
            }

            @Override
            public void onNewOrder() {
                completePendingOrderCallback();
                OrderProvider.getInstance().setSelectedCrew(null);

                final SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.launchEditOrder(activity, () -> returnToSelf(activity));
            }

            private static void returnToSelf(SelectCrewActivity activity) {
                activity.completePendingCrewCallback();
            }

        };
    }

    private boolean isSheetMoving() {
        // A null position counts as not moving.
        return cancelListener != null &&
                (cancelListener == PaymentFlow.Position.DOWN || cancelListener == PaymentFlow.Position.UP);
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
                orderContentView.stopAnimations();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.resetContent();
            }
            if (crewInfoView != null) crewInfoView.setVisibility(View.INVISIBLE);
            callback.run();
            updateByOrderState2();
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
        updateCrewState(state);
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
        activity.handleLoadError(throwable);
    }

    private void closeSelectorOrRun(BaseActivity.ActionCallback callback) {
        // The penalty dialog does not stop the flow: the callback still runs, or the crew
        // selection starts, right after it.
        if (OrderProvider.getInstance().isUsePenalty()) {
            showPenaltyDialog();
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
                            otherHeight += orderContentView.getCollapsedHeight();
                        }
                    } else {
                        otherHeight += orderContentView.getCollapsedHeight();
                    }
                } else {
                    // Without an active order the panel heights are summed instead.
                    otherHeight += sumPanelHeights();
                }
            } else {
                otherHeight += orderContentView.getCollapsedHeight();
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
                        !orderProvider.isOrderIdKnown()) {
                    orderProvider.sendOrderDone();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }


}
