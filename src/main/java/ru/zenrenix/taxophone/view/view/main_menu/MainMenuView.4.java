package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import app.tracking.CrewTypesCache;

import app.map.model.OrderScreen;

import com.google.android.material.tabs.TabLayout;

import app.order.OrderProvider;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import animator.ScreenStateAnimator;
import holder.HeightHolder;
import app.requirements.RequirementsRepository;
import sequencer.AnimationSequencer;
import app.transport.special.JaldaToService;

import common.BaseCrewTypesPager;
import common.BaseView;

/**
 * Главное меню
 */
public class MainMenuView extends BaseView implements TopMenuView.AddressesListener,
        TabsAndButtonView.Listener, CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener, MenuSelectRequirementsView.MenuListener, JaldaToRequestView.JaldaToListener,
        JaldaToView.Listener, WorkTypesListView.WorkTypesListener, BaseCrewTypesPager.CrewGroupListener, PagerView.MenuListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.OrderChangeListener,
        PaymentMenuView.Listener, AdditionalView.Listener, MenuCommentView.CommentListener, MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.RequirementsListener, CrewTypeSelectView.CrewTypeSelectListener, WebMenuView.CloseListener,
        RequirementsCallbacks.Listener, SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener, PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.AddressesListener,
        EntranceCommentView.EntranceCommentListener, InvoiceRequestView.AmountListener, AuctionAmountView.AuctionAmountListener, StopListFragment.StopListCallback, StopDetailView.ScrollListener {

    private PagerView pagerView;
    private PaymentMenuView paymentMenuView;
    private boolean auctionMode;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private boolean awaitingRouteLoad;
    private boolean isTrackListShown;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView entranceView;
    private InvoiceRequestView invoiceRequestView;
    private MainMenuDragAnimator dragAnimator;
    private ScreenStateAnimator stateAnimator;
    private AnimationSequencer animationSequencer;
    private MainMenuActions listener;
    private TransitionEndListeners transitionEndListeners;
    private OrderScreen previousScreen;
    private AlternateTransitionEndListeners alternateEndListeners;
    private OrderScreen savedScreen;
    private OrderScreen displayingType;
    private ViewGroup activityContainer;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup bottomContainer;
    private boolean bottomPanelLocked;
    private ViewGroup crewTypesContainer;
    private TopMenuView addressSelectionView;
    private TabsAndButtonView bottomMenuView;
    private CrewTypesMenuView crewTypesView;
    private CrewTypeSelectView crewTypeSelectView;
    private JaldaToRequestView jaldaToRequestView;
    private JaldaToMenuView jaldaToMenuView;
    private float dragOffset;
    private WebMenuView webMenuView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private final HeightHolder appState = HeightHolder.getInstance();
    private int currentPage = -1;
    private boolean animationEnabled = true;
    private boolean canScrollUp = false;
    private boolean canScrollDown = false;
    private boolean drawerEnabled = true;

    /**
     * Переходы между экранами меню
     */
    private class ScreenTransitions {

        private void showComboAddresses() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.BOTTOM_POSITION);
            resetPreScreenAlpha();
            if (listener != null) {
                listener.showCrewGroupDetails();
                listener.hideWarning();
            }
        }

        private void showCrewSelection() {
            hideDraggableIfVisible();
            OrderProvider order = OrderProvider.getInstance();
            CrewTypesCache cache = CrewTypesCache.getInstance();
            if (!isShownInContainer(R.id.main_view_container, getCrewGroupDetailView())) {
                if (shouldAnimate()) {
                    prepareMainContainerFade();
                    // The two callbacks run at the prepare and finish points of the
                    // SELECTING_CREW_TYPE queue. restoreBottomView puts the bottom menu back in
                    // its container, and showBottomMenuPanel makes it visible once the panel is in
                    // place.
                    Queue queue = stateAnimator.getQueueForState(OrderScreen.SELECTING_CREW_TYPE,
                            this::restoreBottomView,
                            this::showBottomMenuPanel);
                    // The indicator is shown only after the fade ends, and ensureIndicatorVisible
                    // skips it if the animator has hidden the panel in the meantime.
                    Queue queue1 = stateAnimator.createFadeAnimation(true, this::ensureIndicatorVisible);
                    animationSequencer.play(queue, queue1, transitionEndListeners.crewSelectionEnd());
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    // In compact layout the page indicator is hidden only when the cache has no
                    // crew groups. The default layout always shows it.
                    if (order.isCompactLayout() && !cache.hasCrewGroups()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else if (cache.hasCrewGroups()) {
                setIndicatorVisibility(View.VISIBLE);
                onScrollPositionChanged(false, false);
            }
        }

        private void hideCrewAndBottomViews() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * The default menu has three entry paths: an animated return while special transport is
         * active, a compact-layout return, or a default-layout return. The tail after the if/else
         * then re-applies the separator, additional group and crew-type switch for all paths,
         * including the one where the address view was already shown.
         */
        private void showDefaultMenu() {
            setWhiteBackground();
            setCurrentView(MainMenuView.this);
            setMainContainerDraggingState(true);
            crewTypesView.setNeedToFilterBuses(false);
            bottomMenuView.resetState();
            isTrackListShown = false;
            if (!isShownInContainer(R.id.main_view_container, addressSelectionView)) {
                if (shouldAnimate()) {
                    if (JaldaToService.getInstance().isActive()) {
                        // The crew types view is added to its container hidden, so the
                        // NOTHING_SELECTED queue can reveal it instead of it popping in.
                        crewTypesView.resetSelection();
                        crewTypesView.setVisibility(View.GONE);
                        if (stateAnimator.isCrewTypesShown()) {
                            showInContainer(R.id.crew_types_view_container, crewTypesView);
                        }
                        Queue queue = stateAnimator.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                this::clearMainContainer,
                                this::restoreMainMenu);
                        Queue queue1 = stateAnimator.createFadeAnimation(false, this::hidePartnerContainer);
                        animationSequencer.play(queue, queue1, transitionEndListeners.defaultMenuEnd());
                    } else if (!OrderProvider.getInstance().isDefaultLayout()) {
                        if (OrderProvider.getInstance().isCompactLayout()) {
                            // Coming from these screens the bottom container does not hold the tab
                            // bar. It is re-added hidden so the compact queue can animate it in.
                            // For PARTNER this happens only when the partner panel is no longer
                            // shown.
                            if (displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || displayingType == OrderScreen.FRAME_PARTNER || displayingType == OrderScreen.BECOME_DRIVER
                                    || displayingType == OrderScreen.OFFER
                                    || displayingType == OrderScreen.PARTNER && !stateAnimator.isPartnerShown()) {
                                bottomMenuView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, bottomMenuView);
                            }
                            if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                ViewAnimUtils.fadeIn(bottomMenuView.getBottomSeparator());
                                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                            }
                            Queue queue2 = stateAnimator.createFadeAnimation(false, this::onCompactMenuFaded);
                            Queue queue3 = stateAnimator.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                    this::prepareCompactMenu,
                                    this::finishCompactMenu,
                                    this::completeCompactMenu);
                            // The compact path uses the alternate end listeners, while the
                            // special-transport and default paths use transitionEndListeners.
                            animationSequencer.play(queue3, queue2, alternateEndListeners.defaultMenuEnd());
                        }
                    } else {
                        ViewAnimUtils.stopAnimation(bottomMenuView);
                        // Leaving any screen except entrance entry while the panel is expanded
                        // switches the separator off, so it does not draw over the expanded
                        // additional group.
                        if (displayingType != OrderScreen.ADDING_ENTRANCE && stateAnimator.isExpanded()) {
                            bottomMenuView.setSeparatorState(false);
                        }
                        // From suggested-address, become-driver and offer screens the tab bar is
                        // not in the bottom container, so it is re-added hidden. From crew type
                        // selection only the additional group is hidden.
                        if (displayingType != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && displayingType != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                && displayingType != OrderScreen.BECOME_DRIVER && displayingType != OrderScreen.OFFER) {
                            if (displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            bottomMenuView.setVisibility(View.GONE);
                            showInContainer(R.id.bottom_view_container, bottomMenuView);
                        }
                        // A selected bus keeps its crew type selection. Every other screen clears
                        // the selection and re-adds the hidden crew types view if the animator
                        // expects that panel to be shown.
                        if (displayingType != OrderScreen.BUS_SELECTED) {
                            crewTypesView.resetSelection();
                            crewTypesView.setVisibility(View.GONE);
                            if (stateAnimator.isCrewTypesShown()) {
                                if (!isShownInContainer(R.id.crew_types_view_container, crewTypesView)) {
                                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                                }
                            }
                        }
                        // The animator is first moved to the all-addresses state so the
                        // NOTHING_SELECTED queue is built from that starting point.
                        if (displayingType == OrderScreen.EDITING_ALL_ADDRESS) {
                            stateAnimator.setState(OrderScreen.EDITING_ALL_ADDRESS);
                        }
                        Queue queue = stateAnimator.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                this::prepareDefaultMenu,
                                this::finishDefaultMenu);
                        Queue queue1 = stateAnimator.createFadeAnimation(false, this::onDefaultMenuFaded);
                        animationSequencer.play(queue, queue1, transitionEndListeners.defaultMenuEnd());
                    }
                } else {
                    bottomMenuView.setVisibility(View.VISIBLE);
                    if (OrderProvider.getInstance().isCompactLayout()) {
                        bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                        bottomMenuView.getBottomSeparator().setAlpha(1f);
                    }
                    crewTypesView.resetSelection();
                    showInContainer(R.id.main_view_container, addressSelectionView);
                    showInContainer(R.id.bottom_view_container, bottomMenuView);
                    if (OrderProvider.getInstance().isDefaultLayout() && stateAnimator.isExpanded()) {
                        bottomMenuView.setSeparatorState(false);
                    }
                    // Without animation the views get their tags set by hand here, and the
                    // animator state is forced to NOTHING_SELECTED so later queues start from the
                    // screen that is actually displayed.
                    setViewTag(ViewAnimUtils.getViewTag(bottomMenuView), bottomMenuView);
                    setViewTag(ViewAnimUtils.getViewTag(crewTypesView), crewTypesView);
                    stateAnimator.setState(OrderScreen.NOTHING_SELECTED);
                }
                // Every switch to the address screen drops the flag for returning to the track
                // list.
                comboAddressesView.setReturnToTrack(false);
            } else {
                // The address view is already shown, so only the bottom panel is corrected.
                // Special transport gets a rounded separator with the additional group hidden,
                // while an expanded default layout gets its additional group back at full alpha.
                bottomMenuView.setVisibility(View.VISIBLE);
                if (JaldaToService.getInstance().isActive()) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                    bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int cornerRadius = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setCornerRadius(bottomMenuView.getBottomSeparator(), cornerRadius);
                    bottomMenuView.refreshLayout();
                } else if (OrderProvider.getInstance().isDefaultLayout() && stateAnimator.isExpanded()
                        && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                    bottomMenuView.refreshLayout();
                    if (bottomMenuView.getAdditionalGroup().getAlpha() != 1.0f) {
                        bottomMenuView.getAdditionalGroup().setAlpha(1f);
                    }
                }
            }
            // This runs on every path. The crew-type switch follows the special transport state,
            // and scrolling is turned off while special transport is active.
            if (JaldaToService.getInstance().isActive()) {
                if (listener != null) {
                    listener.setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection.SPECIAL);
                }
                if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomMenuView.setSeparatorState(true);
                }
                if (bottomMenuView.getBottomSeparator().getAlpha() != 1f) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                }
                canScrollUp = false;
                canScrollDown = false;
            } else {
                if (listener != null) {
                    listener.setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection.AUTO);
                }
                if (stateAnimator.isExpanded() && OrderProvider.getInstance().isDefaultLayout()
                        && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                }
            }
            // In compact layout the bottom separator always ends up visible, whatever the branches
            // above did.
            if (OrderProvider.getInstance().isCompactLayout()) {
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        private void showActivityContainer() {
            activityContainer.setVisibility(View.VISIBLE);
            activityContainer.setAlpha(1f);
        }

        private void showPagerScreen(OrderScreen screen, int page) {
            setWhiteBackground();
            // Pages opened from crew type selection keep the additional views. Any other source
            // resets them.
            if (displayingType != OrderScreen.SELECTING_CREW_TYPE) {
                resetAdditionalViews();
            }
            if (!isShownInContainer(R.id.main_view_container, pagerView)) {
                if (shouldAnimate()) {
                    Queue queue;
                    // From the plain menu the main container fades out before the pager queue
                    // starts. From any other screen the currently open panel is closed first.
                    if (displayingType == OrderScreen.NOTHING_SELECTED) {
                        prepareMainContainerFade();
                        queue = stateAnimator.createFadeAnimation(true, null);
                        // The state is set here only after the fade queue has been built from it.
                        stateAnimator.setState(OrderScreen.NOTHING_SELECTED);
                    } else {
                        queue = stateAnimator.createCloseQueue();
                    }
                    if (OrderProvider.getInstance().isDefaultLayout()) {
                        Queue queue1 = stateAnimator.getQueueForState(screen, this::preparePager, this::finishPager);
                        animationSequencer.play(queue1, queue, transitionEndListeners.pagerEnd(screen, page));
                    } else if (OrderProvider.getInstance().isCompactLayout()) {
                        Queue queue1 = stateAnimator.getQueueForState(screen, this::prepareCompactPager, this::finishCompactPager);
                        animationSequencer.play(queue1, queue, alternateEndListeners.pagerEnd(screen, page));
                    }
                } else {
                    showInContainer(R.id.main_view_container, pagerView);
                }
                // Dragging the main container is turned off while the pager is shown, unless the
                // requirements repository reports it is open.
                if (!RequirementsRepository.getInstance().isOpen()) {
                    setMainContainerDraggingState(false);
                }
            } else if (pagerView != null) {
                pagerView.setSelectedPage(page);
            }
        }

        private void restoreBottomView() {
            if (OrderProvider.getInstance().isDefaultLayout()) {
                // Collapsing the additional group first keeps the bottom panel at its base height
                // when it is restored.
                bottomMenuView.collapseAdditionalGroup();
            }
            if (!isShownInContainer(R.id.bottom_view_container, bottomMenuView)) {
                // The view is re-added invisible, with alpha 0 and GONE, so that
                // showBottomMenuPanel or the animation can reveal it later.
                showInContainer(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(View.GONE);
            }
            updateBottomPanel();
        }

        private void showPreScreen() {
            tabLayout.setVisibility(View.GONE);
            setCurrentView(MainMenuView.this);
            // The drag animator state is changed before the pre-screen view is added and
            // positioned, so the new position uses the PRE_SCREEN state.
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
            showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.PRE_POSITION);
            resetBottomPanel();
            resetCrewTypesPanel();
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            isTrackListShown = false;
        }

        private void showBottomMenuPanel() {
            // The crew types container is cleared and both panel animations are stopped, so any
            // running animation cannot overwrite the visibility set below.
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.stopAnimation(bottomContainer);
            ViewAnimUtils.stopAnimation(crewTypesContainer);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollPositionChanged(false, false);
            // Pages are reset only in detail mode, and only when the detail pager has been
            // created.
            if (CrewTypesCache.getInstance().isDetailMode() && crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.resetPages();
                crewGroupDetailInfoPagerView.refreshLayout();
            }
        }

        private void showEntrance() {
            setWhiteBackground();
            resetAdditionalViews();
            setCurrentView(MainMenuView.this);
            // This screen has no non-animated branch. When animation is disabled, or entranceView
            // is already shown, nothing is added to the container.
            if (!isShownInContainer(R.id.main_view_container, entranceView) && shouldAnimate()) {
                Queue queue;
                Queue queue1;
                // An open panel is closed by the close queue. Otherwise the main container fades
                // out, and a different prepare/finish pair is used for the entrance transition.
                if (hasOpenPanel()) {
                    ViewAnimUtils.stopAnimation(crewTypesContainer);
                    // An expanded additional group is collapsed before the queues are built, so
                    // the close or fade starts from the collapsed height.
                    if (OrderProvider.getInstance().isDefaultLayout() && stateAnimator.isExpanded()) {
                        bottomMenuView.collapseAdditionalGroup();
                    }
                    queue = stateAnimator.createCloseQueue();
                    queue1 = stateAnimator.getQueueForState(OrderScreen.ADDING_ENTRANCE,
                            () -> prepareEntranceTransition(MainMenuView.this),
                            this::finishEntranceTransition);
                } else {
                    prepareMainContainerFade();
                    ViewAnimUtils.stopAnimation(crewTypesContainer);
                    if (OrderProvider.getInstance().isDefaultLayout() && stateAnimator.isExpanded()) {
                        bottomMenuView.collapseAdditionalGroup();
                    }
                    queue = stateAnimator.createFadeAnimation(true, null);
                    queue1 = stateAnimator.getQueueForState(OrderScreen.ADDING_ENTRANCE,
                            this::prepareEntranceFromMenu,
                            this::finishEntranceFromMenu);
                }
                animationSequencer.play(queue1, queue, transitionEndListeners.entranceEnd());
            }
        }

        private void ensureIndicatorVisible() {
            if (!stateAnimator.isHidden()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * The auction screen always animates, with no shouldAnimate() check and no check whether
         * it is already shown.
         */
        private void showAuction() {
            setWhiteBackground();
            resetAdditionalViews();
            prepareMainContainerFade();
            if (bottomMenuView != null) {
                // Any selection in the tab bar is cleared, so no tab stays highlighted under the
                // auction screen.
                bottomMenuView.clearSelection();
            }
            Queue queue = stateAnimator.createFadeAnimation(true, null);
            Queue queue1 = stateAnimator.getQueueForState(OrderScreen.AUCTION,
                    () -> prepareAuction(MainMenuView.this),
                    this::finishAuction);
            animationSequencer.play(queue1, queue, transitionEndListeners.auctionEnd());
        }

        private void clearMainContainer() {
            // Removing the views and stopping the panel animations together keeps a running
            // animation from bringing back a view that was just removed.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.stopAnimation(bottomContainer);
            ViewAnimUtils.stopAnimation(crewTypesContainer);
            resetAdditionalViews();
        }

        private void showBecomeDriver() {
            setWhiteBackground();
            hideDraggableIfVisible();
            webMenuView.setWorkMode(WebMenuView.WorkMode.BECOME_DRIVER);
            // The web view is set to become-driver mode with no crew type before it is shown.
            webMenuView.setCrewType(null);
            if (!isShownInContainer(R.id.main_view_container, webMenuView)) {
                if (shouldAnimate()) {
                    Queue queue;
                    // The open panel is closed only when coming from a screen other than the plain
                    // menu or the pre-screen. From those two, the main container fades instead.
                    if (displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.PRE_SCREEN) {
                        queue = stateAnimator.createCloseQueue();
                    } else {
                        prepareMainContainerFade();
                        queue = stateAnimator.createFadeAnimation(true, null);
                    }
                    // There is no prepare step here. The web view is added only by
                    // finishBecomeDriver or by the non-animated branch.
                    Queue queue1 = stateAnimator.getQueueForState(OrderScreen.BECOME_DRIVER, null, this::finishBecomeDriver);
                    animationSequencer.play(queue1, queue, transitionEndListeners.becomeDriverEnd());
                } else {
                    showInContainer(R.id.main_view_container, webMenuView);
                }
            }
        }

        private void restoreMainMenu() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressSelectionView);
            // The crew types view goes back into its container only when the animator reports that
            // panel as shown.
            if (stateAnimator.isCrewTypesShown()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isShownInContainer(R.id.bottom_view_container, bottomMenuView)) {
                showInContainer(R.id.bottom_view_container, bottomMenuView);
            }
            // Both scroll directions are enabled again once the address menu is back.
            onScrollPositionChanged(true, true);
        }
    }
}
