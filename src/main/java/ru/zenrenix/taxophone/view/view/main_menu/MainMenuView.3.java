package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import analytics.AnalyticsManager;

import animsequence.AnimationSequencer;

import app.customization.CustomizationCache;
import app.logging.Logger2;
import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.OrderScreen;
import app.tracking.CrewTypesCache;

import appstate.HeightHolder;

import clientinfo.ClientInfoManager;

import com.google.android.material.tabs.TabLayout;

import menubase.BaseCrewTypesPager;
import menubase.BaseView;
import menubase.PaymentFlow;

import app.menu2.MainMenuPanelAnimator;

import startup.InitialDataLoader;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToMenuView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;

import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

public class MainMenuView extends BaseView implements TopMenuView.AddressesListener, TabsAndButtonView.Listener, CrewTypesMenuView.Listener, PaymentOptionsMenuView.MenuListener, MenuSelectRequirementsView.MenuListener, JaldaToRequestView.JaldaToListener, JaldaToView.Listener, WorkTypesListView.WorkTypesListener, BaseCrewTypesPager.CrewGroupListener, PagerView.MenuListener, MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.OrderChangeListener, PaymentMenuView.Listener, AdditionalRequirementView.AdditionalViewListener, MenuCommentView.CommentListener, MenuTrackListView.MenuTrackListener, PhoneToDialView.OnDoneActionListener, RequirementsListView.ListListener, CrewTypeSelectView.CrewTypeSelectListener, WebMenuView.CloseListener, RequirementsCallbacks.Listener, SelectCrewListView.SelectCrewListener, MenuBonusView.MenuBonusListener, PromoCodeMenuView.Listener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.AddressesListener, EntranceCommentView.EntranceCommentListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionAmountListener, StopListFragment.StopListCallback, StopDetailView.ScrollListener {

    private MainMenuActions listener;

    private ViewGroup mainContainer;
    private ViewGroup allMenuContainer;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup crewTypesViewContainer;
    private ViewGroup additionalViewContainer;

    private OrderScreen displayingType;
    private OrderScreen savedDisplayingType;
    private OrderScreen previousDisplayingType;
    private boolean isAnimating;
    private boolean isPendingRedraw;
    private boolean isAddressChangePending;
    private boolean awaitingRouteLoad;

    private final j8.a_2 disposables = new j8.a_2();
    private final HeightHolder appState = HeightHolder.getInstance();

    private BottomPanelTransitions bottomTransitions;
    private ScreenNavigator addressQueueProvider;
    private MainMenuPanelTransitions dialogHost;
    private MainMenuStateHandler displayHandler;
    private ScreenTransitions menuHandler;
    private PaymentFlow bottomSheetHelper;

    private AnimationSequencer orderStateHelper;
    private MainMenuDragAnimator dragAnimator;
    private MainMenuPanelAnimator crewGroupState;

    private int crewPanelHeight = -1;

    private TopMenuView addressSelectionView;
    private EntranceCommentView entranceView;
    private TabsAndButtonView bottomMenuView;
    private CrewTypesMenuView crewTypesView;
    private StopsMenuView busView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private StopDetailView routeTransportView;
    private JaldaToMenuView orderInfoView;
    private JaldaToView addressesView2;
    private WorkTypesListView arrivalSelectView;
    private RequirementsCallbacks addressesView3;
    private CrewTypeSelectView crewGroupDetailView;
    private SelectCrewListView busesView;
    private MenuTrackListView trackListView;
    private MenuPreScreenView preScreenView;
    private PagerView pagerView;
    private AdditionalRequirementView addressView;
    private MenuCommentView commentView;
    private PaymentMenuView addressesView;
    private PhoneToDialView phoneToDialView;
    private RequirementsListView departureView;
    private PromoCodeMenuView codeInputView;
    private MenuBonusView bonusView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private WebMenuView partnerView;
    private AuctionAmountView auctionContainer;
    private RequestAmountView commentView2;
    private JaldaToRequestView stopsView;
    private View extraView;

