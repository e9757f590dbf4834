package ru.zenrenix.taxophone.view.view.main_menu;
import android.view.View;
import android.view.ViewGroup;

import app.tracking.CrewTypesCache;

import app.map.model.MapLayer;
import app.map.model.OrderScreen;

import com.google.android.material.tabs.TabLayout;

import app.order.OrderProvider;

import special_transport.ApplicationProvider;
import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WorkTypesListView;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import analytics.AnalyticsManager;
import route.RouteManager;
import state.HeightHolder;
import animation.AnimationSequencer;
import app.menu2.MainMenuPanelAnimator;

import views.BaseCrewTypesPager;
import views.BaseView;

/**
 * Hosts the main order menu and switches which view fills each container as the order screen
 * changes. Most transitions either play a queued animation or, when canAnimateTransition() is
 * false, attach the target view directly.
 */
public class MainMenuView2 extends BaseView implements MenuAddressesView.AddressesListener, MainMenuView.Listener, CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener, MenuSelectRequirementsView.MenuListener, JaldaToRequestView.JaldaToListener, JaldaToView.Listener, WorkTypesListView.Listener, BaseCrewTypesPager.CrewGroupListener, PagerView.MenuListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.OrderChangeListener, PaymentMenuView.Listener, AdditionalRequirementView.AdditionalViewListener, MenuCommentView.CommentListener, MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.Listener, CrewTypeSelectView.CrewTypeSelectListener, ApplicationProvider.Listener, RequirementsCallbacks.Listener, SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener, PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.AddressesListener, EntranceCommentView.EntranceCommentListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionAmountListener, StopListFragment.StopListCallback, StopDetailView.ScrollListener {

    private final j8.a_2 disposables = new j8.a_2();

    private boolean animationNeeded;
    private boolean isPendingRedraw;
    private boolean crewSelectionActive;
    private boolean awaitingRouteLoad;
    private boolean isBackEnabled = true;
    private boolean drawerEnabled = true;
    private boolean buttonsFixed = false;
    private boolean blocked;
    private boolean bottomPanelLocked;
    private float dragOffset;
    private OrderScreen previousDisplayingType;

    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup additionalViewContainer;
    private ViewGroup topContainer;
    private ViewGroup mainContainer;
    private ViewGroup addressContainer;

    private PagerView pagerView;

    private MainMenuView bottomMenuView;
    private PaymentMenuView addressesView;
    private CrewTypesMenuView crewTypesView;
    private AdditionalRequirementView addressView;
    private JaldaToRequestView stopsView;
    private RequirementsListView departureView;
    private WorkTypesListView arrivalSelectView;
    private JaldaToView addressesView2;
    private RequirementsCallbacks addressesView3;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private PhoneToDialView phoneToDialView;
    private JaldaToMenuView orderInfoView;
    private ApplicationProvider partnerView;
    private MenuBonusView bonusView;
    private PromoCodeMenuView codeInputView;
    private MenuPreScreenView preScreenView;
    private EntranceCommentView entranceView;

    private MainMenuActions listener;

    private MainMenuDragAnimator dragAnimator;
    private MainMenuPanelAnimator crewGroupState;
    private AnimationSequencer orderStateHelper;
    private AddressTransitions addressQueueProvider;
    private JaldaToTransitions bottomTransitions;

    private final HeightHolder appState = HeightHolder.getInstance();

    private TabLayout tabLayout;

    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;

