package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import analytics.AnalyticsManager;

import com.google.android.material.tabs.TabLayout;

import crewtypes.CrewTypesManager;

import dialogs.AppDialog;

import drag.DragParams;
import drag.DragParamsFactory;

import java.util.List;

import layout.MenuLayoutHelper;

import logging.ErrorLogger;

import model.AddressType;
import app.map.model.OrderScreen;
import model.ScreenSource;

import params.ParamsCategoryView;
import params.ParamsGroupView;
import params.ParamsInfoView;
import params.ParamsPagerView;
import params.ParamsSelectView;
import params.ParamsSummaryView;
import params.ParamsValuesView;

import reactive.SubscriptionBag;

import requirements.RequirementsProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ButtonsAnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity;
import ru.zenrenix.taxophone.view.adapters.ParamsAdapter;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import settings.AppSettings;

import state.AppState;

import touch.MenuTouchHelper;

import transport.RouteTransportProvider;

import views.BaseView;
import views.MenuPageView;
import views.StateObserver;

public class MainMenuView2 extends BaseView implements MenuAddressesView.Listener, MenuOrderButtonsView.Listener,
        MenuCrewTypesView.Listener, MenuPaymentTypesView.Listener, MenuRequirementsView.Listener,
        ParamsCategoryView.Listener, ParamsGroupView.Listener, ParamsValuesView.Listener, MenuPageView.Listener,
        MenuRequirementsPanelView.Listener, MenuSelectRequirementsListView.Listener, MenuSelectPreOrderView.Listener,
        MenuOptionsView.Listener, MenuCostView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener,
        PhoneToDialView.Listener, ParamsSelectView.Listener, MenuCrewGroupsView.Listener, ParamsSummaryView.Listener,
        ParamsInfoView.Listener, MenuPreOrderTimeView.Listener, MenuBonusView.Listener, MenuCrewInfoView.Listener,
        MenuViewListener, MenuPreScreenView.Listener, MenuComboAddressesView.Listener,
        MenuAdditionalInfoView.Listener, MenuPaymentOptionsView.Listener, MenuPaymentDetailsView.Listener,
        StopListFragment.Listener, MenuBusRouteView.Listener {
    private MenuRequirementsPanelView requirementsPanelView;
    private boolean needToRestoreState;
    private MenuOptionsView optionsView;
    private boolean isRestoringState;
    private MenuCostView costView;
    private boolean isRouteLoaded;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private boolean isMenuCollapsed;
    private MenuTrackListView trackListView;
    private boolean isMenuHidden;
    private MenuCrewInfoView crewInfoView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout indicator;
    private MenuComboAddressesView comboAddressesView;
    private MenuAdditionalInfoView additionalInfoView;
    private View draggableContainerAnchor;
    private MenuPaymentOptionsView paymentOptionsView;
    private MenuPaymentDetailsView paymentDetailsView;
    private MenuBusesView busesView;
    private MenuBusRouteView busRouteView;
    private StateObserver stateObserver;
    private MainMenuDragAnimator dragAnimator;
    private MenuLayoutHelper layoutHelper;
    private MenuTouchHelper touchHelper;
    private MainMenuStateHandler stateHandler;
    private MainMenuPanelTransitions panelTransitions;
    private MainMenuActions actions;
    private ScreenNavigator screenNavigator;
    private OrderScreen displayingType;
    private ScreenTransitions screenTransitions;
    private OrderScreen displayingTypeToRestore;
    private BottomPanelTransitions bottomPanelTransitions;
    private OrderScreen previousDisplayingType;
    private boolean isDragging;
    private ViewGroup allMenuContainer;
    private ViewGroup topViewContainer;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup crewTypesViewContainer;
    private boolean isTouchIntercepted;
    private ViewGroup bottomViewContainer;
    private MenuAddressesView addressesView;
    private StateObserver.State observedState;
    private MenuOrderButtonsView orderButtonsView;
    private boolean isKeyboardShown;
    private MenuPreOrderTimeView preOrderTimeView;
    private boolean isPreScreenShown;
    private MenuCrewTypesView crewTypesView;
    private MenuCrewGroupsView crewGroupsView;
    private boolean isOrderCreating;
    private ParamsCategoryView paramsCategoryView;
    private ParamsGroupView paramsGroupView;
    private ParamsValuesView paramsValuesView;
    private boolean isIndicatorHidden;
    private ParamsSelectView paramsSelectView;
    private float lastTouchX;
    private ParamsPagerView paramsPagerView;
    private float lastTouchY;
    private ParamsInfoView paramsInfoView;
    private boolean isTouchDispatched;
    private ParamsSummaryView paramsSummaryView;
    private boolean isScrolling;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private final SubscriptionBag subscriptions = new SubscriptionBag();
    private final AppState appState = AppState.getInstance();
    private int topOffset = -1;
    private int cachedMenuHeight = -1;
    private int cachedBottomHeight = -1;
    private boolean canDrag = true;
    private boolean canShowBottomView = true;
    private boolean needToShowPreScreen = true;
    private boolean addressEditingRequested = false;
    private boolean addressEditingConfirmed = false;
    private boolean isDragEnabled = true;
    private boolean isFirstLayout = true;

    public MainMenuView2(Context context) {
        super(context);
        init();
    }

    /**
     * Shows the page indicator only while picking a crew type or a route. In full order mode with
     * crew groups or several crew types it stays INVISIBLE (4), keeping its space. On every other
     * screen it is GONE (8). With no displaying type set, the indicator is left as it is.
     */
    private void updateIndicatorVisibility() {
        OrderScreen type = displayingType;
        if (type != null) {
            int visibility;
            switch (type) {
                case SELECTING_CREW_TYPE:
                    if (AppSettings.getInstance().isFullOrderMode() && (CrewTypesManager.getInstance().hasCrewGroups()
                            || CrewTypesManager.getInstance().hasMultipleCrewTypes())) {
                        // INVISIBLE rather than GONE, so the indicator keeps its place in the
                        // layout while it is hidden.
                        visibility = 4;
                        setIndicatorVisibility(visibility);
                        return;
                    }
                    break;
                // A route screen falls through to VISIBLE (0), just like a crew-type screen that
                // has neither groups nor several types.
                case SELECTING_ROUTE:
                    break;
                default:
                    visibility = 8;
                    setIndicatorVisibility(visibility);
                    return;
            }
            setIndicatorVisibility(0);
        }
    }

    private void onAdditionalInfoBackClick(View view) {
        MenuAdditionalInfoView infoView = additionalInfoView;
        if (infoView != null) {
            infoView.handleBack();
        }
    }

    /**
     * Logs the requirements-open event when there are extra options. Otherwise it logs the
     * pre-order event, and only if pre-order is enabled, so at most one event fires per call.
     */
    private void logRequirementsOpenEvent() {
        if (hasExtraOptions()) {
            AnalyticsManager.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (AppSettings.getInstance().isPreOrderEnabled()) {
            AnalyticsManager.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    /**
     * On the pre-screen the buttons view is added and the container cleared at once. This runs
     * only while no height is cached in the tag. On the main screen the view is added only if it
     * is absent and no animation is running.
     */
    private void addBottomView() {
        if (displayingType == OrderScreen.PRE_SCREEN) {
            if (orderButtonsView.getTag() == null) {
                // Attached and then removed right away, so the view is inflated and laid out once.
                // Its height can then be measured and cached even though the pre-screen does not
                // show it.
                addViewToContainer(R.id.bottom_view_container, orderButtonsView);
                clearContainer(R.id.bottom_view_container);
            }
        } else if (!containsView(R.id.bottom_view_container, orderButtonsView) && !isAnimationRunning()
                && displayingType == OrderScreen.NOTHING_SELECTED) {
            addViewToContainer(R.id.bottom_view_container, orderButtonsView);
        }
    }

    private void onPaymentOptionsBackClick(View view) {
        MenuPaymentOptionsView optionsView1 = paymentOptionsView;
        if (optionsView1 != null) {
            optionsView1.handleBack();
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refreshMenu();
        }
    }

    private void logPreOrderOpenEvent() {
        if (AppSettings.getInstance().isPreOrderEnabled()) {
            AnalyticsManager.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void onRequirementsPanelBackClick(View view) {
        MenuRequirementsPanelView panelView = requirementsPanelView;
        if (panelView != null) {
            panelView.handleBack();
        }
    }

    /**
     * The cached height is written once. A non-null tag means it is already stored, so a second
     * measurement never overwrites it.
     */
    private void saveBottomViewHeight() {
        if (orderButtonsView.getTag() == null) {
            saveHeightInTag(AnimationUtils.measureHeight(orderButtonsView), orderButtonsView);
        }
    }

    /**
     * Adds the crew types view and caches its laid-out height in the tag after the first global
     * layout. On the pre-screen it then takes the view out again, so the height is known before
     * the view is shown.
     */
    private void showCrewTypesView() {
        if (layoutHelper.isCrewTypesVisible() && !containsView(R.id.crew_types_view_container, crewTypesView)
                && crewTypesView.getTag() == null) {
            updateCrewTypesView();
            ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the listener runs exactly once. Global layout fires on
                        // every pass, and without this the height would be re-measured and the
                        // container cleared again and again.
                        MainMenuView2.this.crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationUtils.measureHeight(MainMenuView2.this.crewTypesView);
                        MainMenuView2 menuView = MainMenuView2.this;
                        menuView.saveHeightInTag(height, menuView.crewTypesView);
                        // The display type is checked when layout happens, not when the listener
                        // was added, because the screen may have changed in the meantime.
                        if (MainMenuView2.this.displayingType == OrderScreen.PRE_SCREEN) {
                            MainMenuView2.this.clearContainer(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the details only if they are open. In full order mode it then returns to the main
     * screen, otherwise to the screen that was shown before.
     */
    private void onPaymentDetailsBackClick(View view) {
        MenuPaymentDetailsView detailsView = paymentDetailsView;
        if (detailsView != null && detailsView.isDetailsShown()) {
            paymentDetailsView.hideDetails();
        }
        setDisplayingType(AppSettings.getInstance().isFullOrderMode() ? OrderScreen.NOTHING_SELECTED : previousDisplayingType);
        refreshMenu();
    }

    /**
     * Maps the saved-address type to a selection screen. Any type other than DEPARTURE or ARRIVAL,
     * including null, leaves the displaying type unchanged.
     */
    private void selectAddressDisplayingType() {
        AddressType addressType = SavedAddressesProvider.getInstance().getAddressTypeToSelect();
        OrderScreen screen;
        if (addressType == AddressType.DEPARTURE) {
            screen = OrderScreen.SELECTING_DEPARTURE_ADDRESS;
        } else {
            if (addressType != AddressType.ARRIVAL) {
                return;
            }
            screen = OrderScreen.SELECTING_ARRIVAL_ADDRESS;
        }
        setDisplayingType(screen);
    }

    /**
     * Same measure-once pattern as the crew types view. The guard on a null tag stops a second
     * listener from being registered after the height is cached.
     */
    private void showBottomView() {
        if (!containsView(R.id.bottom_view_container, orderButtonsView) && orderButtonsView.getTag() == null) {
            addBottomView();
            ViewTreeObserver viewTreeObserver = orderButtonsView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // One-shot listener, removed before measuring, so the cached height is
                        // never overwritten on a later layout pass.
                        MainMenuView2.this.orderButtonsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationUtils.measureHeight(MainMenuView2.this.orderButtonsView);
                        MainMenuView2 menuView = MainMenuView2.this;
                        menuView.saveHeightInTag(height, menuView.orderButtonsView);
                        if (MainMenuView2.this.displayingType == OrderScreen.PRE_SCREEN) {
                            MainMenuView2.this.clearContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only while the buses view is attached to the window, so a back press after it has left
     * the hierarchy does not change the screen.
     */
    private void onBusesBackClick(View view) {
        View view1 = busesView;
        if (view1 != null && view1.isAttachedToWindow()) {
            busesView.handleBack();
            setDisplayingType(OrderScreen.BUS_SELECTED);
            refreshMenu();
        }
    }

    private void saveCrewTypesViewHeight() {
        if (crewTypesView.getTag() == null) {
            saveHeightInTag(AnimationUtils.measureHeight(crewTypesView), crewTypesView);
        }
    }

    /**
     * Forwards the event only to the first child of the main container. An
     * IndexOutOfBoundsException is logged rather than rethrown, so a child removed while the event
     * is in flight does not crash touch handling.
     */
    private void dispatchTouchToMainView(MotionEvent event) {
        try {
            if (event != null && mainViewContainer.getChildCount() > 0) {
                View childAt = mainViewContainer.getChildAt(0);
                if (childAt != null) {
                    childAt.dispatchTouchEvent(event);
                }
            }
        } catch (IndexOutOfBoundsException exception) {
            ErrorLogger.getInstance().log(exception);
        }
    }

    /**
     * The selected route is cleared before going back, so the previous screen does not show stale
     * route transport. Loading of route transport is switched off before the menu is refreshed.
     */
    private void onBusRouteBackClick(View view) {
        View view1 = busRouteView;
        if (view1 != null && view1.isAttachedToWindow()) {
            RouteTransportProvider.getInstance().setSelectedRoute(null);
            busRouteView.handleBack();
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshMenu();
        }
    }

    // Falls back to the crew type's default requirements when none are selected
    private void restoreDefaultRequirements() {
        CrewType type = CrewTypesManager.getInstance().getSelectedCrewType();
        List list = RequirementsProvider.getInstance().getSelectedRequirements(type, false, false);
        List list1 = RequirementsProvider.getInstance().getDefaultRequirements(type);
        // The defaults are applied only when the selection is null or empty and the defaults are
        // non-empty. A user's existing selection is never replaced.
        if ((list == null || list.isEmpty()) && list1 != null && !list1.isEmpty()) {
            RequirementsProvider.getInstance().setSelectedRequirements(type, list1);
        }
    }

    private void dispatchTouchToDraggableContainer(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void onComboAddressesBackClick(View view) {
        MenuComboAddressesView view1 = comboAddressesView;
        if (view1 != null) {
            view1.handleBack();
        }
    }

    private void showNothingSelected() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
    }

    /**
     * Rebuilds the main screen. The buttons view and the address list are put back, and the crew
     * types view is shown or cleared depending on the layout helper. After that the menu is
     * refreshed, the drag positions are reset and the map controls are re-enabled.
     */
    private void showMainScreen() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        if (!containsView(R.id.bottom_view_container, orderButtonsView)) {
            addViewToContainer(R.id.bottom_view_container, orderButtonsView);
            // Any running animation on the containers is cancelled after or before the view is
            // re-added. Otherwise a pending hide animation could remove or fade the view that was
            // just put back.
            AnimationUtils.cancelAnimation(bottomViewContainer);
        }
        if (layoutHelper.isCrewTypesVisible()) {
            if (!containsView(R.id.crew_types_view_container, crewTypesView)) {
                AnimationUtils.cancelAnimation(crewTypesViewContainer);
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        // The main container is emptied first, so the addresses view ends up as its only child.
        clearContainer(R.id.main_view_container);
        if (!containsView(R.id.main_view_container, addressesView)) {
            addViewToContainer(R.id.main_view_container, addressesView);
        }
        // The pre-screen view may have been faded out by a drag, so its opacity is restored to
        // full.
        preScreenView.setAlpha(1.0F);
        if (AppSettings.getInstance().isFastOrderMode() && AppSettings.getInstance().isOrderButtonsInMenu()) {
            orderButtonsView.setButtonsShown(false);
        }
        refreshMenu();
        MainMenuActions actions1 = actions;
        if (actions1 != null) {
            actions1.onDisplayingTypeChanged();
        }
        resetPositions();
        MainMenuActions actions2 = actions;
        if (actions2 != null) {
            actions2.setMapControlsEnabled(true);
        }
    }

    private void onParamsCategoryBackClick(View view) {
        ParamsCategoryView categoryView = this.paramsCategoryView;
        if (categoryView != null) {
            categoryView.handleBack();
        }
    }

    /**
     * Remembers the current screen before switching. Active address editing wins; otherwise coming
     * from the pre-screen opens arrival suggestions, and any other screen opens departure
     * suggestions.
     */
    private void openAddressSelection() {
        previousDisplayingType = displayingType;
        setDisplayingType(isAddressEditingActive() ? OrderScreen.EDITING_ALL_ADDRESS
                : previousDisplayingType == OrderScreen.PRE_SCREEN ? OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                : OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    private void onParamsGroupBackClick(View view) {
        ParamsGroupView groupView = this.paramsGroupView;
        if (groupView != null) {
            groupView.handleBack();
        }
    }

    private void onParamsPagerBackClick(View view) {
        ParamsPagerView pagerView = this.paramsPagerView;
        if (pagerView != null) {
            pagerView.handleBack();
        }
    }

    /**
     * Only fast and full order modes set a work mode. In any other mode the panel keeps whatever
     * mode it already has.
     */
    private void updateRequirementsWorkMode() {
        MenuRequirementsPanelView panelView;
        MenuRequirementsPanelView.WorkMode workMode;
        if (AppSettings.getInstance().isFastOrderMode()) {
            panelView = requirementsPanelView;
            workMode = MenuRequirementsPanelView.WorkMode.FAST;
        } else {
            if (!AppSettings.getInstance().isFullOrderMode()) {
                return;
            }
            panelView = requirementsPanelView;
            workMode = MenuRequirementsPanelView.WorkMode.FULL;
        }
        panelView.setWorkMode(workMode);
    }

    /**
     * Address editing uses its own drag parameters. Both kinds are then filled with the current
     * views, the touch event and the crew types state.
     */
    private DragParams createDragParams(MotionEvent motionEvent) {
        DragParams params;
        if (isAddressEditingActive()) {
            params = DragParamsFactory.createForAddressEditing(displayingType);
        } else {
            params = DragParamsFactory.create(displayingType);
        }
        params.preScreenView = preScreenView;
        params.crewTypesView = crewTypesView;
        params.bottomView = orderButtonsView;
        params.motionEvent = motionEvent;
        params.crewTypesState = CrewTypesManager.getInstance().getCrewTypesState();
        return params;
    }

    private void onCommentBackClick(View view) {
        MenuCommentView view1 = commentView;
        if (view1 != null) {
            view1.handleBack();
        }
    }

    // Height left for the menu content below the header, optionally minus the bottom view
    private int calculateAvailableHeight(boolean withoutBottomView) {
        AppSettings settings = AppSettings.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int menuHeight = allMenuContainer.getMeasuredHeight();
        int bottomHeight = bottomViewContainer.getMeasuredHeight();
        // When the order buttons sit inside the menu, their height is not counted in the bottom
        // area.
        if (settings.isFastOrderMode() && settings.isOrderButtonsInMenu()) {
            bottomHeight -= orderButtonsView.getButtonsViewHeight();
        }
        int availableHeight = menuHeight - headerHeight - cornerRadius;
        if (withoutBottomView) {
            availableHeight -= bottomHeight;
            if (settings.isFastOrderMode()) {
                availableHeight -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return availableHeight;
    }

    private void onParamsValuesBackClick(View view) {
        ParamsValuesView valuesView = this.paramsValuesView;
        if (valuesView != null) {
            valuesView.handleBack();
        }
    }

    private void hideDraggableContainer() {
        // 0 is VISIBLE and 8 is GONE. The check avoids calling setVisibility when nothing would
        // change.
        if (draggableContainer.getVisibility() == 0) {
            draggableContainer.setVisibility(8);
        }
    }

    private void onParamsSelectBackClick(View view) {
        ParamsSelectView selectView = paramsSelectView;
        if (selectView != null) {
            selectView.handleBack();
        }
    }

    // Keeps the measured height of the view in its tag
    private void saveHeightInTag(int height, View view) {
        if (view != null) {
            view.setTag(Integer.valueOf(height));
        }
    }

    /**
     * The anchor's own visibility is driven by whether the draggable container is visible, not by
     * the anchor itself.
     */
    private void hideDraggableContainerAnchor() {
        if (draggableContainer.getVisibility() == 0) {
            draggableContainerAnchor.setVisibility(8);
        }
    }

    private void openCrewsFromMainScreen() {
        showMainScreen();
        MainMenuActions actions1 = actions;
        if (actions1 != null) {
            actions1.onScreenOpened(ScreenSource.MAIN_SCREEN_CREWS);
            actions.onCrewsRequested();
        }
    }

    /**
     * The order matters here. The layout is inflated before findViewById. The child views and the
     * requirements and options panels are created before the drag animator, data loading and
     * layout helpers, because those take the panels as arguments.
     */
    private void init() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);
        (preScreenView = new MenuPreScreenView(context)).initViews();
        preScreenView.setListener(this);
        updatePreScreenDisplayType();
        draggableContainer = (ViewGroup) findViewById(R.id.draggable_container);
        indicator = (TabLayout) findViewById(R.id.indicator);
        draggableContainerAnchor = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = (ViewGroup) findViewById(R.id.all_menu_container);
        (mainViewContainer = (InterceptableFrameLayout) findViewById(R.id.main_view_container)).setInterceptable(true);
        bottomViewContainer = (ViewGroup) findViewById(R.id.bottom_view_container);
        (topViewContainer = (ViewGroup) findViewById(R.id.top_view_container)).setVisibility(8);
        (comboAddressesView = new MenuComboAddressesView(context)).setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setEditingEnabled(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        (additionalInfoView = new MenuAdditionalInfoView(context)).setListener(this);
        (addressesView = new MenuAddressesView(context)).setListener(this);
        crewTypesViewContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);
        (crewTypesView = new MenuCrewTypesView(context)).setListener(this);
        crewTypesView.refreshMenu();
        (crewGroupDetailInfoPagerView = new CrewGroupDetailInfoPagerView(context)).setListener(this);
        crewGroupDetailInfoPagerView.setIndicator(indicator);
        crewGroupDetailInfoPagerView.refreshMenu();
        (crewGroupsView = new MenuCrewGroupsView(context)).setListener(this);
        (paramsSummaryView = new ParamsSummaryView(context)).setListener(this);
        initRequirementsPanelView();
        initOptionsView();
        (orderButtonsView = new MenuOrderButtonsView(context)).setListener(this);
        (preOrderTimeView = new MenuPreOrderTimeView(context)).setListener(this);
        (paramsCategoryView = new ParamsCategoryView(context)).setListener(this);
        (paramsGroupView = new ParamsGroupView(context)).setListener(this);
        (paramsValuesView = new ParamsValuesView(context)).setListener(this);
        (paramsSelectView = new ParamsSelectView(context)).setDisplayMode(ParamsAdapter.DisplayMode.PARAMS);
        paramsSelectView.setListener(this);
        (paramsPagerView = new ParamsPagerView(context)).setListener(this);
        paramsPagerView.setIndicator(indicator);
        paramsPagerView.refreshMenu();
        (paramsInfoView = new ParamsInfoView(context)).setListener(this);
        (costView = new MenuCostView(context)).setListener(this);
        (commentView = new MenuCommentView(context)).setListener(this);
        (trackListView = new MenuTrackListView(context)).setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);
        (phoneToDialView = new PhoneToDialView(context)).setListener(this);
        (crewInfoView = new MenuCrewInfoView(context)).setListener(this);
        (bonusView = new MenuBonusView(context)).setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        (paymentOptionsView = new MenuPaymentOptionsView(context)).setListener(this);
        paymentOptionsView.setDisplayMode(MenuPaymentOptionsView.DisplayMode.MAIN_SCREEN);
        (paymentDetailsView = new MenuPaymentDetailsView(context)).setListener(this);
        paymentDetailsView.setDisplayMode(MenuPaymentDetailsView.DisplayMode.MAIN_SCREEN);
        (busesView = new MenuBusesView(context)).setListener(this);
        busesView.setIndicator(indicator);
        busesView.refreshMenu();
        (busRouteView = new MenuBusRouteView(context)).setListener(this);
        initDragAnimator();
        initStateObserver();
        loadData();
        measureViewsOnLayout();
        bindMainTouchListener();
        bindContainerTouchListener();
        initLayoutHelpers();
        initTransitions();
    }

    /**
     * Entering address editing skips animation and cancels any running container animations before
     * clearing the crew types and buttons views, so nothing is re-added mid-animation. The menu is
     * then dragged to the top.
     */
    private void startAddressEditing() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);
        AnimationUtils.cancelAnimation(bottomViewContainer);
        AnimationUtils.cancelAnimation(crewTypesViewContainer);
        if (containsView(R.id.crew_types_view_container, crewTypesView)) {
            clearContainer(R.id.crew_types_view_container);
        }
        if (containsView(R.id.bottom_view_container, orderButtonsView)) {
            clearContainer(R.id.bottom_view_container);
        }
        dragAnimator.animateToPosition(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        refreshMenu();
        MainMenuActions actions1 = actions;
        if (actions1 != null) {
            actions1.onDisplayingTypeChanged();
            actions.onAddressEditingStarted();
        }
    }

    private void showDraggableContainer() {
        if (draggableContainer.getVisibility() != 0) {
            draggableContainer.setVisibility(0);
        }
    }

    /**
     * The listener is registered before the helper is assigned. This relies on the first global
     * layout coming after this method returns; otherwise the helper would still be null when the
     * listener runs.
     */
    private void initLayoutHelpers() {
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView2.this.allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView2.this.layoutHelper.onMenuLaidOut(MainMenuView2.this.allMenuContainer);
            }
        });
        // The options view must already exist, since it is passed here. initOptionsView runs
        // earlier in init.
        layoutHelper = new MenuLayoutHelper(allMenuContainer, orderButtonsView, optionsView, crewTypesView);
        touchHelper = new MenuTouchHelper();
        stateHandler = new MainMenuStateHandler();
        panelTransitions = new MainMenuPanelTransitions();
    }

    /**
     * Clears the request flag last, after the menu moves back to its main position and the
     * listeners are told.
     */
    private void finishAddressEditing() {
        dragAnimator.animateToPosition(BaseDragAnimator.Position.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        MainMenuActions actions1 = actions;
        if (actions1 != null) {
            actions1.onDisplayingTypeChanged();
            actions.onAddressEditingStarted();
        }
        addressEditingRequested = false;
    }

    private void showDraggableContainerAnchor() {
        if (draggableContainer.getVisibility() == 0) {
            draggableContainerAnchor.setVisibility(0);
        }
    }

    private void initTransitions() {
        screenNavigator = new ScreenNavigator();
        screenTransitions = new ScreenTransitions();
        bottomPanelTransitions = new BottomPanelTransitions();
    }

    private void refreshCrewTypesView() {
        crewTypesView.refreshMenu();
    }

    /**
     * The dialog is shown only when the context is a DialogsActivity. In any other context the
     * call does nothing.
     */
    private void showUnableToCancelDialog(int messageResId) {
        if (getContext() instanceof DialogsActivity) {
            DialogsActivity context = (DialogsActivity) getContext();
            new AppDialog.Builder(context).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(messageResId)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(true)
                    .show(AppDialog.Builder.defaultParams());
        }
    }

    private void initOptionsView() {
        (optionsView = new MenuOptionsView(getContext())).setListener(this);
    }

    /**
     * Caches the offset and re-applies the container margin right away.
     */
    private void onTopOffsetChanged(int offset) {
        topOffset = offset;
        updateMainContainerMargin();
    }

    private void initDragAnimator() {
        dragAnimator = new MainMenuDragAnimator(this);
    }

    private void startMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.animateToPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        selectAddressDisplayingType();
        topViewContainer.setVisibility(8);
        MainMenuActions actions1 = actions;
        if (actions1 != null) {
            actions1.onMapSearchStarted();
            actions.onMapSearchTabSelected();
        }
        AnalyticsManager.getInstance().onScreenChanged();
        AnalyticsManager.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    private void initRequirementsPanelView() {
        requirementsPanelView = new MenuRequirementsPanelView(getContext());
        updateRequirementsWorkMode();
        requirementsPanelView.setListener(this);
        requirementsPanelView.setPaymentOptionsListener(this);
        requirementsPanelView.setRequirementsListListener(this);
        requirementsPanelView.setRequirementsPreOrderListener(this);
        requirementsPanelView.setRequirementsListener(this);
        requirementsPanelView.setPreOrderListener(this);
        requirementsPanelView.setScrollable(false);
        requirementsPanelView.refreshMenu();
    }

    private void collapseMenu() {
        comboAddressesView.setFocusable(false);
        dragAnimator.animateToPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        dragAnimator.bindScrollableView(mainViewContainer);
    }

    private void initStateObserver() {
        stateObserver = new StateObserver(getContext()) {
            @Override
            public void onStateChanged(StateObserver.State state) {
                MainMenuView2.this.observedState = state;
            }
        };
    }

    /**
     * Puts back the screen that was saved for restoring and then clears that saved value. The
     * pre-screen also puts the drag animator back into its pre-screen state.
     */
    private void finishMapSearch() {
        setDisplayingType(displayingTypeToRestore);
        comboAddressesView.setFocusable(false);
        dragAnimator.animateToPosition(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.bindScrollableView(mainViewContainer);
        displayingTypeToRestore = null;
        if (displayingType == OrderScreen.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    /**
     * Reports the menu height after the next layout pass, when measured sizes are final. The
     * listener removes itself, so the report fires once per call.
     */
    private void notifyMenuHeightOnLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView2.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (MainMenuView2.this.actions != null) {
                    MainMenuView2.this.actions.onMenuHeightChanged(MainMenuView2.this.getMenuHeight());
                }
            }
        });
    }

    private void onOrderButtonsAnimated() {
        orderButtonsView.onButtonsAnimationEnd();
    }

    /**
     * All loads share one subscription bag, so they can be released together.
     */
    private void loadData() {
        DataLoader loader = new DataLoader(subscriptions);
        loader.loadRequirements(requirementsPanelView);
        loader.loadPreOrder(requirementsPanelView);
        loader.loadPaymentOptions(requirementsPanelView);
        loader.loadCrewTypes(requirementsPanelView, orderButtonsView, crewTypesView, optionsView);
    }

    private void allowBottomView() {
        canShowBottomView = true;
    }

    /**
     * The callback runs when the button animation ends and tells the buttons view.
     */
    private void animateOrderButtons() {
        MainMenuView2 menuView = this;
        ButtonsAnimationUtils.animateButtons(orderButtonsView.getOrderActionButton(),
                orderButtonsView.getAuctionControlButton(), orderButtonsView.getGuideline(),
                () -> menuView.onOrderButtonsAnimated());
    }
}