    private boolean animationEnabled = true;
    private boolean draggingUp = false;
    private boolean buttonsFixed = false;
    private boolean auctionMode;
    private boolean blocked;
    private boolean crewSelectionActive;
    private boolean bottomPanelLocked;
    private boolean animationNeeded;
    private boolean allowCrewSelection = true;
    private boolean drawerEnabled = true;

    // Animation end callbacks that return the menu to its main screen or open a pager page.
    private class ScreenTransitions {
        private void showMainScreen() {
            onCrewTypesHidden();
            resetMainContainer(MainMenuView.this);
            // Leave BOTTOM_POSITION untouched so a panel the user dragged fully down stays
            // collapsed; any other position is reset to MAIN_POSITION.
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            // The drag animator is re-pointed at the main container after every swap, so drags act
            // on the view that was just inserted.
            dragAnimator.setContainer(mainViewContainer);
            setViewInContainer(R.id.main_view_container, addressSelectionView);
            // The crew types strip is reinserted only when crew types are available; otherwise its
            // container keeps whatever it held before.
            if (crewGroupState.isCrewTypesAvailable()) {
                setViewInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // Clearing these flags lets drag handling start from a neutral state on the main
            // screen.
            draggingUp = false;
            buttonsFixed = false;
            // The host may be unset; crew re-enabling and refresh are then skipped, and the
            // host-side state catches up only on the next call made with a host present.
            if (listener != null) {
                listener.setCrewsEnabled(true);
                listener.refreshCrewGroups();
            }
            // With buses selected the containers keep their current fixed heights; only otherwise
            // do they go back to wrap_content.
            if (!CrewTypesCache.getInstance().isBusesSelected()) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            }
        }