    /**
     * Step callbacks handed to crewGroupState.buildScreenQueue for the order screens. Each one
     * only changes visibility, enabled state or size of the bottom menu and containers.
     */
    private class BottomPanelTransitions {
        private void hideAdditionalGroupOnly() {
            bottomMenuView.setAdditionalGroupEnabled(false);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void restoreMainMenu() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setButtonsEnabled(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            hideContainerView(R.id.main_view_container);
            hideContainerView(R.id.crew_types_view_container);
        }

        private void clearBottomPanel() {
            bottomMenuView.refreshState();
        }

        private void clearBottomPanelOnly() {
            bottomMenuView.refreshState();
        }

        private void showStopsListAfterHide() {
            hideContainerView(R.id.main_view_container);
            hideDraggableIfVisible();
        }

        private void hideMainContainer() {
            hideContainerView(R.id.main_view_container);
        }

        private void collapseAdditionalGroup() {
            bottomMenuView.setAdditionalGroupEnabled(false);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * The additional group becomes visible at zero height, so it has to be grown by whatever
         * runs next. The container is set to wrap content first so it can take the group's final
         * size.
         */
        private void expandAdditionalGroup() {
            ViewAnimUtils.setHeightZero(bottomMenuView.getAdditionalGroup());
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
         * Enables the group and forces full alpha but disables the menu buttons, so the buttons
         * can't be tapped while the additional group is open.
         */
        private void expandAdditionalGroupFull() {
            hideContainerView(R.id.main_view_container);
            bottomMenuView.setAdditionalGroupEnabled(true);
            bottomMenuView.getAdditionalGroup().setAlpha(1f);
            bottomMenuView.setButtonsEnabled(false);
        }

        private void restoreBottomPanelOnly() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setButtonsEnabled(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            hideContainerView(R.id.main_view_container);
            hideContainerView(R.id.crew_types_view_container);
        }

        /**
         * The drag position and container are set only when the view is newly attached. Reopening
         * the same screen keeps whatever drag position the user left.
         */
        private void showDepartureView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, departureView)) {
                showContainerView(R.id.main_view_container, departureView);
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                dragAnimator.setContainer(mainViewContainer);
            }
        }

