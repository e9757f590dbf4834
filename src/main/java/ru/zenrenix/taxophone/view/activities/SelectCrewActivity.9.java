package ru.zenrenix.taxophone.view.activities;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.tracking.CrewTypesCache;

import dialogs.AccelerationDialog;
import dialogs.AddressSelectDialog;
import dialogs.CardAuthDialog;

import events.OrderEventsListener;

import flow.OrderFlowState;

import g8.o_2;

import app.logging.Logger2;

import notifications.NotificationProvider;

import app.order.OrderProvider;

import app.map.model.AutoSearchStep;
import app.map.model.MapLayer;
import orderstate.OrderState;
import app.map.model.SheetState;

import app.orders2.PaymentController;

import session.SessionManager;

import tracker.OrderTracker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderDialog;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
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

/**
 * Activity for selecting a crew (taxi driver).
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.Listener,
    OrderContentView.ActionListener, MapViewBase.MapListener, MapViewTouchableLayer.TouchListener,
    OrderStatusView.ActionListener, OrderAccelerationsView.ViewListener, CancelReasonsView.CloseListener,
    CancelReasonsView.Listener, AccelerationDialog.Listener, AddressSelectDialog.Listener, ChatView.ChatListener,
    MapChatView.Listener, OrderEventsListener, AuctionDriversView.Listener, AuctionAmountView.Listener,
    ContainerAnimator.Listener, CardAuthDialog.Listener {

  // UI containers and helpers
  private BottomSheetDragAnimator animationHelper;
  private boolean isAnimating = false;

  // Views
  private MapViewBase mapView;

  private View placeholderView;

  private OrderFlowState orderMode;
  private OrderState currentCrewState;
  private OrderState previousCrewState;

  private boolean gpayReady;
  private boolean dragStarted;
  private boolean availabilityPending;

  private boolean drawerLocked;

  private MapLayer markersDisplayingType;


  private boolean isCrewListLoading;
  private boolean initialLoadDone;

  private boolean isAwaitingExpand;


  private ConstraintLayout rootLayout;
  private InterceptableFrameLayout bottomSheetLayout;
  private ViewGroup bottomContainer2;

  OrderContentView orderContentView;

  private AuctionDriversView auctionView;

  private OrderStatusView crewInfoView;
  private AuctionAmountView mainMenuView;

  private PinView pinView;

  private OrderAccelerationsView accelerationView;

  private CancelReasonsView cancelView;

  private ChatView chatView;

  private MapChatView availableCrewsView;

  private MapViewTouchableLayer touchableMapLayer;

  private final j8.a_2 disposables7 = new j8.a_2();


  private void showCrewWithAnimation(final PropertyAnimation.EndListener endListener) {
    crewInfoView.resetMinHeight();
    crewInfoView.clearAccelerationText();
    applyWhiteMapBackground();

    AnimationParams animationParams = buildAnimationParams(null);
    runCollapseAnimationForCrew(animationParams, () -> restoreLayout(endListener));
  }


  private void initCancelView() {
    cancelView = new CancelReasonsView(this);
    cancelView.setViewCloseListener(this);
    cancelView.setListener(this);
  }


  private void attachCrewContainer() {
    attachView(bottomContainer2, crewInfoView);
  }

  private g8.v_2 createOrderObservable(PaymentController controller, OrderForCreatingResponse response) {
      return controller.getOrderStream()
          .x(source -> mapOrderFlow(this, (g8.f_2) source))
          .C(f9.a_2.b());
  }


  /**
   * Uses the same teardown as finishToMain, but passes the route from the response to the main
   * screen.
   */
  private void finishWithRouteInfo(OrderForCreatingResponse response) {
    OrderProvider.getInstance().setSelectedCrew(null);
    stopOrderTimers();


    // With buses selected, the crew type cache is turned off and the selection is recalculated
    // before leaving the screen.
    if (CrewTypesCache.getInstance().isBusesSelected()) {
      CrewTypesCache.getInstance().setCacheEnabled(false);
      CrewTypesCache.getInstance().updateSelection();
    }

    MainActivity.startMainWithRoute(this, response.data.getRouteInfo());

    finish();
  }


  private static g8.p_2 loadUpdatedOrder(OrderProvider provider, UpdatedOrder ignored) {
      return provider.requestPreliminary(provider.getUpdatedOrder())
              .F()
              .a0(f9.a_2.b());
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
      attachToContainer(R.id.select_crew_activity_bottom_container, crewInfoView);
      CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
      // An order id of 0 counts as "no created order", whether the active order is missing or has
      // no id yet.
      long orderId = order != null ? order.getOrderId() : 0L;
      setCrewState(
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
    setCrewState(orderState);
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
    final OrderDialog dialog = OrderProvider.getInstance().getOrderDialog();
    OrderProvider.getInstance().setNeedCustomValidate(false);
    onOrderRedirect(dialog);
  }


  private static void acceptPreliminaryInfo(OrderPreliminaryInfo info) {
  }

  private void onOrderResumed() {
    OrderProvider.getInstance().sendOrderStart();
    OrderProvider.getInstance().resetSearchState();
    OrderProvider.getInstance().resetCrewList();

    // The status transition animation is skipped while the sheet is already in STATUS or
    // MAXIMIZED, while chat is visible, or while any detail is being edited; in those cases
    // checkCrewAvailability is not triggered from here.
    if (orderContentView.getAnimatingState() != SheetState.STATUS &&
        orderContentView.getAnimatingState() != SheetState.MAXIMIZED &&
        chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
        !orderContentView.isDetailEdit() && !orderContentView.hasNonDetailEdit()) {
      AnimationParams animationParams = buildAnimationParams(null);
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
      AnimationParams animationParams = buildAnimationParams(null);
      animateCrewSelectionStart(animationParams, this::enterQueueState);
    }

    showOrderInQueueAlert();
  }

  private void ensureStartTime() {
    // -1 marks "no trip time recorded yet", so the timer is started once with the current time and
    // is not reset on later calls.
    if (OrderProvider.getInstance().getOrderTripTime() == -1L) {
      OrderProvider.getInstance().sendOrderTimer(System.currentTimeMillis());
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
        setCrewState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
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
        setCrewState(OrderState.CHECKING_CREW_AVAILABILITY);
        crewInfoView.showCancelWithDriverCall(hasStateChanged(), isApiOk);
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
          OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        }
      }

      showDepartureAddressState();
      attachToContainer(R.id.select_crew_activity_bottom_container, crewInfoView);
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
  private void handleOrderError14(Throwable error) {
    if (error instanceof OrderErrors.CostChanged) {
      showOrderCostChangedDialog();
    } else if (error instanceof OrderErrors.CrewDialogRequired) {
      showCrewDialog();
    }
    enableSubmit();
    availabilityPending = false;
    Logger2.getInstance().logException(error);
  }

  private void finishToMain() {
    OrderProvider.getInstance().setSelectedCrew(null);
    stopOrderTimers();

    if (CrewTypesCache.getInstance().isBusesSelected()) {
      CrewTypesCache.getInstance().setCacheEnabled(false);
      CrewTypesCache.getInstance().updateSelection();
    }

    MainActivity.startMain(this);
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
      applyPenalty();
    }

    if (OrderProvider.getInstance().hasSuggestedInfo()) {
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
    // The flag is set before any branch and is cleared again in handleOrderError14 when the check
    // fails.
    availabilityPending = true;
    // A locked drawer means the search views were replaced, so the session is reset and those
    // views are restored before the check starts.
    if (drawerLocked) {
      SessionManager.getInstance().reset();
      restoreSearchViews();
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
        setCrewState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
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
        onExistingOrderCheck();
      } else {
        setCrewState(OrderState.CHECKING_CREW_AVAILABILITY);
        crewInfoView.showCancelWithDriverCall(hasStateChanged(), isApiOk);
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
          OrderProvider.getInstance().getUncreatedOrder().setUseAutoSearch(false);
        }
        onNewOrderCheck();
      }

      showDepartureAddressState();
      attachToContainer(R.id.select_crew_activity_bottom_container, crewInfoView);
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
    contentView.showPlaceHolders(type);
  }

  private void hideOrderContent() {
    if (orderContentView != null) {
      orderContentView.setVisibility(View.GONE);
      orderContentView.setAlpha(1.0F);
    }
    if (bottomContainer2 != null) {
      bottomContainer2.setVisibility(View.GONE);
    }
    if (crewInfoView != null) {
      crewInfoView.setAlpha(1.0F);
    }
  }

  private void resetChatState() {
    if (crewInfoView != null) {
      crewInfoView.clearChatBadge();
      crewInfoView.setChatButtonVisible(true);
      // The notification count is reset only when the crew view exists.
      NotificationProvider.getInstance().setCount(0);
    }
  }

  private static void acceptOrderInfo() {
  }

  private void handleUpdateResult(UpdatedOrder.OrderResult result) {
    // Any code other than SUCCESS is routed to the auction error handler. The completion check is
    // scheduled in both cases.
    if (result.code == UpdatedOrder.SUCCESS) {
      if (isCrewSelecting()) {
        mainMenuView.refresh();
      }
      loadingView();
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
              !orderContentView.isDetailEdit() &&
        !orderContentView.hasNonDetailEdit() &&
              orderContentView.getAnimatingState() != SheetState.STATUS &&
              orderContentView.getAnimatingState() != SheetState.MAXIMIZED) {
        AnimationParams animationParams = buildAnimationParams(null);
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
          AnimationParams animationParams = buildAnimationParams(null);
          animateAuctionExpand(animationParams, this::finishAuctionAnimation);
        } else {
          resetCrewState();
        }
      }

      // While crew selection is in progress the reset runs, even if it already ran in the branch
      // above.
      if (isCrewSelecting()) {
        resetCrewState();
      }
    }
    stopSearchAndHidePanels();
  }

  public static void startAuctionRequestCallback(SelectCrewActivity activity, AuctionRequestParam param, Boolean flag) {
    activity.startAuctionRequest(param, flag);
  }

  public static kb.a_2 withOrderTimeoutCallback(SelectCrewActivity activity, g8.f_2 source) {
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
        prepareAuctionPanel();
        showInContainer(bottomSheetLayout, auctionView);
        onAuctionViewShown();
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
      refreshToolbar();
      // The animating flag is cleared before any callback or expand, so a callback that starts a
      // new animation is not blocked.
      isAnimating = false;
      if (notifyHidden) {
        OrderAccelerationsView.HideCallback hideCallback = getHideCallback();
        if (hideCallback != null) {
          hideCallback.onHidden();
        }
      } else if (isAwaitingExpand) {
        if (orderContentView != null) {
          orderContentView.setAnimatingContainerState(SheetState.EXPANDED);
          ViewAnimUtils.setHeight(bottomSheetLayout, getExpandedHeight());
          if (!OrderProvider.getInstance().isOrderDetailsShown() && canShowOrderDetails()) {
            orderContentView.showOrderDetails();
          } else {
            // The extra bottom preparation step runs only when the drag direction was toward the
            // bottom.
            boolean fromBottom = animationHelper.getDirection() == BottomSheetDragAnimator.Direction.BOTTOM;
            if (fromBottom) {
              orderContentView.prepareBottomExpand();
            }
            orderContentView.expand(fromBottom);
            onSheetExpanded();
          }
          orderContentView.applyState();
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
          ViewAnimUtils.showAnimated(orderContentView);
          orderContentView.applyState();
        }
      }
    }
  }

  private void observeFlagUpdates() {
    // Flag updates are observed on one scheduler and handled on another. Their subscription is
    // added to disposables7 so it is released with the others.
    o_2 flagUpdates = NotificationProvider.getInstance().observeState().a0(f9.a_2.b()).S(i8.a_2.a());
    m8.d_2 onFlag = flag -> handleFlagUpdate(this, (Boolean) flag);
    j8.b_2 disposable = flagUpdates.X(onFlag, Logger2.getInstance()::logException);
    disposables7.c(disposable);
  }

  private void handleCancelState() {
    // States other than the two auction or availability cancellations cancel the whole order.
    switch (cancelView.getCancelState()) {
      case AUTO_SEARCH_CANCELED:
        cancelAutoSearch();
        break;
      case CHECKING_CREW_AVAILABILITY_CANCELED:
        cancelAvailabilityCheck();
        break;
      default:
        cancelOrder();
        break;
    }
  }

  private static void logError(Throwable error) {
    Logger2.getInstance().logException(error);
  }

  private void handlePreliminaryInfo(OrderPreliminaryInfo info) {
    refreshOrderInfo();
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
    resetSearchViews();
    // Chat is closed only if it is visible; chatView must not be null here.
    if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
      closeChat();
    }
    // The order is reset before tracking stops and before the search and crew list state are
    // cleared, and the views are cleared last.
    OrderProvider.getInstance().resetOrder();
    OrderTracker.getInstance().stop();
    OrderProvider.getInstance().sendOrderStart();
    OrderProvider.getInstance().resetSearchState();
    OrderProvider.getInstance().resetCrewList();
    crewInfoView.showCanceledState();
    refreshMenu();
    clearOrderViews();
    stopSearchAndHidePanels();
  }
}
