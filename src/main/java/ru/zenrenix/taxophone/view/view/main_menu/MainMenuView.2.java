package ru.zenrenix.taxophone.view.view.main_menu;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.tracking.CrewTypesCache;

import app.map.model.AddressFocus;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import analytics.AnalyticsManager;

import auth.AuthManager;

import com.google.android.material.tabs.TabLayout;

import core.BaseCrewTypesPager;
import core.BaseView;
import core.PaymentFlow;

import dialogs.ConfirmDialog;

import app.menu2.MainMenuPanelAnimator;

import route.RouteManager;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

/**
 * Main order menu on the bottom panel. It holds the current and previous OrderScreen and swaps
 * sub-views in and out of the address, main, crew-type, additional and bottom containers as that
 * screen changes.
 */
public class MainMenuView extends BaseView implements MenuAddressesView.AddressesListener, TabsAndButtonView.Listener, CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener, MenuSelectRequirementsView.MenuListener, JaldaToRequestView.JaldaToListener, JaldaToView.Listener, WorkTypesListView.Listener, BaseCrewTypesPager.CrewGroupListener, MainMenuPagerView.MenuListener
        , MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.OrderChangeListener, PaymentMenuView.Listener, AdditionalRequirementView.AdditionalViewListener, MenuCommentView.CommentListener, MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.Listener, CrewTypeSelectView.CrewTypeSelectListener, WebMenuView.CloseListener, RequirementsCallbacks.Listener, SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener, PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.AddressesListener, EntranceCommentView.EntranceCommentListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionAmountListener, StopListFragment.StopListCallback, StopDetailView.ScrollListener {

    private MainMenuDragAnimator dragAnimator;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup mainContainer;
    private MainMenuPanelAnimator crewGroupState;
    private ViewGroup addressContainer;
    private TabsAndButtonView bottomMenuView;
    private MainMenuPagerView pagerView;
    private MainMenuActions listener;
    private OrderScreen displayingType;
    private OrderScreen previousDisplayingType;
    private CrewTypesMenuView crewTypesView;
    private ViewGroup crewTypesViewContainer;
    private ViewGroup additionalViewContainer;
    private boolean isCrewDetailShown;
    private SelectCrewListView busesView;
    private boolean openedFromMainScreenButton;
    private EntranceCommentView entranceView;
    private int currentTabIndex = -1;
    private boolean awaitingRouteLoad;
    private boolean drawerEnabled = true;
    private TabLayout tabLayout;
    private RequestAmountView requestAmountView;
    private boolean isAddressChangePending;
    private boolean isAutoLayoutEnabled = true;
    private boolean isAnimating;
    private WebMenuView partnerView;
    private JaldaToView jaldaToView;
    private WorkTypesListView workTypesListView;
    private JaldaToRequestView jaldaToRequestView;
    private boolean blocked;
    private MenuComboAddressesView comboAddressesView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private boolean needToMeasureView;
    private MenuAddressesView addressSelectionView;
    private float dragOffset;
    private boolean draggingUp = false;
    private boolean buttonsFixed = false;
    private PaymentMenuView paymentMenuView;
    private PhoneToDialView phoneToDialView;
    private MenuCommentView commentView;
    private CrewTypeSelectView crewGroupDetailView;
    private MenuPreScreenView preScreenView;
    private RequirementsCallbacks requirementsCallbacks;
    private boolean bottomPanelLocked;
    private boolean hasPendingEntryAnimation;
    private JaldaToMenuView jaldaToMenuView;
    private AuctionAmountView auctionContainer;
    private StopsMenuView busView;
    private boolean needToLoadRouteTransport = true;
    private MenuBonusView bonusView;
    private OrderScreen savedDisplayingType;
    private PaymentFlow.Callback cancelCallback;

    @Override
    public void onReset() {
        // The whole rebuild runs once after onShow sets the flag. The flag is cleared first, so
        // later resets only turn off auto layout.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            // These three are read before the combo and entrance views commit their input, so the
            // checks below use the state from before that commit.
            boolean isPaymentByCard = OrderProvider.getInstance().isPaymentOnCard();
            boolean isPreOrder = OrderProvider.getInstance().isRemoteOrderEnabled();
            boolean isBusCrewSelected = CrewTypesCache.getInstance().isBusesSelected();
            if (comboAddressesView != null) {
                // Finish-view events are muted while the pending input is committed and turned
                // back on afterwards. The commit then cannot trigger a second screen change while
                // this reset is running.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitInputAddress();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }
            if (entranceView != null) {
                entranceView.setCanSendFinishViewEvent(false);
                entranceView.onBackPressed();
                entranceView.setCanSendFinishViewEvent(true);
            }
            // A track without a destination is dropped so the reset screen shows no stale route.
            if (OrderProvider.getInstance().isDestinationMissing()) {
                OrderProvider.getInstance().clearTrack();
            }
            if (isPaymentByCard) {
                bottomMenuView.setFooterSeparatorVisible(false);
            }
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            crewTypesView.adjustHeight();
            // The crew type list is refreshed 250 ms later. By then the container heights set just
            // above have been applied.
            crewTypesView.postDelayed(() -> {
                refreshCrewTypes();
            }, 250);

            addressContainer.removeAllViews();
            addressContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            // With a bus crew type selected, only the main menu and bottom view are restored. The
            // main container is set to the default corner radius height, and the method returns
            // before the displaying type is reset.
            if (isBusCrewSelected) {
                showMainMenu();
                hideAnchorIfDraggableVisible();
                int originalRadius = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                ViewAnimUtils.setHeight(mainContainer, originalRadius);
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                return;
            }

            resetDisplayingType();
            setWhiteBackground();

            if (additionalViewContainer.getVisibility() != View.VISIBLE) {
                additionalViewContainer.setVisibility(View.VISIBLE);
            }

            addressSelectionView.animate().alpha(1.0f).setDuration(150).start();
            bottomMenuView.animate().alpha(1.0f).setDuration(150).start();
            addressContainer.animate().alpha(0.0f).setDuration(150).start();

            if (crewGroupState.isCrewTypesAvailable()) {
                crewTypesView.animate().alpha(1.0f).setDuration(150).start();
                // The taller of the measured height and the view's original height is used, so a
                // list measured while collapsed cannot shrink the panel.
                int maxHeight = Math.max(ViewAnimUtils.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
                ViewAnimUtils.setHeight(crewTypesView, maxHeight);
            }

            // With card payment on an ended order, the additional group is made visible again only
            // when the previous screen was one of the address, crew, bonus, code, entrance,
            // comment or phone screens. Its fade-in and height reset run in every case.
            if (isPaymentByCard && OrderProvider.getInstance().isOrderEnded()) {
                if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE ||
                        previousDisplayingType == OrderScreen.SELECTING_ROUTE ||
                        previousDisplayingType == OrderScreen.EDITING_ALL_ADDRESS ||
                        previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                        previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                        previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS ||
                        previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                        previousDisplayingType == OrderScreen.BONUS_SELECT ||
                        previousDisplayingType == OrderScreen.CODE_INPUT ||
                        previousDisplayingType == OrderScreen.ADDING_ENTRANCE ||
                        previousDisplayingType == OrderScreen.ADDING_COMMENT ||
                        previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }

                bottomMenuView.getAdditionalGroup().animate().alpha(1.0f).setDuration(150).start();
                int additionalHeight = ViewAnimUtils.measureHeight(bottomMenuView.getAdditionalGroup());
                ViewAnimUtils.setHeight(bottomMenuView.getAdditionalGroup(), additionalHeight);
                // The separator tag is cleared so the bottom view does not keep an earlier state
                // stored there.
                bottomMenuView.getBottomSeparator().setTag(null);
                bottomMenuView.setFooterSeparatorVisible(false);
            }
            if (isPreOrder) {
                // For a pre-order coming back from one of these settings screens, the bottom
                // separator is restored to full alpha at the default corner radius height.
                if (previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS ||
                        previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE ||
                        previousDisplayingType == OrderScreen.SELECTING_ROUTE ||
                        previousDisplayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS ||
                        previousDisplayingType == OrderScreen.SELECTING_PRE_ORDER_TIME ||
                        previousDisplayingType == OrderScreen.BONUS_SELECT ||
                        previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {

                    bottomMenuView.getBottomSeparator().setAlpha(1.0f);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int originalRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setHeight(bottomMenuView.getBottomSeparator(), originalRadius);

                    if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimUtils.setHeightWrapContent(paymentMenuView);
                    }
                }
            }
            // The crew types view is added only if it is not already in the container, so the same
            // child is never added twice.
            if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // A pre-order with no crew types available gets an empty crew type container.
            if (!crewGroupState.isCrewTypesAvailable() && isPreOrder) {
                crewTypesViewContainer.removeAllViews();
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
            }
            mainContainer.setVisibility(View.VISIBLE);
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);
            // The position state is set just before it is read, so the check below always holds
            // here and the address selection view always goes into the main container.
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            bottomMenuView.resetAnimationFlag();
            bottomMenuView.refresh();
            if (dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.MAIN_POSITION) {
                replaceMainView(addressSelectionView);
            }
            setMainContainerDraggingState(true);
            // The panel animator receives the screen that resetDisplayingType chose above.
            crewGroupState.setState(displayingType);
            if (listener != null) {
                listener.hideCrewGroups();
                listener.collapseDrawer();
            }
            draggingUp = false;
            buttonsFixed = false;
            resetPositions();
        }
        // Auto layout is turned off on every reset, whether or not the rebuild ran.
        isAutoLayoutEnabled = false;
    }

    public void refreshMainMenu() {
        // Nothing is refreshed until a Vtm in the group is selected.
        if (VtmSelector.getInstance().getSelectedVtmInGroup() != null) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            updateOrderModeByTariff();
            if (pagerView != null) {
                // The adapter is marked for rebuild before refresh so the pager does not reuse
                // pages built for the old tariff.
                pagerView.markNeedsAdapterRebuild();
                pagerView.refresh();
            }
            if (crewTypesView != null) {
                crewTypesView.onRefresh();
                // Clearing the tags on these views drops any state kept in them, so the next
                // layout pass measures again.
                crewTypesView.setTag(null);
            }
            if (crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.refreshAll();
                crewGroupDetailInfoPagerView.refresh();
            }
            if (bottomMenuView != null) {
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
                bottomMenuView.setTag(null);
            }
            if (additionalViewContainer != null) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            }
            if (orderProvider.isPaymentOnCard()) {
                // Paying by card in special mode shows the additional group and hides the
                // separator. Any other payment always shows the separator.
                if (crewGroupState.isSpecialModeEnabled()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                }
            } else {
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
            if (crewGroupDetailView != null && orderProvider.isRemoteOrderEnabled()) {
                crewGroupDetailView.setSuperGroup(null);
            }
            if (comboAddressesView != null) {
                comboAddressesView.reloadAddresses(false);
            }
            if (mainViewContainer != null) {
                mainViewContainer.setTag(null);
            }
            if (auctionContainer != null) {
                auctionContainer.clearAmount();
            }
            // With no crew types for the current order mode and no current ones at all, the
            // container is emptied. With crew types present but an empty container, a new
            // CrewTypesMenuView is built, given this view as its listener, refreshed and added.
            if (!crewTypesCache.hasCrewTypesWithFlag(orderProvider.isRemoteOrderEnabled()) && !crewTypesCache.hasActualCrewTypes()) {
                ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
                crewTypesViewContainer.removeAllViews();
            } else if (crewTypesViewContainer.getChildCount() == 0) {
                ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
                crewTypesViewContainer = findViewById(R.id.crew_types_view_container);
                crewTypesView = new CrewTypesMenuView(getContext());
                crewTypesView.setListener(this);
                crewTypesView.onRefresh();
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // The start screen is the pre-screen when that is enabled, otherwise nothing-selected.
            setDisplayingType(OrderProvider.getInstance().isPreScreenEnabled() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
            showCrewTypesAnimated();
            showBottomViewAnimated();
            setNeedToUseAnimation(false);
            resetPositions();

            // Views are measured on the next layout before the menu is refreshed for the new
            // screen.
            measureViewsOnLayout();
            refreshMenu();
        }
    }

    @Override
    public void onConfirm() {
        if (listener != null) {
            listener.reloadData();
            AnalyticsManager.getInstance().trackCustomEvent("on_family_open", new Bundle());
        }
    }

    @Override
    public void onCommit() {
        // Opening from the main screen button returns straight to nothing-selected. Any other
        // opening goes on to payment options.
        onRequest(openedFromMainScreenButton ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onAddressSelected(AddressBeforeCreating address, boolean fromAutoComplete) {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if (order != null && address != null) {
            order.setDestinationAddress(address);
        }
        if (fromAutoComplete) {
            AnalyticsManager.getInstance().trackPermissionGranted();
        }
        AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_template_click", new Bundle());

        // Crew types on the main screen are shown only after the drag animator reaches
        // MAIN_SCREEN. The address container is hidden at once.
        dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN)
                .thenRun(this::showCrewTypesMainScreen);
        addressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onSpecialOrderRequested() {
        if (listener != null) {
            listener.handleBack();
        }
    }

    public void onTopViewTapped(View view) {
        crewGroupState.setSelectedView(view);
    }

    public void showCrewSelection() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        refreshMenu();
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onShow() {
        // Setting this flag makes the next onReset or onRefresh run its full rebuild.
        hasPendingEntryAnimation = true;
        setWhiteBackground();
        // The combo addresses view goes back to departure unless the panel is in another position,
        // for example expanded.
        if (dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.BOTTOM_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.MAIN_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public boolean isEntranceRequired() {
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    public void onPhoneCleared() {
        OrderProvider.getInstance().setPhoneToDial(null);
        OrderProvider.getInstance().setPassengerName(null);
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public boolean isAnimationEnabled() {
        // Only the nothing-selected and pre-screen states animate.
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onStateChanged(boolean isSelected) {
        if (bottomMenuView != null) {
            bottomMenuView.setFooterButtonState(isSelected);
        }
    }

    @Override
    public void onChanged() {
        bottomMenuView.updateFooterFromState();
    }

    @Override
    public void onFavoriteClicked() {
        FavoriteActivity.launchForResult(getContext());
    }

    @Override
    public void onAuctionControlRequested() {
        // The auction screen opens only once preliminary info exists.
        if (OrderProvider.getInstance().getPreliminaryInfo() != null) {
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            setDisplayingType(OrderScreen.AUCTION);
            refreshMenu();
        }
    }

    @Override
    public void clearSelection() {
        // The route has to load again, and the combo view returns to the track afterwards.
        awaitingRouteLoad = true;
        comboAddressesView.setReturnToTrack(true);
    }

    public void onPhoneErrorOk() {
        commentView.refresh();
    }

    @Override
    public void showInvoiceAmount() {
        if (listener != null && listener.canGoBack()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            refreshMenu();
        }
    }

    @Override
    public void onLastAddressSelected() {
        // Animation is enabled before the screen change so refreshMenu animates to the arrival
        // screen.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.clearCache();
        }
    }

    public void collapse() {
        // The current screen is kept before collapsing so it can be restored later.
        savedDisplayingType = displayingType;
        // Any running drag animation is stopped first, so its completion cannot race the new
        // state's callback.
        dragAnimator.stopAnimation();
        dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE)
                .thenRun(this::onCollapsed);
    }

    public void expand() {
        dragAnimator.stopAnimation();
        dragAnimator.updateState(BaseDragAnimator.State.EXPANDED)
                .thenRun(this::onExpanded);
    }

    @Override
    public void onCityInfoChanged(CityInfo cityInfo) {
    }

    public void setBonusCurrent(double bonusCurrent) {
        if (bonusView != null) {
            bonusView.setBonusCurrent(bonusCurrent);
        }
    }

    public void setDisplayingType(OrderScreen type) {
        if (type != null) {
            // A null type is ignored and leaves both the previous and current screens unchanged.
            // Otherwise the old screen becomes the previous one that onReset checks.
            previousDisplayingType = displayingType;
            displayingType = type;
            // Only the two address-selection screens move the saved address focus. Other screens
            // keep the focus they had.
            if (type == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setAddressFocus(AddressFocus.ARRIVAL);
            } else if (type == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setAddressFocus(AddressFocus.DEPARTURE);
            }
            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);
            if (addressContainer != null) {
                // The click listener depends on the new screen, so it is replaced on every change.
                addressContainer.setOnClickListener(getClickListener(displayingType));
            }
            if (listener != null) {
                listener.setMenuState(type);
            }
        }
    }

    public void setIndeterminateCostState(boolean indeterminate) {
        crewTypesView.setIndeterminateCostState(indeterminate);
    }

    public void setIndicatorVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setListener(MainMenuActions listener) {
        this.listener = listener;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragging) {
        mainViewContainer.setInterceptable(isDragging);
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean needToLoad) {
        needToLoadRouteTransport = needToLoad;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    @Override
    public void setPagerState(boolean isEnabled) {
        pagerView.setScrollable(isEnabled);
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    @Override
    public void onDoneAction() {
        String phoneNumber = phoneToDialView.getPhoneNumber();
        // An empty number clears the phone to dial and goes on. An invalid number shows a dialog
        // and stops here, so the step does not advance until the user picks OK or Cancel.
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderProvider.getInstance().setPhoneToDial(null);
        } else {
            if (!AuthManager.getInstance().isPhoneNumberValid(phoneNumber)) {
                // the dialog can only be shown from an activity context
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    new ConfirmDialog.Builder(activity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessage(R.string.phone_to_dial_dialog_error)
                            .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorOk)
                            .setNegativeButton(R.string.app_cancel, this::onPhoneCleared)
                            .setCancelable(false)
                            .show(ConfirmDialog.Builder.defaultOptions());
                }
                return;
            }
            OrderProvider.getInstance().setPhoneToDial(phoneNumber);
        }
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onOrderSettingsChanged() {
        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
            pagerView.refresh();
            // After the rebuild the pager reselects the page the adapter had as selected.
            pagerView.setSelectedPage(pagerView.getPagerAdapter().selectedPosition);
        }
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            toggleCrewTypesView();
            if (paymentMenuView != null) {
                paymentMenuView.refresh();
            }
        }
        if (listener != null) {
            listener.onOrderSettingsChanged();
        }
    }

    @Override
    public void onFocusRequested() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        refreshMenu();
    }

    public void setOpenedFromMainScreenButton(boolean opened) {
        openedFromMainScreenButton = opened;
    }

    @Override
    public void onSessionExpired() {
        pagerView.setScrollable(true);
    }

    @Override
    public void onCrewTypeRequested() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType != null) {
            // This local variable hides the field. The field changes only through
            // setDisplayingType.
            OrderScreen displayingType;
            if (selectedCrewType.isBusType()) {
                // A bus crew type switches to the bus screen and turns off route transport
                // loading.
                setNeedToLoadRouteTransport(false);
                if (bottomMenuView != null) {
                    bottomMenuView.setDisplayingType(OrderStep.BUS_SELECTED);
                }
                displayingType = OrderScreen.BUS_SELECTED;
            } else {
                if (bottomMenuView != null) {
                    bottomMenuView.setDisplayingType(OrderStep.NOTHING_SELECTED);
                }
                displayingType = OrderScreen.NOTHING_SELECTED;
            }
            setDisplayingType(displayingType);
        }

        // These sub-views are updated only while attached to the window. Busses commit their route
        // only while a route is active.
        if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.isAttachedToWindow()) {
            crewGroupDetailInfoPagerView.applySelectedCrewType();
        }

        if (busView != null && busView.isAttachedToWindow() && RouteManager.getInstance().isRouteActive()) {
            busView.commitCurrentRoute();
        }

        if (addressSelectionView != null) {
            addressSelectionView.animateHeight();
        }
        if (listener != null) {
            listener.resetCrewTypes();
        }
        // onCancel runs after the crew type listeners are reset and before the order params view
        // is built again.
        onCancel();

        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            jaldaToRequestView.updateDateTime();
        }
        initOrderParamsView();
        setNeedToUseAnimation(true);

        // Outside the special transport state, the main container and its first child are shown.
        // In that state they are set INVISIBLE rather than GONE, so they keep their layout space.
        mainContainer.getChildAt(0).setVisibility(isNotJaldaToState() ? View.VISIBLE : View.INVISIBLE);
        mainContainer.setVisibility(isNotJaldaToState() ? View.VISIBLE : View.INVISIBLE);
    }

    public void resetPagerPosition() {
        if (pagerView != null) {
            pagerView.resetPosition();
        }
    }

    public void resetRequestAmount() {
        if (requestAmountView != null) {
            requestAmountView.resetValue();
        }
    }

    @Override
    public void reloadWebMenu() {
        if (partnerView != null) {
            partnerView.reload();
        }
    }

    public void closeCommentView() {
        commentView.close();
    }

    public void onBusCrewTypeSelected(CrewType crewType) {
        crewTypesView.setNeedToUpdateList(true);
        // The list is refreshed with the new crew type only on the bus screen. addJaldaTo
        // runs on every screen.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            crewTypesView.onRefresh();
            crewTypesView.setCrewType(crewType);
        }
        if (crewTypesView != null) {
            crewTypesView.addJaldaTo();
        }
    }

    @Override
    public void onRefresh() {
        // The pre-screen form of the pending entry rebuild. The bottom and crew type containers
        // are cleared and the animator moves to the PRE_SCREEN state.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.PRE_POSITION);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                addViewToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }
            // The pre-screen fades in only if it is not already fully opaque.
            if (preScreenView.getAlpha() != 1f) {
                preScreenView.animate().alpha(1.0f).setDuration(150).start();
            }
            if (isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                clearContainer(R.id.bottom_view_container);
            }
            if (isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                clearContainer(R.id.crew_types_view_container);
            }
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
        }
        isAutoLayoutEnabled = false;
    }

    public void resetToNothingSelected() {
        onRequest(OrderStep.NOTHING_SELECTED);
    }

    @Override
    public void onSubViewBackPressed() {
        // The crew type state is updated before refreshMenu, so the menu redraws the screen being
        // returned to.
        updateCrewTypeState();
        setNeedToUseAnimation(true);
        refreshMenu();
        if (listener != null) {
            listener.hideCrewGroups();
        }
    }

    @Override
    public void onInvoiceRequested() {
        if (listener != null && requestAmountView != null) {
            listener.setRouteDistance(requestAmountView.getValue());
        }
    }
}
