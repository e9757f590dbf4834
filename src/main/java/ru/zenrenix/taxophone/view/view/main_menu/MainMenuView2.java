/*
 * Runs the order panel of the main screen: containers (main, crew types, bottom, address,
 * additional) whose child views are swapped as the current OrderScreen changes. Callers and child
 * views, which report through the listener interfaces implemented here, set the screen with
 * setDisplayingType and call refreshMenu, whose applyState hands it to an inner helper. The
 * helpers place the target view at once or play animation queues built by crewGroupState through
 * orderStateHelper, ending in a callback that places it. Touches on the main and draggable
 * containers feed the drag animator and PaymentFlow, whose swipe direction decides between
 * dragging the panel and reaching its content.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import analytics.AnalyticsManager;

import com.google.android.material.tabs.TabLayout;


import dialogs.ConfirmDialog;

import drag.DragEventInfo;

import java.util.List;


import logging.ErrorLogger;

import app.map.model.OrderScreen;




import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.AuctionAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import settings.AppSettings;




import androidx.core.content.ContextCompat;
import app.tracking.CrewTypesCache;
import requirements.RequirementsRepository;
import app.map.model.AddressTarget;
import app.order.OrderProvider;
import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;
import app.transport.special.JaldaToService;
import app.logging.Logger2;
import app.format.ScreenUtils;
import app.menu2.MainMenuPanelAnimator;
import widgets.BaseCrewTypesPager;
import menu.BaseMenuView;
import payment.PaymentFlow;
import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import androidx.annotation.Nullable;
import state.HeightHolder;
import app.orders2.PaymentController;
import clientinfo.ClientInfoManager;
import routes.RouteManager;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import app.map.model.OrderStep;
import app.map.model.AddressFocus;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import app.map.model.MapLayer;
import java.util.Queue;
import sequencing.AnimationSequencer;
import android.text.TextUtils;
import android.widget.Button;
import auth.AuthManager;
import app.customization.CustomizationCache;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import startup.InitialDataLoader;
import base.BaseView;
import tellato.VtmSelector;
import java.util.ArrayList;
import java.util.LinkedList;
import app.animation.AnimationGroup;

/**
 * Each implemented listener interface lets one of the child views built in init report back to
 * this object; many callbacks end by setting a screen and calling refreshMenu.
 */
