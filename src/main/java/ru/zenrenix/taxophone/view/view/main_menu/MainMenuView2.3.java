package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import analytics.AnalyticsManager;

import com.google.android.material.tabs.TabLayout;

import app.tracking.CrewTypesCache;

import height.HeightHolder;

import app.logging.Logger2;

import app.order.OrderProvider;

import app.menu2.MainMenuPanelAnimator;

import app.orders2.PaymentController;

import app.requirements.RequirementsRepository;

import routes.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import app.map.model.OrderScreen;
import app.map.model.OrderStep;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;

import app.transport.special.JaldaToService;

import views.BaseCrewTypesPager;
import views.BaseView;

public class MainMenuView2 extends BaseView implements TopMenuView.AddressesListener, MainMenuView.Listener,
		CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener,
		MenuSelectRequirementsView.MenuListener, JaldaToRequestView.JaldaToListener,
		JaldaToView.Listener, WorkTypesListView.WorkTypesListener, BaseCrewTypesPager.CrewGroupListener,
		PagerView.MenuListener, MenuSelectRequirementsListView.RequirementsListListener,
		MenuSelectPreOrderView.OrderChangeListener, PaymentMenuView.Listener,
		AdditionalRequirementView.AdditionalViewListener, MenuCommentView.CommentListener,
		MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.RequirementsListListener,
		CrewTypeSelectView.CrewTypeSelectListener, WebMenuView.CloseListener, RequirementsCallbacks.Listener,
		SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener, PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener,
		MenuComboAddressesView.AddressesListener, EntranceCommentView.EntranceCommentListener,
		RequestAmountView.AmountListener, AuctionAmountView.AuctionAmountListener,
		StopListFragment.StopListCallback, StopDetailView.ScrollListener {

	private final j8.a_2 disposables = new j8.a_2();
	private final HeightHolder heightHolder = HeightHolder.create();

	@Nullable
	private MainMenuActions actions;
	@Nullable
	private OrderScreen displayingType;
	@Nullable
	private OrderScreen savedDisplayingType;
	@Nullable
	private OrderScreen previousDisplayingType;
	private boolean menuHeightObservingPending;
	private int topMenuHeight = -1;
	private int mainMenuHeight = -1;
	private int crewTypesHeight = -1;
	private boolean firstLayout = true;
	private InterceptableFrameLayout mainContainer;
	private ViewGroup menuContainer;
	private boolean stopAddedFromTrack;
	private boolean addressesEditClosePending = true;
	private TopMenuView topMenuView;
	private MainMenuView mainMenuView;
	private SelectCrewListView selectCrewListView;
	private CrewTypesMenuView crewTypesMenuView;
	private CrewTypeSelectView crewTypeSelectView;
	private JaldaToRequestView jaldaToRequestView;
	private JaldaToView jaldaToView;
	private WorkTypesListView workTypesListView;
	private RequirementsCallbacks requirementsCallbacks;
	private boolean layoutRestored;
	private WebMenuView webMenuView;
	private PagerView pagerView;
	private PaymentMenuView paymentMenuView;
	private AdditionalRequirementView additionalRequirementView;
	private MenuCommentView commentView;
	private PhoneToDialView phoneToDialView;
	private MenuTrackListView trackListView;
	private PromoCodeMenuView promoCodeView;
	private MenuBonusView bonusView;
	private MenuPreScreenView preScreenView;
	private TabLayout tabLayout;
	private MenuComboAddressesView comboAddressesView;
	@Nullable
	private AuctionAmountView auctionAmountView;
	@Nullable
	private MainMenuDragAnimator dragAnimator;
	@Nullable
	private MainMenuPanelAnimator panelAnimator;
	@Nullable
	private MainMenuStateHandler stateHandler;
	@Nullable
	private MainMenuPanelTransitions panelTransitions;

	private void setTabsAndButtonDisplayingType(@Nullable OrderScreen inScreen) {
		if (inScreen == null) return;

		switch (inScreen) {
			default: {
				mainMenuView.setDisplayingType(OrderStep.NOTHING_SELECTED);
				break;
			}
			case SELECTING_REQUIREMENTS: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
				break;
			}
			case SELECTING_CREW_TYPE: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_CREW_TYPE);
				break;
			}
			case SELECTING_PAYMENT_OPTIONS: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_OPTIONS: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
				break;
			}
			case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:{
				mainMenuView.setDisplayingType(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
				break;
			}
			case ADDING_SPECIAL_TRANSPORT:{
				mainMenuView.setDisplayingType(OrderStep.ADDING_SPECIAL_TRANSPORT);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:{
				mainMenuView.setDisplayingType(OrderStep.SELECTING_WORK_TYPE);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ATTRS: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_WORK_ATTRS);
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TIME: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_WORK_TIME);
				break;
			}
			case SELECTING_PRE_ORDER_TIME: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_PRE_ORDER_TIME);
				break;
			}
			case ADDING_COMMENT: {
				mainMenuView.setDisplayingType(OrderStep.ADDING_COMMENT);
				break;
			}
			case ADDING_PHONE: {
				mainMenuView.setDisplayingType(OrderStep.ADDING_PHONE);
				break;
			}
			case EDITING_ALL_ADDRESS: {
				mainMenuView.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
				break;
			}
			case PARTNER: {
				mainMenuView.setDisplayingType(OrderStep.PARTNER);
				break;
			}
			case SELECTING_CREW: {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_CREW);
				break;
			}
			case CODE_INPUT: {
				mainMenuView.setDisplayingType(OrderStep.CODE_INPUT);
				break;
			}
			case BONUS_SELECT: {
				mainMenuView.setDisplayingType(OrderStep.BONUS_SELECT);
				break;
			}
			case ADDING_ENTRANCE: {
				mainMenuView.setDisplayingType(OrderStep.ADDING_ENTRANCE);
				break;
			}
			case BUS_SELECTED: {
				mainMenuView.setDisplayingType(OrderStep.BUS_SELECTED);
				break;
			}

			case INVOICE_AMOUNT:  {
				mainMenuView.setDisplayingType(OrderStep.INVOICE_AMOUNT);
				break;
			}

			case AUCTION:  {
				mainMenuView.setDisplayingType(OrderStep.AUCTION);
				break;
			}

			case SELECTING_ROUTE:  {
				mainMenuView.setDisplayingType(OrderStep.SELECTING_ROUTE);
				break;
			}

			case SHOW_STOPS_LIST:  {
				mainMenuView.setDisplayingType(OrderStep.SHOW_STOPS_LIST);
				break;
			}
		}
	}

	private boolean isNotAuction(){
		return displayingType != OrderScreen.AUCTION;
	}

	private void onCancelClick(View inView) {
		if (additionalRequirementView != null) additionalRequirementView.close();
	}

	/**
	 * All cached heights go back to the unmeasured value -1 before measuring again. This keeps
	 * heights from an earlier layout out of the margin sum.
	 */
	private void resetPositions() {
		topMenuHeight = -1;
		mainMenuHeight = -1;
		crewTypesHeight = -1;
		measureViewsOnLayout();
	}

	private void onTrackListCancel(View v) {
		if (trackListView != null) trackListView.close();
	}

	private void onTrackListAction(View v) {
		if (trackListView != null) {
			trackListView.close();
			AnalyticsManager.getInstance().logTrackListClosed();
		}
	}

	private void onCommentSaved() {
		// After the comment is stored, the menu goes back to the special-transport request during
		// a special-transport order and to requirements otherwise.
		OrderProvider.getInstance().setOrderComment(commentView.getOrderComment());
		onRequest(JaldaToService.getInstance().isOrderCreating() ? OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST : OrderStep.SELECTING_REQUIREMENTS);

	}

	private void onCrewTypeClick(View v) {
		if (webMenuView == null) return;
		webMenuView.close();
	}

	private void updateCrewTypeState() {
		CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

		if (crewType != null && crewType.isBusType()) {
			setDisplayingType(OrderScreen.BUS_SELECTED);
		} else if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE && OrderProvider.getInstance().isRemoteOrderCreating() && webMenuView.isAttachedToWindow() && crewType != null && crewType.isPartnerType()) {
			setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
		} else {
			setDisplayingType(OrderScreen.NOTHING_SELECTED);
		}
	}

	private void onPaymentClick(View v) {
		if (selectCrewListView == null) return;
		selectCrewListView.close();
	}

	private void closeAddressesEdit() {
		// The flag lets this run once. Later calls neither reset the state nor log again until the
		// flag is set back to true.
		if (addressesEditClosePending){
			addressesEditClosePending = false;
			scheduleStateReset();
			AnalyticsManager.getInstance().logEvent("on_addresses_edit_close", new Bundle());
		}
	}

	private void updateCrewTypesView() {
		// On the pre-screen a null tag is taken to mean the crew types view is not yet added. It
		// is added and shown at most once, and the rest of the method is skipped.
		if (displayingType == OrderScreen.PRE_SCREEN) {
			if (crewTypesMenuView.getTag() == null) {
				addToContainer(R.id.crew_types_view_container, crewTypesMenuView);
				showContainer(R.id.crew_types_view_container);
			}
			return;
		}

		if (!isInContainer(R.id.crew_types_view_container, crewTypesMenuView) &&
				(panelAnimator.isCrewTypesShown() && !isAnimating()) &&
				displayingType == OrderScreen.NOTHING_SELECTED) {

			addToContainer(R.id.crew_types_view_container, crewTypesMenuView);
		} else if (panelAnimator.isCrewTypesShown() && panelAnimator.getRunningAnimation() == null) {
			// the shown crew types keep the container's current height
		} else {
			ViewAnimUtils.setHeightWrapContent(menuContainer);
		}
	}

	private void onComboClick(View v) {
		if (promoCodeView != null) promoCodeView.close();
		if (mainMenuView != null) mainMenuView.onPromoCodeClosed();
	}

	private void updateMainContainerMargin() {
		int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

		boolean isJaldaToCreating = JaldaToService.getInstance().isOrderCreating();
		boolean isRemoteOrderCreating = OrderProvider.getInstance().isRemoteOrderCreating();

		// The pre-screen reserves just the top menu plus the rounded corner. It waits until the
		// top menu has been measured.
		if (displayingType == OrderScreen.PRE_SCREEN) {
			if (topMenuHeight == -1) return;

			heightHolder.setHeight(topMenuHeight + cornerRadius);
			return;
		}
		int margin;
		// In compact mode only the crew types strip, the corner and one normal margin make up the
		// height. The top and main menu heights are ignored there.
		if (CrewTypesCache.getInstance().isCompactMode()) {
			margin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
			heightHolder.setHeight(crewTypesHeight + cornerRadius + margin);
			return;
		}

		// A height of -1 means not yet measured. The holder keeps its last value until every
		// needed part has a real height, so it never receives a partial sum.
		if (topMenuHeight == -1 || mainMenuHeight == -1 || mainMenuView.getButtonsViewHeight() <= 0) return;
		// Crew types count only while they are shown. When shown, their height must be measured
		// first.
		if (panelAnimator.isCrewTypesShown() && crewTypesHeight == -1) return;

		// Worked example: top 120, main 300, buttons 60, crew types 90, corner 16. With a
		// special-transport or remote order in progress the buttons are left out, giving 120 + 300
		// - 60 + 90 + 16 = 466; otherwise the result is 526.
		heightHolder.setHeight(topMenuHeight + mainMenuHeight - ((isJaldaToCreating || isRemoteOrderCreating) ? mainMenuView.getButtonsViewHeight() : 0) + crewTypesHeight + cornerRadius);
	}

	private void applyState() {
		// Nothing is applied until a screen has been chosen. The host is told the menu height
		// before the new screen is laid out.
		if (displayingType == null) return;

		Logger2.getInstance().debug(MainMenuView2.class, displayingType.name());

		if (actions != null) actions.onMenuHeightChanged(getMenuHeight());

		// Partial selection is cleared on every state change, so any screen that needs it has to
		// turn it on again.
		if (crewTypesMenuView != null) crewTypesMenuView.setPartialSelectable(false);

		switch (displayingType) {
			case NOTHING_SELECTED: {
				stateHandler.showNothingSelected();
				break;
			}
			case SELECTING_CREW_TYPE: {
				stateHandler.showCrewTypeSelecting();
				break;
			}
			case SELECTING_ARRIVAL_ADDRESS:
			case SELECTING_DEPARTURE_ADDRESS: {
				stateHandler.showAddressSelecting();
				break;
			}
			case SELECTING_ARRIVAL_FROM_SUGGESTED:
			case SELECTING_DEPARTURE_FROM_SUGGESTED: {
				stateHandler.showSuggestedAddresses();
				break;
			}
			case SELECTING_REQUIREMENTS: {
				stateHandler.showPagerPage(OrderScreen.SELECTING_REQUIREMENTS, pagerView.getPagerAdapter().requirementsPage);
				break;
			}
			case SELECTING_PAYMENT_OPTIONS: {
				stateHandler.showPagerPage(OrderScreen.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
				break;
			}
			case SELECTING_PRE_ORDER_TIME: {
				stateHandler.showPagerPage(OrderScreen.SELECTING_PRE_ORDER_TIME, pagerView.getPagerAdapter().preOrderPage);
				break;
			}
			case ADDING_COMMENT: {
				stateHandler.showInputView(OrderScreen.ADDING_COMMENT, commentView);
				break;
			}
			case ADDING_PHONE: {
				stateHandler.showInputView(OrderScreen.ADDING_PHONE, phoneToDialView);
				break;
			}
			case EDITING_ALL_ADDRESS: {
				stateHandler.showAllAddressesEditing();
				break;
			}
			case PARTNER: {
				stateHandler.showPartner();
				break;
			}
			case FRAME_PARTNER:
				stateHandler.showFramePartner();
				break;
			case BECOME_DRIVER:
				stateHandler.showBecomeDriver();
				break;
			case SELECTING_CREW: {
				stateHandler.showCrewSelecting();
				break;
			}
			case CODE_INPUT: {
				stateHandler.showPromoView(OrderScreen.CODE_INPUT, promoCodeView);
				break;
			}
			case BONUS_SELECT: {
				stateHandler.showPromoView(OrderScreen.BONUS_SELECT, bonusView);
				break;
			}
			case ADDING_ENTRANCE: {
				// The entrance screen is drawn by the panel transitions during a special-transport
				// order and by the state handler otherwise.
				if (JaldaToService.getInstance().isOrderCreating()) {
					panelTransitions.showEntranceAdding();
				} else {
					stateHandler.showEntranceAdding();
				}
				break;
			}
			case BUS_SELECTED: {
				stateHandler.showBusSelected();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:	 {
				panelTransitions.showWorkTypes();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:	 {
				panelTransitions.showJaldaToComment();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_ATTRS:	 {
				panelTransitions.showWorkAttrs();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:	 {
				panelTransitions.showWorkTime();
				break;
			}
			case SELECTING_SPECIAL_TRANSPORT_OPTIONS:	 {
				panelTransitions.showJaldaToOptions();
				break;
			}
			case ADDING_SPECIAL_TRANSPORT:	 {
				panelTransitions.showJaldaToAdding();
				break;
			}
			case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:	 {
				panelTransitions.showAvailableJaldaTo();
				break;
			}
			case INVOICE_AMOUNT:	 {
				stateHandler.showInvoiceAmount();
				break;
			}
			case AUCTION: {
				stateHandler.showAuction();
				break;
			}
			case OFFER: {
				stateHandler.showOffer();
				break;
			}
			case SELECTING_ROUTE: {
				stateHandler.showRouteSelecting();
				break;
			}
			case SHOW_STOPS_LIST: {
				stateHandler.showStopsList();
				break;
			}
			case PRE_SCREEN: {
				stateHandler.showPreScreen();
				break;
			}
		}
	}

	private void onBonusClick(View v) {
		if (bonusView != null) bonusView.close();
		if (mainMenuView != null) mainMenuView.onBonusClosed();
	}

	private void sendPaymentOptionsOpen() {
		AnalyticsManager.getInstance().logEvent("on_payment_options_open", new Bundle());
	}

	/**
	 * A cost of exactly zero turns the auction off and stores 0. Any other value, including a
	 * negative one, turns it on with that cost. Nothing changes while no auction amount view
	 * exists.
	 */
	@Override
	public void onCostChanged(double inCost) {
		if (auctionAmountView != null) {
			if (inCost != 0) {
				PaymentController.getInstance().setAuctionEnabled(true);
				PaymentController.getInstance().setAuctionCost(inCost);
			} else {
				PaymentController.getInstance().setAuctionEnabled(false);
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
		if(displayingType != null && displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS)  return;
		topMenuView.post(() -> setTopPanelEnabled(inEnable));
	}

	@Override
	public void onAddressSelected() {
		if(actions != null) actions.openPaymentScreen();
	}

	@Override
	public void onPagerPageSelected(int inItem) {
		if (inItem == pagerView.getPagerAdapter().paymentPage) {
			setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
			setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);

			sendPaymentOptionsOpen();

			if (paymentMenuView != null) paymentMenuView.setSelectedTab(1);

			if (!PaymentController.getInstance().isPaymentSelected()) {
				setMainContainerDraggingState(false);
			} else {
				setMainContainerDraggingState(true);
			}
		} else if (inItem == pagerView.getPagerAdapter().requirementsPage) {
			setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
			setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
			openRequirementsOrPreOrder();

			if (paymentMenuView != null) paymentMenuView.setSelectedTab(0);

			if (!RequirementsRepository.getInstance().isEmpty()) {
				setMainContainerDraggingState(true);
			}
		} else if (inItem == pagerView.getPagerAdapter().preOrderPage && OrderProvider.getInstance().isRemoteOrderCreating()) {
			setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
			setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);


			if (paymentMenuView != null) paymentMenuView.setSelectedTab(2);
			setMainContainerDraggingState(false);
			openPreOrderIfAvailable();
		}

		mainMenuView.refreshMenu();
	}

	@Override
	public boolean canCloseMenu() {
		if (displayingType == OrderScreen.AUCTION && !auctionAmountView.canClose()) {
			return false;
		}

		return true;
	}

	@Override
	public void onRoundTripCreated() {
		// The screen is set before animation is forced on, so the following refresh switches to it
		// with animation.
		setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);

		// Так явно передаем анимацию переключения
		setNeedToUseAnimation(true);
		setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
		refreshMenu();
	}

	@Override
	public void setFooterEnabled(boolean inEnable) {
		mainMenuView.setFooterButtonState(!inEnable);
	}

	@Override
	public void refreshAddresses() {
		requirementsCallbacks.refreshAddresses();
	}

	@Override
	public void refreshMenu() {
		if (!isViewReady()) {
			return;
		}

		if (mainMenuView != null) mainMenuView.setFooterVisible(true);

		updateCrewTypesView();
		applyState();
		updateIndicatorForDisplayType();
		updateBottomViewVisibility();
		releaseChildViews();

		if (menuHeightObservingPending) {
			menuHeightObservingPending = false;
			observeMenuHeightChanges();
		}

		reloadCrewTypesIfEmpty();

		if (crewTypesMenuView != null) crewTypesMenuView.updateCrewTypes();

	}

	@Override
	public void onPreOrderTimeClicked() {
		if (OrderProvider.getInstance().isRemoteOrderCreating() && pagerView != null) {
			// A second tap while the pre-order time is already shown returns to the idle screen.
			if (displayingType != OrderScreen.SELECTING_PRE_ORDER_TIME) {
				pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPage);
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
	public void setCrewSelectable(boolean inSelectable) {
		crewTypesMenuView.setSelectable(inSelectable);
	}

	@Override
	public void onSwipeEnabled(boolean inEnable) {}

	@Override
	public void onDepartureClick() {
		dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED)
				.thenRun(this::showArrivalAddressScreen);
	}

	@Override
	public void refreshView() {
		setNeedToUseAnimation(true);
		setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
		refreshMenu();
		if (comboAddressesView != null) comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
		if (actions != null) actions.expandDrawer();
	}

	@Override
	public void onStopClicked(int index) {
		Stop stop = RouteManager.getInstance().getStop(index);
		// An index with no stop is ignored. Otherwise the stops list is opened before the stop is
		// selected.
		if (stop != null) {
			onRequest(OrderStep.SHOW_STOPS_LIST);
			RouteManager.getInstance().selectStop(stop);
		}
	}

	@Override
	public void onMainScreenClick() {
		if(actions != null) actions.setRouteLocked(false);
		dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN)
				.thenRun(this::showMainScreen);

		AnalyticsManager.getInstance().logEvent("on_pre_screen_switch", new Bundle());
	}

	public void setFooterVisible(boolean visible) {
		mainMenuView.setFooterVisible(visible);
	}

	public void resetBonusView() {
		if (bonusView != null) {
			bonusView.reset();
		}
	}

	@Override
	public void onBack() {
		onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
	}

	@Override
	public void onAddressesChanged() {
		// A null destination is appended as an empty stop. The new count minus one is its index:
		// two stops become three, so index 2 is selected before the arrival address screen opens.
		stopAddedFromTrack = true;

		OrderProvider.getInstance().getOrder().addDestinationAddress(null);
		int newAddressPosition = OrderProvider.getInstance().getOrder().getDestinationAddressesCount();
		OrderProvider.getInstance().setSelectedAddressIndex(newAddressPosition - 1);

		selectArrivalAddress();

		AnalyticsManager.getInstance().logStopAdded();
		AnalyticsManager.getInstance().logEvent("on_stop_add_from_track", new Bundle());
	}

	@Override
	public void onPanelPositionChanged(int position) {
		// The animator limits are updated before the null check on actions, so drag bounds stay
		// current even without a host. The height request is posted to run after the current
		// layout pass.
		int maxAllowedOffset = getTargetMainScreenHeight();
		int maxHeight = getMenuExpandedHeight();

		dragAnimator.setMainScreenHeight(maxAllowedOffset);
		dragAnimator.setExpandedHeight(maxHeight);

		if (actions == null) return;

		if (displayingType == OrderScreen.PRE_SCREEN) {
			setViewTag(position, mainContainer);
		}

		preScreenView.post(()-> setRequestedHeight(position));
	}

	public void expandComboAddresses() {
		if (comboAddressesView != null) comboAddressesView.setExpanded(true);
	}

	@Override
	public void onExpandAnimation(View startView,
								  View s, View e,
								  View[] buttons, int startSx, int sx,
								  PropertyAnimation.EndListener listener) {

		// No card transition runs when coming from the bus screen.
		if (actions != null && previousDisplayingType != OrderScreen.BUS_SELECTED) actions.animateCardTransition(startView, s, e , buttons, startSx, sx, listener);
	}

}