        /**
         * Runs after the transition animation ends; the page is selected only after the pager is
         * attached to the container.
         */
        private void showSelectedPage(int pageIndex, OrderScreen screen) {
            setViewInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            addressesView.refresh();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            // Only the requirements and payment options screens trigger an extra action after the
            // page opens; other screens just show the page.
            if (screen == OrderScreen.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (screen == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }

        /**
         * The returned listeners are run at animation end, so the view swap happens only after the
         * visual transition finishes.
         */
        private PropertyAnimation.EndListener createMainCallback() {
            return this::showMainScreen;
        }

        /**
         * Captures screen and pageIndex at creation time, so later changes to the displayed screen
         * do not affect this callback.
         */
        private PropertyAnimation.EndListener createStateCallback(OrderScreen screen, int pageIndex) {
            return () -> showSelectedPage(pageIndex, screen);
        }
    }

    // Animation end callbacks that put another view into the main container.
    private class ScreenNavigator {
        private void showMainView() {
            setViewInContainer(R.id.main_view_container, entranceView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            // Focus moves to the entrance field only when an address change requested it, and the
            // pending flag is then cleared so it fires once.
            if (isAddressChangePending) {
                entranceView.focusEntranceDeferred();
            }
            // The bottom tabs refresh here because the screen they reflect has just changed.
            bottomMenuView.refreshState();
            isAddressChangePending = false;
        }

        private void showTrackList() {
            setViewInContainer(R.id.main_view_container, trackListView);
            trackListView.refresh();
            setIndicatorVisibility(View.GONE);
            AnalyticsManager.getInstance().trackPromoClosed();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            // Reset after the track list is shown, so a later route load is not treated as still
            // awaited.
            awaitingRouteLoad = false;
        }

        private void showAddressView() {
            setViewInContainer(R.id.main_view_container, addressView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showCrewSelect() {
            setViewInContainer(R.id.main_view_container, busesView);
            // The custom analytics event carries an empty bundle; only the event name is reported.
            Bundle bundle = new Bundle();
            AnalyticsManager.getInstance().trackCustomEvent("on_main_select_crew_screen_open", bundle);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showCrewPage(int pageIndex, OrderScreen screen) {
            setViewInContainer(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            // Unlike showSelectedPage, this clears the crew types container before the pager page
            // is shown.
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

        /**
         * Invoice, auction and stops screens set the bottom tabs' displaying type and reset drag
         * flags, but leave the drag animator's position state as it was.
         */
        private void showInvoiceAmount() {
            setViewInContainer(R.id.main_view_container, commentView2);
            setTabsAndButtonDisplayingType(OrderScreen.INVOICE_AMOUNT);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void showAuctionScreen() {
            setViewInContainer(R.id.main_view_container, auctionContainer);
            setTabsAndButtonDisplayingType(OrderScreen.AUCTION);
            draggingUp = false;
            buttonsFixed = false;
        }

        private void showComboAddresses() {
            setViewInContainer(R.id.main_view_container, comboAddressesView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showRouteTransport() {
            setViewInContainer(R.id.main_view_container, partnerView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            setMainContainerDraggingState(false);
            // Cleared once the route transport view is shown, so it is loaded only for this
            // transition.
            setNeedToLoadRouteTransport(false);
        }

        /**
         * Crew group info uses a transparent background and keeps a BOTTOM_POSITION panel
         * collapsed, the same as the main screen.
         */
        private void showCrewGroupInfo() {
            resetMainContainer(MainMenuView.this);
            setViewInContainer(R.id.main_view_container, busView);
            setTransparentBackground();
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showStopsList() {
            setViewInContainer(R.id.main_view_container, routeTransportView);
            setTabsAndButtonDisplayingType(OrderScreen.SHOW_STOPS_LIST);
            draggingUp = false;
            buttonsFixed = false;
        }

        /**
         * Disables crew interaction on the host only; the containers themselves are not changed.
         */
        private void hideCrewTypes() {
            if (listener != null) {
                listener.setCrewsEnabled(false);
            }
        }

        /**
         * Same as showMainScreen, except the host's crew types are reset before crew selection is
         * re-enabled and refreshed.
         */
        private void showCrewGroups() {
            onCrewTypesHidden();
            resetMainContainer(MainMenuView.this);
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            }
            dragAnimator.setContainer(mainViewContainer);
            if (listener != null) {
                listener.resetCrewTypes();
                listener.setCrewsEnabled(true);
                listener.refreshCrewGroups();
            }
            draggingUp = false;
            buttonsFixed = false;
            if (!CrewTypesCache.getInstance().isBusesSelected()) {
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                ViewAnimUtils.setHeightWrapContent(bottomMenuView);
            }
        }

        private void showCrewGroupDetail() {
            resetMainContainer(MainMenuView.this);
            // The detail view type decides the background: CrewTypeSelectView gets the default
            // background, CrewGroupDetailInfoPagerView a transparent one, and any other view keeps
            // the current background.
            BaseView view = getCrewGroupDetailView();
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

        private PropertyAnimation.EndListener createMainViewCallback() {
            return this::showMainView;
        }

        private PropertyAnimation.EndListener createTrackListCallback() {
            return this::showTrackList;
        }

        /**
         * The view is captured when the callback is created, not when the animation ends.
         */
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
            return this::hideCrewTypes;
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

    private class BottomPanelTransitions {
        private void showOrdersPanel() {
            setViewInContainer(R.id.main_view_container, orderInfoView);
            setTransparentBackground();
            // The raw list may be null; the indicator is shown only when more than one crew type
            // exists, so a single type or no types hides it.
            List list = CrewTypesCache.getInstance().getCrewTypesList(false);
            setIndicatorVisibility(list != null && list.size() > 1 ? View.VISIBLE : View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showRoutesPanel() {
            setViewInContainer(R.id.main_view_container, addressesView2);
            setWhiteBackground();
            setIndicatorVisibility(View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
        }

        private void showSettingsPanel() {
            setViewInContainer(R.id.main_view_container, stopsView);
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.TOP_POSITION);
            dragAnimator.setContainer(mainViewContainer);
            // The bottom panel is unlocked only after the settings panel is in place, so input
            // stays blocked during the transition.
            bottomPanelLocked = false;
        }

        private void showTransportPanel() {
            setViewInContainer(R.id.main_view_container, addressesView3);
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

    private class MainMenuStateHandler {
        /**
         * Checked first so the bottom menu view is not reinserted into the container it already
         * occupies.
         */
        private void showBottomPanel() {
            if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        private void showRouteBottom() {
            // Skipped entirely when the panel sits at BOTTOM_POSITION, so a collapsed panel is not
            // expanded by a route update.
            if (dragAnimator.getPositionState() != BaseDragAnimator.ViewPosition.BOTTOM_POSITION) {
                setWhiteBackground();
                showDraggableContainer();
                resetMainContainer(MainMenuView.this);
                // The collapse animation runs only when the combo addresses view is not already
                // shown, so it is never replayed for the same view.
                if (!isViewInContainer(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.updateState(BaseDragAnimator.State.COLLAPSE).withEndAction(this::showComboAddresses);
                }
            }
        }

        private void showMainWithTrack() {
            setMainContainerDraggingState(false);
            setViewInContainer(R.id.main_view_container, trackListView);
            // The main and bottom containers are filled directly, with no animation, and the
            // route-load wait is cleared.
            setViewInContainer(R.id.bottom_view_container, bottomMenuView);
            awaitingRouteLoad = false;
        }

        private void showSuggestedArrival() {
            setWhiteBackground();
            showDraggableContainer();
            dragAnimator.setPositionState(BaseDragAnimator.ViewPosition.MAIN_POSITION);
            // Returns early when the combo addresses view is already shown, but only after the
            // background, container and position have been reset.
            if (isViewInContainer(R.id.main_view_container, comboAddressesView)) {
                return;
            }
            // With suggested arrival disabled, the combo view is set immediately, with no
            // animation sequence.
            if (MainMenuView.this.isSuggestedArrivalEnabled()) {
                Queue prepareQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED, this::hideCrewAndBottomViews, this::showIndicatorContainer);
                Queue animationQueue;
                // Coming from NOTHING_SELECTED, the pre-screen alpha is reset first so the fade-in
                // starts from a known opacity; other screens use the default queue.
                if (previousDisplayingType == OrderScreen.NOTHING_SELECTED) {
                    resetPreScreenAlpha();
                    animationQueue = crewGroupState.createFadeAnimation(true, null);
                } else {
                    animationQueue = crewGroupState.createDefaultQueue();
                }
                // The prepare queue runs before the animation queue, and the combo addresses view
                // is inserted only when both are done.
                orderStateHelper.playSequence(prepareQueue, animationQueue, addressQueueProvider.createComboAddressesCallback());
            } else {
                setViewInContainer(R.id.main_view_container, comboAddressesView);
            }
        }
    }

    // Refreshes the given menu views once the awaited data has been loaded.
    private static class DataLoader {
        /**
         * Subscriptions are added to the shared container passed in, so disposing it from the
         * owning view cancels every pending load.
         */
        final j8.a_2 disposables;

        public DataLoader(j8.a_2 disposables) {
            this.disposables = disposables;
        }

        private void loadAccountData(PagerView pagerView) {
            // Only true emissions pass the filter, so the pager is stopped only once the cache
            // reports it is loaded.
            j8.b_2 disposable = InitialDataLoader.getInstance().getCacheLoadedSubject()
                    .A(DataLoader::isCacheLoaded)
                    .S(i8.a_2.a())
                    .X(
                            loaded -> onAccountLoaded(pagerView, loaded),
                            throwable -> logThrowable(throwable)
                    );
            disposables.c(disposable);
        }

        private void loadOrdersData(PagerView pagerView) {
            j8.b_2 disposable = InitialDataLoader.getInstance().getProfileLoadedSubject()
                    .A(DataLoader::isProfileLoaded)
                    .S(i8.a_2.a())
                    .X(
                            loaded -> onOrdersLoaded(pagerView, loaded),
                            DataLoader::logException
                    );
            disposables.c(disposable);
        }

        private void loadCustomization(PagerView pagerView) {
            // Only cached data judged valid reaches the pager; invalid entries are dropped without
            // any callback.
            j8.b_2 disposable = CustomizationCache.getInstance().getRepository()
                    .C(data -> CacheableData.isCachedDataValid(data))
                    .X(i8.a_2.a())
                    .m0(
                            data -> onCustomizationLoaded(pagerView, data),
                            DataLoader::logFault
                    );
            disposables.c(disposable);
        }

        private void loadPendingData(PagerView adapter, TabsAndButtonView tabsListener, CrewTypesMenuView crewTypesListener, PaymentMenuView addressListener) {
            // Every passed view is refreshed once client info completes; a failure is only logged
            // and none of them are refreshed.
            j8.b_2 disposable = ClientInfoManager.getInstance().requestClientInfo().N()
                    .u(i8.a_2.a())
                    .B(() -> stopAllLoaders(adapter, tabsListener, crewTypesListener, addressListener), DataLoader::logFailure);
            disposables.c(disposable);
        }

        private static boolean isCacheLoaded(Boolean loaded) {
            return loaded;
        }

        private static boolean isProfileLoaded(Boolean loaded) {
            return loaded;
        }

        /**
         * The loaded flag is ignored here because the filter already let only true values through.
         */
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

        /**
         * Each view may be null, since the load can complete after a view is gone; null views are
         * skipped.
         */
        private static void stopAllLoaders(PagerView adapter, TabsAndButtonView tabsListener, CrewTypesMenuView crewTypesListener, PaymentMenuView addressListener) {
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

        /**
         * All four error handlers log the throwable the same way; none of them retries or notifies
         * the user.
         */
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

    // Callbacks from the main menu to its host.
    public interface MainMenuActions {
        void setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection selection);

        void setPageIndex(int index);

        void expandDrawer();

        void collapseDrawer();

        void showOrderDetails();

        void setRouteLocked(boolean locked);

        void setRouteDistance(double distance);

        void reloadData();

        void refreshStops();

        void detachBottomPanel(TabsAndButtonView tabsView);

        void attachBottomPanel(TabsAndButtonView tabsView);

        void showLoading();

        void hideWarning();

        void showWarning(boolean isWarning, String message);

        void hideBottomPanel();

        void clearSelection();

        void cancelRoute();

        void openPaymentScreen();

        void showPaymentOptions(MapLayer layer);

        void closeDetails();

        void resetRoute();

        void startOrdersTimer();

        void refreshOrders();

        void setMenuState(OrderScreen state);

        void pauseUpdates();

        void updateTabs();

        void showCrewGroupDetails();

        void refreshCrewGroups();

        void hideCrewGroups();

        void showCrewsEmpty();

        void hideSearch();

        void handleBack();

        boolean canGoBack();

        void resetCrewTypes();

        void setCrewsEnabled(boolean enabled);

        void showErrorMessage(String message);

        void onStart2();

        void clearCache();

        void dismissDialogs();

        void showTransportList();

        void hideTransportList();

        void applyStatus(AddressFocus addressFocus, String status);

        /**
         * index selects among dialogContainers; the listener runs once the card transition ends.
         */
        void animateCardTransition(View cardContainer, View cardOrder, View cardStatus, View[] dialogContainers, int index, int resId, PropertyAnimation.EndListener listener);

        void animateFadeTransition(View cardContainer, View cardOrder, View cardStatus, View[] dialogContainers, int index, PropertyAnimation.EndListener listener);
    }
}
