package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.map.model.OrderScreen;
import app.map.model.OrderStep;

import app.order.OrderProvider;

import app.menu2.MainMenuPanelAnimator;

import app.transport.special.JaldaToService;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import baseviews.BaseCrewTypesPager;
import baseviews.BaseView;

public class MainMenuView2 extends BaseView implements MenuAddressesView.AddressesListener, MainMenuView.Listener,
        CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener, MenuSelectRequirementsView.MenuListener, JaldaToRequestView.JaldaToListener,
        JaldaToView.Listener, WorkTypesListView.WorkTypesListener, BaseCrewTypesPager.CrewGroupListener,
        PagerView.MenuListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.OrderChangeListener,
        PaymentMenuView.Listener, AdditionalRequirementView.AdditionalViewListener, MenuCommentView.CommentListener, MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.RequirementsViewListener,
        CrewTypeSelectView.CrewTypeSelectListener, WebMenuView.CloseListener, RequirementsCallbacks.Listener, SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener,
        PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.AddressesListener, EntranceCommentView.EntranceCommentListener,
        RequestAmountView.AmountListener, AuctionAmountView.AuctionAmountListener, StopListFragment.StopListCallback, StopDetailView.ScrollListener {

    private final j8.a_2 disposables = new j8.a_2();

    private MainMenuActions listener;

    private PagerView pagerView;
    private PhoneToDialView phoneToDialView;
    private CrewTypesMenuView crewTypesView;
    private CrewTypeSelectView crewGroupDetailView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private MainMenuView bottomMenuView;
    private MenuAddressesView addressSelectionView;
    private MenuComboAddressesView comboAddressesView;
    private PaymentMenuView addressesView;
    private JaldaToView addressesView2;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private RequestAmountView invoiceTabsAmountView;

    private ViewGroup additionalViewContainer;
    private ViewGroup addressContainer;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup mainContainer;
    private ViewGroup crewTypesViewContainer;

    private JaldaToMenuView orderInfoView;
    private MainMenuDragAnimator dragAnimator;

    private MainMenuPanelAnimator crewGroupState;
    private final g9.a_2 appState = g9.a_2.j0();

    private OrderScreen displayingType;
    private OrderScreen previousDisplayingType;
    private OrderScreen savedDisplayingType;
    private boolean buttonsFixed = false;
    private boolean isAnimating;
    private boolean isAddressChangePending = false;
    private boolean awaitingRouteLoad;
    private boolean isLayoutPending;

    private boolean hasPendingEntryAnimation;
    private boolean isAutoLayoutEnabled = true;

    private int currentPage = -1;
    private boolean firstHidePending = true;

    /**
     * Maps a requested order step to the screen the menu shows, then rebuilds the menu for that
     * screen.
     */
    @Override
    public void onRequest(OrderStep orderState) {
        setNeedToUseAnimation(true);

        switch (orderState) {
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                break;
            case PARTNER:
                setDisplayingType(OrderScreen.PARTNER);
                break;
            case FRAME_PARTNER:
                setDisplayingType(OrderScreen.FRAME_PARTNER);
                break;
            case OFFER:
                setDisplayingType(OrderScreen.OFFER);
                break;
            case SELECTING_REQUIREMENTS:
                // The requirements screen is prepared before the displaying type changes, so the
                // menu rebuilt by refreshMenu below already has its content.
                prepareRequirementsScreen(this);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                // The pager adapter is paused while requirements are shown and resumed only when
                // the pre-order time step is entered.
                pagerView.pauseAdapter();
                refreshMenu();
                // Tab indexes on the payment menu: 0 for requirements, 1 for payment options, 2
                // for pre-order time.
                addressesView.setSelectedTab(0);
                // The cases that return early have already called refreshMenu and picked a tab, so
                // they skip the shared refreshMenu after the switch.
                return;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                pagerView.resumeAdapter();
                if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
                    int page = pagerView.getPagerAdapter().preOrderPagePosition;
                    pagerView.setSelectedPage(page);
                } else if (OrderProvider.getInstance().isPaymentOnCard()) {
                    if (pagerView != null) {
                        int page = pagerView.getPagerAdapter().cardListPagePosition;
                        pagerView.setSelectedPage(page);
                    }
                }
                if (pagerView != null) {
                    pagerView.setSelectedPage(1);
                }
                refreshMenu();
                addressesView.setSelectedTab(2);
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                refreshMenu();
                addressesView.setSelectedTab(1);
                sendPaymentOptionsOpen();
                return;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // Animation is skipped when arriving from the comment, work-time or work-type
                // steps, so moving between special-transport sub-steps swaps content in place; any
                // other previous screen animates the options in.
                setNeedToUseAnimation(previousDisplayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                        && previousDisplayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        && previousDisplayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_ROUTE:
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                break;
            case SHOW_STOPS_LIST:
                setDisplayingType(OrderScreen.SHOW_STOPS_LIST);
                setNeedToUseAnimation(true);
                break;
            case BECOME_DRIVER:
                setDisplayingType(OrderScreen.BECOME_DRIVER);
                break;
            case CODE_INPUT:
                // Code input and bonus selection have no screen of their own and reuse the payment
                // options screen.
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case ADDING_PHONE:
                setDisplayingType(OrderScreen.ADDING_PHONE);
                break;
            case BUS_SELECTED:
                setDisplayingType(OrderScreen.BUS_SELECTED);
                break;
            case BONUS_SELECT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case NOTHING_SELECTED:
                // NOTHING_SELECTED takes the cancel path, which resets the crew type state and
                // hides crew groups instead of setting a displaying type.
                onCancel();
                return;
            // Unlisted steps leave the menu unchanged and do not refresh it.
            default:
                return;
        }
        refreshMenu();
    }

    @Override
    public void onDismissRequested() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            refreshMenu();
        } else {
            Context context = getContext();
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity)context).onBackPressed();
            }
        }

    }

    @Override
    public void onJaldaToConfirmed() {
        if (listener != null) listener.closeDetails();
    }

    /**
     * True for address suggestion, crew type, route, stops, requirements and payment option
     * screens.
     */
    public boolean isSelectingRouteOrStops() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE || displayingType == OrderScreen.SHOW_STOPS_LIST
                || displayingType == OrderScreen.SELECTING_REQUIREMENTS || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Releases pager and crew type resources and disposes the held subscriptions; call once when
     * the views are torn down.
     */
    public void onDestroyViews() {
        if (bottomMenuView != null) bottomMenuView.resumeDisposables();
        if (pagerView != null) {
            pagerView.release();
        }
        if (crewTypesView != null) {
            crewTypesView.dispose();
        }
        disposables.e();
    }

    @Override
    public void onTransportRequested() {
        if (orderInfoView != null) orderInfoView.applySelection();
    }

    /**
     * Also true whenever the drag panel sits at its bottom position, whatever screen is displayed.
     */
    public boolean isSelectingAddressAtBottom() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS
                || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.BOTTOM_POSITION;
    }

    public void hidePhoneToDial() {
        if (phoneToDialView != null) {
            phoneToDialView.refreshFields();
        }
    }

    /**
     * Sums the measured heights of only those parts that are attached to a window; detached or
     * null parts add 0.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (addressSelectionView != null && addressSelectionView.isAttachedToWindow()) {
            height += addressSelectionView.getMeasuredHeight();
        }
        if (bottomMenuView != null && bottomMenuView.isAttachedToWindow()) {
            height += bottomMenuView.getMeasuredHeight();
        }
        if (crewTypesView != null && crewTypesView.isAttachedToWindow()) {
            height += crewTypesView.getMeasuredHeight();
        }
        if (mainContainer != null && mainContainer.isAttachedToWindow()) {
            height += mainContainer.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Returns 0 when the bonus view has not been created.
     */
    public double getComputedBonusMaxValue() {
        double maxValue = 0;
        if (bonusView != null) {
            maxValue = bonusView.getComputedBonusMaxValue();
        }
        return maxValue;
    }

    /**
     * Returns 0 when the crew types view has not been created.
     */
    public int getCrewTypeViewHeight() {
        int crewTypeViewHeight = 0;
        if (crewTypesView != null) {
            crewTypeViewHeight = crewTypesView.getViewOriginalHeight();
        }
        return crewTypeViewHeight;
    }

    public OrderScreen getDisplayingType() {
        return displayingType;
    }

    public g9.a_2 getHeightMeasureSubject() {
        return appState;
    }

    /**
     * Returns 0 when the amount view has not been created.
     */
    public double getInvoiceRequestValue() {
        double computedInvoiceRequestAmountValue = 0;
        if (invoiceTabsAmountView != null) {
            computedInvoiceRequestAmountValue = invoiceTabsAmountView.getValue();
        }
        return computedInvoiceRequestAmountValue;
    }

    /**
     * Unlike getChildViewsHeight, this measures every non-null part whether or not it is attached,
     * so it can size the menu before layout.
     */
    public int getMenuHeight() {
        int height = 0;
        if (addressSelectionView != null) {
            height += ViewAnimUtils.measureHeight(addressSelectionView);
        }
        if (bottomMenuView != null) {
            height += ViewAnimUtils.measureHeight(bottomMenuView);
        }
        if (crewTypesView != null) {
            height += ViewAnimUtils.measureHeight(crewTypesView);
        }
        if (mainContainer != null) {
            height += ViewAnimUtils.measureHeight(mainContainer);
        }
        return height;
    }

    public View getMenuTabsAndButtonView() {
        return bottomMenuView;
    }

    public OrderScreen getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    public CrewType getSingleHiddenCrewType() {
        return crewGroupState.getSingleHiddenCrewType();
    }

    public MainMenuView getTabsAndButtonView() {
        return bottomMenuView;
    }

    @Override
    public void onCrewUpdateRequested() {
        // The bottom panel is reattached only when the previous screen was not bus selection, crew
        // type, route or stops list.
        if (listener != null) {
            if (previousDisplayingType == OrderScreen.BUS_SELECTED
                    || previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    || previousDisplayingType == OrderScreen.SHOW_STOPS_LIST) {
            } else {
                listener.attachBottomPanel(bottomMenuView);
            }
        }
    }

    @Override
    public void onConfirmRequested() {
        if (listener != null) {
            listener.refreshStops();
        }
    }

    public boolean isSelectingAddress() {
        return displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    /**
     * Two paths: while a route load is awaited the menu expands with content faded to alpha 0 so
     * it can fade in later; otherwise it collapses to the main screen with wrap-content heights
     * and no animation.
     */
    public void animateMainScreen() {
        MainMenuDragAnimator stateAnimator;
        PropertyAnimation.EndListener endListener;

        if (awaitingRouteLoad) {
            addressContainer.setVisibility(VISIBLE);
            View child = mainViewContainer.getChildAt(0);
            if (child != null) {
                child.setAlpha(0f);
            }
            bottomMenuView.setAlpha(0f);
            // The new animator state is chosen first and started after the branch, so both paths
            // share one animateToState call with their own end listener.
            stateAnimator = dragAnimator.updateState(BaseDragAnimator.State.EXPANDED);
            endListener = this::onExpandAnimationEnd;
        } else {
            addressContainer.setVisibility(GONE);
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            // Animation is turned off before refreshMenu so the reset to the main screen is
            // applied at once.
            setNeedToUseAnimation(false);
            refreshMenu();
            // The additional group is resized only when a card-paid order has ended.
            if (OrderProvider.getInstance().isPaymentOnCard() && OrderProvider.getInstance().isOrderEnded()) {
                ViewAnimUtils.setHeightWrapContent(bottomMenuView.getAdditionalGroup());
            }
            stateAnimator = dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN);
            endListener = this::restoreMainPosition;
        }
        stateAnimator.animateToState(endListener);
    }

    @Override
    public void onCancel() {
        updateCrewTypeState();
        refreshMenu();
        if (listener != null) {
            listener.hideCrewGroups();
        }
    }

    @Override
    public void onRetry() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        refreshMenu();
    }


    /**
     * Only with remote ordering: the pager adapter is marked for rebuild and the payment view
     * refreshed.
     */
    @Override
    public void onTypeChanged() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            if (pagerView != null) pagerView.markNeedsAdapterRebuild();
            if (addressesView != null) addressesView.refresh();
        }
    }

    /**
     * Null is ignored; any index other than departure or arrival is a stop, whose numeric value
     * becomes the editing stop index before stop editing starts.
     */
    public void selectAddress(AddressIndex index) {
        if (index != null) {
            if (index == AddressIndex.DEPARTURE) {
                selectDepartureAddress();
            } else if (index == AddressIndex.ARRIVAL) {
                selectArrivalAddress();
            } else {
                OrderProvider.getInstance().setEditingStopIndex(index.getValue());
                selectStopAddress();
            }
        }
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.dismissDialogs();
        }
    }

    public void refreshViews() {
        // The crew group info pager is refreshed only off the crew type, route and stops screens
        // and when special transport destinations are disabled.
        if (crewGroupDetailInfoPagerView != null && displayingType != OrderScreen.SELECTING_CREW_TYPE
                && displayingType != OrderScreen.SELECTING_ROUTE
                && displayingType != OrderScreen.SHOW_STOPS_LIST
                && !JaldaToService.getInstance().areDestinationsEnabled()) {
            crewGroupDetailInfoPagerView.refreshAll();
            crewGroupDetailInfoPagerView.refresh();
        }

        if (crewTypesView != null) {
            crewTypesView.refreshState();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshAuctionControl();
        }
        if (crewTypesView != null) {
            crewTypesView.reload();
        }
        if (crewGroupDetailView != null && OrderProvider.getInstance().isRemoteOrderEnabled()) {
            crewGroupDetailView.updateViews();
        }
    }

    @Override
    public void onInitialized() {
        if (listener != null && isMenuActive()) {
            listener.pauseUpdates();
        }
    }

    @Override
    public void onFooterStateChanged(double price) {
        // The footer button is enabled only for a positive price; 0 or negative disables it.
        if (bottomMenuView != null && bottomMenuView.isAttachedToWindow()) {
            bottomMenuView.setFooterButtonState(price > 0);
        }
    }

    public void updateCrewType(CrewType crewType) {
        crewTypesView.setNeedToUpdateList(true);
        if (displayingType == OrderScreen.BUS_SELECTED) {
            crewTypesView.refreshState();
            crewTypesView.setCrewType(crewType);
        } else if (crewTypesView != null && crewType != null) {
            crewTypesView.setCrewType(crewType);
        }
    }

    @Override
    public void onAddressesShown() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();
        if (listener != null) {
            listener.updateTabs();
        }
    }

    @Override
    public void onCrewSelected(CrewInfo crewInfo) {
        // Both a crew and a listener are needed; the order gets a new guid and the picked crew
        // before the menu is cleared and creation progress is shown.
        if (crewInfo != null && listener != null) {
            OrderProvider.getInstance().generateGuid();
            OrderProvider.getInstance().setCrewSelectedFromList(true);
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(crewInfo);
            onRequest(OrderStep.NOTHING_SELECTED);
            listener.hideSearch();
            listener.showWarning(true, getResources().getString(R.string.progress_dialog_create_order));
        }
    }

    public void hideMenuLabels() {
        if(addressSelectionView != null) {
            addressSelectionView.updateLayoutHeight();
        }
    }

    @Override
    public void onHide() {
        if (hasPendingEntryAnimation) {
            View viewToShow = getViewToShow();


            // From the empty or pre-screen state the address editing layout is built from scratch.
            if (displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN) {
                hasPendingEntryAnimation = false;

                ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);


                // At the top position the main view is already in place and only fades in;
                // otherwise it is replaced.
                if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.TOP_POSITION) {
                    replaceMainView(viewToShow);
                } else {
                    View child = mainViewContainer.getChildAt(0);
                    if (child != null) {
                        child.animate().alpha(1).setDuration(150).start();
                    }
                }

                setMainContainerTargetHeight(viewToShow instanceof MenuTrackListView);

                hideContainer(R.id.crew_types_view_container);

                bottomMenuView.getAdditionalGroup().setVisibility(GONE);

                // The combo addresses view hides the bottom container and keeps the tabs empty;
                // other views show the editing-all-address tabs with a footer separator and a
                // fixed main container.
                if (viewToShow instanceof MenuComboAddressesView) {
                    hideContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);

                } else {
                    setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);

                    bottomMenuView.setFooterSeparatorVisible(true);

                    setMainContainerDraggingState(false);
                }

                bottomMenuView.refreshState();

                crewTypesView.setAlpha(1);
                bottomMenuView.setAlpha(1);

                addressContainer.animate().alpha(1).setDuration(150).start();

                if (listener != null) {
                    listener.collapseDrawer();
                }
                // The displaying type may change here, so the crew group state is set after it to
                // match.
                setEditingOrSuggestedDisplayType();

                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                crewGroupState.setState(displayingType);
                setNeedToUseAnimation(true);

                // Button and address-change flags are reset once the entry animation has been
                // applied.
                buttonsFixed = false;
                isAddressChangePending = false;
            } else if (displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE) {
                startEditingAllAddress();

                // The transparent background is set 500 ms later, after the 150 ms fades below
                // have ended.
                new Handler().postDelayed(this::setTransparentBackground, 500);
                crewGroupDetailInfoPagerView.animate().alpha(1).setDuration(150).start();

                bottomMenuView.animate().alpha(1).setDuration(150).start();
                mainViewContainer.animate().alpha(1).setDuration(150).start();
                View child = mainViewContainer.getChildAt(0);
                if (child != null && child.getAlpha() < 1) {
                    child.animate().alpha(1).setDuration(150).start();
                }
            } else if (displayingType == OrderScreen.INVOICE_AMOUNT) {
                View child;
                // Leaving the invoice amount screen returns to payment options before the main
                // view is swapped.
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                replaceMainView(viewToShow);

                addressContainer.animate().alpha(1).setDuration(150).start();
                child = mainViewContainer.getChildAt(0);
                if (child != null && child.getAlpha() < 1) {
                    child.animate().alpha(1).setDuration(150).start();
                }

                // The additional group is shown and faded in only when the order has ended.
                if (OrderProvider.getInstance().isOrderEnded()) {
                    ViewAnimUtils.setHeightWrapContent(bottomMenuView.getAdditionalGroup());
                    bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
                    bottomMenuView.getAdditionalGroup().animate().alpha(1).setDuration(150).start();
                }

                if (bottomMenuView.getAlpha() < 1) {
                    bottomMenuView.animate().alpha(1).setDuration(150).start();
                }
            } else {
                addressContainer.animate().alpha(1).setDuration(150).start();
                View child = mainViewContainer.getChildAt(0);
                if (child != null && child.getAlpha() < 1) {
                    child.animate().alpha(1).setDuration(150).start();
                }

                if (bottomMenuView.getAlpha() < 1) {
                    bottomMenuView.animate().alpha(1).setDuration(150).start();
                }

                child = crewTypesViewContainer.getChildAt(0); //crew list
                // The crew list fades in only on the crew selection screen and only when visible
                // and not already opaque.
                if (displayingType == OrderScreen.SELECTING_CREW && child != null && child.getVisibility() == VISIBLE && child.getAlpha() < 1) {
                    child.animate().alpha(1).setDuration(150).start();
                }
            }
        }
        // Cleared on every call, whether or not an entry animation ran.
        firstHidePending = false;
    }

    @Override
    public void onDoneAction() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        refreshMenu();
    }

    @Override
    public void onAddStop() {

    }

    @Override
    public void onRequirementsChanged() {
        if (addressesView != null) {
            addressesView.refresh();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }
}