public class MainMenuView2 extends BaseMenuView implements
        MainMenuView.Listener,
        CrewTypesMenuView.Listener,
        PaymentMenuView.Listener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.MenuTrackListener,
        PhoneToDialView.OnDoneActionListener,
        MenuBonusView.MenuBonusListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressesListener,
        StopListFragment.StopListCallback,
        TopMenuView.AddressesListener,
        PaymentOptionsMenuView.MenuListener,
        MenuSelectRequirementsView.MenuListener,
        JaldaToRequestView.JaldaToListener,
        JaldaToView.Listener,
        WorkTypesListView.RequestListener,
        BaseCrewTypesPager.CrewGroupListener,
        PagerView.MenuListener,
        AdditionalRequirementView.AdditionalViewListener,
        RequirementsListView.RequestListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        WebMenuView.CloseListener,
        RequirementsCallbacks.Listener,
        SelectCrewListView.SelectCrewListener,
        PromoCodeMenuView.Listener,
        MenuActionListener,
        EntranceCommentView.EntranceCommentListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionAmountListener,
        StopDetailView.ScrollListener {
    /**
     * Pager of the requirements, payment options and pre-order pages; the adapter fields
     * leadingFlag, position and mode hold the page indexes the screens select, and onPageSelected
     * compares against the same fields.
     */
    private PagerView pagerView;
    private boolean needToRestoreState;
    /**
     * Tab row for the pager pages; setSelectedTab 0, 1 and 2 follow requirements, payment options
     * and pre-order time. It can also sit in the crew types container (see toggleCrewTypesView).
     */
    private PaymentMenuView paymentMenuView;
    private boolean isRestoringState;
    private AuctionAmountView auctionAmountView;
    private boolean isRouteLoaded;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private boolean isMenuCollapsed;
    private MenuTrackListView trackListView;
    private boolean isMenuHidden;
    private SelectCrewListView selectCrewListView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    /**
     * Page indicator handed to both crewGroupDetailInfoPagerView and busView in init; many
     * transitions set its visibility through setIndicatorVisibility.
     */
    private TabLayout indicator;
    private MenuComboAddressesView comboAddressesView;
    private AdditionalRequirementView additionalRequirementView;
    /**
     * Drag handle above the draggable container; the helpers that touch it change it only while
     * that container is shown.
     */
    private View draggableContainerAnchor;
    private RequestAmountView invoiceTabsAmountView;
    private StopsMenuView busView;
    private StopDetailView routeTransportView;
	/**
	 * Created in initDragAnimator and null before it; isViewReady treats null as not ready, but
	 * many other methods use it without a check, so they must run after init.
	 */
	@Nullable
	private MainMenuDragAnimator dragAnimator;
	@Nullable
	private MainMenuStateHandler stateHandler;
	@Nullable
	private BottomPanelTransitions bottomPanelTransitions;

	@Nullable
	private MainMenuActions actions;
    private ScreenNavigator screenNavigator;
	/**
	 * Screen the panel shows now; null until the first setDisplayingType call. applyState and most
	 * transitions branch on it.
	 */
	@Nullable
	private OrderScreen displayingType;
    private ScreenTransitions screenTransitions;
    /**
     * Screen kept by collapse() and brought back by finishMapSearch or onExpanded, each of which
     * clears it afterwards.
     */
    private OrderScreen displayingTypeToRestore;
	/**
	 * The screen before the last setDisplayingType call; many back paths and transitions read it
	 * to pick where to return or which queue to play.
	 */
	@Nullable
	private OrderScreen previousDisplayingType;
    private boolean isDragging;
    private ViewGroup allMenuContainer;
    private ViewGroup topViewContainer;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup crewTypesViewContainer;
    private boolean isTouchIntercepted;
    private ViewGroup bottomViewContainer;
    private TopMenuView topMenuView;
    private MainMenuView bottomMenuView;
    private boolean isKeyboardShown;
    private MenuSelectPreOrderView preOrderTimeView;
    private boolean isPreScreenShown;
    private CrewTypesMenuView crewTypesView;
    private CrewTypeSelectView crewGroupDetailView;
    private boolean isOrderCreating;
    private boolean isIndicatorHidden;
    private float lastTouchX;
    private float lastTouchY;
    private boolean isTouchDispatched;
    private boolean isScrolling;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    /**
     * Owns the data subscriptions from loadData and the timer from scheduleStateReset;
     * onDestroyViews clears it, disposing all of them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final BehaviorSubject appState = BehaviorSubject.create();
    /**
     * Last offset received through onHeightChanged; -1 until the first one arrives.
     */
    private int topOffset = -1;
    private int cachedMenuHeight = -1;
    private int cachedBottomHeight = -1;
    private boolean canDrag = true;
    private boolean canShowBottomView = true;
    private boolean needToShowPreScreen = true;
    /**
     * Set by startAddressEditing and cleared by finishAddressEditing; while set,
     * openAddressSelection opens EDITING_ALL_ADDRESS and createDragParams fills withoutButtons
     * with true.
     */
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
     * crew groups or several crew types it stays INVISIBLE, keeping its space. On every other
     * screen it is GONE. With no displaying type set, the indicator is left as it is.
     */
    private void updateIndicatorVisibility() {
        OrderScreen type = displayingType;
        if (type != null) {
            int visibility;
            switch (type) {
                case SELECTING_CREW_TYPE:
                    if (OrderProvider.getInstance().isFullModeEnabled() && (CrewTypesCache.getInstance().hasSuperGroups()
                            || CrewTypesCache.getInstance().hasMultipleCrewTypes())) {
                        visibility = View.INVISIBLE;
                        setIndicatorVisibility(visibility);
                        return;
                    }
                    break;
                // A route screen falls through to VISIBLE, just like a crew-type screen that
                // has neither groups nor several types.
                case SELECTING_ROUTE:
                    break;
                default:
                    visibility = View.GONE;
                    setIndicatorVisibility(visibility);
                    return;
            }
            setIndicatorVisibility(View.VISIBLE);
        }
    }

    /**
     * Address-container click action for ADDING_ENTRANCE (see getClickListener); the entrance view
     * handles it as its back press, and the result of that call is not used here.
     */
    private void onAdditionalInfoBackClick(View view) {
        EntranceCommentView infoView = entranceView;
        if (infoView != null) {
            infoView.onBackPressed();
        }
    }

    /**
     * Requirements open is logged, with a bundle saying whether any requirement is selected, when
     * the crew type has comments, additional options or requirements; otherwise pre-order open is
     * logged if pre-order is enabled, and with neither nothing is logged.
     */
    private void logRequirementsOpenEvent() {
        if (hasExtraOptions()) {
            AnalyticsManager.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderProvider.getInstance().isPreOrderEnabled()) {
            AnalyticsManager.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    /**
     * On the pre-screen, while the bottom menu carries no height tag, it is added and at once
     * removed again. On any other screen it is added only on NOTHING_SELECTED, when it is not
     * already in its container and no panel animation is running (isAnimating).
     */
    private void addBottomView() {
        if (displayingType == OrderScreen.PRE_SCREEN) {
            if (bottomMenuView.getTag() == null) {
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                clearContainer(R.id.bottom_view_container);
            }
        } else if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView) && !isAnimating()
                && displayingType == OrderScreen.NOTHING_SELECTED) {
            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
        }
    }

    /**
     * Click action for INVOICE_AMOUNT: the amount view handles back, then the panel returns to the
     * payment options and refreshes. Without the amount view nothing happens.
     */
    private void onPaymentOptionsBackClick(View view) {
        if (invoiceTabsAmountView != null) {
            invoiceTabsAmountView.onBackPressed();
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refreshMenu();
        }
    }

    private void logPreOrderOpenEvent() {
        if (OrderProvider.getInstance().isPreOrderEnabled()) {
            AnalyticsManager.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    /**
     * Click action for the three pager screens (requirements, payment options, pre-order time):
     * the pager handles its own back press.
     */
    private void onRequirementsPanelBackClick(View view) {
        PagerView panelView = pagerView;
        if (panelView != null) {
            panelView.handleBackPressed();
        }
    }

    /**
     * A null tag marks a view whose height has not been stored yet; once saveHeightInTag writes an
     * Integer there, this and the other tag checks skip the view until refreshMainMenu sets the
     * tag back to null.
     */
    private void saveBottomViewHeight() {
        if (bottomMenuView.getTag() == null) {
            saveHeightInTag(ViewAnimUtils.measureHeight(bottomMenuView), bottomMenuView);
        }
    }

    /**
     * The strip is measured once: the checks need available crew types, the strip outside its
     * container and no stored height, and updateCrewTypesView may place it. The global layout
     * listener removes itself first so it runs a single time, stores the measured height in the
     * tag and, on the pre-screen, empties the crew types container again so the strip is not left
     * there.
     */
    private void showCrewTypesView() {
        if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)
                && crewTypesView.getTag() == null) {
            updateCrewTypesView();
            ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MainMenuView2.this.crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimUtils.measureHeight(MainMenuView2.this.crewTypesView);
                        MainMenuView2 menuView = MainMenuView2.this;
                        menuView.saveHeightInTag(height, menuView.crewTypesView);
                        if (MainMenuView2.this.displayingType == OrderScreen.PRE_SCREEN) {
                            MainMenuView2.this.clearContainer(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    /**
     * Click action for AUCTION: an open amount editor is dismissed first; then full mode returns
     * to NOTHING_SELECTED and any other mode to the previous screen, which setDisplayingType
     * ignores when it is null.
     */
    private void onPaymentDetailsBackClick(View view) {
        AuctionAmountView detailsView = auctionAmountView;
        if (detailsView != null && detailsView.canEditAmount()) {
            auctionAmountView.dismissEditor();
        }
        setDisplayingType(OrderProvider.getInstance().isFullModeEnabled() ? OrderScreen.NOTHING_SELECTED : previousDisplayingType);
        refreshMenu();
    }

    /**
     * Departure focus opens the departure picker and arrival focus the arrival picker; any other
     * focus, null included, returns before setDisplayingType and leaves the screen unchanged.
     */
    private void selectAddressDisplayingType() {
        AddressFocus addressType = SavedAddressesProvider.getInstance().getHolder();
        OrderScreen screen;
        if (addressType == AddressFocus.DEPARTURE) {
            screen = OrderScreen.SELECTING_DEPARTURE_ADDRESS;
        } else {
            if (addressType != AddressFocus.ARRIVAL) {
                return;
            }
            screen = OrderScreen.SELECTING_ARRIVAL_ADDRESS;
        }
        setDisplayingType(screen);
    }

    /**
     * Same one-time measuring as showCrewTypesView, for the bottom menu: addBottomView may place
     * it, the listener stores its height in the tag on the next layout and, on the pre-screen,
     * empties the bottom container again.
     */
    private void showBottomView() {
        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView) && bottomMenuView.getTag() == null) {
            addBottomView();
            ViewTreeObserver viewTreeObserver = bottomMenuView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MainMenuView2.this.bottomMenuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimUtils.measureHeight(MainMenuView2.this.bottomMenuView);
                        MainMenuView2 menuView = MainMenuView2.this;
                        menuView.saveHeightInTag(height, menuView.bottomMenuView);
                        if (MainMenuView2.this.displayingType == OrderScreen.PRE_SCREEN) {
                            MainMenuView2.this.clearContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    /**
     * Click action for SELECTING_ROUTE: only while the routes view is attached, it goes back
     * inside that view and the panel returns to BUS_SELECTED. The view's back result is not
     * checked here.
     */
    private void onBusesBackClick(View view) {
        if (busView != null && busView.isAttachedToWindow()) {
            busView.onBackPressed();
            setDisplayingType(OrderScreen.BUS_SELECTED);
            refreshMenu();
        }
    }

    private void saveCrewTypesViewHeight() {
        if (crewTypesView.getTag() == null) {
            saveHeightInTag(ViewAnimUtils.measureHeight(crewTypesView), crewTypesView);
        }
    }

    /**
     * Forwards the event only to the last (topmost) child of the main container. An
     * IndexOutOfBoundsException is logged rather than rethrown, so a child removed while the event
     * is in flight does not crash touch handling.
     */
    private void dispatchTouchToMainView(MotionEvent event) {
        try {
            if (event != null && mainViewContainer.getChildCount() > 0) {
                View childAt = mainViewContainer.getChildAt(mainViewContainer.getChildCount() - 1);
                if (childAt != null) {
                    childAt.dispatchTouchEvent(event);
                }
            }
        } catch (IndexOutOfBoundsException exception) {
            ErrorLogger.getInstance().log(exception);
        }
    }

    /**
     * Click action for SHOW_STOPS_LIST: the selected route is cleared, the panel returns to the
     * previous screen and the route transport loading flag is cleared; the result of canGoBack is
     * not used.
     */
    private void onBusRouteBackClick(View view) {
        if (routeTransportView != null && routeTransportView.isAttachedToWindow()) {
            RouteManager.getInstance().setSelectedRoute(null);
            routeTransportView.canGoBack();
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshMenu();
        }
    }

    // Falls back to the crew type's default requirements when none are selected
    private void restoreDefaultRequirements() {
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        List list = RequirementsRepository.getInstance().getCrewRequirements(type, false, false);
        List list1 = RequirementsRepository.getInstance().getDefaultRequirements(type);
        // Example: nothing selected and defaults [A, B] adds A and B for the type; with one
        // requirement already selected, or with no defaults, nothing changes, so a selection
        // already made is not overwritten.
        if ((list == null || list.isEmpty()) && list1 != null && !list1.isEmpty()) {
            RequirementsRepository.getInstance().addRequirementsForCrew(type, list1);
        }
    }

    private void dispatchTouchToDraggableContainer(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Click action on both suggestion screens: the combo view commits what has been typed.
     */
    private void onComboAddressesBackClick(View view) {
        if (comboAddressesView != null) {
            comboAddressesView.commitInputAddress();
        }
    }

    private void showNothingSelected() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
    }

    /**
     * Rebuilds the plain menu in place: the screen is set first so refreshMenu applies
     * NOTHING_SELECTED, each container gets its view back with any animation still running on it
     * cancelled, and the main container is emptied before the top menu goes in. resetPositions
     * then re-measures the heights the margin is built from, and map controls are enabled last.
     * Runs as the end action of MAIN_SCREEN animations.
     */
    private void showMainScreen() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
            AnimationUtils.cancelAnimation(bottomViewContainer);
        }
        if (crewGroupState.isCrewTypesAvailable()) {
            if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                AnimationUtils.cancelAnimation(crewTypesViewContainer);
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        clearContainer(R.id.main_view_container);
        if (!isViewInContainer(R.id.main_view_container, topMenuView)) {
            addViewToContainer(R.id.main_view_container, topMenuView);
        }
        preScreenView.setAlpha(1.0F);
        if (OrderProvider.getInstance().isFastMode() && AppSettings.getInstance().isOrderButtonsInMenu()) {
            bottomMenuView.setButtonsShown(false);
        }
        refreshMenu();
        if (actions != null) {
            actions.onDisplayingTypeChanged();
        }
        resetPositions();
        if (actions != null) {
            actions.setMapControlsEnabled(true);
        }
    }

    private void onParamsCategoryBackClick(View view) {
        WorkTypesListView categoryView = this.workTypesView;
        if (categoryView != null) {
            categoryView.handleBack();
        }
    }

    /**
     * previousDisplayingType is saved before the change so the choice reads the screen being left:
     * active address editing opens EDITING_ALL_ADDRESS, leaving the pre-screen opens the arrival
     * suggestions and any other screen the departure suggestions. setDisplayingType then writes
     * the same previous value again.
     */
    private void openAddressSelection() {
        previousDisplayingType = displayingType;
        setDisplayingType(isAddressEditingActive() ? OrderScreen.EDITING_ALL_ADDRESS
                : previousDisplayingType == OrderScreen.PRE_SCREEN ? OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                : OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    private void onParamsGroupBackClick(View view) {
        JaldaToRequestView groupView = this.requestFormView;
        if (groupView != null) {
            groupView.finishEditing();
        }
    }

    private void onParamsPagerBackClick(View view) {
        JaldaToMenuView pagerView = this.jaldaToMenuView;
        if (pagerView != null) {
            pagerView.trySelectJaldaTo();
        }
    }

    /**
     * Fast mode wins over full mode; with neither enabled the pager keeps its current work mode.
     * Runs at init and on each crew type change.
     */
    private void updateRequirementsWorkMode() {
        PagerView panelView;
        PagerView.WorkMode workMode;
        if (OrderProvider.getInstance().isFastMode()) {
            panelView = pagerView;
            workMode = PagerView.WorkMode.FAST;
        } else {
            if (!OrderProvider.getInstance().isFullModeEnabled()) {
                return;
            }
            panelView = pagerView;
            workMode = PagerView.WorkMode.FULL;
        }
        panelView.setWorkMode(workMode);
    }

    /**
     * Packs what the drag animator receives for one event: the four panel views in a fixed order
     * (crew types, bottom menu, pre-screen, top menu), the event itself, and whether address
     * editing is active, which fills withoutButtons.
     */
    private DragEventInfo createDragParams(MotionEvent motionEvent) {
        DragEventInfo params = new DragEventInfo();
        params.withoutButtons = isAddressEditingActive();
        params.firstView = crewTypesView;
        params.secondView = bottomMenuView;
        params.thirdView = preScreenView;
        params.fourthView = topMenuView;
        params.motionEvent = motionEvent;
        return params;
    }

    private void onCommentBackClick(View view) {
        if (commentView != null) {
            commentView.handleBackPress();
        }
    }

    // Height left for the menu content below the header, optionally minus the bottom view
    private int calculateAvailableHeight(boolean withoutBottomView) {
        AppSettings settings = AppSettings.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int menuHeight = allMenuContainer.getMeasuredHeight();
        int bottomHeight = bottomViewContainer.getMeasuredHeight();
        if (OrderProvider.getInstance().isFastMode() && settings.isOrderButtonsInMenu()) {
            bottomHeight -= bottomMenuView.getButtonsViewHeight();
        }
        // Example: menu 1600, header 120, corner 24 gives 1456. Without the bottom view, a 300
        // bottom container brings it to 1156; in fast mode with buttons in the menu a buttons
        // height of 100 first cuts the bottom to 200 (1256), and fast mode also takes the screen
        // corner radius, say 16, off (1240). Measured heights are 0 before the first layout.
        int availableHeight = menuHeight - headerHeight - cornerRadius;
        if (withoutBottomView) {
            availableHeight -= bottomHeight;
            if (OrderProvider.getInstance().isFastMode()) {
                availableHeight -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return availableHeight;
    }

    private void onParamsValuesBackClick(View view) {
        RequirementsListView valuesView = this.requirementsListView;
        if (valuesView != null) {
            valuesView.handleBack();
        }
    }

    private void hideDraggableContainer() {
        // The check avoids calling setVisibility when nothing would change.
        if (draggableContainer.getVisibility() == View.VISIBLE) {
            draggableContainer.setVisibility(View.GONE);
        }
    }

    private void onParamsSelectBackClick(View view) {
        JaldaToView selectView = transportListView;
        if (selectView != null) {
            selectView.handleBackPressed();
        }
    }

    // Keeps the measured height of the view in its tag
    private void saveHeightInTag(int height, View view) {
        // A null view is skipped. The stored Integer is what the null-tag checks in
        // showBottomView, showCrewTypesView, addBottomView and updateCrewTypesView look for.
        if (view != null) {
            view.setTag(Integer.valueOf(height));
        }
    }

    /**
     * Hides the handle only while the draggable container itself is shown.
     */
    private void hideDraggableContainerAnchor() {
        if (draggableContainer.getVisibility() == View.VISIBLE) {
            draggableContainerAnchor.setVisibility(View.GONE);
        }
    }

    /**
     * The plain menu is rebuilt first, then the host is asked for the MAIN_SCREEN_CREWS map layer
     * and told that crews were requested.
     */
    @Override
    public void requestCrews() {
        showMainScreen();
        if (actions != null) {
            actions.showPaymentOptions(MapLayer.MAIN_SCREEN_CREWS);
            actions.onCrewsRequested();
        }
    }

    private void init() {
        Context context = getContext();
        // Inflating first makes findViewById work for every container looked up below.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);
        preScreenView = new MenuPreScreenView(context);
        preScreenView.setListener(this);
        // Sets the pre-screen's destination mode from the current crew type before the pre-screen
        // is first shown.
        updatePreScreenDisplayType();
        draggableContainer = findViewById(R.id.draggable_container);
        indicator = findViewById(R.id.indicator);
        draggableContainerAnchor = findViewById(R.id.draggable_container_anchor);
        allMenuContainer = findViewById(R.id.all_menu_container);
        (mainViewContainer = findViewById(R.id.main_view_container)).setInterceptable(true);
        bottomViewContainer = findViewById(R.id.bottom_view_container);
        addressContainer = findViewById(R.id.address_container);
        additionalViewContainer = findViewById(R.id.additional_view_container);
        (topViewContainer = findViewById(R.id.top_view_container)).setVisibility(View.GONE);
        (comboAddressesView = new MenuComboAddressesView(context)).setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setFocusable(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        (entranceView = new EntranceCommentView(context)).setListener(this);
        (topMenuView = new TopMenuView(context)).setListener(this);
        crewTypesViewContainer = findViewById(R.id.crew_types_view_container);
        (crewTypesView = new CrewTypesMenuView(context)).setListener(this);
        crewTypesView.reload();
        (crewGroupDetailInfoPagerView = new CrewGroupDetailInfoPagerView(context)).setListener(this);
        // The indicator must be found before this call and busView.setIndicator receive it.
        crewGroupDetailInfoPagerView.setIndicator(indicator);
        crewGroupDetailInfoPagerView.refreshAll();
        (crewGroupDetailView = new CrewTypeSelectView(context)).setListener(this);
                // The pager and the tab row are built before loadData and initLayoutHelpers, which
                // pass them on.
                initRequirementsPanelView();
        initOptionsView();
        (bottomMenuView = new MainMenuView(context)).setListener(this);
        (preOrderTimeView = new MenuSelectPreOrderView(context)).setListener(this);
        (workTypesView = new WorkTypesListView(context)).setListener(this);
        (requestFormView = new JaldaToRequestView(context)).setListener(this);
        (requirementsListView = new RequirementsListView(context)).setListener(this);
        (transportListView = new JaldaToView(context)).setListener(this);
        (jaldaToMenuView = new JaldaToMenuView(context)).setStepListener(this);
        jaldaToMenuView.refresh();
        (webMenuView = new WebMenuView(context)).setListener(this);
        (auctionAmountView = new AuctionAmountView(context)).setListener(this);
        (commentView = new MenuCommentView(context)).setListener(this);
        (trackListView = new MenuTrackListView(context)).setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);
        (phoneToDialView = new PhoneToDialView(context)).setListener(this);
        (selectCrewListView = new SelectCrewListView(context)).setListener(this);
        (bonusView = new MenuBonusView(context)).setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        (invoiceTabsAmountView = new RequestAmountView(context)).setListener(this);
        invoiceTabsAmountView.setDisplayMode(RequestAmountView.DisplayMode.MAIN_SCREEN);
        (auctionAmountView = new AuctionAmountView(context)).setListener(this);
        auctionAmountView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);
        (busView = new StopsMenuView(context)).setListener(this);
        busView.setIndicator(indicator);
        busView.refresh();
        (routeTransportView = new StopDetailView(context)).setListener(this);
        (requirementsCallbacks = new RequirementsCallbacks(context)).setListener(this);
        (promoCodeView = new PromoCodeMenuView(context)).setListener(this);
        (additionalRequirementView = new AdditionalRequirementView(context)).setListener(this);
        // Order matters from here: the drag animator and PaymentFlow exist before the touch
        // listeners that use them are bound, initLayoutHelpers builds crewGroupState from the
        // finished views, and initTransitions creates the helpers applyState calls. Until both
        // dragAnimator and crewGroupState exist, isViewReady is false and refreshMenu does
        // nothing.
        initDragAnimator();
        loadData();
        measureViewsOnLayout();
        bindMainTouchListener();
        bindContainerTouchListener();
        initLayoutHelpers();
        initTransitions();
    }

    /**
     * Switches straight to EDITING_ALL_ADDRESS without animation: running container animations are
     * cancelled, the crew types and bottom menu are taken out, the drag is pinned to the top and
     * the combo view becomes focusable. addressEditingRequested makes openAddressSelection and
     * createDragParams follow editing until finishAddressEditing clears it.
     */
    private void startAddressEditing() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);
        AnimationUtils.cancelAnimation(bottomViewContainer);
        AnimationUtils.cancelAnimation(crewTypesViewContainer);
        if (isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
            clearContainer(R.id.crew_types_view_container);
        }
        if (isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
            clearContainer(R.id.bottom_view_container);
        }
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        addressEditingRequested = true;
        refreshMenu();
        if (actions != null) {
            actions.onDisplayingTypeChanged();
            actions.onAddressEditingStarted();
        }
    }

    private void showDraggableContainer() {
        if (draggableContainer.getVisibility() != View.VISIBLE) {
            draggableContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener reads crewGroupState only when the next layout pass arrives, after the
     * assignment just below has run, so registering it before the assignment still finds the
     * animator set. The panel animator takes the menu container and three views that init has
     * already built.
     */
    private void initLayoutHelpers() {
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView2.this.allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainMenuView2.this.crewGroupState.attachTo(MainMenuView2.this.allMenuContainer);
            }
        });
        crewGroupState = new MainMenuPanelAnimator(allMenuContainer, bottomMenuView, paymentMenuView, crewTypesView);
        stateHandler = new MainMenuStateHandler();
        bottomPanelTransitions = new BottomPanelTransitions();
    }

    /**
     * Ends address editing: the drag returns to the main position, the combo view becomes
     * focusable again if attached, the host is notified, and addressEditingRequested is cleared so
     * later address selections open the suggestion screens. Runs as the end action of
     * animateMainScreen.
     */
    private void finishAddressEditing() {
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        if (actions != null) {
            actions.onDisplayingTypeChanged();
            actions.onAddressEditingStarted();
        }
        addressEditingRequested = false;
    }

    private void showDraggableContainerAnchor() {
        if (draggableContainer.getVisibility() == View.VISIBLE) {
            draggableContainerAnchor.setVisibility(View.VISIBLE);
        }
    }

    private void initTransitions() {
        // The helpers are inner classes reading this view's fields when called;
        // transitionEndListeners and alternateEndListeners, built at construction, reach
        // screenTransitions and screenNavigator only when a transition ends, by which time these
        // exist.
        screenNavigator = new ScreenNavigator();
        screenTransitions = new ScreenTransitions();
        bottomPanelTransitions = new BottomPanelTransitions();
        // plays the transitions' queues; nothing else created the sequencer they share
        orderStateHelper = new AnimationSequencer();
    }

    private void refreshCrewTypesView() {
        crewTypesView.reload();
    }

    /**
     * Shown only when the context is a DialogsActivity; with any other context nothing appears.
     * isJaldaToRequestValid passes its validation error here as the message resource.
     */
    private void showUnableToCancelDialog(int messageResId) {
        if (getContext() instanceof DialogsActivity) {
            DialogsActivity context = (DialogsActivity) getContext();
            new ConfirmDialog.AlertDialogBuilder(context).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(messageResId)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(true)
                    .show(ConfirmDialog.AlertDialogBuilder.defaultParams());
        }
    }

    private void initOptionsView() {
        (paymentMenuView = new PaymentMenuView(getContext())).setListener(this);
    }

    /**
     * Called through preScreenView.post from onHeightChanged; the new offset is stored and the
     * margin recomputed.
     */
    private void onTopOffsetChanged(int offset) {
        topOffset = offset;
        updateMainContainerMargin();
    }

    /**
     * paymentDirection starts null, which isDirectionSet treats as no direction; each callback
     * overwrites it, and the main-view touch handler resets it to NOT_DETECTED when a gesture
     * ends.
     */
    private void initDragAnimator() {
        dragAnimator = new MainMenuDragAnimator(this);
        // The swipe direction that the touch handling reads while the panel is dragged.
        paymentFlow = new PaymentFlow(getContext()) {
            @Override
            public void onDirectionDetected(PaymentFlow.Direction direction) {
                paymentDirection = direction;
            }
        };
    }

    /**
     * End action of the COLLAPSE animation from onOpenMapClicked: the drag sits at the bottom, the
     * screen follows the saved address focus (unchanged if it is neither departure nor arrival),
     * the top container hides, the host starts map search and the tab selection is logged.
     */
    private void startMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.BOTTOM_POSITION);
        selectAddressDisplayingType();
        topViewContainer.setVisibility(View.GONE);
        if (actions != null) {
            actions.onMapSearchStarted();
            actions.onMapSearchTabSelected();
        }
        AnalyticsManager.getInstance().onScreenChanged();
        AnalyticsManager.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * The work mode is set before the listeners, and the pager starts not scrollable; onTouchEnded
     * and setPagerState turn scrolling on.
     */
    private void initRequirementsPanelView() {
        pagerView = new PagerView(getContext());
        updateRequirementsWorkMode();
        pagerView.setListener(this);
        pagerView.setPaymentOptionsListener(this);
        pagerView.setRequirementsListListener(this);
        pagerView.setRequirementsPreOrderListener(this);
        pagerView.setRequirementsListener(this);
        pagerView.setPreOrderListener(this);
        pagerView.setScrollable(false);
        pagerView.refresh();
    }

    /**
     * End action of collapse(): combo input loses focus and the drag settles at the bottom with
     * the main container as its target.
     */
    private void collapseMenu() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.BOTTOM_POSITION);
        dragAnimator.setContainer(mainViewContainer);
    }

    /**
     * Undoes collapse(): the kept screen comes back (a null one is ignored by setDisplayingType),
     * the drag returns to the main position and the kept value is cleared. On the pre-screen the
     * animator is also put in its PRE_SCREEN state.
     */
    private void finishMapSearch() {
        setDisplayingType(displayingTypeToRestore);
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
        dragAnimator.setContainer(mainViewContainer);
        displayingTypeToRestore = null;
        if (displayingType == OrderScreen.PRE_SCREEN) {
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    /**
     * One-shot: the listener removes itself on the next layout and asks the host to refresh crew
     * groups. refreshMenu arms it when menuHeightObservingPending is set.
     */
    private void notifyMenuHeightOnLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView2.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (MainMenuView2.this.actions != null) {
                    MainMenuView2.this.actions.refreshCrewGroups();
                }
            }
        });
    }

    private void onOrderButtonsAnimated() {
        bottomMenuView.resetAnimation();
    }

    /**
     * Each subscription goes into disposables so onDestroyViews can dispose them together; the
     * views passed must already exist, which init ensures by building them first.
     */
    private void loadData() {
        DataLoader loader = new DataLoader(disposables);
        loader.loadAccountData(pagerView);
        loader.loadOrdersData(pagerView);
        loader.loadCustomization(pagerView);
        loader.loadPendingData(pagerView, bottomMenuView, crewTypesView, paymentMenuView);
    }

    private void allowBottomView() {
        canShowBottomView = true;
    }

    /**
     * The two footer buttons animate into their auction layout, and the bottom menu's animation
     * state is reset when they finish.
     */
    private void animateOrderButtons() {
        MainMenuView2 menuView = this;
        AuctionAnimUtils.showAuctionControl(bottomMenuView.getOrderActionButton(),
                bottomMenuView.getAuctionControlButton(), bottomMenuView.getGuideline(),
                () -> menuView.onOrderButtonsAnimated());
    }

    /**
     * Raw-coordinate distance, in pixels, on each axis within which the end of a gesture counts as
     * a tap at its start (see isTouchNearStart).
     */
    private static final float POSITION_THRESHOLD = 30f;


    private EntranceCommentView entranceView;
    private WorkTypesListView workTypesListView;
    private JaldaToMenuView jaldaToView;
    private JaldaToRequestView jaldaToRequestView;
    private RequirementsCallbacks requirementsCallbacks;


    /**
     * Detects the swipe direction from the touch stream; both touch handlers feed it every event
     * and read the result through paymentDirection.
     */
    private PaymentFlow paymentFlow;
	/**
	 * Panel animator built in initLayoutHelpers: it reports which parts are available and builds
	 * the queues orderStateHelper plays. Null before that, which isViewReady and isAnimating
	 * check.
	 */
	@Nullable
	private MainMenuPanelAnimator crewGroupState;

    /**
     * Raw position of the last ACTION_DOWN on the main container; -1 on both means no gesture is
     * in progress.
     */
    private float yPosStartMainScreen;
    private float xPosStartMainScreen;

    /**
     * While set, canMoveUp (and for the down flag canMoveDown) refuses moves unless called with
     * ignoreFlags, and handleMainViewTouch hands the move in that direction to the content.
     */
    private boolean isDragUpInteraction = false;

    private boolean isDragDownInteraction = false;

    private boolean isDragStartNotified;

    private boolean isTouchEnabled = true;

    /**
     * Set once a move in a blocked direction has been handed to the content; later moves of the
     * same gesture then stop reaching the draggable container. Cleared when the gesture ends.
     */
    private boolean needToAnimateWebView;

    /**
     * Set when a move went to the content; then ACTION_UP and ACTION_CANCEL reach the content too,
     * even far from the start point. Cleared when the gesture ends.
     */
    private boolean needToApplyAnimation;

    /**
     * The three background flags record which background is on: each setter is skipped while its
     * own flag is already in that state, and when it does apply its background it flips the other
     * two.
     */
    private boolean canUseBackground = true;

    private boolean canShowTransparentBackground;

    private boolean canShowWhiteBackground;


    private PaymentFlow.Direction paymentDirection;

    /**
     * Makes setDefaultBackground run at most once per gesture while the crew group pager is
     * dragged; reset when the gesture ends.
     */
    private boolean isCrewTypeSelectedOnProgress;


    /**
     * Проверяет, может ли основное окно можно опустить вниз еще, не опуская панель со списком тарифов вниз полностью
     *
     * @return {@code true} основное окно можно опустить еще, {@code false} иначе
     */
    private boolean canMoveDown(boolean ignoreFlags) {
        int drawerHeight = dragAnimator.getDefaultBottomInset();
        ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();

        // Example: default bottom inset 200, container height 350, direction DOWN gives true; at
        // height 200 it is false. ignoreFlags lets the container handler skip the
        // isDragDownInteraction block.
        boolean canMove = ignoreFlags || !isDragDownInteraction;
        return canMove &&
                paymentDirection == PaymentFlow.Direction.DOWN &&
                params.height > drawerHeight;
    }

    /**
     * Устанавливает основной фон для экрана
     */
    private void setDefaultBackground() {
        if (!canUseBackground) {
            canUseBackground = true;
            canShowTransparentBackground = false;
            canShowWhiteBackground = false;
            mainViewContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    private void scheduleStateReset() {
        // After 1000 ms, resetCrewTypesFlag runs on the main thread scheduler, and errors go
        // to the logger. The subscription is kept in disposables so it can be disposed together
        // with the others.
        final Disposable timerDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetCrewTypesFlag, Logger2.getInstance()::logException);

        disposables.add(timerDisposable);
    }

    private boolean isTouchNearStart(float yPoint, float xPoint) {
        boolean shouldMoveToStartPosition;

        // Example: down at (100, 500) and up at (120, 520) give offsets of 20 and 20, both under
        // 30, so true; up at (100, 540) gives 40 on y and false. After a reset both start values
        // are -1 and the answer is false.
        if (xPosStartMainScreen != -1 && yPosStartMainScreen != -1) {
            final float xOffset = Math.abs(xPosStartMainScreen - xPoint);
            final float yOffset = Math.abs(yPosStartMainScreen - yPoint);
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
            mainViewContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    private void setWhiteBackground() {
        if (!canShowWhiteBackground) {
            canShowWhiteBackground = true;
            canUseBackground = false;
            canShowTransparentBackground = false;
            mainViewContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Refreshes each child view that exists (nothing is released): the track list only while
     * shown, the pre-screen only on PRE_SCREEN and the crew type select view only with remote
     * ordering. refreshMenu calls it after applyState has started the screen's transition.
     */
    private void releaseChildViews() {

        if (topMenuView != null) {
            topMenuView.refresh();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
        if (crewTypesView != null) {
            crewTypesView.refresh();
        }
        if (pagerView != null) {
            pagerView.refresh();
        }
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
        if (trackListView != null && trackListView.isShown()) {
            trackListView.refresh();
        }
        if (comboAddressesView != null) {
            comboAddressesView.refresh();
            comboAddressesView.reloadAddresses(false);
        }
        if (preScreenView != null && displayingType == OrderScreen.PRE_SCREEN) {
            preScreenView.refresh();
        }
        if (entranceView != null) {
            entranceView.updateAddress();
        }
        if (crewGroupDetailView != null && OrderProvider.getInstance().isRemoteOrderEnabled()) {
            crewGroupDetailView.refresh();
        }
    }

    /**
     * Null and NOT_DETECTED both count as no direction yet.
     */
    private boolean isDirectionSet() {
        return paymentDirection != null && paymentDirection != PaymentFlow.Direction.NOT_DETECTED;
    }

    /**
     * True when comments are allowed, additional options are enabled or the selected crew type has
     * requirements; a null or empty copy counts as none.
     */
    private boolean hasExtraOptions() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

        boolean isCommentAllowed = OrderProvider.getInstance().isCommentAllowed();
        boolean hasAdditionalOrderParams = OrderProvider.getInstance().isAdditionalOptionsEnabled();

        List requirements = RequirementsRepository.getInstance().getRequirementsCopy(crewType);


        boolean hasReqs = requirements != null && !requirements.isEmpty();
        return isCommentAllowed || hasAdditionalOrderParams || hasReqs;
    }

    private void updatePreScreenDisplayType() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // A null crew type counts as not delivery. Destination choice is offered only when
        // destinations are on for the order, off for special transport, and the type is not
        // delivery.
        boolean isDeliveryType = crewType != null && crewType.isDeliveryType();
        if (OrderProvider.getInstance().isDestinationEnabled() && !JaldaToService.getInstance().areDestinationsEnabled() && !isDeliveryType) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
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
                    return this::onRequirementsPanelBackClick;
                case INVOICE_AMOUNT:
                    return this::onPaymentOptionsBackClick;
                case SELECTING_CREW_TYPE:
                    // With remote ordering and a selected type that is not normal or delivery, the
                    // crew type select view takes the click; otherwise the detail info pager does.
                    if (uncreatedOrderProvider.isRemoteOrderEnabled() && !crewTypesCache.isNormalOrDeliverySelected()) {
                        return this::onCrewGroupDetailTap;
                    } else {
                        return this::onCrewGroupDetailInfoClick;
                    }
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    return this::onParamsCategoryBackClick;
                case SELECTING_DEPARTURE_ADDRESS:
                    // On the departure, arrival and all-addresses screens, address editing is
                    // closed as a side effect of fetching the actions. Calling this method is
                    // therefore not free of effects on those screens.
                    closeAddressesEdit();
                    return this::onTrackListCancel;
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                    return this::onComboAddressesBackClick;
                case SELECTING_ARRIVAL_ADDRESS:
                    closeAddressesEdit();
                    // The arrival picker gets no click action: setOnClickListener receives null
                    // and the container is left without a listener.
                    return null;
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    return this::onParamsSelectBackClick;
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    return this::onParamsGroupBackClick;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    return this::onWorkTimeClick;
                case ADDING_SPECIAL_TRANSPORT:
                    return this::onParamsPagerBackClick;
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    return this::onCommentBackClick;
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    return this::onParamsValuesBackClick;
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
                    return this::onAdditionalInfoBackClick;
                case AUCTION:
                    return this::onPaymentDetailsBackClick;
                case SELECTING_ROUTE:
                    return this::onBusesBackClick;
                case SHOW_STOPS_LIST:
                    return this::onBusRouteBackClick;
                default:
                    break;
            }
        }
        // A null screen and any screen without a case also give no click action.
        return null;
    }

    private Bundle getRequirementsEventBundle() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        List requirements = RequirementsRepository.getInstance().getCrewRequirements(crewType, true, true);
        Bundle bundle = new Bundle();
        // The flag is sent as the string true or false, true when any requirement is selected.
        bundle.putString("requirements_selected", requirements == null || requirements.isEmpty() ? "false" : "true");
        return bundle;
    }

    private View getCrewGroupDetailView() {
        // Which detail view is used is decided each call by crewGroupState.isPartnerCrewEnabled().
        return crewGroupState.isPartnerCrewEnabled() ? crewGroupDetailView : crewGroupDetailInfoPagerView;
    }

    private int getMainContainerHeight() {
        // Base height of the main container in the drag target: 120 with privilege, 60 otherwise,
        // both passed through ScreenUtils.dpToPx.
        return OrderProvider.getInstance().canUsePrivilege() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }

    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int resources = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        // Example: a 2400 screen with an 80 status bar and a 160 small header gives 2160, which
        // onHeightChanged hands to the drag animator as the expanded height.
        return ScreenUtils.getScreenHeight() - statusBarHeight - resources;
    }

    private int getPaymentPagerIndex() {

        // Every path returns the adapter's position field, the same index onPageSelected treats as
        // the payment page.
        final boolean isRemoteOrderEnabled = OrderProvider.getInstance().isRemoteOrderEnabled();

        if (isRemoteOrderEnabled) {
            if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                return pagerView.getPagerAdapter().position;
            }

            final boolean hasRequirements = RequirementsRepository.getInstance().hasRequirementsForCurrentCrew();
            final boolean isCommentAllowed = OrderProvider.getInstance().isCommentAllowed();
            final boolean hasAdditionalOrderParams = OrderProvider.getInstance().isAdditionalOptionsEnabled();

            return hasRequirements || isCommentAllowed || hasAdditionalOrderParams
                    ? pagerView.getPagerAdapter().position
                    : pagerView.getPagerAdapter().position;
        } else {
            return pagerView.getPagerAdapter().position;
        }
    }

    private int getTargetMainScreenHeight() {
        // Example: a base of 180, a crew types strip of 240 (counted only while the bottom panel
        // is visible) and a bottom menu of 300 give 720, the main screen height for the drag
        // animator.
        int mainContainerHeight = getMainContainerHeight();
        if (crewGroupState.isBottomPanelVisible()) {
            int crewTypesContainerHeight = ViewAnimUtils.measureHeight(crewTypesView);
            mainContainerHeight += crewTypesContainerHeight;
        }
        return mainContainerHeight + ViewAnimUtils.measureHeight(bottomMenuView);
    }

    private View getViewToShow() {
        // On INVOICE_AMOUNT the pager is chosen and switched to the payment page as a side effect,
        // so each call (canMoveUp runs it on every move) selects that page again. Otherwise an
        // order with stops gets the track list and one without the combo addresses.
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().position);
            return pagerView;
        } else if (hasOrderStops()) {
            return trackListView;
        } else {
            return comboAddressesView;
        }
    }

    private boolean hasOrderStops() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        // No uncreated order counts as no stops.
        if (uncreatedOrder == null) return false;

        return uncreatedOrder.isStopsExists();
    }

    /**
     * Проверяет, может ли основное окно подняться вверх
     *
     * @return {@code true} основное окно может подняться, {@code false} иначе
     */
    private boolean canMoveUp(boolean ignoreFlags) {
        boolean isTrackListShown = getViewToShow() instanceof MenuTrackListView;
        // Example: with the track list shown the bottom view is left out, say 1156 available; a
        // container of 900 moving UP can grow, one of 1156 cannot.
        int height = calculateAvailableHeight(isTrackListShown);
        ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
        boolean canMove = ignoreFlags || !isDragUpInteraction;
        return canMove &&
                paymentDirection == PaymentFlow.Direction.UP &&
                params.height < height;
    }

    private boolean isDirectionDetected() {
        // Narrower than isDirectionSet: only UP or DOWN count, so any other detected value sends
        // the move straight to the content.
        return paymentDirection != null
                && (paymentDirection == PaymentFlow.Direction.DOWN || paymentDirection == PaymentFlow.Direction.UP);
    }

    private void replaceMainView(View v) {
        // A null view is ignored; the view is added when the container is empty or holds a
        // different first child, and left alone when it is already first.
        if (v != null) {
            if (mainViewContainer.getChildCount() == 0) {
                addViewToContainer(R.id.main_view_container, v);
            } else {
                if (mainViewContainer.getChildAt(0) != v) {
                    addViewToContainer(R.id.main_view_container, v);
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
        if (isNotJaldaToState() && event != null) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    isTouchEnabled = true;
                    // On the pre-screen with a downward swipe the drag animator does not get the
                    // event; any other direction or screen passes the down event on.
                    if (paymentDirection != PaymentFlow.Direction.DOWN
                            || displayingType != OrderScreen.PRE_SCREEN) {
                        dragAnimator.onDrag(createDragParams(event), this);
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    isTouchEnabled = true;
                    // End of gesture: touch is enabled again, the next move may hide the warning
                    // once more, and the animator's target goes back to the main container.
                    isDragStartNotified = false;
                    dragAnimator.setContainer(mainViewContainer);
                    if (paymentDirection != PaymentFlow.Direction.DOWN
                            || displayingType != OrderScreen.PRE_SCREEN) {
                        dragAnimator.onDrag(createDragParams(event), this);
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    if (actions != null && !isDragStartNotified) {
                        isDragStartNotified = true;
                        actions.hideWarning();
                    }

                    // Flags are ignored here (true), so moves reach the animator whenever the
                    // panel still has room in the detected direction, up or down.
                    if (isTouchEnabled
                            && (paymentDirection != PaymentFlow.Direction.DOWN || displayingType != OrderScreen.PRE_SCREEN)
                            && (canMoveUp(true) || canMoveDown(true))) {
                        dragAnimator.onDrag(createDragParams(event), this);
                    }
                }
                break;

                default:
                    break;
            }
            // Every event reaches PaymentFlow after the switch, so the direction read above comes
            // from earlier events of the gesture.
            paymentFlow.onTouchEvent(event);
        }
        return true;
    }

    private void toggleCrewTypesView() {
        if (!paymentMenuView.hasMultipleOptions() && isViewInContainer(R.id.crew_types_view_container, paymentMenuView)) {
            // Example: one payment option with the tab row in the crew types container and a crew
            // types original height of 0 measures the tab row, say 150; the row is removed and the
            // main container grows from 600 to 750. With several options and the row absent, it is
            // added and the container shrinks by the same 150.
            int crewTypeViewOriginalHeight = crewTypesView.getViewOriginalHeight();
            int height = (crewTypeViewOriginalHeight == 0) ? ViewAnimUtils.measureHeight(paymentMenuView) : crewTypeViewOriginalHeight;
            clearContainer(R.id.crew_types_view_container);
            ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
            params.height = params.height + height;
            mainViewContainer.setLayoutParams(params);
            mainViewContainer.requestLayout();
        } else if (paymentMenuView.hasMultipleOptions() && !isViewInContainer(R.id.crew_types_view_container, paymentMenuView)) {
            addViewToContainer(R.id.crew_types_view_container, paymentMenuView);
            int crewTypeViewOriginalHeight = crewTypesView.getViewOriginalHeight();
            int height = (crewTypeViewOriginalHeight == 0) ? ViewAnimUtils.measureHeight(paymentMenuView) : crewTypeViewOriginalHeight;
            ViewGroup.LayoutParams params = mainViewContainer.getLayoutParams();
            params.height = params.height - height;
            mainViewContainer.setLayoutParams(params);
            mainViewContainer.requestLayout();
        }
    }

    private boolean handleMainViewTouch(View v, MotionEvent event) {
        if (isTouchAllowed() && event != null) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    // A new gesture records its raw start and goes to both the draggable container
                    // and the content.
                    yPosStartMainScreen = event.getRawY();
                    xPosStartMainScreen = event.getRawX();
                    dispatchTouchToDraggableContainer(event);
                    dispatchTouchToMainView(event);
                }
                break;

                case MotionEvent.ACTION_UP: {
                    // The draggable container always sees the lift; the content sees it only if it
                    // already got moves of this gesture or the finger lifted within 30 px of the
                    // start, which lets a tap reach it.
                    dispatchTouchToDraggableContainer(event);

                    if (needToApplyAnimation || isTouchNearStart(event.getRawY(), event.getRawX())) {
                        dispatchTouchToMainView(event);
                    }
                    // Per-gesture state is reset for the next gesture; ACTION_CANCEL below does
                    // the same.
                    paymentDirection = PaymentFlow.Direction.NOT_DETECTED;
                    isCrewTypeSelectedOnProgress = false;
                    needToApplyAnimation = false;
                    yPosStartMainScreen = -1;
                    xPosStartMainScreen = -1;
                    needToAnimateWebView = false;
                }
                break;

                case MotionEvent.ACTION_CANCEL: {
                    dispatchTouchToDraggableContainer(event);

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
                    // Nothing is dispatched until PaymentFlow has a direction. With UP or DOWN and
                    // room to move, the move drags the draggable container, unless a blocked move
                    // has already handed this gesture to the content; the first such move over the
                    // crew group pager also restores the default background.
                    if (isDirectionSet()) {
                        if (isDirectionDetected()) {
                            if (canMoveUp(false) || canMoveDown(false)) {
                                if (!isCrewTypeSelectedOnProgress
                                        && dragAnimator.getContentView() instanceof CrewGroupDetailInfoPagerView) {
                                    isCrewTypeSelectedOnProgress = true;
                                    setDefaultBackground();
                                }

                                if (!needToAnimateWebView) {
                                    dispatchTouchToDraggableContainer(event);
                                }
                                break;
                            }

                            // Панель дальше двигать нельзя: жест уходит основному окну только при заблокированном направлении
                            boolean isDirectionBlocked = paymentDirection == PaymentFlow.Direction.UP && isDragUpInteraction
                                    || paymentDirection == PaymentFlow.Direction.DOWN && isDragDownInteraction;
                            // With no room and the direction not blocked, the move is dropped; a
                            // blocked direction, or a detected direction other than up and down,
                            // falls through to the content.
                            if (!isDirectionBlocked) {
                                break;
                            }
                            needToAnimateWebView = true;
                        }
                        dispatchTouchToMainView(event);
                        needToApplyAnimation = true;
                    }
                }
                break;

                default:
                    break;
            }
            paymentFlow.onTouchEvent(event);
        } else if (event != null) {
            dispatchTouchToMainView(event);
        }

        // Returning false leaves the event unconsumed by this actions.
        return false;
    }

    private void setTopPanelEnabled(boolean enabled) {
        // postMenuUpdate's flag reaches topMenuView.setLoading as it is.
        topMenuView.setLoading(enabled);
    }

    private void bindContainerTouchListener() {
        // The draggable container's handler returns true in every case, so it consumes every event
        // it receives.
        draggableContainer.setOnTouchListener(this::handleContainerTouch);
    }

    /**
     * End action of the EXPANDED animation from onDepartureClick: the combo view gets input focus
     * in ARRIVAL mode, the top container shows, the screen becomes the arrival suggestions with
     * the footer on NOTHING_SELECTED, the drag moves to the top, the host collapses its drawer,
     * and the animation flag is set last for the next refreshMenu.
     */
    private void showArrivalAddressScreen() {
        clearContainer(R.id.main_view_container);
        if (!isViewInContainer(R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.requestFocusInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            addViewToContainer(R.id.main_view_container, comboAddressesView);
        }
        topViewContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1.0f);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
        AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_where_click", new Bundle());
        AnalyticsManager.getInstance().trackLanguageChanged();
        comboAddressesView.setFocusable(true);

        if (actions != null) {
            actions.collapseDrawer();
        }
        setNeedToUseAnimation(true);
    }

    private void bindMainTouchListener() {
        mainViewContainer.setOnTouchListener(this::handleMainViewTouch);
    }

    private void releaseCrewView() {
        crewTypesView.refresh();
    }

    /**
     * Three one-shot listeners, one per container, each store one measured height and recompute
     * the margin; updateMainContainerMargin returns until the heights it needs are no longer -1,
     * so the listeners may fire in any order. measure(0, 0) measures without constraints.
     */
    private void measureViewsOnLayout() {
        crewTypesViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewTypesViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                crewTypesView.measure(0, 0);
                int height = crewTypesView.getMeasuredHeight();

                // The measured crew types height is stored in crewTypesHeight, and the margin is
                // updated right after.
                crewTypesHeight = height;
                updateMainContainerMargin();
            }
        });

        mainViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                topMenuView.measure(0, 0);
                int height = topMenuView.getMeasuredHeight();

                topMenuHeight = height;
                updateMainContainerMargin();
            }
        });

        bottomViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height;
                // With remote ordering the bottom menu height is a fixed 158 passed through dpToPx
                // instead of a measurement.
                if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                    height = ScreenUtils.dpToPx(158);
                } else {
                    bottomMenuView.measure(0, 0);
                    height = ViewAnimUtils.measureHeight(bottomMenuView);
                }
                // The height is stored in mainMenuHeight before the margin update.
                mainMenuHeight = height;
                updateMainContainerMargin();
            }
        });
    }

    private void onCrewGroupDetailTap(View view) {
        if (crewGroupDetailView != null) {
            crewGroupDetailView.handleBack();
        }
    }

    /**
     * Leaves the top container visible but fully transparent; the transitions below call it before
     * playing a fade queue.
     */
    private void resetPreScreenAlpha() {
        topViewContainer.setVisibility(View.GONE);
        topViewContainer.setAlpha(0.0f);
        topViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * True outside the special transport screens and also outside BUS_SELECTED, FRAME_PARTNER and
     * BECOME_DRIVER; the touch handlers and the first child's visibility use it.
     */
    private boolean isNotJaldaToState() {
        return displayingType != OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                && displayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                && displayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                && displayingType != OrderScreen.ADDING_SPECIAL_TRANSPORT
                && displayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                && displayingType != OrderScreen.BUS_SELECTED
                && displayingType != OrderScreen.FRAME_PARTNER
                && displayingType != OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS
                && displayingType != OrderScreen.BECOME_DRIVER;
    }

    private void onCrewGroupDetailInfoClick(View view) {
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.handleBackPress();
        }
    }

    private boolean isTouchAllowed() {
        return isNotJaldaToState() && displayingType != OrderScreen.SELECTING_PRE_ORDER_TIME;
    }

    private void onWorkTimeClick(View view) {
        if (requirementsCallbacks != null) {
            requirementsCallbacks.onWorkTimeClick();
        }
    }

    /**
     * The flag goes to calculateAvailableHeight, where true leaves the bottom view out. Example:
     * an available 1156 becomes the container's fixed height and a layout is requested.
     */
    private void setMainContainerTargetHeight(boolean shouldAddHeightOfCrewTypesContainer) {
        int menuHeight = calculateAvailableHeight(shouldAddHeightOfCrewTypesContainer);
        ViewGroup.LayoutParams drawerHeight = mainViewContainer.getLayoutParams();
        drawerHeight.height = menuHeight;
        mainViewContainer.setLayoutParams(drawerHeight);
        mainViewContainer.requestLayout();
    }

    /**
     * Departure screens and NOTHING_SELECTED point the top menu at departure, arrival screens at
     * arrival; every other screen, and null, leaves it as it is.
     */
    private void setSelectedAddressType(OrderScreen orderScreen) {
        if (orderScreen != null) {
            switch (orderScreen) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                case NOTHING_SELECTED:
                    topMenuView.setDisplayingType(AddressTarget.SELECTING_DEPARTURE_ADDRESS);
                    break;
                case SELECTING_ARRIVAL_ADDRESS:
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                    topMenuView.setDisplayingType(AddressTarget.SELECTING_ARRIVAL_ADDRESS);
                    break;
                default:
                    break;
            }
        }
    }
	/**
	 * Carries the margin height computed by updateMainContainerMargin; getHeightMeasureSubject
	 * exposes its stream to the host.
	 */
	private final HeightHolder heightHolder = HeightHolder.create();
	private boolean menuHeightObservingPending;
	/**
	 * -1 means not measured yet; measureViewsOnLayout fills the three heights and resetPositions
	 * returns them to -1.
	 */
	private int topMenuHeight = -1;
	private int mainMenuHeight = -1;
	private int crewTypesHeight = -1;
	private boolean firstLayout = true;
	private boolean stopAddedFromTrack;
	/**
	 * True while the next close of address editing may be logged; closeAddressesEdit clears it and
	 * the timer of scheduleStateReset sets it again.
	 */
	private boolean addressesEditClosePending = true;
	private boolean layoutRestored;
	private WebMenuView webMenuView;
	private PromoCodeMenuView promoCodeView;

	/**
	 * Maps the screen onto the footer's OrderStep. Screens with no case (the pre-screen, the
	 * suggestion and address pickers, OFFER and others) fall to NOTHING_SELECTED, and
	 * SELECTING_SPECIAL_TRANSPORT_OPTIONS becomes SELECTING_SPECIAL_TRANSPORT_REQUEST, the step
	 * onRequest maps back. Null is ignored.
	 */
	private void setTabsAndButtonDisplayingType(@Nullable OrderScreen inScreen) {
		if (inScreen == null) return;

		switch (inScreen) {
			default: {
				bottomMenuView.setDisplayingType(OrderStep.NOTHING_SELECTED);
				break;
			}
			case SELECTING_REQUIREMENTS: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
				break;
			}
			case SELECTING_CREW_TYPE: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_CREW_TYPE);
				break;
			}
			case SELECTING_PAYMENT_OPTIONS: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_OPTIONS: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
				break;
			}
			case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:{
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
				break;
			}
			case ADDING_SPECIAL_TRANSPORT:{
				bottomMenuView.setDisplayingType(OrderStep.ADDING_SPECIAL_TRANSPORT);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:{
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_WORK_TYPE);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ATTRS: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_WORK_ATTRS);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TIME: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_WORK_TIME);
				break;
			}
			case SELECTING_PRE_ORDER_TIME: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_PRE_ORDER_TIME);
				break;
			}
			case ADDING_COMMENT: {
				bottomMenuView.setDisplayingType(OrderStep.ADDING_COMMENT);
				break;
			}
			case ADDING_PHONE: {
				bottomMenuView.setDisplayingType(OrderStep.ADDING_PHONE);
				break;
			}
			case EDITING_ALL_ADDRESS: {
				bottomMenuView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
				break;
			}
			case PARTNER: {
				bottomMenuView.setDisplayingType(OrderStep.PARTNER);
				break;
			}
			case SELECTING_CREW: {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_CREW);
				break;
			}
			case CODE_INPUT: {
				bottomMenuView.setDisplayingType(OrderStep.CODE_INPUT);
				break;
			}
			case BONUS_SELECT: {
				bottomMenuView.setDisplayingType(OrderStep.BONUS_SELECT);
				break;
			}
			case ADDING_ENTRANCE: {
				bottomMenuView.setDisplayingType(OrderStep.ADDING_ENTRANCE);
				break;
			}
			case BUS_SELECTED: {
				bottomMenuView.setDisplayingType(OrderStep.BUS_SELECTED);
				break;
			}

			case INVOICE_AMOUNT:  {
				bottomMenuView.setDisplayingType(OrderStep.INVOICE_AMOUNT);
				break;
			}

			case AUCTION:  {
				bottomMenuView.setDisplayingType(OrderStep.AUCTION);
				break;
			}

			case SELECTING_ROUTE:  {
				bottomMenuView.setDisplayingType(OrderStep.SELECTING_ROUTE);
				break;
			}

			case SHOW_STOPS_LIST:  {
				bottomMenuView.setDisplayingType(OrderStep.SHOW_STOPS_LIST);
				break;
			}
		}
	}

	private boolean isNotAuction(){
		return displayingType != OrderScreen.AUCTION;
	}

	/**
	 * Click action for ADDING_COMMENT and ADDING_PHONE: the additional requirement view dispatches
	 * its action; the result is not used.
	 */
	private void onCancelClick(View inView) {
		if (additionalRequirementView != null) additionalRequirementView.dispatchAction();
	}

	/**
	 * Invalidates the three heights and re-arms the layout listeners, so the margin is not
	 * recomputed until fresh measurements arrive.
	 */
	private void resetPositions() {
		topMenuHeight = -1;
		mainMenuHeight = -1;
		crewTypesHeight = -1;
		measureViewsOnLayout();
	}

	/**
	 * Click action for SELECTING_DEPARTURE_ADDRESS; the result of the track list's back is not
	 * used.
	 */
	private void onTrackListCancel(View v) {
		if (trackListView != null) trackListView.consumeBackPress();
	}

	/**
	 * Click action for EDITING_ALL_ADDRESS; the close is logged whenever the track list exists.
	 */
	private void onTrackListAction(View v) {
		if (trackListView != null) {
			trackListView.consumeBackPress();
			AnalyticsManager.getInstance().logTrackListClosed();
		}
	}

	/**
	 * Stores the typed comment, restarts the host's orders timer and moves on: to the special
	 * transport request form while such an order is being created, else to the requirements.
	 */
	private void onCommentSaved() {
		OrderProvider.getInstance().setComment(commentView.getOrderComment());
		if (actions != null) {
			actions.startOrdersTimer();
		}
		onRequest(JaldaToService.getInstance().isOrderCreating() ? OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST : OrderStep.SELECTING_REQUIREMENTS);

	}

	private void onCrewTypeClick(View v) {
		if (webMenuView == null) return;
		webMenuView.handleBackPress();
	}

	/**
	 * Chooses where the panel goes after a sub view closes: a bus type opens BUS_SELECTED; a
	 * partner type, when the previous screen was crew type selection, an order is being created
	 * and the web view is attached, stays on SELECTING_CREW_TYPE; anything else, a null type
	 * included, returns to NOTHING_SELECTED.
	 */
	private void updateCrewTypeState() {
		CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

		if (crewType != null && crewType.isBusType()) {
			setDisplayingType(OrderScreen.BUS_SELECTED);
		} else if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE && OrderProvider.getInstance().isOrderCreating() && webMenuView.isAttachedToWindow() && crewType != null && crewType.isPartnerType()) {
			setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
		} else {
			setDisplayingType(OrderScreen.NOTHING_SELECTED);
		}
	}

	private void onPaymentClick(View v) {
		if (selectCrewListView == null) return;
		selectCrewListView.handleBack();
	}

	private void closeAddressesEdit() {
		// Logs the close at most once per second: the flag drops here and the timer sets it back
		// after 1000 ms. Example: two calls 300 ms apart log one event. getClickListener calls
		// this, so setting any of the three address screens can log it.
		if (addressesEditClosePending){
			addressesEditClosePending = false;
			scheduleStateReset();
			AnalyticsManager.getInstance().logEvent("on_addresses_edit_close", new Bundle());
		}
	}

	private void updateCrewTypesView() {
		// On the pre-screen the strip is placed and its container shown only while it has no
		// stored height, which lets the layout listener in showCrewTypesView measure it; nothing
		// else runs there.
		if (displayingType == OrderScreen.PRE_SCREEN) {
			if (crewTypesView.getTag() == null) {
				addViewToContainer(R.id.crew_types_view_container, crewTypesView);
				showContainer(R.id.crew_types_view_container);
			}
			return;
		}

		if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView) &&
				(crewGroupState.isCrewTypesAvailable() && !isAnimating()) &&
				displayingType == OrderScreen.NOTHING_SELECTED) {

			addViewToContainer(R.id.crew_types_view_container, crewTypesView);
		} else if (crewGroupState.isCrewTypesAvailable() && crewGroupState.getRunningAnimation() == null) {
			// the shown crew types keep the container's current height
		} else {
			// With no crew types, or with a panel animation running, the container height returns
			// to wrap content.
			ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
		}
	}

	/**
	 * Click action for CODE_INPUT: the code view closes and the footer sends the code-done event.
	 */
	private void onComboClick(View v) {
		if (promoCodeView != null) promoCodeView.close();
		if (bottomMenuView != null) bottomMenuView.sendCodeDoneEvent();
	}

	private void updateMainContainerMargin() {
		int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

		boolean isJaldaToCreating = JaldaToService.getInstance().isOrderCreating();
		boolean isRemoteOrderCreating = OrderProvider.getInstance().isRemoteOrderEnabled();

		// Pre-screen example: a top menu of 300 and a corner of 24 give 324; while the top menu is
		// unmeasured (-1) nothing is sent.
		if (displayingType == OrderScreen.PRE_SCREEN) {
			if (topMenuHeight == -1) return;

			heightHolder.setHeight(topMenuHeight + cornerRadius);
			return;
		}
		int margin;
		// Remote ordering example: crew types 240, corner 24 and a normal margin of 16 give 280.
		if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
			margin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
			heightHolder.setHeight(crewTypesHeight + cornerRadius + margin);
			return;
		}

		// Otherwise the sum waits for the top menu, the main menu, a positive buttons height and,
		// when crew types exist, their height. Example: 300 + 400 + 240 + 24 = 964, less a 100
		// buttons height only while a special transport order is being created, since the remote
		// case returned above, so 864.
		if (topMenuHeight == -1 || mainMenuHeight == -1 || bottomMenuView.getButtonsViewHeight() <= 0) return;
		if (crewGroupState.isCrewTypesAvailable() && crewTypesHeight == -1) return;

		heightHolder.setHeight(topMenuHeight + mainMenuHeight - ((isJaldaToCreating || isRemoteOrderCreating) ? bottomMenuView.getButtonsViewHeight() : 0) + crewTypesHeight + cornerRadius);
	}

	private void applyState() {
		// Nothing is applied until a screen has been set. Every screen first has the host refresh
		// crew groups and turns partial crew type selection off; a screen with no case does
		// nothing more.
		if (displayingType == null) return;

		Logger2.getInstance().debug(MainMenuView2.class, displayingType.name());

		if (actions != null) actions.refreshCrewGroups();

		if (crewTypesView != null) crewTypesView.setPartialSelectable(false);

		switch (displayingType) {
			case NOTHING_SELECTED: {
				screenTransitions.showDefaultMenu();
				break;
			}
			case SELECTING_CREW_TYPE: {
				screenTransitions.showCrewSelection();
				break;
			}
			case SELECTING_ARRIVAL_ADDRESS:
			case SELECTING_DEPARTURE_ADDRESS: {
				stateHandler.updateForStateChange();
				break;
			}
			case SELECTING_ARRIVAL_FROM_SUGGESTED:
			case SELECTING_DEPARTURE_FROM_SUGGESTED: {
				stateHandler.showSuggestedArrival();
				break;
			}
			case SELECTING_REQUIREMENTS: {
				// The three pager screens pass the adapter's index for their page: leadingFlag for
				// requirements, getPaymentPagerIndex for payment options and mode for pre-order
				// time.
				screenTransitions.showPagerScreen(OrderScreen.SELECTING_REQUIREMENTS, pagerView.getPagerAdapter().leadingFlag);
				break;
			}
			case SELECTING_PAYMENT_OPTIONS: {
				screenTransitions.showPagerScreen(OrderScreen.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
				break;
			}
			case SELECTING_PRE_ORDER_TIME: {
				screenTransitions.showPagerScreen(OrderScreen.SELECTING_PRE_ORDER_TIME, pagerView.getPagerAdapter().mode);
				break;
			}
			case ADDING_COMMENT: {
				// Comment and phone are shown inside the additional requirement view, which
				// receives the given view as its content.
				stateHandler.showMenuSelection(OrderScreen.ADDING_COMMENT, commentView);
				break;
			}
			case ADDING_PHONE: {
				stateHandler.showMenuSelection(OrderScreen.ADDING_PHONE, phoneToDialView);
				break;
			}
			case EDITING_ALL_ADDRESS: {
				screenNavigator.openEditingView();
				break;
			}
			case PARTNER: {
				stateHandler.showPartnerScreen();
				break;
			}
			case FRAME_PARTNER:
				stateHandler.showPartnerCrewTypes();
				break;
			case BECOME_DRIVER:
				screenTransitions.showBecomeDriver();
				break;
			case SELECTING_CREW: {
				stateHandler.showSelectCrew();
				break;
			}
			case CODE_INPUT: {
				// Code input and bonus selection share showBusSelection, each with its own view.
				stateHandler.showBusSelection(OrderScreen.CODE_INPUT, promoCodeView);
				break;
			}
			case BONUS_SELECT: {
				stateHandler.showBusSelection(OrderScreen.BONUS_SELECT, bonusView);
				break;
			}
			case ADDING_ENTRANCE: {
				// During a special transport order the entrance uses the bottom panel transition;
				// otherwise the default one.
				if (JaldaToService.getInstance().isOrderCreating()) {
					bottomPanelTransitions.showEntranceView();
				} else {
					screenTransitions.showEntrance();
				}
				break;
			}
			case BUS_SELECTED: {
				stateHandler.showCrews();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:	 {
				bottomPanelTransitions.showWorkTypesView();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:	 {
				bottomPanelTransitions.showCommentView();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ATTRS:	 {
				bottomPanelTransitions.showRequirementsListView();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:	 {
				bottomPanelTransitions.showJaldaToView();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_OPTIONS:	 {
				bottomPanelTransitions.showJaldaToOptions();
				break;
			}
			case ADDING_SPECIAL_TRANSPORT:	 {
				bottomPanelTransitions.showAddingJaldaTo();
				break;
			}
			case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:	 {
				bottomPanelTransitions.showJaldaToOptionsView();
				break;
			}
			case INVOICE_AMOUNT:	 {
				stateHandler.showInvoiceAmount();
				break;
			}
			case AUCTION: {
				screenTransitions.showAuction();
				break;
			}
			case OFFER: {
				stateHandler.showOfferSite();
				break;
			}
			case SELECTING_ROUTE: {
				stateHandler.showRouteSelection();
				break;
			}
			case SHOW_STOPS_LIST: {
				stateHandler.showStopsList();
				break;
			}
			case PRE_SCREEN: {
				screenTransitions.showPreScreen();
				break;
			}
		}
	}

	/**
	 * Click action for BONUS_SELECT: the typed bonus is committed and the footer sends the
	 * bonus-done event.
	 */
	private void onBonusClick(View v) {
		if (bonusView != null) bonusView.commitTypedValue();
		if (bottomMenuView != null) bottomMenuView.sendBonusDoneEvent();
	}

	private void sendPaymentOptionsOpen() {
		AnalyticsManager.getInstance().logEvent("on_payment_options_open", new Bundle());
	}

	@Override
	public void onCostChanged(double inCost) {
		if (auctionAmountView != null) {
			// Any non-zero cost, negative included, turns the auction on with that cost; zero
			// turns it off and resets the cost. Example: 250.0 stores 250.0 with the flag on.
			// Nothing happens while the auction view is null.
			if (inCost != 0) {
				PaymentController.getInstance().setAuctionFlag(true);
				PaymentController.getInstance().setAuctionCost(inCost);
			} else {
				PaymentController.getInstance().setAuctionFlag(false);
				PaymentController.getInstance().setAuctionCost(0);
			}
		}
	}

	/**
	 * Функция позваляет разблокировать или заблокировать
	 * заголовок меню
	 *
	 * @param inEnable - Флаг разблокировки
	 */
	public void postMenuUpdate(boolean inEnable) {
		if(topMenuView == null) return;
		// Works only on the plain menu, the two address pickers, or before any screen is set; the
		// change is posted to the top menu, so it runs later on the UI thread.
		if(displayingType != null && displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS)  return;
		topMenuView.post(() -> setTopPanelEnabled(inEnable));
	}

	@Override
	public void onAddressSelected() {
		if(actions != null) actions.openPaymentScreen();
	}

	@Override
	public void onPageSelected(int inItem) {
		// The page is matched against the adapter's indexes in turn, so if two share a value the
		// first test wins. Payment: tab 1, and dragging follows whether the current client may
		// pay. Requirements: tab 0, and dragging is turned on only when the crew type has
		// requirements, otherwise left as it was. Pre-order, with remote ordering only: tab 2 and
		// no dragging. Any other page only refreshes the footer.
		if (inItem == pagerView.getPagerAdapter().position) {
			setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
			setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);

			sendPaymentOptionsOpen();

			if (paymentMenuView != null) paymentMenuView.setSelectedTab(1);

			if (!PaymentController.getInstance().isPaymentAllowed(ClientInfoManager.getInstance().getCurrentClient())) {
				setMainContainerDraggingState(false);
			} else {
				setMainContainerDraggingState(true);
			}
		} else if (inItem == pagerView.getPagerAdapter().leadingFlag) {
			setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
			setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
			logRequirementsOpenEvent();

			if (paymentMenuView != null) paymentMenuView.setSelectedTab(0);

			if (RequirementsRepository.getInstance().hasRequirementsForCurrentCrew()) {
				setMainContainerDraggingState(true);
			}
		} else if (inItem == pagerView.getPagerAdapter().mode && OrderProvider.getInstance().isRemoteOrderEnabled()) {
			setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
			setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);


			if (paymentMenuView != null) paymentMenuView.setSelectedTab(2);
			setMainContainerDraggingState(false);
			logPreOrderOpenEvent();
		}

		bottomMenuView.refreshState();
	}

	@Override
	public boolean isAuctionReady() {
		// Only the auction screen can hold the order back: there the amount must have been
		// accepted.
		if (displayingType == OrderScreen.AUCTION && !auctionAmountView.isAmountAccepted()) {
			return false;
		}

		return true;
	}

	@Override
	public void onRoundTripCreated() {
		setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);

		// Так явно передаем анимацию переключения
		setNeedToUseAnimation(true);
		setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
		refreshMenu();
	}

	@Override
	public void onValidityChanged(boolean inEnable) {
		// The footer button state is set to the inverse of the reported validity.
		bottomMenuView.setFooterButtonState(!inEnable);
	}

	public void refreshAddresses() {
		requirementsCallbacks.refreshAddresses();
	}

	public void refreshMenu() {
		// Before init has built the drag and panel animators nothing is refreshed. Then in order:
		// the crew types container is settled, applyState starts the screen's transition, the
		// indicator follows the new screen, the bottom menu is measured if needed, the child views
		// refresh, and the crew types are measured and reloaded last.
		if (!isViewReady()) {
			return;
		}

		if (bottomMenuView != null) bottomMenuView.setFooterVisible(true);

		updateCrewTypesView();
		applyState();
		updateIndicatorVisibility();
		showBottomView();
		releaseChildViews();

		if (menuHeightObservingPending) {
			menuHeightObservingPending = false;
			notifyMenuHeightOnLayout();
		}

		showCrewTypesView();

		if (crewTypesView != null) crewTypesView.reload();

	}

	@Override
	public void onPreOrderTimeClicked() {
		// Works only with remote ordering and a pager: the first tap selects the pre-order page,
		// sets the screen and turns dragging off, without a refreshMenu call; a tap while that
		// screen is open returns to NOTHING_SELECTED and refreshes.
		if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
			if (displayingType != OrderScreen.SELECTING_PRE_ORDER_TIME) {
				pagerView.setSelectedPage(pagerView.getPagerAdapter().mode);
				setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
				setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
				setMainContainerDraggingState(false);
			} else {
				setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
				setDisplayingType(OrderScreen.NOTHING_SELECTED);
				refreshMenu();
			}
		}
	}

	@Override
	public void setCrewTypesEnabled(boolean inSelectable) {
		crewTypesView.setSelectable(inSelectable);
	}

	@Override
	public void setPagerState(boolean inEnable) {
		pagerView.setScrollable(inEnable);
	}

	@Override
	public void onDepartureClick() {
		// The panel first expands; the arrival suggestions are built when that animation ends.
		dragAnimator.updateState(BaseDragAnimator.State.EXPANDED)
				.animateToState(this::showArrivalAddressScreen);
	}

	@Override
	public void refreshView() {
		// Opens the departure suggestions with animation; the combo view is switched to DEPARTURE
		// after refreshMenu has run, and the host expands its drawer.
		setNeedToUseAnimation(true);
		setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
		refreshMenu();
		if (comboAddressesView != null) comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
		if (actions != null) actions.expandDrawer();
	}

	@Override
	public void onStopClicked(int index) {
		Stop stop = RouteManager.getInstance().findStopById(index);
		// An id with no stop is ignored. Otherwise the stops list is opened before the stop is
		// selected.
		if (stop != null) {
			onRequest(OrderStep.SHOW_STOPS_LIST);
			RouteManager.getInstance().selectStop(stop);
		}
	}

	@Override
	public void onMainScreenClick() {
		// The route lock is lifted first; the plain menu is rebuilt when the MAIN_SCREEN animation
		// ends, while the switch is logged at once.
		if(actions != null) actions.setRouteLocked(false);
		dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN)
				.animateToState(this::showMainScreen);

		AnalyticsManager.getInstance().logEvent("on_pre_screen_switch", new Bundle());
	}

	public void setFooterVisible(boolean visible) {
		bottomMenuView.setFooterVisible(visible);
	}

	public void resetBonusView() {
		if (bonusView != null) {
			bonusView.refresh();
		}
	}

	@Override
	public void onBack() {
		// Back from the bonus or code page returns to the payment options.
		onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
	}

	@Override
	public void onAddressesChanged() {
		// Appends an empty destination and points the address index at it: with two destinations
		// before, the count becomes three and the index two. The arrival picker then edits that
		// new stop. The uncreated order is used without a null check.
		stopAddedFromTrack = true;

		OrderProvider.getInstance().getUncreatedOrder().addDestinationAddress(null);
		int newAddressPosition = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressesCount();
		OrderProvider.getInstance().setAddressIndex(new AddressIndex(newAddressPosition - 1));

		selectArrivalAddress();

		AnalyticsManager.getInstance().logStopAdded();
		AnalyticsManager.getInstance().logEvent("on_stop_add_from_track", new Bundle());
	}

	@Override
	public void onHeightChanged(int position) {
		// The drag limits are updated on every call; with no host nothing else happens. On the
		// pre-screen the position is also kept in the main container's tag, and the offset is
		// applied on a later message through preScreenView.post.
		int maxAllowedOffset = getTargetMainScreenHeight();
		int maxHeight = getMenuExpandedHeight();

		dragAnimator.setMainScreenHeight(maxAllowedOffset);
		dragAnimator.setExpandedMainHeight(maxHeight);

		if (actions == null) return;

		if (displayingType == OrderScreen.PRE_SCREEN) {
			saveHeightInTag(position, mainViewContainer);
		}

		preScreenView.post(()-> onTopOffsetChanged(position));
	}

	public void expandComboAddresses() {
		if (comboAddressesView != null) comboAddressesView.reloadAddresses(true);
	}

	@Override
	public void onExpandAnimation(View arrivalView,
								  View containerView, View rootView,
								  View[] dividers, int collapsedHeight, int expandedHeight,
								  PropertyAnimation.EndListener animationListener) {

		// The host animates the card unless the previous screen was BUS_SELECTED; in that case, or
		// with no host, the end listener is not called from here.
		if (actions != null && previousDisplayingType != OrderScreen.BUS_SELECTED) actions.animateCardTransition(arrivalView, containerView, rootView , dividers, collapsedHeight, expandedHeight, animationListener);
	}
    private RequirementsListView requirementsListView;
    private WorkTypesListView workTypesView;
    private JaldaToMenuView jaldaToMenuView;

    private JaldaToRequestView requestFormView;
    private JaldaToView transportListView;


    private View contentView;
    private ViewGroup additionalViewContainer;
    /**
     * Footer progress state kept for the auction screen; restoreMainScreen and clearPanels set it
     * on the footer again there.
     */
    private boolean auctionMode;

    private boolean isAutoLayoutEnabled = true;
    /**
     * Set by setLoading; while false, onCrewTypeChosen ignores taps.
     */
    private boolean allowCrewSelection = true;
    private boolean animationEnabled = true;

    private boolean hasPendingEntryAnimation;
    /**
     * Once markSelectionDone sets it, shouldAnimate stays false; nothing here clears it again.
     */
    private boolean blocked;

    private boolean draggingUp = false;
    private boolean buttonsFixed = false;
    private ViewGroup addressContainer;
    /**
     * Set by clearSelection; makes animateMainScreen take the track list path, and
     * showMainWithTrack or showTrackList clears it.
     */
    private boolean awaitingRouteLoad;
    /**
     * Keeps the animated transition into the special transport options from starting again before
     * showSettingsPanel, its end action, clears it.
     */
    private boolean bottomPanelLocked;

    @Override
    public void onCrewTypeSelectionChanged() {
        JaldaToService stService = JaldaToService.getInstance();
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();

        // Work mode and pre-screen mode follow the new crew type before any view is refreshed.
        updateRequirementsWorkMode();
        updatePreScreenDisplayType();

        if (bottomMenuView != null) {
            bottomMenuView.setUseAnimation(true);
            bottomMenuView.refreshState();
        }

        CrewType selectedType = crewTypesCache.getSelectedCrewType();

        if (topMenuView != null) {
            topMenuView.setNeedAnimation(true);

            // The top panel grows, animated, for delivery, partner, normal or bus, super group and
            // special transport types.
            if (selectedType != null && (
                    selectedType.isDeliveryType()
                            || selectedType.isPartnerType()
                            || selectedType.isNormalOrBusType()
                            || selectedType.isSuperGroup()
                            || selectedType.isJaldaTo())) {

                topMenuView.expandHeightAnimated();
                topMenuView.updateLayoutHeight();
            }
        }

        if (actions != null) {
            actions.resetCrewTypes();
        }

        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
        }

        // With special transport destinations on, the request form takes the current time and the
        // panel goes back, except on the two address pickers.
        if (stService.areDestinationsEnabled()) {
            requestFormView.updateDateTime();

            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                if (bottomMenuView != null) {
                    bottomMenuView.setUseAnimation(true);
                }
                onBackPressed();
            }
        }

        // Delivery and partner types also go back unless an address picker is shown; on
        // BUS_SELECTED only a type that also counts as normal or bus goes back. Example: a
        // delivery type that is not normal or bus goes back from NOTHING_SELECTED but not from
        // BUS_SELECTED.
        if (selectedType != null && (selectedType.isDeliveryType() || selectedType.isPartnerType())) {
            boolean notDeliveryFlow = displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && (displayingType != OrderScreen.BUS_SELECTED || selectedType.isNormalOrBusType());

            if (notDeliveryFlow && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                onBackPressed();
            }
        }

        if (webMenuView != null && selectedType != null && selectedType.isPartnerType()) {
            webMenuView.setCrewType(selectedType);
        }

        // A bus type switches the menu into bus mode; leaving a bus type switches it back
        if (selectedType != null && selectedType.isBusType()
                && (displayingType == OrderScreen.NOTHING_SELECTED
                    || displayingType == OrderScreen.SELECTING_CREW
                    || displayingType == OrderScreen.PRE_SCREEN)
                && !selectedType.isInSuperGroup()
                && !stService.areDestinationsEnabled()) {

            onRequest(OrderStep.BUS_SELECTED);

            if (actions != null && previousDisplayingType != OrderScreen.BUS_SELECTED) {
                actions.refreshOrders();
            }
        } else if (selectedType != null
                && !selectedType.isBusType()
                && !selectedType.isInSuperGroup()
                && !selectedType.isSuperGroup()
                && displayingType == OrderScreen.BUS_SELECTED
                && !stService.areDestinationsEnabled()) {

            onRequest(OrderStep.NOTHING_SELECTED);
        }

        // By operator precedence this reads: a non-null type that is neither partner nor delivery,
        // or any type inside a super group. Such a type is swapped for its entry in the sorted
        // list and set on the select view; with remote ordering, no special transport destinations
        // and grouped subtypes, crew type selection opens.
        boolean subtypesAvailable = selectedType != null
                && (!selectedType.isPartnerType() && !selectedType.isDeliveryType())
                || (selectedType != null && selectedType.isInSuperGroup());

        if (crewGroupDetailView != null && subtypesAvailable) {
            selectedType = crewTypesCache.findInSortedList(selectedType);
            crewGroupDetailView.setSuperGroup(selectedType);

            if (orderProvider.isRemoteOrderEnabled()
                    && !stService.areDestinationsEnabled()
                    && selectedType != null
                    && !crewTypesCache.getGroupedTypes(selectedType).isEmpty()) {

                onRequest(OrderStep.SELECTING_CREW_TYPE);
            }
        }

        // Guarded by the routes view, but it is the crew list that turns unselectable and shows
        // progress.
        if (busView != null) {
            selectCrewListView.setSelectable(false);
            selectCrewListView.showProgress();
        }

        // A partner type stops here, before the animation flag and the first child's visibility
        // are touched.
        if (webMenuView != null && selectedType != null && selectedType.isPartnerType()) {
            webMenuView.setCrewType(selectedType);

            if (topMenuView != null) {
                topMenuView.refreshDepartureView();
            }

            return;
        } else if (topMenuView != null) {
            topMenuView.refreshDepartureView();
        }

        setNeedToUseAnimation(true);
        // The first child is hidden in a special transport state. INVISIBLE rather than GONE keeps
        // its space, so the layout height does not jump. The bus state has emptied the container.
        View firstChild = mainViewContainer.getChildAt(0);
        if (firstChild != null) firstChild.setVisibility(!isNotJaldaToState() ? View.INVISIBLE : View.VISIBLE);
    }

    public void markSelectionDone() {
        // After this, the paths that test shouldAnimate place their views without animation.
        blocked = true;
    }

    @Override
    public void onPaymentOptionsUpdated() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }

        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
    }

    @Override
    public void onOpenMapClicked() {
        final MainMenuView2 viewRef = this;
        dragAnimator
                .updateState(BaseDragAnimator.State.COLLAPSE)
                .animateToState(() -> {
                    viewRef.startMapSearch();
                });
    }

    public void resetRouteSelection() {
        transportListView.reload();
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

        if (actions != null) {
            actions.showLoading();
        }

        bottomMenuView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        bottomMenuView.refreshState();
    }

    @Override
    public void onOptionsRefreshed() {
        if (actions != null) {
            actions.showTransportList();
        }
    }

    @Override
    public void requestCrewSelection() {
        if (actions != null) {
            actions.detachBottomPanel(bottomMenuView);
        }
    }

    public void showJaldaTo() {
        // Skipped when special transport destinations are off or that screen is already shown, so
        // repeated calls do not refresh again.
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
    public void onEntityRefillRequested() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);

        if (actions != null) {
            actions.hideTransportList();
        }
    }

    @Override
    public void onTouchStarted() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onEntranceInputRequested() {
        // Does nothing while the entrance screen is already up.
        if (displayingType != OrderScreen.ADDING_ENTRANCE) {
            setDisplayingType(OrderScreen.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshMenu();
        }
    }

    @Override
    public void onCrewTypeSelectBack() {
        onCancel();
    }

    @Override
    public void onCommentRequested() {
        onCommentSaved();
    }

    @Override
    public void onRequirementsUpdated() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }

        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }

        if (actions != null) {
            actions.startOrdersTimer();
        }
    }

    @Override
    public void onAuctionDone() {
        if (auctionAmountView != null && auctionAmountView.getValue() > 0) {
            onCostChanged(auctionAmountView.getValue());
        }

        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        refreshMenu();
    }

    @Override
    public void onSelectionChanged() {
        if (actions != null) {
            actions.resetCrewTypes();
        }

        CrewType selectedType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (webMenuView != null && selectedType != null && selectedType.isPartnerType()) {
            webMenuView.setCrewType(selectedType);

            if (topMenuView != null) {
                topMenuView.refreshDepartureView();
            }
        }

        // For no type or a bus type the bottom menu folds into the main container: only while the
        // menu still has height, the container grows by the required bottom height (example: 900 +
        // 300 = 1200) and the separator hides. Any other type reverses this when the menu's height
        // is 0, shrinking the container by the same amount and re-adding the menu.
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

            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
        }
    }

    @Override
    public void onEntranceRequested() {
        setNeedToUseAnimation(true);

        setDisplayingType(OrderScreen.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(OrderScreen.ADDING_ENTRANCE);
        refreshMenu();

        if (actions != null) {
            actions.showEntranceEditor();
        }
    }

    public void refreshCrewTypes() {
        if (crewTypesView != null) {
            crewTypesView.refresh();
        }
    }

    @Override
    public void onCollapseAnimation(View arrivalView, View containerView, View rootView, View[] dividers, int collapsedHeight, PropertyAnimation.EndListener animationListener) {
        if (actions != null) {
            actions.animateFadeTransition(arrivalView, containerView, rootView, dividers, collapsedHeight, animationListener);
        }
    }

    @Override
    public boolean isJaldaToRequestValid() {
        // -1 means the form is valid; any other value is a string resource shown in the dialog.
        // Example: a returned error resource gives false and shows that message.
        int error = requestFormView.getValidationError();
        if (error != -1) {
            showUnableToCancelDialog(error);
        }

        return error == -1;
    }

    public void setAddressPanelExpanded(boolean enabled) {
        // Stored only when the bottom menu exists; the footer shows progress while enabled, and
        // the auction screen replays the value.
        if (bottomMenuView != null) {
            auctionMode = enabled;
            bottomMenuView.setFooterProgress(enabled);
        }
    }

    @Override
    public void onSearchQuery(AddressFocus focus, String query) {
        if (actions != null) {
            actions.applyStatus(focus, query);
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

        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    public void onCrewTypesHidden() {
        if (crewTypesView != null) {
            crewTypesView.hidePlaceholder();
        }
    }

    @Override
    public void onBackPressed() {
        updateCrewTypeState();

        setNeedToUseAnimation(true);
        refreshMenu();

        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }

        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    @Override
    public void onTrackListBackPressed() {
        updateCrewTypeState();

        setNeedToUseAnimation(true);
        refreshMenu();

        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    public void onEntranceRequested2() {
        if (entranceView != null) {
            // When leaving is allowed the entrance view finishes; otherwise it shows the
            // entrance-required dialog.
            if (entranceView.canLeave()) {
                entranceView.onDoneAction();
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
    public void onBonusOpened() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        bonusView.refresh();
        refreshMenu();
    }

    @Override
    public void onCrewTypeChosen(CrewType selectedType) {
        // Taps are ignored while setLoading has turned off crew selection. A public transport
        // tariff (the buses, or a route of the route mode) shows the routes, when there are any,
        // in place of the crew type detail pager.
        if (allowCrewSelection) {
            if (selectedType.isBusType() && RouteManager.getInstance().hasRoutes()) {
                // The crew type id is unboxed with intValue, so a null id throws here. A route of
                // the route mode is a crew type with the route's id (CrewTypeAdapter.routeToCrewType).
                Route route = RouteManager.getInstance().getRoute(selectedType.getCrewTypeId().intValue());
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
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
        if (actions != null) {
            actions.startOrdersTimer();
        }
    }

    @Override
    public boolean isInvoiceReady() {
        return displayingType != OrderScreen.INVOICE_AMOUNT || invoiceTabsAmountView.hasPositiveValue();
    }

    public void refreshPreOrder() {
        if (busView != null) {
            busView.refresh();
        }
    }

    @Override
    public void onTransportItemSelected(TransportItem item) {
        requirementsCallbacks.setTransportItem(item);
    }

    /**
     * Reports the entry flag set by onShow and cleared by the first of onHide, onRefresh and
     * onReset.
     */
    public boolean isDraggable() {
        return hasPendingEntryAnimation;
    }

    @Override
    public void onScrollStateChanged(boolean fixed, boolean pinned) {
        draggingUp = fixed;
        buttonsFixed = pinned;
        setMainContainerDraggingState(pinned || fixed);
    }

    @Override
    public void onPaymentTypeClicked() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
            if (displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().position);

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

    public void resetInvoiceRequest() {
        if (invoiceTabsAmountView != null) {
            invoiceTabsAmountView.clearAmount();
        }
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    /**
     * Offers back to each candidate in a fixed order and stops at the first that consumes it, so
     * an earlier view wins even when a later one is on screen; only the routes, stops, invoice and
     * auction views must also be attached. The two address pickers come first and return to their
     * suggestion screens through animateMainScreen.
     */
    public boolean handleBackPress() {
        if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
            animateMainScreen();

            if (actions != null) {
                actions.showOrderDetails();
            }

            return true;
        } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
            animateMainScreen();

            if (actions != null) {
                actions.showOrderDetails();
            }

            return true;
        } else if (crewGroupDetailView != null && crewGroupDetailView.handleBack()) {
            return true;
        } else if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.handleBackPress()) {
            return true;
        } else if (requestFormView != null && requestFormView.finishEditing()) {
            return true;
        } else if (transportListView != null && transportListView.handleBackPressed()) {
            return true;
        } else if (jaldaToMenuView != null && jaldaToMenuView.trySelectJaldaTo()) {
            return true;
        } else if (requirementsCallbacks != null && requirementsCallbacks.onBackPressed()) {
            return true;
        } else if (workTypesView != null && workTypesView.handleBack()) {
            return true;
        } else if (pagerView != null && pagerView.handleBackPressed()) {
            return true;
        } else if (additionalRequirementView != null && additionalRequirementView.dispatchAction()) {
            return true;
        } else if (trackListView != null && trackListView.consumeBackPress()) {
            AnalyticsManager.getInstance().trackSettingsClosed();
            return true;
        } else if (webMenuView != null && webMenuView.handleBackPress()) {
            return true;
        } else if (commentView != null && commentView.handleBackPress()
                && JaldaToService.getInstance().areDestinationsEnabled()
                && OrderProvider.getInstance().isCommentAllowed()) {
            return true;
        } else if (requirementsListView != null && requirementsListView.handleBack()) {
            return true;
        } else if (selectCrewListView != null && selectCrewListView.handleBack()) {
            return true;
        } else if (promoCodeView != null && promoCodeView.handleBack()) {
            return true;
        } else if (bonusView != null && bonusView.handleBack()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.commitInputAddress()) {
            setNeedToUseAnimation(true);
            return true;
        } else if (entranceView != null && entranceView.onBackPressed()) {
            return true;
        } else if (busView != null && busView.isAttachedToWindow() && busView.onBackPressed()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            refreshMenu();
            return true;
        } else if (routeTransportView != null && routeTransportView.isAttachedToWindow() && routeTransportView.canGoBack()) {
            RouteManager.getInstance().setSelectedRoute(null);
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshMenu();
            return true;
        } else if (invoiceTabsAmountView != null && invoiceTabsAmountView.isAttachedToWindow() && invoiceTabsAmountView.onBackPressed()) {
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refreshMenu();
            return true;
        } else if (auctionAmountView != null && auctionAmountView.isAttachedToWindow() && auctionAmountView.onBackPressed()) {
            // With remote ordering the panel returns to NOTHING_SELECTED, otherwise to the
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
        if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
            if (displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().leadingFlag);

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
        // Needs both the pre-screen setting and the pre-screen on display.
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
    public void onAuthorizationPath(String error) {
        if (actions != null) {
            actions.showErrorMessage(error);
        }
    }

    @Override
    public void onCommentDone() {
        onCommentSaved();
    }

    @Override
    public void createOrder() {
        if (actions != null) {
            actions.createOrderNow();
        }

        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
    }

    public boolean canShowMenu() {
        // The menu may show unless the pre-screen or an address picker is up.
        return !isPreScreenShown() && !isSelectingAddress();
    }

    public void updateRouteTransport() {
        if (auctionAmountView != null) {
            auctionAmountView.clearAmount();
        }
    }

    public boolean isDragAtTop() {
        return dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.TOP_POSITION;
    }

    /**
     * Builds the bus layout without animation: the main container is emptied to wrap content, the
     * additional container and bottom menu shrink to the normal margin with the menu invisible,
     * the additional group keeps a fixed measured height, and the crew types fade in at the larger
     * of their measured and original heights. Panel state, drag position, screen and footer follow
     * BUS_SELECTED, and the strip is refreshed again 250 ms later.
     */
    public void showMainMenu() {
        if (mainViewContainer.getVisibility() != View.VISIBLE) {
            mainViewContainer.setVisibility(View.VISIBLE);
        }

        if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
            addViewToContainer(R.id.crew_types_view_container, crewTypesView);
        }

        mainViewContainer.removeAllViews();
        ViewAnimUtils.setHeightWrapContent(mainViewContainer);

        int height = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        ViewAnimUtils.setHeight(additionalViewContainer, height);
        ViewAnimUtils.setHeight(bottomMenuView, height);

        bottomMenuView.setVisibility(View.INVISIBLE);
        bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        bottomMenuView.getAdditionalGroup().setAlpha(1);
        bottomMenuView.setFooterSeparatorVisible(false);

        height = ViewAnimUtils.measureHeight(bottomMenuView.getAdditionalGroup());
        ViewAnimUtils.setHeight(bottomMenuView.getAdditionalGroup(), height);

        if (crewGroupState.isCrewTypesAvailable()) {
            crewTypesView.animate()
                    .alpha(1)
                    .setDuration(150)
                    .start();

            int currentHeight = ViewAnimUtils.measureHeight(crewTypesView);
            int originalHeight = crewTypesView.getViewOriginalHeight();
            ViewAnimUtils.setHeight(crewTypesView, Math.max(currentHeight, originalHeight));
        }

        crewGroupState.setState(OrderScreen.BUS_SELECTED);

        addressContainer.setAlpha(0);
        crewTypesView.adjustHeight();
        crewTypesView.postDelayed(this::releaseCrewView, 250L);
        dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);

        bottomMenuView.refreshState();
        setDisplayingType(OrderScreen.BUS_SELECTED);
        setTabsAndButtonDisplayingType(OrderScreen.BUS_SELECTED);

        topMenuView.setAlpha(1);
        bottomMenuView.setAlpha(1);
        crewTypesView.setAlpha(1);
        bottomMenuView.getBottomSeparator().setAlpha(1);

        setMainContainerDraggingState(true);
        if (actions != null) {
            actions.hideCrewGroups();
        }

        draggingUp = false;
        buttonsFixed = false;
        isAutoLayoutEnabled = false;
    }
    private boolean isAnimating;
    /**
     * While set, showMainView makes the entrance take focus once it is placed; cleared there and
     * in onHide.
     */
    private boolean isAddressChangePending = false;
    private boolean isLayoutPending;
    private boolean firstHidePending = true;

    @Override
    public void onRequest(OrderStep orderState) {
        // The animation flag goes on first and some steps turn it off again below. Most steps map
        // onto an OrderScreen and share the refreshMenu at the end, the pager steps return after
        // their own refresh and tab selection, NOTHING_SELECTED goes through onCancel, and an
        // unknown step returns with only the flag changed.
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
                // Default requirements fill in before the page is shown, and the pager adapter
                // pauses.
                restoreDefaultRequirements();
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                pagerView.pauseAdapter();
                refreshMenu();
                paymentMenuView.setSelectedTab(0);
                return;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                pagerView.resumeAdapter();
                if (OrderProvider.getInstance().isRemoteOrderEnabled() && pagerView != null) {
                    int page = pagerView.getPagerAdapter().mode;
                    pagerView.setSelectedPage(page);
                } else if (OrderProvider.getInstance().isPaymentOnCard()) {
                    if (pagerView != null) {
                        int page = pagerView.getPagerAdapter().position;
                        pagerView.setSelectedPage(page);
                    }
                }
                // Remote ordering keeps its pre-order page picked above; otherwise page 1 is shown.
                if (pagerView != null && !OrderProvider.getInstance().isRemoteOrderEnabled()) {
                    pagerView.setSelectedPage(1);
                }
                refreshMenu();
                paymentMenuView.setSelectedTab(2);
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                refreshMenu();
                paymentMenuView.setSelectedTab(1);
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
                // setDisplayingType has just made previousDisplayingType the screen left, so
                // coming back from the comment, work time or work type step switches without
                // animation.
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
                // The CODE_INPUT and BONUS_SELECT steps both lead to the payment options screen.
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
                onCancel();
                return;
            default:
                return;
        }
        refreshMenu();
    }

    @Override
    public void onDismissRequested() {
        // With remote ordering the panel returns to NOTHING_SELECTED; otherwise the activity's
        // back runs when the context is an AppCompatActivity.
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
    public void createSpecialOrder() {
        if (actions != null) actions.closeDetails();
    }

    public boolean isSelectingRouteOrStops() {
        // The suggestion screens, crew type, route, stops list and the requirements and payment
        // pages; onInitialized pauses host updates on them.
        return displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE || displayingType == OrderScreen.SHOW_STOPS_LIST
                || displayingType == OrderScreen.SELECTING_REQUIREMENTS || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Releases pager and crew type resources and disposes the held disposables; call once when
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
        // CompositeDisposable.clear disposes all held subscriptions and leaves the composite
        // usable, unlike dispose.
        disposables.clear();
    }

    @Override
    public void onManualTransportSelect() {
        if (jaldaToMenuView != null) jaldaToMenuView.applySelection();
    }

    public boolean isSelectingAddressAtBottom() {
        // Also true whenever the drag rests at the bottom, whatever the screen.
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS
                || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.BOTTOM_POSITION;
    }

    public void hidePhoneToDial() {
        if (phoneToDialView != null) {
            phoneToDialView.refreshFields();
        }
    }

    public int getChildViewsHeight() {
        // Sums measured heights of attached views only. Example: top 300, bottom 400 and main 500
        // attached with the strip detached give 1200.
        int height = 0;
        if (topMenuView != null && topMenuView.isAttachedToWindow()) {
            height += topMenuView.getMeasuredHeight();
        }
        if (bottomMenuView != null && bottomMenuView.isAttachedToWindow()) {
            height += bottomMenuView.getMeasuredHeight();
        }
        if (crewTypesView != null && crewTypesView.isAttachedToWindow()) {
            height += crewTypesView.getMeasuredHeight();
        }
        if (mainViewContainer != null && mainViewContainer.isAttachedToWindow()) {
            height += mainViewContainer.getMeasuredHeight();
        }
        return height;
    }

    public double getComputedBonusMaxValue() {
        double maxValue = 0;
        if (bonusView != null) {
            maxValue = bonusView.getComputedBonusMaxValue();
        }
        return maxValue;
    }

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

    /** A step of the order is open in the panel (a tariff's detail ...), not the main screen with its tariff. */
    public boolean hasOpenedStep() {
        return displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.BUS_SELECTED;
    }

    public BehaviorSubject getHeightMeasureSubject() {
        return heightHolder.getHeightMeasureSubject();
    }

    public double getInvoiceRequestValue() {
        double computedInvoiceRequestAmountValue = 0;
        if (invoiceTabsAmountView != null) {
            computedInvoiceRequestAmountValue = invoiceTabsAmountView.getValue();
        }
        return computedInvoiceRequestAmountValue;
    }

    public int getMenuHeight() {
        // Unlike getChildViewsHeight, each existing view is measured afresh through ViewAnimUtils
        // whether attached or not.
        int height = 0;
        if (topMenuView != null) {
            height += ViewAnimUtils.measureHeight(topMenuView);
        }
        if (bottomMenuView != null) {
            height += ViewAnimUtils.measureHeight(bottomMenuView);
        }
        if (crewTypesView != null) {
            height += ViewAnimUtils.measureHeight(crewTypesView);
        }
        if (mainViewContainer != null) {
            height += ViewAnimUtils.measureHeight(mainViewContainer);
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
    public void onStepClosed() {
        // The host gets the bottom menu back as its panel, except after the bus, crew type, route
        // or stops screens, and nothing happens without a host.
        if (actions != null) {
            if (previousDisplayingType == OrderScreen.BUS_SELECTED
                    || previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    || previousDisplayingType == OrderScreen.SHOW_STOPS_LIST) {
            } else {
                actions.attachBottomPanel(bottomMenuView);
            }
        }
    }

    @Override
    public void onAddressesDone() {
        if (actions != null) {
            actions.refreshStops();
        }
    }

    public boolean isSelectingAddress() {
        return displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    public void animateMainScreen() {
        MainMenuDragAnimator stateAnimator;
        PropertyAnimation.EndListener endListener;

        // With awaitingRouteLoad the address container shows, the first child and footer turn
        // transparent, and after the EXPANDED animation the track list and footer go in. Otherwise
        // the panel returns to NOTHING_SELECTED with container heights reset, refreshes without
        // animation, and ends editing after MAIN_SCREEN.
        if (awaitingRouteLoad) {
            addressContainer.setVisibility(VISIBLE);
            View child = mainViewContainer.getChildAt(0);
            if (child != null) {
                child.setAlpha(0f);
            }
            bottomMenuView.setAlpha(0f);
            // The new animator state is chosen first and started after the branch, so both paths
            // share one animateToState call with their own end actions.
            stateAnimator = dragAnimator.updateState(BaseDragAnimator.State.EXPANDED);
            endListener = screenNavigator::showMainWithTrack;
        } else {
            addressContainer.setVisibility(GONE);
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            setNeedToUseAnimation(false);
            refreshMenu();
            if (OrderProvider.getInstance().isPaymentOnCard() && OrderProvider.getInstance().isActiveOrderEnded()) {
                ViewAnimUtils.setHeightWrapContent(bottomMenuView.getAdditionalGroup());
            }
            stateAnimator = dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN);
            endListener = this::finishAddressEditing;
        }
        stateAnimator.animateToState(endListener);
    }

    @Override
    public void onCancel() {
        updateCrewTypeState();
        refreshMenu();
        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    @Override
    public void onCodesOpened() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        promoCodeView.refresh();
        refreshMenu();
    }


    @Override
    public void onTypeChanged() {
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            if (pagerView != null) pagerView.markNeedsAdapterRebuild();
            if (paymentMenuView != null) paymentMenuView.refresh();
        }
    }

    public void selectAddress(AddressIndex index) {
        // Compared by identity with the DEPARTURE and ARRIVAL constants; any other index is a
        // stop, stored on the order before the arrival picker opens in STOP mode. Null is ignored.
        if (index != null) {
            if (index == AddressIndex.DEPARTURE) {
                selectDepartureAddress();
            } else if (index == AddressIndex.ARRIVAL) {
                selectArrivalAddress();
            } else {
                OrderProvider.getInstance().setAddressIndex(index);
                selectStopAddress();
            }
        }
    }

    @Override
    public void onRefillRequested() {
        if (actions != null) {
            actions.dismissDialogs();
        }
    }

    public void refreshViews() {
        // The detail pager is refreshed except while crew type, route or stops screens show it, or
        // while special transport destinations are on.
        if (crewGroupDetailInfoPagerView != null && displayingType != OrderScreen.SELECTING_CREW_TYPE
                && displayingType != OrderScreen.SELECTING_ROUTE
                && displayingType != OrderScreen.SHOW_STOPS_LIST
                && !JaldaToService.getInstance().areDestinationsEnabled()) {
            crewGroupDetailInfoPagerView.refreshAll();
            crewGroupDetailInfoPagerView.refresh();
        }

        if (crewTypesView != null) {
            crewTypesView.reload();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshFooterPrice();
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
        if (actions != null && isSelectingRouteOrStops()) {
            actions.pauseUpdates();
        }
    }

    @Override
    public void onAmountChanged(double price) {
        // Example: 0 disables the footer button and 120 enables it; nothing happens while the
        // footer is detached.
        if (bottomMenuView != null && bottomMenuView.isAttachedToWindow()) {
            bottomMenuView.setFooterButtonState(price > 0);
        }
    }

    public void updateCrewType(CrewType crewType) {
        // On the bus screen the list reloads before the type is set, and the type is set there
        // even when null; on other screens a null type is skipped.
        crewTypesView.setNeedToUpdateList(true);
        if (displayingType == OrderScreen.BUS_SELECTED) {
            crewTypesView.reload();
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
        if (actions != null) {
            actions.updateTabs();
        }
    }

    @Override
    public void onCrewSelected(CrewInfo crewInfo) {
        // Needs both a crew and a host: a new order guid is made, the crew is marked as picked
        // from the list and set on the order, then the panel returns to NOTHING_SELECTED, search
        // hides and the create-order progress warning shows.
        if (crewInfo != null && actions != null) {
            OrderProvider.getInstance().generateGuid();
            OrderProvider.getInstance().setCrewSelectedFromList(true);
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(crewInfo);
            onRequest(OrderStep.NOTHING_SELECTED);
            actions.hideSearch();
            actions.showWarning(true, getResources().getString(R.string.progress_dialog_create_order));
        }
    }

    public void hideMenuLabels() {
        if(topMenuView != null) {
            topMenuView.updateLayoutHeight();
        }
    }

    @Override
    public void onHide() {
        // One-shot work armed by onShow. The plain menu and pre-screen open address selection;
        // crew type and route screens start address editing; the invoice returns to the payment
        // options; any other screen only fades its parts back in. firstHidePending is cleared on
        // every call.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            View viewToShow = getViewToShow();


            if (displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN) {

                ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);


                // Below the top, the view to show is put in; at the top, the current first child
                // only fades back in.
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

                // The combo addresses hide the bottom container and reset the footer; the track
                // list or pager keep it with the editing footer and dragging off.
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

                if (actions != null) {
                    actions.collapseDrawer();
                }
                // The new screen is chosen from the one just shown; then the drag sits at the top
                // and the panel animator follows the new screen.
                openAddressSelection();

                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                crewGroupState.setState(displayingType);
                setNeedToUseAnimation(true);

                buttonsFixed = false;
                isAddressChangePending = false;
            } else if (displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE) {
                startAddressEditing();

                // The transparent background follows 500 ms later through a new Handler.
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
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                replaceMainView(viewToShow);

                addressContainer.animate().alpha(1).setDuration(150).start();
                child = mainViewContainer.getChildAt(0);
                if (child != null && child.getAlpha() < 1) {
                    child.animate().alpha(1).setDuration(150).start();
                }

                // After an ended active order the footer's additional group comes back at its
                // natural height and fades in.
                if (OrderProvider.getInstance().isActiveOrderEnded()) {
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
                if (displayingType == OrderScreen.SELECTING_CREW && child != null && child.getVisibility() == VISIBLE && child.getAlpha() < 1) {
                    child.animate().alpha(1).setDuration(150).start();
                }
            }
        }
        firstHidePending = false;
    }

    @Override
    public void onRequirementsChanged() {
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
        if (actions != null) {
            actions.startOrdersTimer();
        }
    }

    /**
     * Set through setNeedToUseAnimation and read by canAnimateTransition and shouldAnimate; many
     * transitions ask for animation and some steps turn it off.
     */
    private boolean animationNeeded;
    private boolean isPendingRedraw;
    private boolean crewSelectionActive;
    private boolean isBackEnabled = true;
    private boolean drawerEnabled = true;
    private float dragOffset;
    /**
     * Plays the queues of the transitions; created in initTransitions.
     */
    private AnimationSequencer orderStateHelper;

    private boolean needToLoadRouteTransport = true;
    private boolean needToMeasureView;
    /**
     * Chooses where onCommit goes.
     */
    private boolean openedFromMainScreenButton;

    /**
     * Locks the tabs and the order button, which shows progress, while a request for the order
     * runs; enabled again, the button leaves its progress state.
     */
    public void setControlsEnabled(boolean enabled) {
        bottomMenuView.setFooterProgress(!enabled);
        bottomMenuView.setButtonsEnabled(enabled);
    }

    /** The pre-order time picker reloads the departure time zone and its bounds. */
    public void updateTime() {
        if (preOrderTimeView != null) {
            preOrderTimeView.refreshState();
        }
    }

    /**
     * Example: after A then B, this shows A and leaves B as the previous screen, so a second call
     * shows B again.
     */
    public void showPreviousState() {
        setDisplayingType(previousDisplayingType);
        refreshMenu();
    }

    /**
     * A null type is ignored. Otherwise the old screen becomes the previous one, and the address
     * focus, the address target, the tabs and the address click action follow the new screen.
     */
    public void setDisplayingType(OrderScreen type) {
        if (type != null) {
            // The previous screen is recorded even when the new one equals the current, so setting
            // B twice leaves previous and current both B.
            previousDisplayingType = displayingType;
            displayingType = type;
            if (type == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
            } else if (type == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
            }
            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);
            if (addressContainer != null) {
                // The click action is replaced on every change; getClickListener may close and log
                // address editing on the address screens.
                addressContainer.setOnClickListener(getClickListener(type));
            }
            if (actions != null) {
                actions.setMenuState(type);
            }
        }
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.animationNeeded = needToUseAnimation;
    }

    private boolean canAnimateTransition() {
        return animationNeeded;
    }

    public boolean isAnimating() {
        // False before initLayoutHelpers, and afterwards true only while the panel animator
        // reports a running animation.
        return crewGroupState != null && crewGroupState.getRunningAnimation() != null;
    }

    private boolean isAddressEditingActive() {
        return addressEditingRequested;
    }

    public void setNeedToLoadRouteTransport(boolean needToLoad) {
        needToLoadRouteTransport = needToLoad;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public void setIndeterminateCostState(boolean indeterminate) {
        crewTypesView.setIndeterminateCostState(indeterminate);
    }

    public void setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
    }

    public void setListener(MainMenuActions actions) {
        // The host may stay unset; the code checks for null before each use of actions.
        this.actions = actions;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragging) {
        // Turns the main container's interceptable flag, which init set on, on or off.
        mainViewContainer.setInterceptable(isDragging);
    }

    public void setScreenHeight(int screenHeight) {
        comboAddressesView.setScreenHeight(screenHeight);
    }

    public void setBonusCurrent(double bonusCurrent) {
        bonusView.setBonusCurrent(bonusCurrent);
    }

    public void setOpenedFromMainScreenButton(boolean opened) {
        openedFromMainScreenButton = opened;
    }

    @Override
    public void onChanged() {
        bottomMenuView.updateFooterFromState();
    }

    @Override
    public void onCommit() {
        // Opening from the main screen button returns straight to nothing-selected; any other
        // opening goes on to payment options.
        onRequest(openedFromMainScreenButton ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Keeps the current screen for restoring, stops a running drag animation and collapses the
     * panel to its bottom position.
     */
    public void collapse() {
        displayingTypeToRestore = displayingType;
        dragAnimator.cancelAnimations();
        dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).animateToState(this::collapseMenu);
    }

    /**
     * Ready once init has created the drag animator and the panel animator that refreshMenu
     * relies on.
     */
    private boolean isViewReady() {
        return dragAnimator != null && crewGroupState != null;
    }

    // Run by scheduleStateReset: closing the address editing is logged again from now on
    private void resetCrewTypesFlag() {
        addressesEditClosePending = true;
    }

    public void selectDepartureAddress() {
        // setDisplayingType also moves the saved address focus to departure (to arrival in the
        // method below).
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_ADDRESS);
        refreshMenu();
    }

    public void selectArrivalAddress() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        refreshMenu();
    }

    /**
     * The stop to edit is already set on the order; the arrival screen edits it with the combo
     * view in its stop mode.
     */
    public void selectStopAddress() {
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        selectArrivalAddress();
    }

    /**
     * The lists and pages of the panel report whether their content can still scroll; the panel
     * may be dragged only while neither edge can.
     */
    public void onScrollPositionChanged(boolean canScrollDown, boolean canScrollUp) {
        onScrollStateChanged(canScrollDown, canScrollUp);
    }

    @Override
    public void onLastAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshMenu();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (actions != null) {
            actions.clearCache();
        }
    }

    @Override
    public void clearSelection() {
        // Makes the next animateMainScreen return to the track list, and the combo view is told to
        // return there too.
        awaitingRouteLoad = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onFavoriteClicked() {
        FavoriteActivity.startForResult(getContext());
    }

    @Override
    public void onFocusRequested() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        refreshMenu();
    }

    @Override
    public void onTouchEnded() {
        pagerView.setScrollable(true);
    }

    @Override
    public void onFamilyEditRequested() {
        if (actions != null) {
            actions.reloadData();
            AnalyticsManager.getInstance().trackCustomEvent("on_family_open", new Bundle());
        }
    }

    @Override
    public boolean isAnimationEnabled() {
        // True only on the plain menu and the pre-screen; MainMenuStateHandler reads it as its
        // animation switch.
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onBonusDone() {
        bonusView.commitTypedValue();
        onBack(); // done leaves the bonus page for the payment page, as its back does (the footer sends the event)
    }

    @Override
    public void onCodeDone() {
        promoCodeView.close();
        onBack(); // done leaves the code page for the payment page, as its back does (the footer sends the event)
    }

    /**
     * An empty number clears the phone to dial; then the order goes on to its requirements.
     */
    @Override
    public void onPhoneDone() {
        String phoneNumber = phoneToDialView.getPhoneNumber();
        OrderProvider.getInstance().setPhoneToDial(phoneNumber == null || phoneNumber.isEmpty() ? null : phoneNumber);
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    // A new special transport time is asked for: the request form shows the current date and time
    @Override
    public void onSetNewTimeRequested() {
        if (requestFormView != null) {
            requestFormView.updateDateTime();
        }
    }

    @Override
    public void openAuctionControl() {
        if (OrderProvider.getInstance().getPreliminaryInfo() != null) {
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            setDisplayingType(OrderScreen.AUCTION);
            refreshMenu();
        }
    }

    @Override
    public void openCrewTypeSelection() {
        onRequest(OrderStep.SELECTING_CREW_TYPE);
    }

    @Override
    public void onPartnerDone() {
        webMenuView.openPartnerSite();
    }

    // The amount stays in the amount view (getInvoiceRequestValue); the menu returns to the payment options
    @Override
    public void onInvoiceAmountDone() {
        setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
        refreshMenu();
    }

    @Override
    public void openMyOrders() {
        if (actions != null) {
            actions.openMyOrders();
        }
    }

    @Override
    public void resumeOrder() {
        if (actions != null) {
            actions.resumeOrder();
        }
    }

    @Override
    public void onShow() {
        // Arms the one-shot entry work that the first of onHide, onRefresh and onReset consumes.
        // When the drag is at the bottom, main or no position, the combo view switches to
        // DEPARTURE.
        hasPendingEntryAnimation = true;
        setWhiteBackground();
        if (dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.BOTTOM_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.MAIN_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onRefresh() {
        // Entry work for the pre-screen: the drag goes to PRE_POSITION, the pre-screen view is
        // placed and faded in, the bottom menu and crew types leave their containers, and the
        // animator enters its PRE_SCREEN state.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.PRE_POSITION);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                addViewToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }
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

    @Override
    public void onStateChanged(boolean isSelected) {
        if (bottomMenuView != null) {
            bottomMenuView.setFooterButtonState(isSelected);
        }
    }

    // The entrance is asked for only while its screen is shown
    @Override
    public boolean shouldAskEntrance() {
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    @Override
    public void onEntranceFinished() {
        onCancel();
    }

    // Comes after the requirements: the payment options
    @Override
    public void onNextClicked() {
        onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onClientChanged() {
        bottomMenuView.refreshState();
        if (paymentMenuView != null) {
            paymentMenuView.refresh();
        }
    }

    // A list of codes that scrolls keeps the touches, as the other lists of the panel do
    @Override
    public void onCodesAvailabilityChanged(boolean canScroll) {
        setMainContainerDraggingState(canScroll);
    }

    @Override
    public void onCityInfoChanged(CityInfo cityInfo) {
    }

    @Override
    public void onLoadStart() {
    }

    /**
     * A template address picked on the pre-screen becomes the destination; the main screen is
     * rebuilt once the drag animator reaches MAIN_SCREEN, and the address container hides at once.
     */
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
        dragAnimator.updateState(BaseDragAnimator.State.MAIN_SCREEN)
                .animateToState(this::showMainScreen);
        addressContainer.setVisibility(View.GONE);
    }

    /**
     * Transitions of the special transport screens. Each show method sets the white background and
     * shows the draggable container; animated ones play a panel queue from crewGroupState and a
     * second queue through orderStateHelper, whose end listener places the target view and pins
     * the drag to the top; without animation the view goes in at once.
     */
    private class BottomPanelTransitions {
        private void hideAdditionalGroupOnly() {
            bottomMenuView.getAdditionalGroup().setEnabled(false);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void restoreMainMenu() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setFooterButtonState(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void clearBottomPanel() {
            bottomMenuView.refreshState();
        }

        private void clearBottomPanelOnly() {
            bottomMenuView.refreshState();
        }

        private void showStopsListAfterHide() {
            clearContainer(R.id.main_view_container);
            hideDraggableContainer();
        }

        private void hideMainContainer() {
            clearContainer(R.id.main_view_container);
        }

        private void collapseAdditionalGroup() {
            bottomMenuView.getAdditionalGroup().setEnabled(false);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void expandAdditionalGroup() {
            ViewAnimUtils.setHeightZero(bottomMenuView.getAdditionalGroup());
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        private void expandAdditionalGroupFull() {
            clearContainer(R.id.main_view_container);
            bottomMenuView.getAdditionalGroup().setEnabled(true);
            bottomMenuView.getAdditionalGroup().setAlpha(1f);
            bottomMenuView.setFooterButtonState(false);
        }

        private void restoreBottomPanelOnly() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setFooterButtonState(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showRequirementsListView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, requirementsListView)) {
                setViewInContainer(R.id.main_view_container, requirementsListView);
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                dragAnimator.setContainer(mainViewContainer);
            }
        }

        private void showWorkTypesView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, workTypesView)) {
                setViewInContainer(R.id.main_view_container, workTypesView);
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                dragAnimator.setContainer(mainViewContainer);
            }
        }

        /**
         * With animation the additional group expands along the queue and showRoutesPanel places
         * the transport list at the end; without it the list goes in at once.
         */
        private void showJaldaToOptionsView() {
            setWhiteBackground();
            showDraggableContainer();
            ScreenNavigator.refreshMenuLayout(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, transportListView)) {
                if (canAnimateTransition()) {
                    Queue bottomAnim = crewGroupState.getEmptyQueue();
                    Queue contAnim = crewGroupState.getQueueForState(
                            OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                            this::expandAdditionalGroup,
                            this::expandAdditionalGroupFull
                    );
                    orderStateHelper.play(contAnim, bottomAnim, bottomPanelTransitions.createBottomRoutesCallback());
                } else {
                    setViewInContainer(R.id.main_view_container, transportListView);
                }
            }
        }

        /**
         * Only an animated path exists: without animation, or with the view already placed,
         * nothing is placed here.
         */
        private void showJaldaToView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, requirementsCallbacks) && canAnimateTransition()) {
                setWhiteBackground();
                showDraggableContainer();
                ScreenNavigator.refreshMenuLayout(MainMenuView2.this);
                Queue bottomAnim = crewGroupState.getEmptyQueue();
                Queue contAnim = crewGroupState.getQueueForState(
                        OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                        this::clearBottomPanelOnly,
                        this::hideMainContainer,
                        this::collapseAdditionalGroup
                );
                orderStateHelper.play(contAnim, bottomAnim, bottomPanelTransitions.createBottomTransportCallback());
            }
        }

        /**
         * Animated only: the top container resets, the fade and entrance queues play, and
         * showMainView places the entrance at the end.
         */
        private void showEntranceView() {
            setWhiteBackground();
            showDraggableContainer();
            ScreenNavigator.refreshMenuLayout(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, entranceView) && canAnimateTransition()) {
                resetPreScreenAlpha();
                Queue bottomAnim = crewGroupState.createFadeAnimation(true, null);
                Queue contAnim = crewGroupState.getQueueForState(
                        OrderScreen.ADDING_ENTRANCE,
                        null,
                        this::restoreBottomPanelOnly
                );
                orderStateHelper.play(contAnim, bottomAnim, screenNavigator.createMainViewCallback());
            }
        }

        private void showCommentView() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, commentView)) {
                setViewInContainer(R.id.main_view_container, commentView);
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
                dragAnimator.setContainer(mainViewContainer);
            }
        }

        /**
         * bottomPanelLocked keeps a second animated start out until showSettingsPanel clears it.
         * From the plain menu or an address picker the top container is reset and faded; from
         * elsewhere an empty queue runs. Without animation, or while locked, the form goes in at
         * once and the next refresh is asked to animate.
         */
        private void showJaldaToOptions() {
            setWhiteBackground();
            showDraggableContainer();
            if (!isViewInContainer(R.id.main_view_container, requestFormView)) {
                if (!bottomPanelLocked && canAnimateTransition()) {
                    bottomPanelLocked = true;
                    Queue bottomAnim;
                    if (previousDisplayingType == OrderScreen.NOTHING_SELECTED ||
                            previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                            previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        resetPreScreenAlpha();
                        bottomAnim = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        bottomAnim = crewGroupState.getEmptyQueue();
                    }
                    Queue contAnim = crewGroupState.getQueueForState(
                            OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                            null,
                            this::restoreMainMenu
                    );
                    orderStateHelper.play(contAnim, bottomAnim, bottomPanelTransitions.createBottomSettingsCallback());
                } else {
                    setViewInContainer(R.id.main_view_container, requestFormView);
                    setNeedToUseAnimation(true);
                }
            }
        }

        /**
         * Animated: along the queue the bottom panel refreshes, the main container empties, the
         * draggable container hides and the additional group goes; showOrdersPanel places the menu
         * at the end.
         */
        private void showAddingJaldaTo() {
            setWhiteBackground();
            showDraggableContainer();
            ScreenNavigator.refreshMenuLayout(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, jaldaToMenuView)) {
                if (canAnimateTransition()) {
                    Queue bottomAnim = crewGroupState.getEmptyQueue();
                    Queue contAnim = crewGroupState.getQueueForState(
                            OrderScreen.ADDING_SPECIAL_TRANSPORT,
                            this::clearBottomPanel,
                            this::showStopsListAfterHide,
                            this::hideAdditionalGroupOnly
                    );
                    orderStateHelper.play(contAnim, bottomAnim, bottomPanelTransitions.createBottomOrdersCallback());
                } else {
                    setViewInContainer(R.id.main_view_container, jaldaToMenuView);
                }
            }
        }

        private void showOrdersPanel() {
            setViewInContainer(R.id.main_view_container, jaldaToMenuView);
            setTransparentBackground();
            List list = CrewTypesCache.getInstance().getCrewTypesList(false);
            // The indicator shows for more than one crew type: two types show it, one or none hide
            // it.
            setIndicatorVisibility(list != null && list.size() > 1 ? View.VISIBLE : View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showRoutesPanel() {
            setViewInContainer(R.id.main_view_container, transportListView);
            setWhiteBackground();
            setIndicatorVisibility(View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showSettingsPanel() {
            setViewInContainer(R.id.main_view_container, requestFormView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            bottomPanelLocked = false;
        }

        private void showTransportPanel() {
            setViewInContainer(R.id.main_view_container, requirementsCallbacks);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private PropertyAnimation.EndListener createBottomOrdersCallback() {
            return this::showOrdersPanel;
        }

        private PropertyAnimation.EndListener createBottomRoutesCallback() {
            return this::showRoutesPanel;
        }

        private PropertyAnimation.EndListener createBottomSettingsCallback() {
            return this::showSettingsPanel;
        }

        private PropertyAnimation.EndListener createBottomTransportCallback() {
            return this::showTransportPanel;
        }
    }

    /**
     * Helpers for the address, track list, entrance and route screens, plus the end callbacks and
     * one-step queues that other transitions finish with.
     */
    private class ScreenNavigator {

        private void showCrewGroupPanel() {
            topMenuView.setVisibility(View.VISIBLE);
            topMenuView.refresh();
        }

        /**
         * End action of the track list path of animateMainScreen: dragging off, track list and
         * footer placed, and the awaiting flag cleared.
         */
        private void showMainWithTrack() {
            setMainContainerDraggingState(false);
            setViewInContainer(R.id.main_view_container, trackListView);
            setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            awaitingRouteLoad = false;
        }

        private void hideCrewTypesWhenAllowed() {
            if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                clearContainer(R.id.crew_types_view_container);
                ViewAnimUtils.setHeightWrapContent(paymentMenuView);
            }
        }

        /**
         * The tab row hides; coming from the plain menu the address container is emptied too.
         */
        private void hideListWhenNothingSelected() {
            paymentMenuView.setVisibility(View.GONE);
            if (previousDisplayingType == OrderScreen.NOTHING_SELECTED && addressContainer.getChildAt(0) != null) {
                clearContainer(addressContainer.getId());
            }
        }

        private void hideStopsList() {
            paymentMenuView.setVisibility(View.GONE);
        }

        private void showMainMenuAfterDismiss() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
                if (crewGroupState.isAdditionalPanelShown()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            bottomMenuView.refreshFooterPrice();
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
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void hideCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void restoreBottomPanel2() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setFooterButtonState(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void hideBottomAndSecondary() {
            bottomMenuView.setVisibility(View.INVISIBLE);
            pagerView.setVisibility(View.INVISIBLE);
        }

        private void showIndicatorIfNeeded() {
            if (!isIndicatorHidden) setIndicatorVisibility(View.VISIBLE);
        }

        private void showCrewTypesFragment() {
            // With the bottom panel visible, after comment or phone the tab row gets its natural
            // height, and after crew type selection it goes into the crew types container with the
            // footer button off. Without that panel the crew types container empties.
            if (crewGroupState.isBottomPanelVisible()) {
                // Posting defers showing the crew group panel until after the current layout pass
                // of paymentMenuView.
                paymentMenuView.post(this::showCrewGroupPanel);
                if (previousDisplayingType == OrderScreen.ADDING_COMMENT || previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimUtils.setHeightWrapContent(paymentMenuView);
                } else if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    bottomMenuView.setFooterButtonState(false);
                    setViewInContainer(R.id.crew_types_view_container, paymentMenuView);
                }
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }

        private void resetBottomPanel() {
            bottomMenuView.refreshState();
            bottomMenuView.setFooterButtonState(true);
            bottomMenuView.refreshFooterPrice();
        }

        private void updateBottomPanel() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
            }
            bottomMenuView.refreshFooterPrice();
        }

        private void hideCrewTypesWithAnimation() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(paymentMenuView);
            setNeedToUseAnimation(true);
            bottomMenuView.setExpanded(false);
        }

        private static void refreshMenuLayout(MainMenuView2 menu) {
            menu.bottomMenuView.refreshFooterPrice();
        }

        private static void refreshMenuLayoutOnShow(MainMenuView2 menu) {
            menu.bottomMenuView.refreshFooterPrice();
        }

        private static void refreshMenuLayoutFromCrews(MainMenuView2 menu) {
            menu.bottomMenuView.refreshFooterPrice();
        }

        private static void refreshMenuLayoutOnResume(MainMenuView2 menu) {
            menu.bottomMenuView.refreshFooterPrice();
        }

        private static void refreshMenuLayoutOnHide(MainMenuView2 menu) {
            menu.bottomMenuView.refreshFooterPrice();
        }

        private void dismissCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void resetCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void showBottomPanelAndLayout() {
            bottomMenuView.refreshState();
            bottomMenuView.setFooterButtonState(true);
            bottomMenuView.refreshFooterPrice();
        }

        private void hideBottomIfNotCrewing() {
            if (!crewGroupState.isBottomPanelVisible()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void showBottomPanel2() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setFooterButtonState(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void prepareCrewTypesAlpha() {
            crewTypesView.setAlpha(0f);
            if (crewGroupState.isCrewTypesAvailable()) {
                if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                    setViewInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            bottomMenuView.setAlpha(0f);

            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        /**
         * Opens the track list for editing all addresses. Animated: the queue refreshes and
         * restores the bottom panel, the fade starts only from the plain menu, and showTrackList
         * ends it. Without animation the first child and footer turn transparent and the drag
         * animator plays without buttons, ending in showMainWithTrack.
         */
        private void openEditingView() {
            setWhiteBackground();
            showDraggableContainer();
            ScreenNavigator.refreshMenuLayout(MainMenuView2.this);
            if (!isViewInContainer(R.id.main_view_container, trackListView)) {
                if (canAnimateTransition()) {
                    ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                    Queue contAnim = crewGroupState.getQueueForState(
                            OrderScreen.EDITING_ALL_ADDRESS,
                            ScreenNavigator.this::updateBottomPanel,
                            ScreenNavigator.this::restoreBottomPanel2,
                            ScreenNavigator.this::showBottomPanel2
                    );
                    Queue bottomAnim;
                    // Only the start screen rebuilds the bottom queue here, unlike
                    // showJaldaToOptions, which also rebuilds it after the address
                    // pickers.
                    if (previousDisplayingType == OrderScreen.NOTHING_SELECTED) {
                        resetPreScreenAlpha();
                        bottomAnim = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        bottomAnim = crewGroupState.getEmptyQueue();
                    }
                    orderStateHelper.play(contAnim, bottomAnim, screenNavigator.createTrackListCallback());
                } else {
                    if (additionalViewContainer.getVisibility() != View.VISIBLE) {
                        additionalViewContainer.setVisibility(View.VISIBLE);
                    }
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

        private void showMainScreen() {
            // Rebuilds the plain menu after a route or stops screen: the map layer follows whether
            // a route is active (stops, buses and addresses, else the crews of the main screen),
            // the route is unselected only when none is active, and stops refresh when
            // drawerEnabled allows. drawerEnabled is set back to true at the end.
            boolean stopsMode = RouteManager.getInstance().isRouteActive();
            clearContainer(R.id.main_view_container);
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE) {
                showDraggableContainer();
            }
            resetMainLayout();
            if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                setViewInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
            topViewContainer.setVisibility(View.GONE);
            if (actions != null) {
                actions.onMainMenuShown();
            }
            OrderProvider.getInstance().resetCrewDialog();
            if (!stopsMode) {
                RouteManager.getInstance().setSelectedRoute(null);
            }
            if (actions != null) {
                actions.onMainMenuShown();
                actions.showPaymentOptions(stopsMode ? MapLayer.STOPS_BUSES_ADDRESSES : MapLayer.MAIN_SCREEN_CREWS);
            }
            if (crewTypesView.getVisibility() != View.VISIBLE) {
                crewTypesView.setVisibility(View.VISIBLE);
            }
            showDraggableContainer();
            if (drawerEnabled && RouteManager.getInstance().isRouteActive() && actions != null) {
                actions.refreshStops();
            }
            drawerEnabled = true;
        }

        private boolean isOrderOptionsSelection() {
            // True with card payment and additional options right after one of the three pager
            // screens.
            return OrderProvider.getInstance().isPaymentOnCard() && OrderProvider.getInstance().isAdditionalOptionsEnabled()
                    && (previousDisplayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || previousDisplayingType == OrderScreen.SELECTING_PRE_ORDER_TIME);
        }

        private void restoreBottomAndPager() {
            clearContainer(R.id.bottom_view_container);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(paymentMenuView);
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
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(View.GONE);
            }
            bottomMenuView.refreshFooterPrice();
        }

        /**
         * Back to the plain layout: crew types leave, address and additional containers wrap, the
         * footer and its separator show, dragging turns off, the detail pager refreshes when super
         * groups exist, the draggable container hides after the stops list, and the main container
         * gets its corner radius back.
         */
        private void resetMainLayout() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(addressContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);
            if (CrewTypesCache.getInstance().hasSuperGroups() && crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.refreshAll();
                crewGroupDetailInfoPagerView.refresh();
            }
            if (previousDisplayingType == OrderScreen.SHOW_STOPS_LIST) {
                hideDraggableContainer();
            }
            int radius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.setCornerRadius(mainViewContainer, radius);
        }

        /**
         * End of the entrance transition: the entrance view goes in at the top, dragging turns
         * off, and a pending address change makes the entrance take focus.
         */
        private void showMainView() {
            setViewInContainer(R.id.main_view_container, entranceView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            if (isAddressChangePending) {
                entranceView.focusEntranceDeferred();
            }
            bottomMenuView.refreshState();
            isAddressChangePending = false;
        }

        /**
         * End of the editing transition: the track list goes in with fresh addresses, the
         * indicator hides, dragging turns off and the awaiting flag clears.
         */
        private void showTrackList() {
            setViewInContainer(R.id.main_view_container, trackListView);
            trackListView.updateAddresses();
            setIndicatorVisibility(View.GONE);
            AnalyticsManager.getInstance().trackPromoClosed();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            awaitingRouteLoad = false;
        }

        private void showAddressView() {
            setViewInContainer(R.id.main_view_container, additionalRequirementView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showCrewSelect() {
            setViewInContainer(R.id.main_view_container, selectCrewListView);
            Bundle bundle = new Bundle();
            AnalyticsManager.getInstance().trackCustomEvent("on_main_select_crew_screen_open", bundle);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        /**
         * End of the compact pager transition: the page is selected, crew types leave, and the
         * matching tab opens (requirements or pre-order) or the payment open is logged.
         */
        private void showCrewPage(int pageIndex, OrderScreen screen) {
            setViewInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            if (screen == OrderScreen.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (screen == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }

        private void showInvoiceAmount() {
            setViewInContainer(R.id.main_view_container, invoiceTabsAmountView);
            setTabsAndButtonDisplayingType(OrderScreen.INVOICE_AMOUNT);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void showAuctionScreen() {
            setViewInContainer(R.id.main_view_container, auctionAmountView);
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void showComboAddresses() {
            setViewInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setAlpha(1f); // the way back to the menu faded it out when it last closed
            comboAddressesView.refresh(); // the menu's refresh ran before the animation put it in place
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showRouteTransport() {
            setViewInContainer(R.id.main_view_container, webMenuView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            setNeedToLoadRouteTransport(false);
        }

        private void showCrewGroupInfo() {
            // End of the route transition: the main container is emptied and the routes view
            // placed over a transparent background; the drag goes to the main position unless it
            // rests at the bottom.
            resetMainContainer(MainMenuView2.this);
            setViewInContainer(R.id.main_view_container, busView);
            busView.setAlpha(1f); // the way to a stop's detail faded it out
            setTransparentBackground();
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showStopsList() {
            setViewInContainer(R.id.main_view_container, routeTransportView);
            routeTransportView.refresh();
            setTabsAndButtonDisplayingType(OrderScreen.SHOW_STOPS_LIST);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void hideHostCrewTypes() {
            if (actions != null) {
                actions.setCrewsEnabled(false);
            }
        }

        /**
         * End of the bus transition: placeholders hide, the container empties, the host resets and
         * re-enables crews, and outside the buses the additional container and footer wrap again.
         */
        private void showCrewGroups() {
            onCrewTypesHidden();
            resetMainContainer(MainMenuView2.this);
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
            if (actions != null) {
                actions.resetCrewTypes();
                actions.setCrewsEnabled(true);
                actions.refreshCrewGroups();
            }
            draggingUp = false;
            buttonsFixed = false;
            if (!CrewTypesCache.getInstance().isBusesSelected()) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            }
        }

        /**
         * End of the crew selection transition: the view chosen by getCrewGroupDetailView goes in,
         * with the default background for the select view and a transparent one for the info
         * pager.
         */
        private void showCrewGroupDetail() {
            resetMainContainer(MainMenuView2.this);
            View view = getCrewGroupDetailView();
            setViewInContainer(R.id.main_view_container, view);
            if (view instanceof CrewTypeSelectView) {
                setDefaultBackground();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackground();
            }
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
        }

        /**
         * Each queue below wraps one end callback in a single step with nothing to animate (see
         * panelQueueOf); the state handler plays it third.
         */
        private Queue getCrewSelectionQueue() {
            return panelQueueOf(createCrewGroupsCallback());
        }

        private Queue getPartnerQueue() {
            return panelQueueOf(createRouteTransportCallback());
        }

        private Queue getInvoiceAmountQueue() {
            return panelQueueOf(createInvoiceAmountCallback());
        }

        private Queue getBusQueue(View captionView) {
            return panelQueueOf(createViewCallback(captionView));
        }

        private Queue getCrewGroupQueue() {
            return panelQueueOf(createAddressCallback());
        }

        private Queue getCrewListQueue() {
            return panelQueueOf(createCrewSelectCallback());
        }

        private Queue getRouteQueue() {
            return panelQueueOf(createStopsListCallback());
        }

        private Queue getStopsQueue() {
            return panelQueueOf(createCrewGroupInfoCallback());
        }

        private PropertyAnimation.EndListener createMainViewCallback() {
            return this::showMainView;
        }

        private PropertyAnimation.EndListener createTrackListCallback() {
            return this::showTrackList;
        }

        private PropertyAnimation.EndListener createViewCallback(View view) {
            return () -> showView(view);
        }

        private void showView(View view) {
            setViewInContainer(R.id.main_view_container, view);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private PropertyAnimation.EndListener createAddressCallback() {
            return this::showAddressView;
        }

        private PropertyAnimation.EndListener createComboAddressesCallback() {
            return this::showComboAddresses;
        }

        private PropertyAnimation.EndListener createCrewSelectCallback() {
            return this::showCrewSelect;
        }

        private PropertyAnimation.EndListener createCrewGroupDetailCallback() {
            return this::showCrewGroupDetail;
        }

        private PropertyAnimation.EndListener createCrewGroupsCallback() {
            return this::showCrewGroups;
        }

        private PropertyAnimation.EndListener createCrewPageCallback(OrderScreen screen, int pageIndex) {
            return () -> showCrewPage(pageIndex, screen);
        }

        private PropertyAnimation.EndListener createAuctionCallback() {
            return this::showAuctionScreen;
        }

        private PropertyAnimation.EndListener createHideCrewTypesCallback() {
            return this::hideHostCrewTypes;
        }

        private PropertyAnimation.EndListener createInvoiceAmountCallback() {
            return this::showInvoiceAmount;
        }

        private PropertyAnimation.EndListener createRouteTransportCallback() {
            return this::showRouteTransport;
        }

        private PropertyAnimation.EndListener createStopsListCallback() {
            return this::showStopsList;
        }

        private PropertyAnimation.EndListener createCrewGroupInfoCallback() {
            return this::showCrewGroupInfo;
        }
    }
    private boolean isCrewDetailShown;

    @Override
    public void onReset() {
        // One-shot entry work armed by onShow. Typed address and entrance input are committed with
        // their finish events off, track info is cleared when the destination is missing, and the
        // containers get their natural heights back and show again.
        if (hasPendingEntryAnimation) {
            hasPendingEntryAnimation = false;
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            boolean isPaymentByCard = OrderProvider.getInstance().isPaymentOnCard();
            boolean isPreOrder = OrderProvider.getInstance().isRemoteOrderEnabled();
            boolean isBusCrewSelected = CrewTypesCache.getInstance().isBusesSelected();
            if (comboAddressesView != null) {
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.commitInputAddress();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }
            if (entranceView != null) {
                entranceView.setCanSendFinishViewEvent(false);
                entranceView.onBackPressed();
                entranceView.setCanSendFinishViewEvent(true);
            }
            if (OrderProvider.getInstance().isDestinationMissing()) {
                OrderProvider.getInstance().clearTrackInfo();
            }
            if (isPaymentByCard) {
                bottomMenuView.setFooterSeparatorVisible(false);
            }
            ViewAnimUtils.setHeightWrapContent(mainViewContainer);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomViewContainer); // the suggestions collapsed it to 0
            showContainer(R.id.crew_types_view_container); // the pull up into the search (onHide) hid both
            showContainer(R.id.bottom_view_container);
            crewTypesView.adjustHeight();
            crewTypesView.postDelayed(() -> {
                refreshCrewTypes();
            }, 250);

            addressContainer.removeAllViews();
            addressContainer.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            // With buses selected the bus layout is built and the method stops here, the main
            // container held at the corner radius height.
            if (isBusCrewSelected) {
                showMainMenu();
                hideAnchorIfDraggableVisible();
                int originalRadius = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                ViewAnimUtils.setHeight(mainViewContainer, originalRadius);
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                return;
            }

            // Otherwise the screen resets to the pre-screen or the plain menu, by whether a route
            // can be used.
            resetDisplayingType();
            setWhiteBackground();

            if (additionalViewContainer.getVisibility() != View.VISIBLE) {
                additionalViewContainer.setVisibility(View.VISIBLE);
            }

            topMenuView.animate().alpha(1.0f).setDuration(150).start();
            bottomMenuView.animate().alpha(1.0f).setDuration(150).start();
            addressContainer.animate().alpha(0.0f).setDuration(150).start();

            if (crewGroupState.isCrewTypesAvailable()) {
                crewTypesView.animate().alpha(1.0f).setDuration(150).start();
                int maxHeight = Math.max(ViewAnimUtils.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
                ViewAnimUtils.setHeight(crewTypesView, maxHeight);
            }

            // With card payment after an ended active order, the footer's additional group fades
            // in at its measured height, made visible only after the listed screens.
            if (isPaymentByCard && OrderProvider.getInstance().isActiveOrderEnded()) {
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
                bottomMenuView.getBottomSeparator().setTag(null);
                bottomMenuView.setFooterSeparatorVisible(false);
            }
            // With remote ordering the bottom separator returns after the pager, crew type, route,
            // bonus and invoice screens, at the screen corner radius height.
            if (isPreOrder) {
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
            if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!crewGroupState.isCrewTypesAvailable() && isPreOrder) {
                crewTypesViewContainer.removeAllViews();
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                addViewToContainer(R.id.bottom_view_container, bottomMenuView);
            }
            mainViewContainer.setVisibility(View.VISIBLE);
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);
            // The drag returns to the main position, the top menu goes into the main container,
            // dragging turns on and the panel animator follows the reset screen; heights are
            // re-measured last.
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            bottomMenuView.resetAnimation();
            bottomMenuView.refresh();
            if (dragAnimator.getPositionState() == BaseDragAnimator.ViewPosition.MAIN_POSITION) {
                replaceMainView(topMenuView);
            }
            setMainContainerDraggingState(true);
            crewGroupState.setState(displayingType);
            if (actions != null) {
                actions.hideCrewGroups();
                actions.collapseDrawer();
            }
            draggingUp = false;
            buttonsFixed = false;
            resetPositions();
        }
        isAutoLayoutEnabled = false;
    }

    public void refreshMainMenu() {
        // Runs only when VtmSelector has a selected entry in its group. Pager, crew types and
        // detail pager refresh, stored height tags are cleared so the views are measured again,
        // the auction amount resets, the screen resets, the strip and footer fade in, the next
        // refresh runs without animation, and heights are re-measured before refreshMenu.
        if (VtmSelector.getInstance().getSelectedVtmInGroup() != null) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
            updateOrderModeByTariff();
            if (pagerView != null) {
                pagerView.markNeedsAdapterRebuild();
                pagerView.refresh();
            }
            if (crewTypesView != null) {
                crewTypesView.onRefresh();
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
            if (auctionAmountView != null) {
                auctionAmountView.clearAmount();
            }
            // With no crew types for the current order mode and no current ones at all, the
            // container is emptied. With crew types present but an empty container, a new
            // CrewTypesMenuView is built, given this view as its actions, refreshed and added.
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
            setDisplayingType(OrderProvider.getInstance().canUseRoute() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
            showCrewTypesAnimated();
            showBottomViewAnimated();
            setNeedToUseAnimation(false);
            resetPositions();

            measureViewsOnLayout();
            refreshMenu();
        }
    }

    public void onSpecialOrderRequested() {
        if (actions != null) {
            actions.handleBack();
        }
    }

    public void onTopViewTapped(View view) {
        crewGroupState.setSelectedView(view);
    }

    public void showCrewSelection() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        refreshMenu();
    }

    public boolean isEntranceRequired() {
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    /**
     * Negative button of the phone error dialog: phone and passenger name are cleared and the
     * order moves on to its requirements.
     */
    public void onPhoneCleared() {
        OrderProvider.getInstance().setPhoneToDial(null);
        OrderProvider.getInstance().setPassengerName(null);
        onRequest(OrderStep.SELECTING_REQUIREMENTS);
    }

    public void onAuctionControlRequested() {
        if (OrderProvider.getInstance().getPreliminaryInfo() != null) {
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            setDisplayingType(OrderScreen.AUCTION);
            refreshMenu();
        }
    }

    /**
     * Positive button of the same dialog: the comment view refreshes and the screen is not
     * changed.
     */
    public void onPhoneErrorOk() {
        commentView.refresh();
    }

    public void showInvoiceAmount() {
        // Needs a host that can go back.
        if (actions != null && actions.canGoBack()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            refreshMenu();
        }
    }

    public void expand() {
        // Running drag animations are cancelled first; onExpanded restores the screen kept by
        // collapse.
        dragAnimator.cancelAnimations();
        dragAnimator.updateState(BaseDragAnimator.State.EXPANDED)
                .animateToState(this::onExpanded);
    }

    public void onDoneAction() {
        // TextUtils.isEmpty treats null and empty alike, clearing the phone. A number AuthManager
        // does not allow shows an error dialog (only from an AppCompatActivity context) and
        // returns without moving on; an allowed one is stored. The other two paths go on to the
        // requirements.
        String phoneNumber = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderProvider.getInstance().setPhoneToDial(null);
        } else {
            if (!AuthManager.getInstance().isAllowed(phoneNumber)) {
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

    public void onOrderSettingsChanged() {
        // The pager rebuilds and shows the payment page; with remote ordering the tab row moves in
        // or out of the crew types container.
        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
            pagerView.refresh();
            pagerView.setSelectedPage(pagerView.getPagerAdapter().position);
        }
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            toggleCrewTypesView();
            if (paymentMenuView != null) {
                paymentMenuView.refresh();
            }
        }
        if (actions != null) {
            actions.updateTabs();
        }
    }

    public void onCrewTypeRequested() {
        // The local variable shadows the field. The screen follows the crew type (bus or not),
        // then onCancel sets it again through updateCrewTypeState and refreshes.
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType != null) {
            OrderScreen displayingType;
            if (selectedCrewType.isBusType()) {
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

        if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.isAttachedToWindow()) {
            crewGroupDetailInfoPagerView.applySelectedCrewType();
        }

        if (busView != null && busView.isAttachedToWindow() && RouteManager.getInstance().isRouteActive()) {
            busView.commitCurrentRoute();
        }

        if (topMenuView != null) {
            topMenuView.expandHeightAnimated();
        }
        if (actions != null) {
            actions.resetCrewTypes();
        }
        onCancel();

        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            requestFormView.updateDateTime();
        }
        initOrderParamsView();
        setNeedToUseAnimation(true);

        // Outside the special transport state, the main container and its first child are shown.
        // In that state they are set INVISIBLE rather than GONE, so they keep their layout space.
        // The bus state has emptied the container.
        View firstChild = mainViewContainer.getChildAt(0);
        if (firstChild != null) firstChild.setVisibility(isNotJaldaToState() ? View.VISIBLE : View.INVISIBLE);
        mainViewContainer.setVisibility(isNotJaldaToState() ? View.VISIBLE : View.INVISIBLE);
    }

    public void resetPagerPosition() {
        if (pagerView != null) {
            pagerView.setSelectedPage(0);
        }
    }

    public void resetRequestAmount() {
        if (invoiceTabsAmountView != null) {
            invoiceTabsAmountView.clearAmount();
        }
    }

    public void closeCommentView() {
        commentView.handleBackPress();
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

    public void resetToNothingSelected() {
        onRequest(OrderStep.NOTHING_SELECTED);
    }

    public void onSubViewBackPressed() {
        updateCrewTypeState();
        setNeedToUseAnimation(true);
        refreshMenu();
        if (actions != null) {
            actions.hideCrewGroups();
        }
    }

    public void onInvoiceRequested() {
        // The host receives the invoice amount through setRouteDistance.
        if (actions != null && invoiceTabsAmountView != null) {
            actions.setRouteDistance(invoiceTabsAmountView.getValue());
        }
    }

    private boolean shouldAnimate() {
        // Needs the animation flag, animationEnabled, and no markSelectionDone.
        return animationNeeded && animationEnabled && !blocked;
    }

    private void hideDraggableIfVisible() {
        // Looks up the same draggable container by id on each call and hides it only if shown.
        View draggable = findViewById(R.id.draggable_container);
        if (draggable != null && draggable.getVisibility() == View.VISIBLE) {
            draggable.setVisibility(View.GONE);
        }
    }

    /** The drag handle shows only over a shown draggable panel. */
    private void setAnchorVisibleIfDraggable(boolean visible) {
        View draggable = findViewById(R.id.draggable_container);
        View anchor = findViewById(R.id.draggable_container_anchor);
        if (anchor != null && draggable != null && draggable.getVisibility() == View.VISIBLE) {
            anchor.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showAnchorIfDraggableVisible() {
        setAnchorVisibleIfDraggable(true);
    }

    private void hideAnchorIfDraggableVisible() {
        setAnchorVisibleIfDraggable(false);
    }

    /** The host shows the given view as its bottom panel. */
    private void setCurrentView(MainMenuView view) {
        if (actions != null) {
            actions.attachBottomPanel(view);
        }
    }

    private void resetMainContainer(MainMenuView2 menu) {
        // The callers pass this view as the menu.
        menu.mainViewContainer.removeAllViews();
        ViewAnimUtils.setHeightWrapContent(menu.mainViewContainer);
    }

    /** Stops what still animates in the main container before it fades. */
    private void prepareMainContainerFade() {
        ViewAnimUtils.stopAnimation(mainViewContainer);
        mainViewContainer.setAlpha(1f);
    }

    /** An open panel is one the main container shows in place of the addresses. */
    private boolean hasOpenPanel() {
        return mainViewContainer.getChildCount() > 0 && mainViewContainer.getChildAt(0) != topMenuView;
    }

    /** Pages, auction and entrance keep no additional views of the crew screens. */
    private void resetAdditionalViews() {
        clearContainer(R.id.crew_types_view_container);
        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
    }

    private void resetBottomPanel() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
            bottomMenuView.setButtonsEnabled(true);
        }
        setupAuctionControls();
    }

    private void updateBottomPanel() {
        if (OrderProvider.getInstance().isPaymentOnCard() && bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
        setupAuctionControls();
    }

    private void resetCrewTypesPanel() {
        if (crewTypesView != null) {
            crewTypesView.clearAdapter();
        }
        ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
    }

    private void setupAuctionControls() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshAuctionControl();
        }
    }

    /** Requirements open on their page when the crew type has any, else the pre-order time does. */
    private void openRequirementsOrPreOrder() {
        if (paymentMenuView == null) {
            return;
        }
        if (RequirementsRepository.getInstance().hasRequirementsForCurrentCrew()) {
            paymentMenuView.setSelectedTab(0);
        } else if (OrderProvider.getInstance().isPreOrderEnabled()) {
            paymentMenuView.setSelectedTab(2);
        }
    }

    /** The tariff's crew type picks the screen the menu shows for it. */
    private void updateOrderModeByTariff() {
        updateCrewTypeState();
        if (bottomMenuView != null) {
            bottomMenuView.refreshState();
        }
    }

    private void resetDisplayingType() {
        // The pre-screen when routes can be used, else the plain menu.
        setDisplayingType(OrderProvider.getInstance().canUseRoute() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
    }

    private void showCrewTypesAnimated() {
        // Only with available crew types; the strip starts transparent and fades in over 150 ms.
        if (crewTypesView != null && crewGroupState != null && crewGroupState.isCrewTypesAvailable()) {
            crewTypesView.setAlpha(0f);
            crewTypesView.setVisibility(View.VISIBLE);
            crewTypesView.animate().alpha(1f).setDuration(150).start();
        }
    }

    private void showBottomViewAnimated() {
        if (bottomMenuView != null) {
            bottomMenuView.setAlpha(0f);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.animate().alpha(1f).setDuration(150).start();
        }
    }

    /** The crew types show on the main screen once the drag animator has reached it. */
    private void showCrewTypesMainScreen() {
        if (crewGroupState.isCrewTypesAvailable()) {
            setViewInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        refreshMenu();
    }

    private void onCollapsed() {
        if (actions != null) {
            actions.collapseDrawer();
        }
    }

    /** The screen kept by collapse() comes back once the panel is expanded. */
    private void onExpanded() {
        if (displayingTypeToRestore != null) {
            setDisplayingType(displayingTypeToRestore);
            displayingTypeToRestore = null;
            refreshMenu();
        }
        if (actions != null) {
            actions.expandDrawer();
        }
    }

    /** The order params (pager) view is built again for the new crew type. */
    private void initOrderParamsView() {
        if (pagerView != null) {
            pagerView.markNeedsAdapterRebuild();
            pagerView.refresh();
        }
    }

    private boolean isSuggestedArrivalEnabled() {
        return OrderProvider.getInstance().isDestinationEnabled();
    }

    /** A tab opens its page; a second tap on the open one goes back to the plain menu. */
    private void toggleOrderParamsScreen(OrderScreen screen) {
        setDisplayingType(displayingType != screen ? screen : OrderScreen.NOTHING_SELECTED);
        refreshMenu();
    }

    /** Done on the phone, the invoice amount or an additional requirement. */
    @Override
    public void onDone() {
        if (displayingType == OrderScreen.ADDING_PHONE) {
            onDoneAction();
        } else if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            onInvoiceRequested();
        } else {
            onSubViewBackPressed();
        }
    }

    @Override
    public void onAddStop() {
        onAddressEdit();
    }

    private int crewPanelHeight = -1;
    private View extraView;

    /**
     * Переходы между экранами меню
     */
    private class ScreenTransitions {

        /**
         * Puts the combo view in with input off and the drag at the bottom, then the host shows
         * crew group details and hides the warning.
         */
        private void showComboAddresses() {
            setViewInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.BOTTOM_POSITION);
            resetPreScreenAlpha();
            if (actions != null) {
                actions.showCrewGroupDetails();
                actions.hideWarning();
            }
        }

        private void showCrewSelection() {
            // If the detail view is not placed yet: animated, the main container fade is prepared
            // and the state queue runs restoreBottomView and showBottomMenuPanel, the fade queue
            // ensures the indicator, and crewSelectionEnd places the view; otherwise it goes in at
            // once, with the indicator hidden for remote ordering without normal or super group
            // types. Already placed: the indicator shows when such types exist and dragging turns
            // off.
            hideDraggableIfVisible();
            OrderProvider order = OrderProvider.getInstance();
            CrewTypesCache cache = CrewTypesCache.getInstance();
            if (!isViewInContainer(R.id.main_view_container, getCrewGroupDetailView())) {
                if (shouldAnimate()) {
                    prepareMainContainerFade();
                    Queue queue = crewGroupState.getQueueForState(OrderScreen.SELECTING_CREW_TYPE,
                            this::restoreBottomView,
                            this::showBottomMenuPanel);
                    Queue queue1 = crewGroupState.createFadeAnimation(true, this::ensureIndicatorVisible);
                    orderStateHelper.play(queue, queue1, transitionEndListeners.crewSelectionEnd());
                } else {
                    setViewInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    if (order.isRemoteOrderEnabled() && !cache.hasNormalOrSuperGroupTypes()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else if (cache.hasNormalOrSuperGroupTypes()) {
                setIndicatorVisibility(View.VISIBLE);
                onScrollStateChanged(false, false);
            }
        }

        private void hideCrewAndBottomViews() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void showDefaultMenu() {
            // If the top menu is not placed: animated, at most one of three queue sets plays
            // (special transport active, remote ordering without card payment, or card payment),
            // ending in showMainScreen; without animation the views go in at once with their
            // height tags written by hand. Already placed: only the footer's separator or
            // additional group is adjusted. Then the crew type switch and scroll flags follow
            // whether special transport is active.
            setWhiteBackground();
            setCurrentView(bottomMenuView);
            setMainContainerDraggingState(true);
            crewTypesView.setNeedToFilterBuses(false);
            bottomMenuView.setDisplayingType(OrderStep.NOTHING_SELECTED);
            isTrackListShown = false;
            if (!isViewInContainer(R.id.main_view_container, topMenuView)) {
                if (shouldAnimate()) {
                    if (JaldaToService.getInstance().isActive()) {
                        crewTypesView.clearAdapter();
                        crewTypesView.setVisibility(View.GONE);
                        if (crewGroupState.isBottomPanelVisible()) {
                            setViewInContainer(R.id.crew_types_view_container, crewTypesView);
                        }
                        Queue queue = crewGroupState.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                this::clearMainContainer,
                                this::restoreMainMenu);
                        Queue queue1 = crewGroupState.createFadeAnimation(false, this::hidePartnerContainer);
                        orderStateHelper.play(queue, queue1, transitionEndListeners.defaultMenuEnd());
                    } else if (!OrderProvider.getInstance().isPaymentOnCard()) {
                        // Without card payment only remote ordering animates; otherwise nothing is
                        // played here.
                        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                            if (displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || displayingType == OrderScreen.FRAME_PARTNER || displayingType == OrderScreen.BECOME_DRIVER
                                    || displayingType == OrderScreen.OFFER
                                    || displayingType == OrderScreen.PARTNER && !crewGroupState.isPartnerCrewEnabled()) {
                                bottomMenuView.setVisibility(View.GONE);
                                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                            }
                            if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                ViewAnimUtils.animateAlpha(bottomMenuView.getBottomSeparator(), 1f);
                                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                            }
                            Queue queue2 = crewGroupState.createFadeAnimation(false, this::onCompactMenuFaded);
                            Queue queue3 = crewGroupState.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                    this::prepareCompactMenu,
                                    this::finishCompactMenu,
                                    this::completeCompactMenu);
                            orderStateHelper.play(queue3, queue2, alternateEndListeners.defaultMenuEnd());
                        }
                    } else {
                        ViewAnimUtils.stopAnimation(bottomMenuView);
                        if (displayingType != OrderScreen.ADDING_ENTRANCE && crewGroupState.isAdditionalPanelShown()) {
                            bottomMenuView.setFooterSeparatorVisible(false);
                        }
                        if (displayingType != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && displayingType != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                && displayingType != OrderScreen.BECOME_DRIVER && displayingType != OrderScreen.OFFER) {
                            if (displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            bottomMenuView.setVisibility(View.GONE);
                            setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                        }
                        if (displayingType != OrderScreen.BUS_SELECTED) {
                            crewTypesView.clearAdapter();
                            crewTypesView.setVisibility(View.GONE);
                            if (crewGroupState.isBottomPanelVisible()) {
                                if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                                    setViewInContainer(R.id.crew_types_view_container, crewTypesView);
                                }
                            }
                        }
                        if (displayingType == OrderScreen.EDITING_ALL_ADDRESS) {
                            crewGroupState.setState(OrderScreen.EDITING_ALL_ADDRESS);
                        }
                        Queue queue = crewGroupState.getQueueForState(OrderScreen.NOTHING_SELECTED,
                                this::prepareDefaultMenu,
                                this::finishDefaultMenu);
                        Queue queue1 = crewGroupState.createFadeAnimation(false, this::onDefaultMenuFaded);
                        orderStateHelper.play(queue, queue1, transitionEndListeners.defaultMenuEnd());
                    }
                } else {
                    bottomMenuView.setVisibility(View.VISIBLE);
                    if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                        bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                        bottomMenuView.getBottomSeparator().setAlpha(1f);
                    }
                    crewTypesView.clearAdapter();
                    setViewInContainer(R.id.main_view_container, topMenuView);
                    setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                    if (OrderProvider.getInstance().isPaymentOnCard() && crewGroupState.isAdditionalPanelShown()) {
                        bottomMenuView.setFooterSeparatorVisible(false);
                    }
                    // Without animation the views get their heights as tags by hand here (the drag
                    // animator reads them), and the animator state is forced to NOTHING_SELECTED so
                    // later queues start from the screen that is actually displayed.
                    bottomMenuView.measure( // at the window's width, as it lays out there
                            View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
                    bottomMenuView.setTag(bottomMenuView.getMeasuredHeight());
                    crewTypesView.setTag(ViewAnimUtils.measureHeight(crewTypesView));
                    crewGroupState.setState(OrderScreen.NOTHING_SELECTED);
                }
                comboAddressesView.setReturnToTrack(false);
            } else {
                bottomMenuView.setVisibility(View.VISIBLE);
                if (JaldaToService.getInstance().isActive()) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                    bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int cornerRadius = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setCornerRadius(bottomMenuView.getBottomSeparator(), cornerRadius);
                    bottomMenuView.requestLayout();
                } else if (OrderProvider.getInstance().isPaymentOnCard() && crewGroupState.isAdditionalPanelShown()
                        && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                    bottomMenuView.requestLayout();
                    if (bottomMenuView.getAdditionalGroup().getAlpha() != 1.0f) {
                        bottomMenuView.getAdditionalGroup().setAlpha(1f);
                    }
                }
            }
            if (JaldaToService.getInstance().isActive()) {
                if (actions != null) {
                    actions.setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection.SPECIAL);
                }
                if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomMenuView.setFooterSeparatorVisible(true);
                }
                if (bottomMenuView.getBottomSeparator().getAlpha() != 1f) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                }
                canScrollUp = false;
                canScrollDown = false;
            } else {
                if (actions != null) {
                    actions.setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection.AUTO);
                }
                if (crewGroupState.isAdditionalPanelShown() && OrderProvider.getInstance().isPaymentOnCard()
                        && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                }
            }
            if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        private void showActivityContainer() {
            allMenuContainer.setVisibility(View.VISIBLE);
            allMenuContainer.setAlpha(1f);
        }

        private void showPagerScreen(OrderScreen screen, int page) {
            // From the plain menu the main container fade is prepared and the panel animator set
            // back to NOTHING_SELECTED, else the current queue continues. Card payment uses the
            // full pager end, remote ordering the compact one; with neither nothing plays.
            // Dragging turns off when the crew type has no requirements. If the pager is already
            // on top only the page changes.
            setWhiteBackground();
            if (displayingType != OrderScreen.SELECTING_CREW_TYPE) {
                resetAdditionalViews();
            }
            if (!isViewInContainer(R.id.main_view_container, pagerView) || !pagerView.isOnTop()) {
                if (shouldAnimate()) {
                    Queue queue;
                    if (displayingType == OrderScreen.NOTHING_SELECTED) {
                        prepareMainContainerFade();
                        queue = crewGroupState.createFadeAnimation(true, null);
                        crewGroupState.setState(OrderScreen.NOTHING_SELECTED);
                    } else {
                        queue = crewGroupState.getCurrentQueue();
                    }
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        Queue queue1 = crewGroupState.getQueueForState(screen, this::preparePager, this::finishPager);
                        orderStateHelper.play(queue1, queue, transitionEndListeners.pagerEnd(screen, page));
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                        Queue queue1 = crewGroupState.getQueueForState(screen, this::prepareCompactPager, this::finishCompactPager);
                        orderStateHelper.play(queue1, queue, alternateEndListeners.pagerEnd(screen, page));
                    }
                } else {
                    setViewInContainer(R.id.main_view_container, pagerView);
                }
                if (!RequirementsRepository.getInstance().hasRequirementsForCurrentCrew()) {
                    setMainContainerDraggingState(false);
                }
            } else if (pagerView != null) {
                pagerView.setSelectedPage(page);
            }
        }

        private void restoreBottomView() {
            // Card payment collapses the footer; a missing footer is put back hidden at alpha 0,
            // then the panel and auction control refresh.
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.setExpanded(false);
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(View.GONE);
            }
            updateBottomPanel();
        }

        private void showPreScreen() {
            // The animator enters PRE_SCREEN before the pre-screen view goes in at PRE_POSITION;
            // the footer and crew types panels reset and both containers empty.
            indicator.setVisibility(View.GONE);
            setCurrentView(bottomMenuView);
            dragAnimator.updateState(BaseDragAnimator.State.PRE_SCREEN);
            setViewInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.PRE_POSITION);
            resetBottomPanel();
            resetCrewTypesPanel();
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            isTrackListShown = false;
        }

        private void showBottomMenuPanel() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimUtils.stopAnimation(bottomViewContainer);
            ViewAnimUtils.stopAnimation(crewTypesViewContainer);
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
            onScrollStateChanged(false, false);
            if (!crewGroupState.isPartnerCrewEnabled() && crewGroupDetailInfoPagerView != null) {
                crewGroupDetailInfoPagerView.refreshAll();
                crewGroupDetailInfoPagerView.refresh();
            }
        }

        private void showEntrance() {
            // With a panel already open its current queue continues into the entrance queue;
            // otherwise the main container fades first. Card payment with the additional panel
            // collapses the footer either way. Without animation, or with the entrance already
            // placed, nothing changes.
            setWhiteBackground();
            resetAdditionalViews();
            setCurrentView(bottomMenuView);
            if (!isViewInContainer(R.id.main_view_container, entranceView) && shouldAnimate()) {
                Queue queue;
                Queue queue1;
                if (hasOpenPanel()) {
                    ViewAnimUtils.stopAnimation(crewTypesViewContainer);
                    if (OrderProvider.getInstance().isPaymentOnCard() && crewGroupState.isAdditionalPanelShown()) {
                        bottomMenuView.setExpanded(false);
                    }
                    queue = crewGroupState.getCurrentQueue();
                    queue1 = crewGroupState.getQueueForState(OrderScreen.ADDING_ENTRANCE,
                            () -> prepareEntranceTransition(MainMenuView2.this),
                            this::finishEntranceTransition);
                } else {
                    prepareMainContainerFade();
                    ViewAnimUtils.stopAnimation(crewTypesViewContainer);
                    if (OrderProvider.getInstance().isPaymentOnCard() && crewGroupState.isAdditionalPanelShown()) {
                        bottomMenuView.setExpanded(false);
                    }
                    queue = crewGroupState.createFadeAnimation(true, null);
                    queue1 = crewGroupState.getQueueForState(OrderScreen.ADDING_ENTRANCE,
                            this::prepareEntranceFromMenu,
                            this::finishEntranceFromMenu);
                }
                orderStateHelper.play(queue1, queue, transitionEndListeners.entranceEnd());
            }
        }

        private void ensureIndicatorVisible() {
            if (crewGroupState.isBottomPanelVisible()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        private void showAuction() {
            // Always animated, whatever shouldAnimate says: the fade and auction queues play and
            // showAuctionScreen places the amount view.
            setWhiteBackground();
            resetAdditionalViews();
            prepareMainContainerFade();
            if (bottomMenuView != null) {
                bottomMenuView.clearSelection();
            }
            Queue queue = crewGroupState.createFadeAnimation(true, null);
            Queue queue1 = crewGroupState.getQueueForState(OrderScreen.AUCTION,
                    () -> prepareAuction(MainMenuView2.this),
                    this::finishAuction);
            orderStateHelper.play(queue1, queue, transitionEndListeners.auctionEnd());
        }

        private void clearMainContainer() {
            // Empties the main container, stops animations on the bottom and crew types containers
            // and resets the additional views.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.stopAnimation(bottomViewContainer);
            ViewAnimUtils.stopAnimation(crewTypesViewContainer);
            resetAdditionalViews();
        }

        private void showBecomeDriver() {
            setWhiteBackground();
            hideDraggableIfVisible();
            webMenuView.setWorkMode(WebMenuView.WorkMode.BECOME_DRIVER);
            webMenuView.setCrewType(null);
            if (!isViewInContainer(R.id.main_view_container, webMenuView)) {
                if (shouldAnimate()) {
                    Queue queue;
                    if (displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.PRE_SCREEN) {
                        queue = crewGroupState.getCurrentQueue();
                    } else {
                        prepareMainContainerFade();
                        queue = crewGroupState.createFadeAnimation(true, null);
                    }
                    Queue queue1 = crewGroupState.getQueueForState(OrderScreen.BECOME_DRIVER, null, this::finishBecomeDriver);
                    orderStateHelper.play(queue1, queue, transitionEndListeners.becomeDriverEnd());
                } else {
                    setViewInContainer(R.id.main_view_container, webMenuView);
                }
            } else {
                // From the partner page the view is in the panel already: it is put there again,
                // so that it loads the become-driver page (it loads each time it is put on screen).
                mainViewContainer.removeView(webMenuView);
                setViewInContainer(R.id.main_view_container, webMenuView);
            }
        }

        private void restoreMainMenu() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);
            // The address form, the crew types and the bottom menu come back shown: the screens
            // left (suggestions, options) faded them out.
            topMenuView.setAlpha(1f);
            crewTypesView.setAlpha(1f);
            bottomMenuView.setAlpha(1f);
            setViewInContainer(R.id.main_view_container, topMenuView);
            if (crewGroupState.isBottomPanelVisible()) {
                setViewInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
            // The suggestions collapsed the bottom container to 0, and the full-screen pages (become driver) the crew
            // types' too; the way back leaves their heights as they are.
            ViewAnimUtils.setHeightWrapContent(bottomViewContainer);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            onScrollStateChanged(true, true);
        }
        private void showMainScreen() {
            // End action of the plain menu transitions: placeholders hide, the top menu and any
            // available crew types go in, the drag settles at the main position unless at the
            // bottom, and the host re-enables crews.
            onCrewTypesHidden();
            resetMainContainer(MainMenuView2.this);
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
            setViewInContainer(R.id.main_view_container, topMenuView);
            if (crewGroupState.isCrewTypesAvailable()) {
                setViewInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            draggingUp = false;
            buttonsFixed = false;
            if (actions != null) {
                actions.setCrewsEnabled(true);
                actions.refreshCrewGroups();
            }
            if (!CrewTypesCache.getInstance().isBusesSelected()) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            }
        }

        private void showSelectedPage(int pageIndex, OrderScreen screen) {
            // End of the full pager transition: the page is selected, containers wrap, the tab row
            // refreshes, the drag goes to the top and the matching tab or log follows.
            setViewInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            paymentMenuView.refresh();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            if (screen == OrderScreen.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (screen == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }

        private PropertyAnimation.EndListener createMainCallback() {
            return this::showMainScreen;
        }

        private PropertyAnimation.EndListener createStateCallback(OrderScreen screen, int pageIndex) {
            return () -> showSelectedPage(pageIndex, screen);
        }

        // Steps of the transition queues: prepare runs once the old content has faded out, finish
        // once the panel has its new size.

        private void preparePager() {
            clearContainer(R.id.main_view_container);
        }

        private void finishPager() {
            restoreBottomView();
        }

        private void prepareCompactPager() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void finishCompactPager() {
            restoreBottomView();
        }

        private void prepareDefaultMenu() {
            clearMainContainer();
        }

        private void finishDefaultMenu() {
            restoreMainMenu();
        }

        private void onDefaultMenuFaded() {
            hidePartnerContainer();
        }

        private void prepareCompactMenu() {
            clearMainContainer();
        }

        private void finishCompactMenu() {
            restoreMainMenu();
        }

        private void completeCompactMenu() {
            bottomMenuView.getBottomSeparator().setAlpha(1f);
            updateBottomPanel();
        }

        private void onCompactMenuFaded() {
            hidePartnerContainer();
        }

        /** The partner and web screens leave the main container when the menu comes back. */
        private void hidePartnerContainer() {
            if (isViewInContainer(R.id.main_view_container, webMenuView)
                    || isViewInContainer(R.id.main_view_container, webMenuView)) {
                clearContainer(R.id.main_view_container);
            }
        }

        private void prepareEntranceTransition(MainMenuView2 menu) {
            menu.clearContainer(R.id.main_view_container);
            menu.resetAdditionalViews();
        }

        private void finishEntranceTransition() {
            updateBottomPanel();
        }

        private void prepareEntranceFromMenu() {
            clearMainContainer();
        }

        private void finishEntranceFromMenu() {
            updateBottomPanel();
        }

        private void prepareAuction(MainMenuView2 menu) {
            menu.clearContainer(R.id.main_view_container);
            menu.clearContainer(R.id.crew_types_view_container);
        }

        private void finishAuction() {
            setupAuctionControls();
        }

        private void finishBecomeDriver() {
            setViewInContainer(R.id.main_view_container, webMenuView);
            setMainContainerDraggingState(false);
        }
    }

    /** What runs once a transition of the default layout has played out. */
    private class TransitionEndListeners {
        private PropertyAnimation.EndListener crewSelectionEnd() {
            // Places the detail view and points the drag animator at the main container.
            return () -> {
                setViewInContainer(R.id.main_view_container, getCrewGroupDetailView());
                dragAnimator.setContainer(mainViewContainer);
            };
        }

        private PropertyAnimation.EndListener defaultMenuEnd() {
            return screenTransitions.createMainCallback();
        }

        private PropertyAnimation.EndListener pagerEnd(OrderScreen screen, int page) {
            return screenTransitions.createStateCallback(screen, page);
        }

        private PropertyAnimation.EndListener entranceEnd() {
            return screenNavigator.createMainViewCallback();
        }

        private PropertyAnimation.EndListener auctionEnd() {
            return screenNavigator.createAuctionCallback();
        }

        private PropertyAnimation.EndListener becomeDriverEnd() {
            return () -> setMainContainerDraggingState(false);
        }
    }

    /** The compact layout's ends: pages clear the crew types row, the menu comes back the same way. */
    private class AlternateTransitionEndListeners {
        private PropertyAnimation.EndListener defaultMenuEnd() {
            return screenTransitions.createMainCallback();
        }

        private PropertyAnimation.EndListener pagerEnd(OrderScreen screen, int page) {
            return screenNavigator.createCrewPageCallback(screen, page);
        }
    }

    /** The panel queue of a transition: one step with nothing to animate that puts the view in. */
    private static Queue panelQueueOf(PropertyAnimation.EndListener callback) {
        Queue queue = new LinkedList<>();
        queue.offer(new AnimationGroup(new ArrayList<>(), callback));
        return queue;
    }

    /**
     * Screen setups called from applyState. Several ask isAnimationEnabled() for the current
     * screen to choose between a queued and a direct path; a queued path typically passes
     * orderStateHelper a state queue, a fade or empty queue and a one-step queue from
     * ScreenNavigator, in that order.
     */
    private class MainMenuStateHandler {
        /**
        * Показывает выбор экипажей: с анимацией, если она включена, иначе сразу.
        */
        private void showCrews() {
            if (isAnimationEnabled()) {
                setWhiteBackground();
                hideAnchorIfDraggableVisible();
                showDraggableContainer();

                Queue firstQueue = crewGroupState.createFadeAnimation(false, null);
                Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.BUS_SELECTED,
                        () -> onBusSelectedStart(),
                        () -> onBusSelectedEnd());
                Queue thirdQueue = screenNavigator.getCrewSelectionQueue();
                orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
            } else {
                showDraggableContainer();
                setWhiteBackground();
                hideAnchorIfDraggableVisible();

                clearContainer(R.id.main_view_container);

                // Direct path: the additional container and footer shrink to the normal margin,
                // the main container wraps, and the strip goes in opaque.
                int animatedHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                ViewAnimUtils.setHeight(additionalViewContainer, animatedHeight);
                ViewAnimUtils.setHeight(bottomMenuView, animatedHeight);
                ViewAnimUtils.setHeightWrapContent(mainViewContainer);

                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
                // As showMainMenu does: the strip and the footer come back opaque at their heights, which
                // the way into the routes (and a stop's detail) faded out and closed.
                crewTypesView.setAlpha(1);
                crewTypesView.adjustHeight();
                bottomMenuView.setAlpha(1);
                ViewAnimUtils.setHeightWrapContent(bottomViewContainer);

                if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                    addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                }

                // The actions may be unset. Both calls are skipped in that case, but the crew
                // state and divider below still change.
                if (actions != null) actions.clearSelection();
                if (actions != null) actions.showPaymentOptions(MapLayer.MAIN_SCREEN_CREWS);
                setCrewTypesEnabled(true);

                crewGroupState.setState(OrderScreen.BUS_SELECTED);

                crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        private void hideAddressContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Показывает веб-панель в режиме @link WebMenuView.WorkMode#PARTNER_CREW_TYPE.
        * Если анимация включена, переход к панели партнёрского экипажа выполняется с анимацией.
        */
        private void showPartnerCrewTypes() {
            setWhiteBackground();
            hideDraggableIfVisible();

            webMenuView.setWorkMode(WebMenuView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInContainer(R.id.main_view_container, webMenuView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    // From the plain menu or an address picker the top container resets and fades;
                    // from elsewhere an empty queue runs.
                    if (displayingType == OrderScreen.NOTHING_SELECTED
                            || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.FRAME_PARTNER,
                            null,
                            () -> onFramePartnerEnd());

                    Queue thirdQueue = screenNavigator.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, webMenuView);
                }
            }
        }

        /**
        * Удаляет все представления из `mainViewContainer` и возвращает высоту контейнеров
        * `crewTypesViewContainer` и `additionalViewContainer`.
        */
        private void resetMainFrame() {
            mainViewContainer.removeAllViews();
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            if (displayingType == OrderScreen.SELECTING_CREW_TYPE
                    || displayingType == OrderScreen.BECOME_DRIVER
                    || displayingType == OrderScreen.OFFER)
                showDraggableContainer();

            if (crewGroupState.isSpecialModeEnabled())
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
        * С анимацией переходит к вводу суммы счёта.
        */
        private void showInvoiceAmount() {
            setWhiteBackground();
            showDraggableContainer();

            Queue firstQueue = crewGroupState.createFadeAnimation(true, null);
            Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.INVOICE_AMOUNT,
                    () -> onInvoiceAmountStart(MainMenuView2.this),
                    () -> onInvoiceAmountEnd());

            Queue thirdQueue = screenNavigator.getInvoiceAmountQueue();
            orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
        }

        /**
        * Возвращает на основной экран панель адресов, нижнее меню и, если они доступны, типы экипажей.
        */
        private void restoreMainScreen() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            addViewToContainer(R.id.main_view_container, topMenuView);
            if ((crewGroupState.isSpecialModeEnabled()) && bottomMenuView.getAdditionalGroup().getAlpha() < 1)
                bottomMenuView.getAdditionalGroup().setAlpha(1);

            if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView))
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);

            if (displayingType == OrderScreen.BUS_SELECTED ||
                    displayingType == OrderScreen.NOTHING_SELECTED)
                showAnchorIfDraggableVisible();

            if (displayingType == OrderScreen.AUCTION && bottomMenuView != null)
                bottomMenuView.setFooterProgress(auctionMode);


            crewTypesView.getTopDivider().setVisibility(View.VISIBLE);
        }

        /**
        * Отображает панель партнеров с сайтом, а также скрывает иконку для перетаскивания основной рабочей области.
        */
        private void showOfferSite() {
            setWhiteBackground();

            hideDraggableIfVisible();

            webMenuView.setWorkMode(WebMenuView.WorkMode.OFFER_SITE);
            webMenuView.setCrewType(null);

            if (!isViewInContainer(R.id.main_view_container, webMenuView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    if (displayingType == OrderScreen.NOTHING_SELECTED) {
                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.OFFER,
                            null,
                            () -> onOfferEnd());

                    Queue thirdQueue = screenNavigator.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, webMenuView);
                }
            }
        }

        /**
        * Устанавливает видимость поля `addressContainer` в значение `View.GONE`.
        */
        private void hideOfferContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Устанавливает панель "Партнеры" в качестве основной панели просмотра.
        */
        private void showPartnerScreen() {
            setWhiteBackground();

            hideDraggableIfVisible();

            webMenuView.setWorkMode(WebMenuView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInContainer(R.id.main_view_container, webMenuView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    if (displayingType == OrderScreen.NOTHING_SELECTED
                            || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.PARTNER,
                            () -> hideListWhenNothingSelected(),
                            () -> resetBottomPanel());

                    Queue thirdQueue = screenNavigator.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, webMenuView);
                }
            } else {
                // Back leaves the view in the panel, its page closed: it is put there again, so that
                // it loads the page (it loads each time it is put on screen).
                mainViewContainer.removeView(webMenuView);
                addViewToContainer(R.id.main_view_container, webMenuView);
            }
        }

        private void hideRouteContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Показывает панель бонусов, если предыдущий экран был выбором бонуса, иначе панель промокода.
        * Анимированный переход выполняется только при оплате картой или при удалённом заказе в особом режиме.
        */
        private void showBusSelection(OrderScreen state, View captionView) {
            setWhiteBackground();
            showDraggableContainer();

            // Which of the bonus or promo view is checked depends on the previous screen, but the
            // view placed is captionView in both paths.
            BaseView contentView = (previousDisplayingType == OrderScreen.BONUS_SELECT)
                    ? bonusView
                    : promoCodeView;

            if (!isViewInContainer(R.id.main_view_container, contentView)) {

                Queue firstQueue, secondQueue;

                if (isAnimationEnabled()) {
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                        }

                        firstQueue = crewGroupState.getQueueForState(state,
                                () -> refreshMenuLayoutOnShowPlaceholder(),
                                () -> hideAdditionalGroupOnDismiss());

                        if (addressContainer.getVisibility() != View.VISIBLE)
                            resetPreScreenAlpha();

                        secondQueue = (addressContainer.getVisibility() != View.VISIBLE)
                                ? crewGroupState.getEmptyQueue()
                                : crewGroupState.createFadeAnimation(true, null);
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewGroupState.isSpecialModeEnabled()){
                        if (addressContainer.getVisibility() != View.VISIBLE)
                            resetPreScreenAlpha();

                        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                        }

                        secondQueue = addressContainer.getVisibility() != View.VISIBLE
                                ? crewGroupState.getEmptyQueue()
                                : crewGroupState.createFadeAnimation(true, null);

                        firstQueue = crewGroupState.getQueueForState(state,
                                () -> refreshMenuLayoutOnHide(MainMenuView2.this),
                                () -> onBonusRemoteEnd());
                    } else {
                        return;
                    }
                    orderStateHelper.play(firstQueue, secondQueue, screenNavigator.getBusQueue(captionView));
                } else {
                    setViewInContainer(R.id.main_view_container, captionView);
                }
            }
        }

        /**
        * Очищает основной контейнер. Для экранов типов экипажей, партнёров, водителя и предложений
        * показывает перетаскиваемый контейнер, для экранов требований, оплаты и предварительного заказа
        * включает разделитель нижнего меню.
        */
        private void hideForState() {
            mainViewContainer.removeAllViews();
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            if (displayingType == OrderScreen.SELECTING_CREW_TYPE
                    || displayingType == OrderScreen.PARTNER
                    || displayingType == OrderScreen.BECOME_DRIVER
                    || displayingType == OrderScreen.OFFER
                    || displayingType == OrderScreen.FRAME_PARTNER) {
                showDraggableContainer();
            } else if (displayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || displayingType == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                bottomMenuView.setFooterSeparatorVisible(true);
            }
        }

        private void showMenuSelection(OrderScreen state, View captionView) {
            // The additional requirement view wraps the given view. Animated with card payment,
            // the fade runs only when the address container is hidden, after resetting the top
            // container; remote ordering in special mode uses an empty queue; any other mode
            // returns without placing anything. Without animation the wrapper goes in at once.
            setWhiteBackground();

            showDraggableContainer();

            additionalRequirementView.setAdditionalView(captionView);

            if (!isViewInContainer(R.id.main_view_container, additionalRequirementView)) {

                Queue firstQueue, secondQueue;

                if (isAnimationEnabled()) {
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                        firstQueue =
                                crewGroupState.getQueueForState(state,
                                        () -> showMainScreenAfterDismiss(),
                                        () -> showIndicatorIfNeeded());

                        if (addressContainer.getVisibility() == View.VISIBLE) {
                            secondQueue = crewGroupState.getEmptyQueue();
                        } else {
                            resetPreScreenAlpha();
                            secondQueue = crewGroupState.createFadeAnimation(true, null);
                        }
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewGroupState.isSpecialModeEnabled()) {
                        secondQueue = crewGroupState.getEmptyQueue();

                        firstQueue =
                                crewGroupState.getQueueForState(state,
                                        () -> refreshMenuLayoutOnShow(MainMenuView2.this),
                                        () -> hideStopsList());
                    } else {
                        return;
                    }
                    orderStateHelper.play(firstQueue, secondQueue, screenNavigator.getCrewGroupQueue());
                } else {
                    addViewToContainer(R.id.main_view_container, additionalRequirementView);
                }
            }
        }

        /**
        * Показывает основной экран без анимации: панель адресов, нижнее меню и, если они доступны, типы экипажей.
        */
        private void showMainScreen() {
            if (crewGroupState.isCrewTypesAvailable())
                crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            addViewToContainer(R.id.main_view_container, topMenuView);

            if (crewGroupState.isCrewTypesAvailable())
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            else
                clearContainer(R.id.crew_types_view_container);

            if (crewGroupState.isAdditionalPanelShown())
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);

            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.setHeight(bottomMenuView.getBottomSeparator(), cornerRadius);
            bottomMenuView.getBottomSeparator().setAlpha(1);
        }

        /**
        * С анимацией переходит к выбору конкретного экипажа.
        */
        private void showSelectCrew() {
            setWhiteBackground();
            showDraggableContainer();

            crewTypesView.setNeedToFilterBuses(true);

            if (!isViewInContainer(R.id.main_view_container, selectCrewListView)) {
                resetPreScreenAlpha();
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                bottomMenuView.setDisplayingType(OrderStep.SELECTING_CREW);

                Queue firstQueue = crewGroupState.createFadeAnimation(true, null);
                Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_CREW,
                        () -> onSelectingCrew());

                Queue thirdQueue = screenNavigator.getCrewListQueue();
                orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
            }
        }

        /**
        * Возвращает высоту контейнеров типов экипажей и дополнительного, показывает якорь на экранах
        * выбора машины и без выбора, а на экране аукциона обновляет прогресс нижнего меню.
        */
        private void clearPanels() {
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            if (displayingType == OrderScreen.BUS_SELECTED ||
                    displayingType == OrderScreen.NOTHING_SELECTED)
                showAnchorIfDraggableVisible();

            if (displayingType == OrderScreen.AUCTION && bottomMenuView != null)
                bottomMenuView.setFooterProgress(auctionMode);
        }

        private void showStopsList() {
            // Always queued: the main container collapses to zero, and from the routes screen an
            // empty queue replaces the fade; along the way the footer and pager turn invisible and
            // come back, and the navigator's showStopsList places the stop detail.
            setWhiteBackground();

            ViewAnimUtils.setHeightZero(mainViewContainer);
            showDraggableContainer();
            showAnchorIfDraggableVisible();

            Queue firstQueue = displayingType == OrderScreen.SELECTING_ROUTE
                    ? crewGroupState.getEmptyQueue()
                    : crewGroupState.createFadeAnimation(true, null);

            if (displayingType != OrderScreen.SELECTING_ROUTE) resetPreScreenAlpha();
            Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.SHOW_STOPS_LIST,
                    () -> hideBottomAndSecondary(),
                    () -> showAllPanels());

            Queue thirdQueue = screenNavigator.getRouteQueue();
            orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
        }

        private void showAddingComment() {
            // Hides the crew strip; in special mode on comment, phone, code or bonus the footer's
            // additional group shows at zero height, then the auction control refreshes.
            crewTypesView.setVisibility(View.GONE);

            if (crewGroupState.isSpecialModeEnabled()
                    && (displayingType == OrderScreen.ADDING_COMMENT
                    || displayingType == OrderScreen.ADDING_PHONE
                    || displayingType == OrderScreen.CODE_INPUT
                    || displayingType == OrderScreen.BONUS_SELECT)) {

                ViewAnimUtils.setHeightZero(bottomMenuView.getAdditionalGroup());
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            setupAuctionControls();
        }

        private void showRouteSelection() {
            // Uses shouldAnimate rather than isAnimationEnabled. Animated: the route queue clears
            // and resets the panels, the fade hides crew types (an empty queue from the stops
            // list), and showCrewGroupInfo places the routes view. Without animation the detail
            // view goes in instead, with the indicator hidden for remote ordering without normal
            // or delivery types. Already placed: the indicator shows for those types and dragging
            // turns off.
            if (displayingType != OrderScreen.SHOW_STOPS_LIST)
                hideDraggableIfVisible();

            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();

            if (!isViewInContainer(R.id.main_view_container, busView)) {
                if (shouldAnimate()) {

                    if (displayingType != OrderScreen.SHOW_STOPS_LIST)
                        resetPreScreenAlpha();

                    Queue firstQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_ROUTE,
                            () -> onRouteSelectingStart(),
                            () -> onRouteSelectingEnd());

                    Queue secondQueue = displayingType == OrderScreen.SHOW_STOPS_LIST
                            ? crewGroupState.getEmptyQueue()
                            : crewGroupState.createFadeAnimation(true, () -> hideCrewTypes());

                    orderStateHelper.play(firstQueue, secondQueue, screenNavigator.getStopsQueue());
                } else {
                    addViewToContainer(R.id.main_view_container, getCrewGroupDetailView());

                    if (orderProvider.isRemoteOrderEnabled() && !crewTypesCache.isNormalOrDeliverySelected()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (crewTypesCache.isNormalOrDeliverySelected()) {
                    setIndicatorVisibility(View.VISIBLE);
                    onScrollStateChanged(false, false);
                }
            }
        }

        private void showCommentPanel() {
            if (crewGroupState.isSpecialModeEnabled()
                    && (displayingType == OrderScreen.ADDING_COMMENT
                    || displayingType == OrderScreen.ADDING_PHONE)) {

                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
        * Определяет состояние, в котором находится экран, и вызывает соответствующие методы UI для отображения элементов.
        */
        private void updateForStateChange() {
            if (crewGroupState.hasMultipleOptions()) {
                if (displayingType == OrderScreen.ADDING_COMMENT
                        || displayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimUtils.setHeightZero(paymentMenuView);
                    paymentMenuView.setVisibility(View.VISIBLE);
                } else if (displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    paymentMenuView.setVisibility(View.INVISIBLE);
                    ViewAnimUtils.setHeightZero(mainViewContainer);
                } else {
                    paymentMenuView.setVisibility(View.INVISIBLE);
                    addViewToContainer(R.id.crew_types_view_container, paymentMenuView);
                }
            }

            showDraggableContainer();

            // The invoice screen collapses the crew types container and tab row to zero and makes
            // sure the tab row sits in that container.
            if (displayingType == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimUtils.setHeightZero(crewTypesViewContainer);
                ViewAnimUtils.setHeightZero(paymentMenuView);

                if (!isViewInContainer(R.id.crew_types_view_container, paymentMenuView))
                    addViewToContainer(R.id.crew_types_view_container, paymentMenuView);
            }

            setupAuctionControls();

            if (displayingType == OrderScreen.ADDING_COMMENT
                    || displayingType == OrderScreen.ADDING_PHONE) {

                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            }
        }

        /**
        * Делает `paymentMenuView` видимой и обновляет её.
        */
        private void showCrewGroupPanel() {
            paymentMenuView.setVisibility(View.VISIBLE);
            paymentMenuView.refresh();
        }
        private void showBottomPanel() {
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        private void showRouteBottom() {
            // Unless the drag already rests at the bottom, the panel empties and collapses, and
            // the combo view is placed when that animation ends.
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                setWhiteBackground();
                showDraggableContainer();
                resetMainContainer(MainMenuView2.this);
                if (!isViewInContainer(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).animateToState(screenNavigator::showComboAddresses);
                }
            }
        }

        private void showMainWithTrack() {
            setMainContainerDraggingState(false);
            setViewInContainer(R.id.main_view_container, trackListView);
            setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            awaitingRouteLoad = false;
        }

        private void showSuggestedArrival() {
            // The drag goes to the main position; nothing more happens if the combo view is
            // already placed. With suggested arrival enabled the preparation queue plays first and
            // only its end starts the second queue (a fade from the plain menu, else the current
            // queue), whose end places the combo view; otherwise it goes in at once.
            setWhiteBackground();
            showDraggableContainer();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            if (isViewInContainer(R.id.main_view_container, comboAddressesView)) {
                return;
            }
            if (MainMenuView2.this.isSuggestedArrivalEnabled()) {
                Queue prepareQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED, screenTransitions::hideCrewAndBottomViews, this::showIndicatorContainer);
                Queue animationQueue;
                if (previousDisplayingType == OrderScreen.NOTHING_SELECTED) {
                    resetPreScreenAlpha();
                    animationQueue = crewGroupState.createFadeAnimation(true, null);
                } else {
                    animationQueue = crewGroupState.getCurrentQueue();
                }
                PropertyAnimation.EndListener onComboReady = screenNavigator.createComboAddressesCallback();
                orderStateHelper.play(prepareQueue, null,
                        () -> orderStateHelper.play(animationQueue, null, onComboReady));
            } else {
                setViewInContainer(R.id.main_view_container, comboAddressesView);
            }
        }

        // Steps of the state queues: Start runs once the old content has faded out, End once the
        // panel has its new size.

        private void onBusSelectedStart() {
            clearContainer(R.id.main_view_container);
        }

        private void onBusSelectedEnd() {
            addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            setCrewTypesEnabled(true);
            crewGroupState.setState(OrderScreen.BUS_SELECTED);
        }

        private void onFramePartnerEnd() {
            hideForState();
        }

        private void onInvoiceAmountStart(MainMenuView2 menu) {
            menu.clearContainer(R.id.main_view_container);
        }

        private void onInvoiceAmountEnd() {
            updateForStateChange();
        }

        private void onOfferEnd() {
            hideForState();
        }

        private void onSelectingCrew() {
            hideForState();
        }

        private void onRouteSelectingStart() {
            clearContainer(R.id.main_view_container);
        }

        private void onRouteSelectingEnd() {
            clearPanels();
        }

        private void onBonusRemoteEnd() {
            hideAdditionalGroupOnDismiss();
        }

        private void refreshMenuLayoutOnShowPlaceholder() {
            clearContainer(R.id.main_view_container);
            setupAuctionControls();
        }

        private void refreshMenuLayoutOnShow(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private void refreshMenuLayoutOnHide(MainMenuView2 menu) {
            menu.setupAuctionControls();
        }

        private void hideListWhenNothingSelected() {
            paymentMenuView.setVisibility(View.GONE);
            if (previousDisplayingType == OrderScreen.NOTHING_SELECTED && addressContainer.getChildAt(0) != null) {
                addressContainer.removeAllViews();
            }
        }

        private void hideStopsList() {
            paymentMenuView.setVisibility(View.GONE);
        }

        private void hideAdditionalGroupOnDismiss() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideBottomAndSecondary() {
            bottomMenuView.setVisibility(View.INVISIBLE);
            pagerView.setVisibility(View.INVISIBLE);
        }

        private void showAllPanels() {
            bottomMenuView.setVisibility(View.VISIBLE);
            pagerView.setVisibility(View.VISIBLE);
            clearPanels();
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void showMainScreenAfterDismiss() {
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                bottomMenuView.refreshState();
                if (crewGroupState.isAdditionalPanelShown()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            setupAuctionControls();
        }

        private void showIndicatorIfNeeded() {
            if (crewGroupState.isBottomPanelVisible()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        private void showIndicatorContainer() {
            setIndicatorVisibility(View.VISIBLE);
        }
    }

    // Refreshes the given menu views once the awaited data has been loaded.
    private static class DataLoader {
        final CompositeDisposable disposables;

        public DataLoader(CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        /**
         * Pokes the pager once the cache reports loaded; false values are filtered out and the
         * work runs on the main thread.
         */
        private void loadAccountData(PagerView pagerView) {
            Disposable disposable = InitialDataLoader.getInstance().getCacheLoadedSubject()
                    .filter(DataLoader::isCacheLoaded)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            loaded -> onAccountLoaded(pagerView, loaded),
                            throwable -> logThrowable(throwable)
                    );
            disposables.add(disposable);
        }

        private void loadOrdersData(PagerView pagerView) {
            Disposable disposable = InitialDataLoader.getInstance().getProfileLoadedSubject()
                    .filter(DataLoader::isProfileLoaded)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            loaded -> onOrdersLoaded(pagerView, loaded),
                            DataLoader::logException
                    );
            disposables.add(disposable);
        }

        private void loadCustomization(PagerView pagerView) {
            Disposable disposable = CustomizationCache.getInstance().getRepository()
                    .filter(data -> CacheableData.isCachedDataValid(data))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            data -> onCustomizationLoaded(pagerView, data),
                            DataLoader::logFault
                    );
            disposables.add(disposable);
        }

        /**
         * ignoreElements keeps only completion, so the four views refresh once client info has
         * finished loading; an error is logged instead.
         */
        private void loadPendingData(PagerView adapter, MainMenuView tabsListener, CrewTypesMenuView crewTypesListener, PaymentMenuView addressListener) {
            Disposable disposable = ClientInfoManager.getInstance().requestClientInfo().ignoreElements()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> stopAllLoaders(adapter, tabsListener, crewTypesListener, addressListener), DataLoader::logFailure);
            disposables.add(disposable);
        }

        private static boolean isCacheLoaded(Boolean loaded) {
            return loaded;
        }

        private static boolean isProfileLoaded(Boolean loaded) {
            return loaded;
        }

        private static void onAccountLoaded(PagerView pagerView, Boolean loaded) {
            if (pagerView != null) {
                pagerView.onAdapterStop();
            }
        }

        private static void onOrdersLoaded(PagerView pagerView, Boolean loaded) {
            if (pagerView != null) {
                pagerView.onAdapterStop();
            }
        }

        private static void onCustomizationLoaded(PagerView pagerView, Customization data) {
            if (pagerView != null) {
                pagerView.onAdapterStop();
            }
        }

        private static void stopAllLoaders(PagerView adapter, MainMenuView tabsListener, CrewTypesMenuView crewTypesListener, PaymentMenuView addressListener) {
            if (adapter != null) {
                adapter.onAdapterStop();
            }
            if (tabsListener != null) {
                tabsListener.refreshState();
            }
            if (crewTypesListener != null) {
                crewTypesListener.onRefresh();
            }
            if (addressListener != null) {
                addressListener.refresh();
            }
        }

        private static void logThrowable(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private static void logException(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private static void logFault(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private static void logFailure(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }
    }

    private boolean isTrackListShown;
    /**
     * Built at construction; their methods reach screenTransitions and screenNavigator only when
     * called, after initTransitions has run.
     */
    private final TransitionEndListeners transitionEndListeners = new TransitionEndListeners();
    private final AlternateTransitionEndListeners alternateEndListeners = new AlternateTransitionEndListeners();
    /**
     * Set false by showDefaultMenu while special transport is active.
     */
    private boolean canScrollUp = false;
    private boolean canScrollDown = false;


    /**
     * What the panel asks of its host beyond MainMenuView's actions.
     */
    public interface MainMenuActions extends MainMenuView.MainMenuActions {
        void onDisplayingTypeChanged();

        void onAddressEditingStarted();

        void onCrewsRequested();

        void onMapSearchStarted();

        void onMapSearchTabSelected();

        void setMapControlsEnabled(boolean enabled);

        void onMainMenuShown();

        void showEntranceEditor();

        void createOrderNow();

        void openMyOrders();

        void resumeOrder();
    }
}