        private void showAddressesView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, arrivalSelectView)) {
                showContainerView(R.id.main_view_container, arrivalSelectView);
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                dragAnimator.setContainer(mainViewContainer);
            }
        }

        /**
         * When animation isn't possible the view is attached directly and the expand steps are
         * skipped. The additional group then keeps its current state.
         */
        private void showJaldaToOptionsView() {
            setWhiteBackground();
            showDraggableContainer();
            prepareMenuState(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, addressesView2)) {
                if (canAnimateTransition()) {
                    Queue bottomAnim = crewGroupState.getCurrentQueue();
                    Queue contAnim = crewGroupState.buildScreenQueue(
                            OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                            this::expandAdditionalGroup,
                            this::expandAdditionalGroupFull
                    );
                    orderStateHelper.play(contAnim, bottomAnim, bottomTransitions.createTransportListCallback());
                } else {
                    showContainerView(R.id.main_view_container, addressesView2);
                }
            }
        }

        private void showJaldaToView() {
            setWhiteBackground();
            showDraggableContainer();
            // Unlike the sibling methods, this one attaches nothing when canAnimateTransition() is
            // false. The background and draggable container still change in that case.
            if (!isViewInContainer(R.id.main_view_container, addressesView3) && canAnimateTransition()) {
                setWhiteBackground();
                showDraggableContainer();
                prepareMenuState(MainMenuView2.this);
                Queue bottomAnim = crewGroupState.getCurrentQueue();
                Queue contAnim = crewGroupState.buildScreenQueue(
                        OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                        this::clearBottomPanelOnly,
                        this::hideMainContainer,
                        this::collapseAdditionalGroup
                );
                orderStateHelper.play(contAnim, bottomAnim, bottomTransitions.createBottomTransportCallback());
            }
        }

        /**
         * The bottom queue is rebuilt with buildBottomQueue(true, null) instead of continuing the
         * current one. The pre-screen alpha is reset first, so that rebuilt queue starts from a
         * known alpha.
         */
        private void showEntranceView() {
            setWhiteBackground();
            showDraggableContainer();
            prepareMenuState(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, entranceView) && canAnimateTransition()) {
                resetPreScreenAlpha();
                Queue bottomAnim = crewGroupState.buildBottomQueue(true, null);
                Queue contAnim = crewGroupState.buildScreenQueue(
                        OrderScreen.ADDING_ENTRANCE,
                        null,
                        this::restoreBottomPanelOnly
                );
                orderStateHelper.play(contAnim, bottomAnim, addressQueueProvider.createEntranceCallback());
            }
        }

        private void showCommentView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, commentView)) {
                showContainerView(R.id.main_view_container, commentView);
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                dragAnimator.setContainer(mainViewContainer);
            }
        }

        /**
         * bottomPanelLocked is set before play() and is never cleared in this method. After the
         * first animated run, later calls take the direct-attach branch instead.
         */
        private void showJaldaToOptions() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, stopsView)) {
                if (!bottomPanelLocked && canAnimateTransition()) {
                    bottomPanelLocked = true;
                    Queue bottomAnim;
                    // Coming from the start screen or an address picker, the bottom panel is built
                    // fresh. From any other screen the animation continues the queue that is
                    // already running.
                    if (previousDisplayingType == OrderScreen.NOTHING_SELECTED ||
                            previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                            previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        resetPreScreenAlpha();
                        bottomAnim = crewGroupState.buildBottomQueue(true, null);
                    } else {
                        bottomAnim = crewGroupState.getCurrentQueue();
                    }
                    Queue contAnim = crewGroupState.buildScreenQueue(
                            OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                            null,
                            this::restoreMainMenu
                    );
                    orderStateHelper.play(contAnim, bottomAnim, bottomTransitions.createBottomSettingsCallback());
                } else {
                    showContainerView(R.id.main_view_container, stopsView);
                    setNeedToUseAnimation(true);
                }
            }
        }

        private void showAddingJaldaTo() {
            setWhiteBackground();
            showDraggableContainer();
            prepareMenuState(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, orderInfoView)) {
                if (canAnimateTransition()) {
                    Queue bottomAnim = crewGroupState.getCurrentQueue();
                    Queue contAnim = crewGroupState.buildScreenQueue(
                            OrderScreen.ADDING_SPECIAL_TRANSPORT,
                            this::clearBottomPanel,
                            this::showStopsListAfterHide,
                            this::hideAdditionalGroupOnly
                    );
                    orderStateHelper.play(contAnim, bottomAnim, bottomTransitions.createBottomOrdersCallback());
                } else {
                    showContainerView(R.id.main_view_container, orderInfoView);
                }
            }
        }
    }

    /**
     * Visibility helpers and screen transitions for the crew types, bottom menu and main
     * container.
     */
    private class ScreenNavigator {

        private void hideCrewTypesWhenAllowed() {
            // The crew types container is hidden only while remote orders are enabled. Otherwise
            // the call does nothing.
            if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                hideContainerView(R.id.crew_types_view_container);
                ViewAnimUtils.setHeightWrapContent(addressesView);
            }
        }

        private void hideListWhenNothingSelected() {
            addressesView.setVisibility(View.GONE);
            // getChildAt(0) is null when the address container is empty, and hiding it is skipped
            // in that case.
            if (previousDisplayingType == OrderScreen.NOTHING_SELECTED && addressContainer.getChildAt(0) != null) {
                hideContainerView(addressContainer.getId());
            }
        }

        private void hideStopsList() {
            addressesView.setVisibility(View.GONE);
        }

        private void showMainMenuAfterDismiss() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
                if (crewGroupState.isAdditionalGroupVisible()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            setupAuctionControls();
        }

        private void hideAdditionalGroupOnDismiss() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideAdditionalGroup() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideTopDivider() {
            crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
        }

        private void hideMainAndCrewContainers() {
            hideContainerView(R.id.main_view_container);
            hideContainerView(R.id.crew_types_view_container);
        }

        private void hideCrewTypesAndBottom() {
            hideContainerView(R.id.crew_types_view_container);
            hideContainerView(R.id.bottom_view_container);
        }

        private void restoreBottomPanel2() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setButtonsEnabled(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            hideContainerView(R.id.crew_types_view_container);
            hideContainerView(R.id.main_view_container);
        }

        private void hideBottomAndSecondary() {
            bottomMenuView.setVisibility(View.INVISIBLE);
            pagerView.setVisibility(View.INVISIBLE);
        }

        private void showIndicatorIfNeeded() {
            if (!crewGroupState.isIndicatorHidden()) setIndicatorVisibility(View.VISIBLE);
        }

        private void showCrewTypesFragment() {
            if (crewGroupState.isCrewTypesVisible()) {
                // Posting defers showing the crew group panel until after the current layout pass
                // of addressesView.
                addressesView.post(this::showCrewGroupPanel);
                // Returning from the comment or phone screens only restores the height. Returning
                // from crew type selection also disables the menu buttons and re-attaches the
                // view.
                if (previousDisplayingType == OrderScreen.ADDING_COMMENT || previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimUtils.setHeightWrapContent(addressesView);
                } else if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    bottomMenuView.setButtonsEnabled(false);
                    showContainerView(R.id.crew_types_view_container, addressesView);
                }
            } else {
                hideContainerView(R.id.crew_types_view_container);
            }
        }

        private void resetBottomPanel() {
            bottomMenuView.refreshState();
            bottomMenuView.setButtonsEnabled(true);
            setupAuctionControls();
        }

        private void updateBottomPanel() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
            }
            setupAuctionControls();
        }

        private void hideCrewTypesWithAnimation() {
            hideContainerView(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(addressesView);
            setNeedToUseAnimation(true);
            bottomMenuView.setExpanded(false);
        }

        private static void refreshMenuLayout(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private static void refreshMenuLayoutOnShow(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private static void refreshMenuLayoutFromCrews(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private static void refreshMenuLayoutOnResume(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private static void refreshMenuLayoutOnHide(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private void dismissCrewTypesAndBottom() {
            hideContainerView(R.id.crew_types_view_container);
            hideContainerView(R.id.bottom_view_container);
        }

        private void resetCrewTypesAndBottom() {
            hideContainerView(R.id.crew_types_view_container);
            hideContainerView(R.id.bottom_view_container);
        }

        private void showBottomPanelAndLayout() {
            bottomMenuView.refreshState();
            bottomMenuView.setButtonsEnabled(true);
            setupAuctionControls();
        }

        private void hideBottomIfNotCrewing() {
            if (!crewGroupState.isBottomPanelKept()) {
                hideContainerView(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypes() {
            hideContainerView(R.id.crew_types_view_container);
        }

        private void showBottomPanel2() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setButtonsEnabled(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            hideContainerView(R.id.main_view_container);
            hideContainerView(R.id.crew_types_view_container);
        }

        /**
         * Both views are made fully transparent before they are attached, so they don't show at
         * full opacity before the fade. Crew types is attached only when crew types are enabled,
         * but its alpha is zeroed either way.
         */
        private void prepareCrewTypesAlpha() {
            crewTypesView.setAlpha(0f);
            if (crewGroupState.isCrewTypesEnabled()) {
                if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                    showContainerView(R.id.crew_types_view_container, crewTypesView);
                }
            }
            bottomMenuView.setAlpha(0f);

            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                showContainerView(R.id.bottom_view_container, bottomMenuView);
            }
        }

        /**
         * If canAnimateTransition() is false, the fallback fades in the current main child and the
         * bottom menu through animateWithoutButtons.
         */
        private void openEditingView() {
            setWhiteBackground();
            showDraggableContainer();
            prepareMenuState(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, trackListView)) {
                if (canAnimateTransition()) {
                    ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                    Queue contAnim = crewGroupState.buildScreenQueue(
                            OrderScreen.EDITING_ALL_ADDRESS,
                            ScreenNavigator.this::updateBottomPanel,
                            ScreenNavigator.this::restoreBottomPanel2,
                            ScreenNavigator.this::showBottomPanel
                    );
                    Queue bottomAnim;
                    // Only the start screen rebuilds the bottom queue here, unlike
                    // showJaldaToOptions, which also rebuilds it after the address
                    // pickers.
                    if (previousDisplayingType == OrderScreen.NOTHING_SELECTED) {
                        resetPreScreenAlpha();
                        bottomAnim = crewGroupState.buildBottomQueue(true, null);
                    } else {
                        bottomAnim = crewGroupState.getCurrentQueue();
                    }
                    orderStateHelper.play(contAnim, bottomAnim, addressQueueProvider.createEditingCallback());
                } else {
                    if (additionalViewContainer.getVisibility() != View.VISIBLE) {
                        additionalViewContainer.setVisibility(View.VISIBLE);
                    }
                    // The container may be empty, so the child can be null. animateWithoutButtons
                    // then receives null as the view.
                    View view = mainViewContainer.getChildAt(0);
                    if (view != null) {
                        view.setAlpha(0f);
                    }

                    bottomMenuView.setAlpha(0f);

                    dragAnimator.animateWithoutButtons(
                            bottomMenuView,
                            view,
                            ScreenNavigator.this::showMainWithTrack
                    );
                    AnalyticsManager.getInstance().trackPromoClosed();
                }
            }
        }

        /**
         * The stops mode flag is read once, before the order state is refreshed. The route reset
         * and the map layer choice both use that snapshot.
         */
        private void showMainScreen() {
            boolean stopsMode = RouteManager.getInstance().isStopsModeEnabled();
            hideContainerView(R.id.main_view_container);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE) {
                showDraggableContainer();
            }
            prepareMainScreen();
            if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                showContainerView(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                showContainerView(R.id.bottom_view_container, bottomMenuView);
            }
            topContainer.setVisibility(View.GONE);
            if (listener != null) {
                listener.onMainMenuShown();
            }
            OrderProvider.getInstance().refreshOrderState();
            // In stops mode the route is kept, so the stops layer can show it. Otherwise the route
            // is cleared when returning to the main screen.
            if (!stopsMode) {
                OrderProvider.getInstance().resetRoute();
            }
            if (listener != null) {
                listener.onMainMenuShown();
                listener.setMapLayer(stopsMode ? MapLayer.STOPS_BUSES_ADDRESSES : MapLayer.MAIN_SCREEN_CREWS);
            }
            if (crewTypesView.getVisibility() != View.VISIBLE) {
                crewTypesView.setVisibility(View.VISIBLE);
            }
            showDraggableContainer();
            // drawerEnabled suppresses loading stops for exactly one call: it is read here, then
            // always set back to true.
            if (drawerEnabled && RouteManager.getInstance().isStopsModeEnabled() && listener != null) {
                listener.loadStops();
                listener.showStops();
            }
            drawerEnabled = true;
        }

        /**
         * True only when card payment and the options panel are both enabled and the previous
         * screen was payment options, requirements or pre-order time.
         */
        private boolean isOrderOptionsSelection() {
            return OrderProvider.getInstance().isPaymentOnCard() && OrderProvider.getInstance().isOptionsPanelEnabled()
                    && (previousDisplayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || previousDisplayingType == OrderScreen.SELECTING_PRE_ORDER_TIME);
        }

        private void restoreBottomAndPager() {
            hideContainerView(R.id.bottom_view_container);
            hideContainerView(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(addressesView);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            bottomMenuView.setAlpha(1f);
            pagerView.setAlpha(1f);
            bottomMenuView.setVisibility(View.VISIBLE);
            pagerView.setVisibility(View.VISIBLE);
        }

        // Attaches the bottom menu hidden, so it can be faded in later
        private void attachHiddenBottomMenu() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
            }
            // Alpha and GONE are applied only when the menu is newly attached. A menu that is
            // already in the container keeps its current alpha and visibility.
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                showContainerView(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(View.GONE);
            }
            setupAuctionControls();
        }

        private void resetMainLayout() {
            hideContainerView(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(addressContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            // Both flags are false, which resets the scroll-dependent state as if the list were at
            // rest.
            onScrollPositionChanged(false, false);
            if (CrewTypesCache.getInstance().isCrewGroupsEnabled() && crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.resetState();
                crewGroupDetailInfoPagerView.refreshContent();
            }
            if (previousDisplayingType == OrderScreen.SHOW_STOPS_LIST) {
                hideDraggableIfVisible();
            }
            // The dimension is converted to int by truncation, e.g. 12.75 px becomes 12.
            int radius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.setCornerRadius(mainContainer, radius);
        }
    }
}
