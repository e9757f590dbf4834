package ru.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import analytics.AnalyticsManager;

import alerts.ConfirmDialog;

import anim.AnimatedBlockView;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectDialog;
import dialogs.CancelOrderDialog;
import dialogs.CardAuthDialog;

import drag.DragListener;

import gestures.SwipeTracker;

import app.logging.Logger2;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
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

import sequencing.AnimationSequencer;

import app.map.model.OrderState;
import app.map.model.SheetState;

public class SelectCrewActivity extends OrdersCounterActivity
        implements
        CrewButtonsView.ButtonsListener,
        OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.OrderStatusListener,
        OrderAccelerationsView.AccelerationListener,
        CancelReasonsView.CloseListener,
        CancelReasonsView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener,
        AddressSelectDialog.AddressSelectListener,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        DragListener,
        AuctionDriversView.AuctionListener,
        AuctionAmountView.AuctionAmountListener,
        ContainerAnimator.ContainerListener,
        AccelerationDialog.AccelerationDialogListener {

    /**
     * Kept from shrinking because values are referenced by name.
     */
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private boolean autoCenterMap = true;

    private boolean isAnimating = false;
    private boolean isCrewsAvailable;
    private boolean isCrewsRequested;

    private OrderState previousCrewState;
    private OrderState currentCrewState;
    private float startTranslationY;
    private float lastTouchY;
    private boolean activityPaused;
    private boolean availabilityPending;
    private boolean accelerationHintShown;
    private boolean downSwipeAllowed = false;

    private j8.b_2 locationSubscription;
    private final j8.a_2 disposables7 = new j8.a_2();
    private j8.b_2 auctionDisposable;
    private j8.b_2 interactionResetTimer;

    private MapViewBase mapView;

    private TextView badgeText;
    private ConstraintLayout rootLayout;
    private ViewGroup topContainer;
    private InterceptableFrameLayout bottomSheetLayout;
    OrderContentView orderContentView;

    private BottomSheetDragAnimator animationHelper;
    private ComplexAnimatorController animatorController;
    private AnimationSequencer animationSequencer;
    private OrderAccelerationsView accelerationView;
    private CancelReasonsView cancelView;
    private View placeholderView;
    private AuctionDriversView auctionView;
    private AuctionAmountView mainMenuView;

    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private SwipeTracker.Direction cancelListener;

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
            if (orderContentView.hasNonDetailEdit() || orderContentView.isDetailEdit()) {
                fadeQueue = animatorController.buildDefaultQueue();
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
            if (confirmationType.equals("amount")) {
                CardAuthDialog dlg = new CardAuthDialog();
                dlg.setListener(this);
                dlg.setCancelable(false);
                dlg.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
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
        if (orderProvider.isNewOrderState()) {
            g8.o_2 observable = orderProvider.getPreliminarySubject()
                    .B(order -> loadUpdatedOrder(orderProvider, (UpdatedOrder) order))
                    .S(i8.a_2.a());
            Logger2 logger = Logger2.getInstance();
            j8.b_2 subscription = observable.X(
                    info -> onPreliminaryInfoReceived((OrderPreliminaryInfo) info),
                    t -> logger.logException((Throwable) t)
            );

            disposables7.c(subscription);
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

        return (allow || !downSwipeAllowed) && cancelListener == SwipeTracker.Direction.DOWN && params.height > itemHeight;
    }

    private void showExpandedState() {
        orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
        updateContainerLayout();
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
            Queue fadeQueue = animatorController.buildDefaultQueue();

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
        if (isUiActive()) {
            showMessage(rootLayout, R.string.activity_finish_order_payment_error, false);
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
        interactionResetTimer = g8.b_2.E(5, TimeUnit.SECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .A(this::resetUserInteracted);

        disposables7.c(interactionResetTimer);
    }

    /**
     * A single 1000 ms delay, then showMap on the main thread; errors are only logged.
     */
    private void startPeriodicUpdate() {
        final g8.b_2 observable = g8.b_2.E(1000, TimeUnit.MILLISECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a());

        Logger2 logger = Logger2.getInstance();
        j8.b_2 subscription =
                observable.B(this::showMap, t -> logger.logException((Throwable) t));

        disposables7.c(subscription);
    }

    private void setupOverlayTouch() {
        placeholderView.setOnTouchListener((v, event) -> onOverlayTouch2(v, event));
    }

    private OrderAccelerationsView.CancelCallback createCancelCallback() {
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
        updateContainerLayout();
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
                searchForExistingOrder();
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
                onCrewStateChanged();
            } else if (currentCrewState.equals(OrderState.CREW_AVAILABLE)) {
                refreshAfterOrderStart();
            } else if (currentCrewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                PropertyAnimation.EndListener done;
                BaseActivity.ActionCallback newHandler;
                // While the chat view is attached, the crew panel is animated in first and the
                // state handler runs when that animation ends; the early return skips
                // closeSelectorOrRun so the handler runs only once.
                if (isChatViewAttached()) {
                    done = this::refreshOrderState;
                    showCrewWithAnimation(done);
                    return;
                }
                newHandler = this::refreshOrderState;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
                PropertyAnimation.EndListener listener1;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    listener1 = this::moveToSourceAddress;
                    showCrewWithAnimation(listener1);
                    return;
                }
                newHandler = this::moveToSourceAddress;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
                PropertyAnimation.EndListener listener1;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    listener1 = this::onSearchFinished;
                    showCrewWithAnimation(listener1);
                    return;
                }
                newHandler = this::onSearchFinished;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                PropertyAnimation.EndListener listener1;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    listener1 = this::onOrderStateUpdated;
                    showCrewWithAnimation(listener1);
                    return;
                }
                newHandler = this::onOrderStateUpdated;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.CREW_IS_ON_THE_WAY)) {
                PropertyAnimation.EndListener listener1;
                BaseActivity.ActionCallback newHandler;
                if (isChatViewAttached()) {
                    listener1 = this::refreshOnResume;
                    showCrewWithAnimation(listener1);
                    return;
                }
                newHandler = this::refreshOnResume;
                closeSelectorOrRun(newHandler);
            } else if (currentCrewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                resetOrderState();
            } else if (currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                onResumeRefresh();
            } else if (currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                finishOrderAndExit();
            } else if (currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                abortOrder();
            } else if (currentCrewState.equals(OrderState.ORDER_CANCELED)) {
                retryLoad();
            } else if (currentCrewState.equals(OrderState.RESTORE_EXISTING_ORDER)) {
                resetOrderViews2();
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

        OrderProvider.getInstance().setOrderFlag(true);

        AccelerationDialog.AccelerationState accelerationStatus = getAccelerationStatus();
        AccelerationDialog accelerationHintDialog = new AccelerationDialog(accelerationStatus);
        accelerationHintDialog.setListener(this);
        accelerationHintDialog.showHint(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
    }

    private void cancelPriceCalculation() {
        // Reading the field once keeps the dispose and the null reset on the same subscription.
        // Calling this again when nothing is pending does nothing.
        j8.b_2 locSub = locationSubscription;
        if (locSub != null) {
            locSub.f();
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
        return order != null && (auctionDisposable == null || auctionDisposable.i());
    }

    private void handleOrderCreating(OrderForCreatingResponse response) {
        processCreatingResult(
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
                auctionDisposable.f();
                auctionDisposable = null;
            }

            j8.b_2 disposable = OrderProvider.getInstance().sendOrderRating(orderCost)
                    .C(f9.a_2.b())
                    .t(i8.a_2.a())
                    .A(update -> onCostUpdated((UpdatedOrder.CostUpdate) update),
                            error -> onError((Throwable) error));

            // Registered in the shared container so it is released together with the other
            // subscriptions.
            disposables7.c(disposable);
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

        if (orderProvider.isFlagTen()) {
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
        resetPanelLayout();
        animateAuctionBlock(bottomSheetLayout, auctionView);
        orderContentView.setAnimatingContainerState(SheetState.MAXIMIZED);
        updateContainerLayout();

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
        return orderProvider.isFlagEight() && !orderProvider.isPreCostFlag();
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
}
