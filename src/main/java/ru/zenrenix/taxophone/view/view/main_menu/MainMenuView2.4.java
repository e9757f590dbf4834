package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import analytics.AnalyticsManager;
import app.tracking.CrewTypesCache;
import app.map.model.AddressFocus;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;
import app.order.OrderProvider;
import app.menu2.MainMenuPanelAnimator;
import routes.RouteManager;
import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;
import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import widgets.BaseCrewTypesPager;
import widgets.BaseView;

/**
 * Bottom order menu that swaps its child panels according to the current OrderScreen. It receives
 * the callbacks of every panel and forwards the actions that reach outside the menu to the
 * MainMenuActions listener. Most panel fields may be null, and most handlers check for that before
 * use.
 */
public class MainMenuView2 extends BaseView implements
        MenuAddressesView.AddressesListener,
        MainMenuView.Listener,
        CrewTypesMenuView.Listener,
        PaymentOptionsMenuView.MenuListener,
        MenuSelectRequirementsView.MenuListener,
        JaldaToRequestView.JaldaToListener,
        JaldaToView.Listener,
        WorkTypesListView.Listener,
        BaseCrewTypesPager.CrewGroupListener,
        PagerView.MenuListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        PaymentMenuView.Listener,
        AdditionalRequirementView.AdditionalViewListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.MenuTrackListener,
        PhoneToDialView.OnDoneActionListener,
        RequirementsListView.Listener,
        CrewTypeSelectView.CrewTypeSelectListener,
        WebMenuView.CloseListener,
        RequirementsCallbacks.Listener,
        SelectCrewListView.SelectCrewListener,
        MenuBonusView.MenuBonusListener,
        PromoCodeMenuView.Listener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressesListener,
        EntranceCommentView.EntranceCommentListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionAmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.ScrollListener {

    private MainMenuView bottomMenuView;
    private CrewTypesMenuView crewTypesView;
    private PagerView pagerView;
    private MenuAddressesView addressSelectionView;
    private PaymentMenuView addressesView;

    private SelectCrewListView busesView;
    private RequirementsListView departureView;
    private WorkTypesListView arrivalSelectView;
    private JaldaToMenuView orderInfoView;
    private AdditionalRequirementView addressView;
    private MenuTrackListView trackListView;
    private WebMenuView partnerView;
    private CrewTypeSelectView crewGroupDetailView;
    private MenuCommentView commentView;
    private PromoCodeMenuView codeInputView;
    private StopDetailView routeTransportView;
    private StopsMenuView busView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView entranceView;
    private RequestAmountView commentView2;
    private AuctionAmountView auctionContainer;

    private JaldaToRequestView stopsView;
    private JaldaToView addressesView2;
    private RequirementsCallbacks addressesView3;

    private MainMenuPanelAnimator crewGroupState;
    private MainMenuDragAnimator dragAnimator;

    private View contentView;
    private ViewGroup mainContainer;
    private ViewGroup additionalViewContainer;
    private InterceptableFrameLayout mainViewContainer;
    private MainMenuActions listener;
    private boolean auctionMode;
    private OrderScreen displayingType;
    private OrderScreen previousDisplayingType;

    private boolean isAutoLayoutEnabled = true;
    private boolean allowCrewSelection = true;
    private boolean animationEnabled = true;

    private boolean hasPendingEntryAnimation;
    private boolean blocked;

    private boolean draggingUp = false;
    private boolean buttonsFixed = false;
    private ViewGroup addressContainer;
    private boolean awaitingRouteLoad;
    private boolean bottomPanelLocked;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private OrderScreen savedDisplayingType;

    @Override
    public void onSelectionChanged2() {
        JaldaToService stService = JaldaToService.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();

        initOrderParamsView();
        initAddressesView();

        if (bottomMenuView != null) {
            bottomMenuView.setUseAnimation(true);
            bottomMenuView.refreshState();
        }

        CrewType selectedType = crewTypesCache.getSelectedCrewType();

        if (addressSelectionView != null) {
            addressSelectionView.setNeedAnimation(true);

            if (selectedType != null && (
                    selectedType.isDeliveryType()
                            || selectedType.isPartnerType()
                            || selectedType.isNormalOrBusType()
                            || selectedType.isSuperGroup()
                            || selectedType.isJaldaTo())) {

                addressSelectionView.animateHeight();
                addressSelectionView.refreshLayout();
            }
        }

        if (listener != null) {
            listener.resetCrewTypes();
        }

        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
        }

        // With special transport destinations on, any change of selection returns to the main
        // screen. An address selection in progress is left alone.
        if (stService.areDestinationsEnabled()) {
            stopsView.updateDateTime();

            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                if (bottomMenuView != null) {
                    bottomMenuView.setUseAnimation(true);
                }
                onRequestBack();
            }
        }

        if (selectedType != null && (selectedType.isDeliveryType() || selectedType.isPartnerType())) {
            // For delivery and partner types the menu stays put while departure or arrival is
            // being chosen, and while on BUS_SELECTED with a type that is not normal or bus. Every
            // other screen goes back.
            boolean notDeliveryFlow = displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && (displayingType != OrderScreen.BUS_SELECTED || selectedType.isNormalOrBusType());

            if (notDeliveryFlow && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                onRequestBack();
            }
        }

        if (partnerView != null && selectedType != null && selectedType.isPartnerType()) {
            partnerView.setCrewType(selectedType);
        }

        // A bus type switches the menu into bus mode; leaving a bus type switches it back
        if (selectedType != null && selectedType.isBusType()
                && (displayingType == OrderScreen.NOTHING_SELECTED
                    || displayingType == OrderScreen.SELECTING_CREW
                    || displayingType == OrderScreen.PRE_SCREEN)
                && !selectedType.isInSuperGroup()
                && !stService.areDestinationsEnabled()) {

            onRequest(OrderStep.BUS_SELECTED);

            // Orders are refreshed only when bus mode is newly entered, not when it was already
            // the previous screen.
            if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED) {
                listener.refreshOrders();
            }
        } else if (selectedType != null
                && !selectedType.isBusType()
                && !selectedType.isInSuperGroup()
                && !selectedType.isSuperGroup()
                && displayingType == OrderScreen.BUS_SELECTED
                && !stService.areDestinationsEnabled()) {

            onRequest(OrderStep.NOTHING_SELECTED);
        }

        // && binds tighter than ||, so this is true when the type is non-null and neither partner
        // nor delivery, or when the type is in a super group. A partner type inside a super group
        // still qualifies; a null type never does.
        boolean subtypesAvailable = selectedType != null
                && (!selectedType.isPartnerType() && !selectedType.isDeliveryType())
                || (selectedType != null && selectedType.isInSuperGroup());

        if (crewGroupDetailView != null && subtypesAvailable) {
            // selectedType now holds the super group rather than the tapped type, so the partner
            // check further down tests the group.
            selectedType = crewTypesCache.getSuperGroup(selectedType);
            crewGroupDetailView.setSuperGroup(selectedType);

            if (orderProvider.isRemoteOrderEnabled()
                    && !stService.areDestinationsEnabled()
                    && selectedType != null
                    && !crewTypesCache.getSubTypes(selectedType).isEmpty()) {

                // The crew type step opens only when remote ordering is on and the group has at
                // least one subtype. An empty subtype list stays on the current screen.
                onRequest(OrderStep.SELECTING_CREW_TYPE);
            }
        }

        if (busesView != null) {
            busesView.setSelectable(false);
            busesView.showProgress();
        }

        // A partner type returns here, which skips the animation flag and the visibility update of
        // the first child below.
        if (partnerView != null && selectedType != null && selectedType.isPartnerType()) {
            partnerView.setCrewType(selectedType);

            if (addressSelectionView != null) {
                addressSelectionView.refreshDepartureView();
            }

            return;
        } else if (addressSelectionView != null) {
            addressSelectionView.refreshDepartureView();
        }

        setNeedToUseAnimation(true);
        // The first child is hidden in a special transport state. INVISIBLE rather than GONE keeps
        // its space, so the layout height does not jump.
        mainContainer.getChildAt(0).setVisibility(!isNotJaldaToState() ? View.INVISIBLE : View.VISIBLE);
    }

    public void markSelectionDone() {
        blocked = true;
    }

    @Override
    public void onBack2() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }

        if (addressesView != null) {
            addressesView.refresh();
        }
    }

    @Override
    public void onOpenMapClicked() {
        // The map search tab is switched to only after the collapse animation ends.
        final MainMenuView2 viewRef = this;
        dragAnimator
                .updateState(BaseDragAnimator.State.COLLAPSE)
                .doOnEnd(() -> {
                    viewRef.onMapSearchTabSelected();
                });
    }

    public void resetRouteSelection() {
        addressesView2.reload();
    }

    @Override
    public void onPrevClicked() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        refreshMenu();
    }

    @Override
    public void onAddressEdit() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }

        if (listener != null) {
            listener.showLoading();
        }

        bottomMenuView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        bottomMenuView.refreshState();
    }

    @Override
    public void onOptionsRefreshed() {
        if (listener != null) {
            listener.showTransportList();
        }
    }

    @Override
    public void requestCrewSelection() {
        if (listener != null) {
            listener.detachBottomPanel(bottomMenuView);
        }
    }

    public void showJaldaTo() {
        if (JaldaToService.getInstance().areDestinationsEnabled()
                && displayingType != OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {

            setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            refreshMenu();
        }
    }

    @Override
    public void setLoading(boolean incNeedAnimation) {
        allowCrewSelection = incNeedAnimation;
    }

    @Override
    public void onSelectionChanged3() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);

        if (listener != null) {
            listener.hideTransportList();
        }
    }

    @Override
    public void onOpenSettings() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onEntranceFocusRequested() {
        if (displayingType != OrderScreen.ADDING_ENTRANCE) {
            setDisplayingType(OrderScreen.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshMenu();
        }
    }

    @Override
    public void onBack3() {
        handleAddressClick();
    }

    @Override
    public void onCommentRequested() {
        onCommentSaved();
    }

    @Override
    public void onRequirementsChanged2() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }

        if (addressesView != null) {
            addressesView.refresh();
        }

        if (listener != null) {
            listener.startOrdersTimer();
        }
    }

    @Override
    public void onAuctionRequested() {
        // Any pending auction amount is applied before the menu returns to the main screen.
        if (auctionContainer != null && auctionContainer.hasValue()) {
            onAmountChanged(auctionContainer.getValue());
        }

        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        refreshMenu();
    }

    @Override
    public void onSelectionChanged() {
        if (listener != null) {
            listener.resetCrewTypes();
        }

        CrewType selectedType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (partnerView != null && selectedType != null && selectedType.isPartnerType()) {
            partnerView.setCrewType(selectedType);

            if (addressSelectionView != null) {
                addressSelectionView.refreshDepartureView();
            }
        }

        // A null or bus type folds the bottom menu into the main container, and any other type
        // restores it. The height checks make each direction run once. For example, main 400 px
        // with a bottom height of 120 px gives 520 when folded and back to 400 when restored.
        if (selectedType == null || selectedType.isBusType()) {
            if (bottomMenuView.getHeight() > 0) {
                int bottomHeight = crewGroupState.getRequiredBottomHeight();

                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightZero(bottomMenuView);

                ViewAnimUtils.setHeight(mainViewContainer, mainViewContainer.getMeasuredHeight() + bottomHeight);

                bottomMenuView.getBottomSeparator().setAlpha(0f);
                bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else if (bottomMenuView.getHeight() == 0) {
            int bottomHeight = crewGroupState.getRequiredBottomHeight();

            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.getBottomSeparator().setAlpha(1f);
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);

            ViewAnimUtils.setHeight(mainViewContainer, mainViewContainer.getMeasuredHeight() - bottomHeight);

            // The bottom menu is reattached only on restore; folding keeps it in place at zero
            // height.
            attachToContainer(R.id.bottom_view_container, bottomMenuView);
        }
    }

    @Override
    public void onEntranceRequested2() {
        setNeedToUseAnimation(true);

        setDisplayingType(OrderScreen.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(OrderScreen.ADDING_ENTRANCE);
        refreshMenu();

        if (listener != null) {
            listener.showEntranceEditor();
        }
    }

    public void refreshCrewTypes() {
        if (crewTypesView != null) {
            crewTypesView.refresh();
        }
    }

    @Override
    public void onCollapseAnimation(View currentView, View nextView, View container, View[] additionalViews, int targetState, PropertyAnimation.EndListener listener1) {
        if (listener != null) {
            listener.animateFadeTransition(currentView, nextView, container, additionalViews, targetState, listener1);
        }
    }

    @Override
    public boolean isJaldaToAllowed() {
        // -1 means no validation error. Any other value is shown to the user and blocks special
        // transport.
        int error = stopsView.getValidationError();
        if (error != -1) {
            showCancelOrderError(error);
        }

        return error == -1;
    }

    /**
     * auctionMode is updated only when the bottom menu exists.
     */
    public void setAddressPanelExpanded(boolean enabled) {
        if (bottomMenuView != null) {
            auctionMode = enabled;
            bottomMenuView.setFooterProgress(enabled);
        }
    }

    @Override
    public void onSearchQuery(AddressFocus focus, String query) {
        if (listener != null) {
            listener.applyStatus(focus, query);
        }
    }

    public void onCrewTypesShown() {
        if (crewTypesView != null) {
            crewTypesView.showPlaceholder();
        }
    }

    @Override
    public void onClose() {
        updateCrewTypeState();
        refreshMenu();

        if (listener != null) {
            listener.hideCrewGroups();
        }
    }

    public void onCrewTypesHidden() {
        if (crewTypesView != null) {
            crewTypesView.hidePlaceholder();
        }
    }

    @Override
    public void onRequestBack() {
        updateCrewTypeState();

        setNeedToUseAnimation(true);
        refreshMenu();

        // Going back clears the crew chosen on the order that has not been created yet.
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }

        if (listener != null) {
            listener.hideCrewGroups();
        }
    }

    @Override
    public void onAddressEditRequested() {
        updateCrewTypeState();

        setNeedToUseAnimation(true);
        refreshMenu();

        if (listener != null) {
            listener.hideCrewGroups();
        }
    }

    @Override
    public void onEntranceRequested() {
        if (entranceView != null) {
            if (entranceView.canLeave()) {
                entranceView.confirmEntrance();
            } else {
                entranceView.showEntranceRequiredDialog();
            }
        }
    }

    public boolean isOrderPanelActive() {
        if (bottomMenuView != null) {
            return bottomMenuView.isAuctionAvailable();
        } else {
            return false;
        }
    }

    @Override
    public void onDone2() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        refreshMenu();
    }

    @Override
    public void onCrewTypeChosen(CrewType selectedType) {
        // Taps are ignored while setLoading has turned off crew selection. When routes exist they
        // take priority over the crew type detail pager.
        if (allowCrewSelection) {
            if (RouteManager.getInstance().hasRoutes()) {
                // The crew type id is unboxed with intValue, so a null id throws here.
                Route route = RouteManager.getInstance().getRouteForCrewType(selectedType.getCrewTypeId().intValue());
                busView.setCurrentRoute(route);

                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                refreshMenu();
            } else {
                crewGroupDetailInfoPagerView.setSelectedCrewType(selectedType);

                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                setNeedToUseAnimation(true);
                refreshMenu();

                AnalyticsManager.getInstance().trackOnboardingStart();
            }
        }
    }

    @Override
    public void onOrderChanged() {
        if (addressesView != null) {
            addressesView.refresh();
        }
    }

    @Override
    public boolean canCreateOrder() {
        // The amount check gates order creation only on the INVOICE_AMOUNT screen. Every other
        // screen allows it.
        return displayingType != OrderScreen.INVOICE_AMOUNT || commentView2.hasPositiveValue();
    }

    public void refreshPreOrder() {
        if (busesView != null) {
            busesView.refresh();
        }
    }

    @Override
    public void onTransportItemSelected(TransportItem item) {
        addressesView3.setTransportItem(item);
    }

    /**
     * Dragging is allowed only while an entry animation is pending.
     */
    public boolean isDraggable() {
        return hasPendingEntryAnimation;
    }

    @Override
    public void onScrollPositionChanged(boolean fixed, boolean pinned) {
        draggingUp = fixed;
        buttonsFixed = pinned;
        // The container counts as dragging while either flag is set.
        setMainContainerDraggingState(pinned || fixed);
    }

    @Override
    public void onPaymentTypeClicked() {
        // This toggles: the first click opens the payment page without refreshMenu, and a second
        // click on the same screen returns to NOTHING_SELECTED and refreshes.
        if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
            if (displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentOptionsPage);

                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                refreshMenu();
            }
        }

    }

    public void resetAddressPanel() {
        bottomMenuView.updateFooterButtonText();
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    /**
     * The order of checks matters: the first panel that consumes the back press wins, and later
     * panels are not asked. The two address screens return to their suggested lists instead.
     */
    public boolean handleBackPress() {
        if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
            animateMainScreen();

            if (listener != null) {
                listener.showOrderDetails();
            }

            return true;
        } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
            animateMainScreen();

            if (listener != null) {
                listener.showOrderDetails();
            }

            return true;
        } else if (crewGroupDetailView != null && crewGroupDetailView.onBackPressed()) {
            return true;
        } else if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.onBackPressed()) {
            return true;
        } else if (stopsView != null && stopsView.onBackPressed()) {
            return true;
        } else if (addressesView2 != null && addressesView2.onBackPressed()) {
            return true;
        } else if (orderInfoView != null && orderInfoView.onBackPressed()) {
            return true;
        } else if (addressesView3 != null && addressesView3.onBackPressed()) {
            return true;
        } else if (arrivalSelectView != null && arrivalSelectView.onBackPressed()) {
            return true;
        } else if (pagerView != null && pagerView.onBackPressed()) {
            return true;
        } else if (addressView != null && addressView.onBackPressed()) {
            return true;
        } else if (trackListView != null && trackListView.onBackPressed()) {
            AnalyticsManager.getInstance().trackSettingsClosed();
            return true;
        } else if (partnerView != null && partnerView.onBackPressed()) {
            return true;
        } else if (commentView != null && commentView.onBackPressed()
                && JaldaToService.getInstance().areDestinationsEnabled()
                && OrderProvider.getInstance().isCommentAllowed()) {
            return true;
        } else if (departureView != null && departureView.onBackPressed()) {
            return true;
        } else if (busesView != null && busesView.onBackPressed()) {
            return true;
        } else if (codeInputView != null && codeInputView.onBackPressed()) {
            return true;
        } else if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.onBackPressed()) {
            setNeedToUseAnimation(true);
            return true;
        } else if (entranceView != null && entranceView.onBackPressed()) {
            return true;
        } else if (busView != null && busView.isAttachedToWindow() && busView.onBackPressed()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            refreshMenu();
            return true;
        } else if (routeTransportView != null && routeTransportView.isAttachedToWindow() && routeTransportView.onBackPressed()) {
            // Leaving the route transport panel clears the selected route and stops route
            // transport loading before going back to the screen shown before.
            RouteManager.getInstance().setSelectedRoute(null);
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshMenu();
            return true;
        } else if (commentView2 != null && commentView2.isAttachedToWindow() && commentView2.onBackPressed()) {
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refreshMenu();
            return true;
        } else if (auctionContainer != null && auctionContainer.isAttachedToWindow() && auctionContainer.onBackPressed()) {
            // With remote ordering on, back goes to the main screen; otherwise it goes to the
            // previous screen.
            boolean isBusSelected = OrderProvider.getInstance().isRemoteOrderEnabled();

            setDisplayingType(isBusSelected ? OrderScreen.NOTHING_SELECTED : previousDisplayingType);
            refreshMenu();
            return true;
        } else {
            return false;
        }
    }

    public void resetPagerState() {
        if (pagerView != null) {
            pagerView.onAdapterStart();
        }
    }

    @Override
    public void onAddressClick() {
        onCancel();
    }

    @Override
    public void onRequirementsClicked() {
        // The same toggle as for payment, applied to the requirements page.
        if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
            if (displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPage);

                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                refreshMenu();
            }
        }
    }

    public boolean isPreScreenShown() {
        return OrderProvider.getInstance().isPreScreenEnabled() && displayingType == OrderScreen.PRE_SCREEN;
    }

    public void hideCrewTypesAndRoutes() {
        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }

        setNeedToLoadRouteTransport(false);
    }

    public void updatePagerLayout() {
        pagerView.onAdapterStop();
    }

    @Override
    public void onError(String error) {
        if (listener != null) {
            listener.showErrorMessage(error);
        }
    }

    @Override
    public void onCommentDone() {
        onCommentSaved();
    }

    @Override
    public void createOrder() {
        if (listener != null) {
            listener.createOrderNow();
        }

        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
    }

    public boolean canShowMenu() {
        return !isPreScreenShown() && !isSelectingAddress();
    }

    public void updateRouteTransport() {
        if (auctionContainer != null) {
            auctionContainer.clearAmount();
        }
    }

    public boolean isDragAtTop() {
        return dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.TOP_POSITION;
    }

    /**
     * Resets the whole menu to the main bus screen. The steps run in order: layout, heights, then
     * state and alpha.
     */
    public void showMainMenu() {
        if (mainContainer.getVisibility() != View.VISIBLE) {
            mainContainer.setVisibility(View.VISIBLE);
        }

        if (crewGroupState.isCrewTypesAvailable() && !isAttachedToContainer(R.id.crew_types_view_container, crewTypesView)) {
            attachToContainer(R.id.crew_types_view_container, crewTypesView);
        }

        // The container is emptied before wrap_content is set, so the old panel's height does not
        // carry over.
        mainViewContainer.removeAllViews();
        ViewAnimUtils.setHeightWrapContent(mainViewContainer);

        // Both containers start at the normal margin height. The bottom menu stays invisible until
        // later steps grow it.
        int height = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        ViewAnimUtils.setHeight(additionalViewContainer, height);
        ViewAnimUtils.setHeight(bottomMenuView, height);

        bottomMenuView.setVisibility(View.INVISIBLE);
        bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        bottomMenuView.getAdditionalGroup().setAlpha(1);
        bottomMenuView.setFooterSeparatorVisible(false);

        // The additional group gets a fixed height from its measurement, so later height
        // animations have a concrete start value.
        height = ViewAnimUtils.measureHeight(bottomMenuView.getAdditionalGroup());
        ViewAnimUtils.setHeight(bottomMenuView.getAdditionalGroup(), height);

        if (crewGroupState.isCrewTypesAvailable()) {
            crewTypesView.animate()
                    .alpha(1)
                    .setDuration(150)
                    .start();

            int currentHeight = ViewAnimUtils.measureHeight(crewTypesView);
            int originalHeight = crewTypesView.getViewOriginalHeight();
            // The larger of the measured and original heights is used, so the crew types view
            // never shrinks below its original size.
            ViewAnimUtils.setHeight(crewTypesView, Math.max(currentHeight, originalHeight));
        }

        crewGroupState.setState(OrderScreen.BUS_SELECTED);

        // The address container starts transparent, while the address selection view below is made
        // opaque.
        addressContainer.setAlpha(0);
        crewTypesView.adjustHeight();
        // The crew view is released after 250 ms, which is after the 150 ms fade-in above has
        // finished.
        crewTypesView.postDelayed(this::releaseCrewView, 250L);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);

        bottomMenuView.refreshState();
        setDisplayingType(OrderScreen.BUS_SELECTED);
        setTabsAndButtonDisplayingType(OrderScreen.BUS_SELECTED);

        addressSelectionView.setAlpha(1);
        bottomMenuView.setAlpha(1);
        crewTypesView.setAlpha(1);
        bottomMenuView.getBottomSeparator().setAlpha(1);

        setMainContainerDraggingState(true);
        if (listener != null) {
            listener.hideCrewGroups();
        }

        // Drag flags are cleared and auto layout is turned off after the reset. Later layout
        // passes therefore do not rearrange the fixed heights set above.
        draggingUp = false;
        buttonsFixed = false;
        isAutoLayoutEnabled = false;
    }
}
