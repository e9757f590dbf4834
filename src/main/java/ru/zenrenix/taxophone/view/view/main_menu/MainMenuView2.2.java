package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import app.tracking.CrewTypesCache;

import app.map.model.OrderScreen;
import app.map.model.AddressTarget;

import app.order.OrderProvider;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;

import app.requirements.RequirementsRepository;
import app.transport.special.JaldaToService;
import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.format.ScreenUtils;

import app.menu2.MainMenuPanelAnimator;
import menu.BaseCrewTypesPager;
import menu.BaseMenuView;
import menu.PaymentFlow;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

public class MainMenuView2 extends BaseMenuView
        implements MenuAddressesView.AddressesListener, MainMenuView.Listener, CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener, MenuSelectRequirementsView.MenuListener,
        JaldaToRequestView.JaldaToListener, JaldaToView.Listener, WorkTypesListView.WorkTypesListener, BaseCrewTypesPager.CrewGroupListener, MainMenuPagerView.MenuListener,
        MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.OrderChangeListener, PaymentMenuView.Listener, AdditionalRequirementView.AdditionalViewListener, MenuCommentView.CommentListener,
        MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.Listener, CrewTypeSelectView.CrewTypeSelectListener, WebMenuView.CloseListener,
        RequirementsCallbacks.Listener, SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener, PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressesListener, EntranceCommentView.EntranceCommentListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionAmountListener, StopListFragment.StopListCallback, StopDetailView.ScrollListener {

    private static final float POSITION_THRESHOLD = 30f;

    private MainMenuDragAnimator dragAnimator;

    private MainMenuActions listener;
    private final j8.a_2 disposables = new j8.a_2();

    private MenuAddressesView addressSelectionView;
    private CrewTypesMenuView crewTypesView;
    private PaymentMenuView paymentMenuView;
    private MainMenuView bottomMenuView;
    private EntranceCommentView entranceCommentView;
    private WorkTypesListView workTypesListView;
    private JaldaToMenuView jaldaToView;
    private MainMenuPagerView mainMenuPagerView;
    private JaldaToRequestView jaldaToRequestView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private MenuCommentView menuCommentView;
    private MenuTrackListView menuTrackListView;
    private PhoneToDialView phoneToDialView;
    private CrewTypeSelectView crewGroupsView;
    private MenuComboAddressesView menuComboAddresses;
    private MenuPreScreenView menuPreScreenView;
    private RequirementsCallbacks requirementsCallbacks;

    private final g9.a_2 appState = g9.a_2.j0();

    private InterceptableFrameLayout mainMenuContainer;
    private ViewGroup layoutContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup pagerContainer;
    private ViewGroup layoutWebMenuView;

    private PaymentFlow paymentFlow;

    private MainMenuPanelAnimator panelAnimator;

    private float yPosStartMainScreen;
    private float xPosStartMainScreen;

    private int currentPage = -1;
    private int drawerHeight = -1;
    private int currentTabIndex  = -1;

    private boolean isDragUpInteraction = false;

    private boolean isDragDownInteraction = false;

    private boolean isDragStartNotified;

    private boolean isTouchEnabled = true;

    private boolean needToAnimateWebView;

    private boolean needToApplyAnimation;

    private boolean canUseBackground = true;

    private boolean canShowTransparentBackground;

    private boolean canShowWhiteBackground;

    private OrderScreen displayingScreen;

    private PaymentFlow.Direction paymentDirection;

    private boolean isCrewTypeSelectedOnProgress;

    private OrderScreen previousScreenBeforeShowingCrewTypes;

    /**
     * Проверяет, может ли основное окно можно опустить вниз еще, не опуская панель со списком тарифов вниз полностью
     *
     * @return {@code true} основное окно можно опустить еще, {@code false} иначе
     */
    private boolean canMoveDown(boolean ignoreFlags) {
        int drawerHeight = dragAnimator.getDefaultDrawerHeight();
        ViewGroup.LayoutParams params = mainMenuContainer.getLayoutParams();

        // ignoreFlags=true lets the move pass even while a downward drag interaction is active.
        boolean canMove = ignoreFlags || !isDragDownInteraction;
        return canMove &&
                paymentDirection == PaymentFlow.Direction.DOWN &&
                params.height > drawerHeight;
    }

    /**
     * Устанавливает основной фон для экрана
     */
    private void setDefaultBackground() {
        // Each background setter has its own flag and does nothing when its background is already
        // applied. Setting one flag clears the other two, so exactly one background is marked
        // active.
        if (!canUseBackground) {
            canUseBackground = true;
            canShowTransparentBackground = false;
            canShowWhiteBackground = false;
            mainMenuContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    private void scheduleStateReset() {
        // After 1000 ms, resetCrewTypesFlag runs on the scheduler from i8.a_2.a(), and errors go
        // to the logger. The subscription is kept in disposables so it can be disposed together
        // with the others.
        final j8.b_2 timerDisposable = g8.b_2.E(1000L, TimeUnit.MILLISECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(this::resetCrewTypesFlag, Logger2.getInstance()::logException);

        disposables.c(timerDisposable);
    }

    private boolean isTouchNearStart(float yPoint, float xPoint) {
        boolean shouldMoveToStartPosition;

        // -1 marks "no gesture start". Without a recorded start, the touch never counts as near
        // the start.
        if (xPosStartMainScreen != -1 && yPosStartMainScreen != -1) {
            final float xOffset = Math.abs(xPosStartMainScreen - xPoint);
            final float yOffset = Math.abs(yPosStartMainScreen - yPoint);
            // Both axis offsets must be under 30 px. For example, a start at (100, 200) and an end
            // at (120, 225) counts as near, while an end at (131, 200) does not.
            shouldMoveToStartPosition = (xOffset < POSITION_THRESHOLD) && (yOffset < POSITION_THRESHOLD);
        } else {
            shouldMoveToStartPosition = false;
        }

        return shouldMoveToStartPosition;
    }

    private void setTransparentBackground() {
        if (!canShowTransparentBackground) {
            canShowTransparentBackground = true;
            canUseBackground = false;
            canShowWhiteBackground = false;
            mainMenuContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    private void setWhiteBackground() {
        if (!canShowWhiteBackground) {
            canShowWhiteBackground = true;
            canUseBackground = false;
            canShowTransparentBackground = false;
            mainMenuContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void releaseChildViews() {

        if (addressSelectionView != null) {
            addressSelectionView.refresh();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refresh();
        }
        if (crewTypesView != null) {
            crewTypesView.refresh();
        }
        if (mainMenuPagerView != null) {
            mainMenuPagerView.refresh();
        }
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
        // The track list refreshes only while it is shown, and the pre-screen only while it is the
        // displayed screen.
        if (menuTrackListView != null && menuTrackListView.isShown()) {
            menuTrackListView.refresh();
        }
        if (menuComboAddresses != null) {
            menuComboAddresses.refresh();
            // reloadAddresses(false) is called right after refresh.
            menuComboAddresses.reloadAddresses(false);
        }
        if (menuPreScreenView != null && displayingScreen == OrderScreen.PRE_SCREEN) {
            menuPreScreenView.refresh();
        }
        if (entranceCommentView != null) {
            entranceCommentView.updateAddress();
        }
        // The crew groups view refreshes only when remote ordering is enabled.
        if (crewGroupsView != null && OrderProvider.getInstance().isRemoteOrderEnabled()) {
            crewGroupsView.refresh();
        }
    }

    private boolean isDirectionSet() {
        // NOT_DETECTED counts the same as null here: no direction has been chosen yet.
        return paymentDirection != null && paymentDirection != PaymentFlow.Direction.NOT_DETECTED;
    }

    private boolean hasExtraOptions() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

        boolean isCommentAllowed = OrderProvider.getInstance().isCommentAllowed();
        boolean hasAdditionalOrderParams = OrderProvider.getInstance().hasAdditionalOrderParams();

        // The selected crew type may be null. Requirements are checked for whatever the cache
        // returns.
        List requirements = RequirementsRepository.getInstance().getRequirementsCopy(crewType);


        boolean hasReqs = requirements != null && !requirements.isEmpty();
        // Any one of the three sources is enough for extra options to exist.
        return isCommentAllowed || hasAdditionalOrderParams || hasReqs;
    }

    private void updatePreScreenDisplayType() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isDeliveryType = crewType != null && crewType.isDeliveryType();
        // Destination input is offered only when it is enabled, special transport destinations are
        // off, and the selected crew type is not a delivery type.
        if (OrderProvider.getInstance().isDestinationInputEnabled() && !JaldaToService.getInstance().areDestinationsEnabled() && !isDeliveryType) {
            menuPreScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            menuPreScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    /**
     * Получение подходящего обработчика нажатий для указанного типа заказа
     *
     * @param orderScreen Текущий тип экрана
     * @return Обработчик событий нажатий или {@code null}
     */
    private View.OnClickListener getClickListener(OrderScreen orderScreen) {
        if (orderScreen != null) {
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            OrderProvider uncreatedOrderProvider = OrderProvider.getInstance();
            switch (orderScreen) {
                case SELECTING_REQUIREMENTS:
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                    return this::onOrderParamsClick;
                case INVOICE_AMOUNT:
                    return this::onPaymentOptionsClick;
                case SELECTING_CREW_TYPE:
                    // With remote ordering on and neither a normal nor a delivery type selected, a
                    // tap goes back through the crew groups view. Otherwise it goes back through
                    // the detail info pager.
                    if (uncreatedOrderProvider.isRemoteOrderEnabled() && !crewTypesCache.isNormalOrDeliverySelected()) {
                        return this::onCrewGroupDetailTap;
                    } else {
                        return this::onCrewGroupDetailInfoClick;
                    }
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    return this::onArrivalSelectClick;
                case SELECTING_DEPARTURE_ADDRESS:
                    // On the departure, arrival and all-addresses screens, address editing is
                    // closed as a side effect of fetching the listener. Calling this method is
                    // therefore not free of effects on those screens.
                    closeAddressesEdit();
                    return this::onTrackListCancel;
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                    return this::onComboAddressesClick;
                case SELECTING_ARRIVAL_ADDRESS:
                    closeAddressesEdit();
                    // The arrival address screen deliberately gets no click handler.
                    return null;
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    return this::onDepartureSelectClick;
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    return this::onSuggestedAddressesClick;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    return this::onWorkTimeClick;
                case ADDING_SPECIAL_TRANSPORT:
                    return this::onCrewGroupsClick;
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    return this::onCommentClick;
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    return this::onTariffsClick;
                case ADDING_COMMENT:
                case ADDING_PHONE:
                    return this::onCancelClick;
                case EDITING_ALL_ADDRESS:
                    closeAddressesEdit();
                    return this::onTrackListAction;
                case OFFER:
                case PARTNER:
                    return this::onCrewTypeClick;
                case SELECTING_CREW:
                    return this::onPaymentClick;
                case CODE_INPUT:
                    return this::onComboClick;
                case BONUS_SELECT:
                    return this::onBonusClick;
                case ADDING_ENTRANCE:
                    return this::onRouteBackClick;
                case AUCTION:
                    return this::onRequirementsClick;
                case SELECTING_ROUTE:
                    return this::onBusSelectedClick;
                case SHOW_STOPS_LIST:
                    return this::onRouteTransportClick;
                default:
                    break;
            }
        }
        // Null orderScreen and unlisted screens yield no handler.
        return null;
    }

    private Bundle getRequirementsEventBundle() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        List requirements = RequirementsRepository.getInstance().getCrewRequirements(crewType, true, true);
        Bundle bundle = new Bundle();
        // The analytics flag is the string "true" or "false", not a boolean. An empty or null
        // requirements list reports "false".
        bundle.putString("requirements_selected", requirements == null || requirements.isEmpty() ? "false" : "true");
        return bundle;
    }

    private BaseMenuView getCrewGroupDetailView() {
        // Which detail view is used is decided each call by panelAnimator.isPartnerCrewEnabled().
        return panelAnimator.isPartnerCrewEnabled() ? crewGroupsView : crewGroupDetailInfoPagerView;
    }

    private int getMainContainerHeight() {
        // 120 dp when a privilege can be used, 60 dp otherwise. For example, at density 2.0 that
        // is 240 px or 120 px.
        return OrderProvider.getInstance().canUsePrivilege() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }

    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int resources = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        // Expanded height is the screen minus the status bar and the small header. For example,
        // 1920 - 48 - 112 = 1760 px.
        return ScreenUtils.getScreenHeight() - statusBarHeight - resources;
    }

    private int getPaymentPagerIndex() {

        final boolean isRemoteOrderEnabled = OrderProvider.getInstance().isRemoteOrderEnabled();

        if (isRemoteOrderEnabled) {
            // Returning from the invoice amount screen always lands on the extended page.
            if (previousScreenBeforeShowingCrewTypes == OrderScreen.INVOICE_AMOUNT) {
                return mainMenuPagerView.getPagerAdapter().extendedIndex;
            }

            final boolean hasRequirements = RequirementsRepository.getInstance().hasRequirementsForCurrentCrew();
            final boolean isCommentAllowed = OrderProvider.getInstance().isCommentAllowed();
            final boolean hasAdditionalOrderParams = OrderProvider.getInstance().hasAdditionalOrderParams();

            // With remote ordering, the simple page is used only when there are no requirements,
            // no comment, and no additional order params.
            return hasRequirements || isCommentAllowed || hasAdditionalOrderParams
                    ? mainMenuPagerView.getPagerAdapter().extendedIndex
                    : mainMenuPagerView.getPagerAdapter().simpleIndex;
        } else {
            // Without remote ordering, the extended page is always used.
            return mainMenuPagerView.getPagerAdapter().extendedIndex;
        }
    }

    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        // The crew types height is added only while the bottom panel is visible.
        if (panelAnimator.isBottomPanelVisible()) {
            int crewTypesContainerHeight = ViewAnimUtils.measureHeight(crewTypesView);
            mainContainerHeight += crewTypesContainerHeight;
        }
        return mainContainerHeight + ViewAnimUtils.measureHeight(bottomMenuView);
    }

    private View getViewToShow() {
        if (displayingScreen == OrderScreen.INVOICE_AMOUNT) {
            // This getter also switches the pager to its extended page on the invoice amount
            // screen.
            mainMenuPagerView.setSelectedPage(mainMenuPagerView.getPagerAdapter().extendedIndex);
            return mainMenuPagerView;
        } else if (hasOrderStops()) {
            return menuTrackListView;
        } else {
            return menuComboAddresses;
        }
    }

    private boolean hasOrderStops() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        // No uncreated order means no stops.
        if (uncreatedOrder == null) return false;

        return uncreatedOrder.isStopsExists();
    }

    /**
     * Проверяет, может ли основное окно подняться вверх
     *
     * @return {@code true} основное окно может подняться, {@code false} иначе
     */
    private boolean canMoveUp(boolean ignoreFlags) {
        // The target height depends on which view would be shown. Room to go up exists only while
        // the container is shorter than that height.
        boolean isTrackListShown = getViewToShow() instanceof MenuTrackListView;
        int height = calculateMenuHeight(isTrackListShown);
        ViewGroup.LayoutParams params = mainMenuContainer.getLayoutParams();
        boolean canMove = ignoreFlags || !isDragUpInteraction;
        return canMove &&
                paymentDirection == PaymentFlow.Direction.UP &&
                params.height < height;
    }

    private boolean isDirectionDetected() {
        return paymentDirection != null
                && (paymentDirection == PaymentFlow.Direction.DOWN || paymentDirection == PaymentFlow.Direction.UP);
    }

    private void replaceMainView(View v) {
        if (v != null) {
            // A view is attached only if the container is empty or holds a different first child.
            // Re-attaching the same view is skipped.
            if (mainMenuContainer.getChildCount() == 0) {
                attachView(R.id.main_view_container, v);
            } else {
                if (mainMenuContainer.getChildAt(0) != v) {
                    attachView(R.id.main_view_container, v);
                }
            }
        }
    }

    /**
     * Обрабатывает тач событие для основного окна
     *
     * @param v     View
     * @param event Событие
     * @return всегда {@code true}
     */
    private boolean handleContainerTouch(View v, MotionEvent event) {
        // Special transport screens get no drag handling and do not feed paymentFlow. The method
        // still returns true, so the event is consumed either way.
        if (isNotJaldaToState() && event != null) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    isTouchEnabled = true;
                    // When the direction is DOWN on the pre-screen, the panel must stay put, so
                    // the drag animator is not fed.
                    if (paymentDirection != PaymentFlow.Direction.DOWN
                            || displayingScreen != OrderScreen.PRE_SCREEN) {
                        dragAnimator.processTouch(createTouchEventInfo(event), this);
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    isTouchEnabled = true;
                    isDragStartNotified = false;
                    // The animator is re-pointed at the main container on every release, before it
                    // processes the final event.
                    dragAnimator.setContainer(mainMenuContainer);
                    if (paymentDirection != PaymentFlow.Direction.DOWN
                            || displayingScreen != OrderScreen.PRE_SCREEN) {
                        dragAnimator.processTouch(createTouchEventInfo(event), this);
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // The warning is hidden once per gesture, on the first move.
                    // isDragStartNotified is cleared on ACTION_UP and ACTION_CANCEL.
                    if (listener != null && !isDragStartNotified) {
                        isDragStartNotified = true;
                        listener.hideWarning();
                    }

                    if (isTouchEnabled
                            && (paymentDirection != PaymentFlow.Direction.DOWN || displayingScreen != OrderScreen.PRE_SCREEN)
                            && (canMoveUp(true) || canMoveDown(true))) {
                        dragAnimator.processTouch(createTouchEventInfo(event), this);
                    }
                }
                break;

                default:
                    break;
            }
            paymentFlow.handleTouch(event);
        }
        // Always true, so the container consumes every touch it receives.
        return true;
    }

    private void toggleCrewTypesView() {
        // Single payment option while attached: the payment view is detached and the container
        // grows by the same height. With multiple options while detached, it is attached and the
        // container shrinks. Any other combination changes nothing.
        if (!paymentMenuView.hasMultipleOptions() && isViewAttached(R.id.crew_types_view_container, paymentMenuView)) {
            int crewTypeViewOriginalHeight = crewTypesView.getViewOriginalHeight();
            // An original height of 0 means none was recorded, so the payment view is measured
            // instead.
            int height = (crewTypeViewOriginalHeight == 0) ? ViewAnimUtils.measureHeight(paymentMenuView) : crewTypeViewOriginalHeight;
            detachView(R.id.crew_types_view_container);
            ViewGroup.LayoutParams params = mainMenuContainer.getLayoutParams();
            params.height = params.height + height;
            mainMenuContainer.setLayoutParams(params);
            mainMenuContainer.requestLayout();
        } else if (paymentMenuView.hasMultipleOptions() && !isViewAttached(R.id.crew_types_view_container, paymentMenuView)) {
            attachView(R.id.crew_types_view_container, paymentMenuView);
            int crewTypeViewOriginalHeight = crewTypesView.getViewOriginalHeight();
            int height = (crewTypeViewOriginalHeight == 0) ? ViewAnimUtils.measureHeight(paymentMenuView) : crewTypeViewOriginalHeight;
            ViewGroup.LayoutParams params = mainMenuContainer.getLayoutParams();
            params.height = params.height - height;
            mainMenuContainer.setLayoutParams(params);
            mainMenuContainer.requestLayout();
        }
    }

    private boolean handleMainViewTouch(View v, MotionEvent event) {
        if (isTouchAllowed() && event != null) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    yPosStartMainScreen = event.getRawY();
                    xPosStartMainScreen = event.getRawX();
                    dispatchTouchToDraggable(event);
                    dispatchTouchToMainView(event);
                }
                break;

                case MotionEvent.ACTION_UP: {
                    dispatchTouchToDraggable(event);

                    // The main view gets the release only if this gesture already handed it moves,
                    // or if the finger lifted within POSITION_THRESHOLD (30 px) of where it went
                    // down on both axes. This way a tap still reaches the child while a drag that
                    // ended far away does not.
                    if (needToApplyAnimation || isTouchNearStart(event.getRawY(), event.getRawX())) {
                        dispatchTouchToMainView(event);
                    }
                    // Per-gesture state is reset here so the next ACTION_DOWN starts undetected.
                    // Start coordinates go back to -1, the value isTouchNearStart treats as "no
                    // start recorded".
                    paymentDirection = PaymentFlow.Direction.NOT_DETECTED;
                    isCrewTypeSelectedOnProgress = false;
                    needToApplyAnimation = false;
                    yPosStartMainScreen = -1;
                    xPosStartMainScreen = -1;
                    needToAnimateWebView = false;
                }
                break;

                case MotionEvent.ACTION_CANCEL: {
                    dispatchTouchToDraggable(event);

                    // ACTION_CANCEL gets the same handling as ACTION_UP, so a gesture taken over
                    // by a parent still clears the direction and flags.
                    if (needToApplyAnimation || isTouchNearStart(event.getRawY(), event.getRawX())) {
                        dispatchTouchToMainView(event);
                    }
                    paymentDirection = PaymentFlow.Direction.NOT_DETECTED;
                    isCrewTypeSelectedOnProgress = false;
                    needToApplyAnimation = false;
                    yPosStartMainScreen = -1;
                    xPosStartMainScreen = -1;
                    needToAnimateWebView = false;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // Nothing moves until paymentFlow has set a direction. While it is still null
                    // or NOT_DETECTED, move events are dropped.
                    if (isDirectionSet()) {
                        if (isDirectionDetected()) {
                            // Passing false makes canMoveUp and canMoveDown respect the
                            // drag-interaction flags. Here the panel takes the move only while it
                            // still has room in the detected direction.
                            if (canMoveUp(false) || canMoveDown(false)) {
                                // The default background is restored once per gesture, the first
                                // time the drag animator's content is the crew group detail pager.
                                if (!isCrewTypeSelectedOnProgress
                                        && dragAnimator.getContentView() instanceof CrewGroupDetailInfoPagerView) {
                                    isCrewTypeSelectedOnProgress = true;
                                    setDefaultBackground();
                                }

                                // After the main view has taken over a gesture, later moves are no
                                // longer sent to the draggable panel.
                                if (!needToAnimateWebView) {
                                    dispatchTouchToDraggable(event);
                                }
                                // Only leaves the switch when the panel took the move, so the
                                // main-view dispatch below is skipped.
                                break;
                            }

                            // Панель дальше двигать нельзя: жест уходит основному окну только при заблокированном направлении
                            boolean isDirectionBlocked = paymentDirection == PaymentFlow.Direction.UP && isDragUpInteraction
                                    || paymentDirection == PaymentFlow.Direction.DOWN && isDragDownInteraction;
                            if (!isDirectionBlocked) {
                                break;
                            }
                            // Blocked direction with no room left: the rest of the gesture goes to
                            // the main view. Both needToAnimateWebView and needToApplyAnimation
                            // stay set until ACTION_UP or ACTION_CANCEL.
                            needToAnimateWebView = true;
                        }
                        // Also reached when the direction is set but is neither UP nor DOWN. That
                        // move goes straight to the main view.
                        dispatchTouchToMainView(event);
                        needToApplyAnimation = true;
                    }
                }
                break;

                default:
                    break;
            }
            // paymentFlow sees every event while touch is allowed, after the switch. On ACTION_UP
            // this runs after paymentDirection was reset above.
            paymentFlow.handleTouch(event);
        } else if (event != null) {
            // When touch is not allowed, events skip drag handling and go to the main view
            // untouched.
            dispatchTouchToMainView(event);
        }

        // Returning false leaves the event unconsumed by this listener.
        return false;
    }

    private void setTopPanelEnabled(boolean enabled) {
        addressSelectionView.setLoading(enabled);
    }

    private void bindContainerTouchListener() {
        layoutContainer.setOnTouchListener(this::handleContainerTouch);
    }

    private void showArrivalAddressScreen() {
        // The main slot is cleared first, so the combo address view can be re-attached below even
        // if it was attached before.
        detachView(R.id.main_view_container);
        if (!isViewAttached(R.id.main_view_container, menuComboAddresses)) {
            menuComboAddresses.requestFocusInput();
            menuComboAddresses.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            attachView(R.id.main_view_container, menuComboAddresses);
        }
        // The pager container is made visible and the pre-screen is made fully opaque, before the
        // screen type is switched.
        pagerContainer.setVisibility(View.VISIBLE);
        menuPreScreenView.setAlpha(1.0f);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        // The drag animator is forced to the top position before the drawer is collapsed.
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
        AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_where_click", new Bundle());
        AnalyticsManager.getInstance().trackLanguageChanged();
        menuComboAddresses.setFocusable(true);

        if (listener != null) {
            listener.collapseDrawer();
        }
        setNeedToUseAnimation(true);
    }

    private void bindMainTouchListener() {
        mainMenuContainer.setOnTouchListener(this::handleMainViewTouch);
    }

    private void releaseCrewView() {
        crewTypesView.refresh();
    }

    private void measureViewsOnLayout() {
        // Each listener removes itself on its first layout pass, so each measurement runs once.
        // measure(0, 0) measures the views unconstrained.
        crewTypesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewTypesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                crewTypesView.measure(0, 0);
                int height = crewTypesView.getMeasuredHeight();

                // The measured crew types height is stored in currentTabIndex, and the margin is
                // updated right after.
                currentTabIndex = height;
                updateMainContainerMargin();
            }
        });

        mainMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                addressSelectionView.measure(0, 0);
                int height = addressSelectionView.getMeasuredHeight();

                drawerHeight = height;
                updateMainContainerMargin();
            }
        });

        layoutWebMenuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutWebMenuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height;
                // With remote ordering, a fixed 158 dp is used instead of measuring the bottom
                // menu.
                if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                    height = ScreenUtils.dpToPx(158);
                } else {
                    bottomMenuView.measure(0, 0);
                    height = ViewAnimUtils.measureHeight(bottomMenuView);
                }
                // The height is stored in currentPage before the margin update.
                currentPage = height;
                updateMainContainerMargin();
            }
        });
    }

    private void onCrewGroupDetailTap(View view) {
        if (crewGroupsView != null) {
            crewGroupsView.handleBack();
        }
    }

    private void resetPreScreenAlpha() {
        // Toggling to GONE and back to VISIBLE, with alpha 0 in between, leaves the container laid
        // out but invisible.
        pagerContainer.setVisibility(View.GONE);
        pagerContainer.setAlpha(0.0f);
        pagerContainer.setVisibility(View.VISIBLE);
    }

    private boolean isNotJaldaToState() {
        return displayingScreen != OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                && displayingScreen != OrderScreen.ADDING_SPECIAL_TRANSPORT
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                && displayingScreen != OrderScreen.BUS_SELECTED
                && displayingScreen != OrderScreen.FRAME_PARTNER
                && displayingScreen != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS
                && displayingScreen != OrderScreen.BECOME_DRIVER;
    }

    private void onCrewGroupDetailInfoClick(View view) {
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.handleBackPress();
        }
    }

    private boolean isTouchAllowed() {
        // The pre-order time screen also blocks main-view drag handling, on top of the special
        // transport screens.
        return isNotJaldaToState() && displayingScreen != OrderScreen.SELECTING_PRE_ORDER_TIME;
    }

    private void onWorkTimeClick(View view) {
        if (requirementsCallbacks != null) {
            requirementsCallbacks.onWorkTimeClick();
        }
    }

    private void setMainContainerTargetHeight(boolean shouldAddHeightOfCrewTypesContainer) {
        // The flag is passed to calculateMenuHeight, and the container height is set from its
        // result.
        int menuHeight = calculateMenuHeight(shouldAddHeightOfCrewTypesContainer);
        ViewGroup.LayoutParams drawerHeight = mainMenuContainer.getLayoutParams();
        drawerHeight.height = menuHeight;
        mainMenuContainer.setLayoutParams(drawerHeight);
        mainMenuContainer.requestLayout();
    }

    private void setSelectedAddressType(OrderScreen orderScreen) {
        if (orderScreen != null) {
            switch (orderScreen) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                case NOTHING_SELECTED:
                    // NOTHING_SELECTED is treated as departure. Other screens leave the address
                    // target unchanged.
                    addressSelectionView.setDisplayingType(AddressTarget.SELECTING_DEPARTURE_ADDRESS);
                    break;
                case SELECTING_ARRIVAL_ADDRESS:
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                    addressSelectionView.setDisplayingType(AddressTarget.SELECTING_ARRIVAL_ADDRESS);
                    break;
                default:
                    break;
            }
        }
    }
}
