/*
 * Drives the content of an order bottom sheet: it switches between crew choice (a list pager and a
 * swipe pager), an auto-search status line, the assigned crew's card, the order detail and a set
 * of edit panels for the order's parameters. An edit starts in an onXxxEditRequested handler,
 * which sets currentEdit and cross-fades from the detail to the panel; the showXxxEdit callback
 * then loads a copy of OrderProvider's updated order into the panel and puts the host listener
 * into edit mode. finishCurrentEdit writes some values back, fades back one level, and its end
 * action applyCurrentEdit stores the panel's order in OrderProvider and steps currentEdit back
 * through updateEditState. State is shared through the OrderProvider, CrewsManager and
 * PaymentController singletons and through the fields currentEdit, containerState and orderState.
 * initLayout must run before any other call, because every other method uses the views it finds;
 * release detaches them.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import analytics.AnalyticsManager;
import auth.AuthManager;
import widgets.BaseCrewTypesPager;
import base.BaseView;
import app.crews.CrewsManager;
import dialogs.ConfirmDialog;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import format.OrderDateUtils;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import io.reactivex.Flowable;
import requirements.RequirementsRepository;
import org.reactivestreams.Publisher;
import io.reactivex.android.schedulers.AndroidSchedulers;
import settings.AppSettings;
import app.map.model.AddressFocus;
import app.map.model.AutoSearchStep;
import app.map.model.CrewSortMode;
import app.map.model.ReturnScreen;
import app.map.model.SheetState;
import ordertime.TimeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

/**
 * Implements the listener interfaces of its own child views, so every child panel reports back to
 * this class, which then forwards the result to the host's OrderContentListener.
 */
public class OrderContentView extends BaseView implements MenuTrackListView.MenuTrackListener, MenuComboAddressesView.AddressesListener,
        OrderDetailView.OrderDetailListener, BaseCrewTypesPager.CrewGroupListener, MenuSelectRequirementsListView.RequirementsListListener,
        MenuCommentView.CommentListener, PhoneToDialView.OnDoneActionListener, MenuSelectPreOrderView.OrderChangeListener,
        SelectCrewPagerView.PageEventListener, SelectCrewSwipePagerView.SelectionListener, PaymentOptionsListView.PaymentOptionsListener,
        MenuBonusView.MenuBonusListener, TransporterInfoView.OfferListener {

    /**
     * Tab indices that arrive in onTabSelected as Integer and are compared with equals, then
     * mapped to a CrewSortMode.
     */
    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;

    /**
     * Loaded once when the class is initialised, from the application instance, so that instance
     * must exist first. Used only by formatCrewInfoText to build the debug log line from the tab,
     * the crew and the list size.
     */
    private static final String contentInfoFormat = TaxophoneApplication.instance().getString(R.string.select_crew_list_view_tab_content_info);
    private OrderContentListener listener;
    /**
     * Passed to comboCrewInfoView and orderDetailView in findViews, and also holds the auto-search
     * timer; release clears all of them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * null means no edit has started, DETAIL means the detail is showing with no panel open, and
     * every other value names the open panel. getViewToHide, getViewToShow and getCurrentEditView
     * all map from this one field.
     */
    private CurrentParamEdit currentEdit;
    /**
     * onAddressEdit sets DEPARTURE, while onLastAddressSelected, onAddStop and onAddressesChanged
     * set ARRIVAL. The value is passed to listener.startSelectAddress when the map is opened.
     */
    private AddressFocus addressSide;//Значение о стороне редактирования адреса

    /**
     * Set from outside through setAnimatingContainerState, and first from CrewsManager in
     * updateAnimatingState. It decides which crew view updateCrewViewsVisibility and
     * getViewToAlphaAnimation pick.
     */
    private SheetState containerState;
    /**
     * Chooses the CrewsManager list: NEAREST reads getNearestCrews, MOST_RATED reads getFreeCrews,
     * FAVOURITE reads getFilteredCrews.
     */
    private CrewSortMode currentTab = CrewSortMode.NEAREST;
    /**
     * refreshOrderState switches on this value, and refresh and showCrewPager check it to decide
     * between crew choice and detail.
     */
    private AutoSearchStep orderState = AutoSearchStep.SELECTING_AVAILABLE_CREW; //Для настройки контекста выбора экипажей
    /**
     * The last list handed to the swipe pager. updateCrewList compares it with the new list so the
     * pager is only reset when the crews differ; showAssignedCrew replaces it with a one-item
     * list.
     */
    private List crewList;
    /**
     * While this is true, every edit entry point (each onXxxEditRequested, startBonusEdit and
     * startSuggestedEdit) returns at once; setOrderUpdatedNow sets it.
     */
    private boolean orderUpdated;
    private boolean crewSelectionPending;
    /**
     * Set by requestDetailReturn and consumed by resetAutoSearchView, which then clears
     * currentEdit.
     */
    private boolean detailReturnPending;
    /**
     * Read in showAssignedCrew, which clears it with the edit once a crew is known and the detail
     * cannot open.
     */
    private boolean crewChangePending;
    /**
     * Consumed by showCrewInfoAndClearEdit and showCrewSelection, which then clear currentEdit
     * even while an order is active.
     */
    private boolean crewListPending;
    /**
     * When true, updateCrewList keeps the user's choice instead of taking the list's first crew.
     * Set by onItemSelected and onListAction, cleared by onTabSelected.
     */
    private boolean listItemSelected;
    private boolean addressesReady = true;
    /**
     * doneClicked is passed to listener.setEditMode as its reset flag. onDone and
     * onAddressSelected set it only after finishCurrentEdit, which clears it at its end, so it is
     * still true when applyCurrentEdit runs 150 ms later.
     */
    private boolean doneClicked, cancelRequested;
    /**
     * True from the moment the map address pick starts until showAddressesEdit runs; readable
     * through isSuggestedPending.
     */
    private boolean suggestedPending;
    /**
     * While true, finishCurrentEdit does not close an edit and goes to showAddressesEdit instead.
     */
    private boolean mapSearchPending;

    /**
     * An edit panel remembered by saveCurrentEditView; setSpaceVisible shows it in place of the
     * order detail.
     */
    private View savedEditView;
    /**
     * 0 means the height has not been measured yet; getItemHeight fills it lazily and
     * resetItemHeightValue sets it back to 0.
     */
    private int cachedItemHeight;

    /**
     * Holds one delayed action at a time. After it runs, the handler and the runnable stay set, so
     * nothing new is posted until cancelPreviousViewHandler, which finishCurrentEdit calls first.
     */
    private Handler handler;
    private Runnable pendingPreviousRunnable;
    /**
     * Non-null while the once-a-second auto-search text timer runs; each place that starts the
     * timer checks it so two timers never run.
     */
    private Disposable autoSearchDisposable;

    private ViewGroup rootView;
    private CrewsPagerPlaceholder crewsPagerPlaceholder;
    private SingleLineViewPlaceholder singleLinePlaceholder;
    private DoubleLineViewPlaceholder doubleLinePlaceholder;
    private SelectCrewSwipePagerView crewSwipePagerView;
    private ComboCrewInfoView comboCrewInfoView;

    private TextView infoMessageView;
    private ProgressBar costLoadProgress;
    private ProgressBar orderUpdateProgress;
    private TextView preliminaryCostText;
    private SelectCrewPagerView crewsPagerView;
    private OrderDetailView orderDetailView;
    private MenuTrackListView trackListView;
    private MenuComboAddressesView addressesView;
    private CrewGroupDetailInfoPagerView crewGroupsPagerView;
    private PaymentOptionsListView paymentsView;
    private MenuBonusView bonusView;
    private MenuSelectRequirementsListView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;
    private TransporterInfoView transporterView;
    private FlightNumberView flightNumberView;
    private View whiteFlapView;
    private ProgressBar loadProgress;

    public OrderContentView(Context context) {
        // Inflates nothing yet; the layout is built only in initLayout.
        super(context);
    }

    public void initLayout() {
        // findViews must come before the setup calls, because those use the fields it assigns.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_content_view, this, true);
        findViews();
        setupOrderDetailView();
        // Sets the first containerState from CrewsManager, before any visibility update reads it.
        updateAnimatingState();
        setupCrewSwipeListeners();
        setupTrackListView();
        setupAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    private void setupPreOrderView() {
        // Only this setup calls setupViews; when the pre-order time edit opens later, refreshState
        // is used instead.
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
            preOrderView.setupViews();
        }
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        }
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.CommentMode.CREATED_ORDER);
        }
    }

    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            // Loads a copy, so edits in the requirements panel do not change the provider's order
            // until applyCurrentEdit stores it.
            requirementsView.setUpdatedOrder(copyUpdatedOrder());
            requirementsView.refresh();
        }
    }

    private void setupCrewGroupView() {
        if (crewGroupsPagerView != null) {
            crewGroupsPagerView.setListener(this);
            crewGroupsPagerView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);

            // The page indicator exists only when the host is SelectCrewActivity; in other hosts
            // the pager has no indicator.
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupsPagerView.setIndicator(activity.getIndicator());
            }
        }
    }

    private void setupAddressesView() {
        addressesView.setListener(this);
        // The suggested-addresses panel starts hidden and showing departure addresses; it is shown
        // only by startSuggestedEdit or onAddressesChanged.
        addressesView.setVisibility(GONE);
        addressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        addressesView.reloadAddresses(false);
    }

    private void setupTrackListView() {
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        trackListView.setVisibility(GONE);
    }

    private void setupOrderDetailView() {
        orderDetailView.setListener(this);
    }

    /**
     * Binds every child of layout_order_content_view. Some panels get their listener here and the
     * others in the setup methods; the cost views start hidden, or invisible so they keep their
     * space.
     */
    private void findViews() {
        rootView = findViewById(R.id.root_view);
        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);
        crewSwipePagerView = findViewById(R.id.horizontal_swipe_stack_view);
        comboCrewInfoView = findViewById(R.id.available_crews_info_view);
        // The crew card shares this view's CompositeDisposable, so its subscriptions end when
        // release clears it.
        comboCrewInfoView.setCrewInfoCallback(disposables);

        infoMessageView = findViewById(R.id.info_message);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(GONE);

        costLoadProgress = findViewById(R.id.cost_load_progress);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostText = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostText.setVisibility(INVISIBLE);
        crewsPagerView = findViewById(R.id.available_crews_pager_view);
        crewsPagerView.setListener(this);
        orderDetailView = findViewById(R.id.order_detail_view);
        orderDetailView.setDisposable(disposables);
        trackListView = findViewById(R.id.menu_track_list_view);
        addressesView = findViewById(R.id.suggested_addresses_view);
        crewGroupsPagerView = findViewById(R.id.crew_groups_pager_view);
        paymentsView = findViewById(R.id.payments_view);
        paymentsView.setListener(this);
        paymentsView.setViewState(ReturnScreen.ORDER_EDIT);
        bonusView = findViewById(R.id.bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        bonusView.setListener(this);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);

        transporterView = findViewById(R.id.transporter_view);
        transporterView.setListener(this);

        flightNumberView = findViewById(R.id.flight_number_view);
        whiteFlapView = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    private void logCrewSwipe() {
        // Sends an event with an empty Bundle. It is called from onTabSelected.
        Bundle eventData = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_crew_swipe", eventData);
    }

    private void logCrewSelectFromList() {
        Bundle eventData = new Bundle();
        AnalyticsManager.getInstance().trackCustomEvent("on_crew_select_from_list", eventData);
    }

    private void setupCrewSwipeListeners() {
        crewSwipePagerView.setListener(this);
        // A tap on the swipe pager chooses the crew shown in it; see onSwipePagerClick.
        crewSwipePagerView.setOnViewPagerClickListener(pager -> onSwipePagerClick(pager));
    }

    private void onSwipePagerClick(ViewPager pager) {
        if (crewSwipePagerView != null) {
            CrewInfo selectedItem = crewSwipePagerView.getSelectedItem();
            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewsManager crewsManager = CrewsManager.getInstance();
            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

            // The tap counts only when a crew is shown, no active order blocks the choice (see
            // isCrewAssignable) and that crew has not refused the order.
            if (selectedItem != null && isCrewAssignable() && !orderProvider.isCrewRefused(selectedItem)) {
                // A new GUID is generated before the crew is stored, so the choice goes out under
                // a fresh id.
                orderProvider.generateGuid();
                orderProvider.setSelectedCrew(selectedItem);
                // Marks crews as loading before refresh, so the refresh that follows already sees
                // the loading state.
                crewsManager.setLoading(true);
                refresh();

                if (listener != null) {
                    listener.onCrewChosen();
                }

                analyticsManager.trackLoginMethod("by_crew_info");
                analyticsManager.trackThemeChanged();
            }
        }
    }

    private void refreshOrderState() {
        // A null step changes nothing. The three steps use different text weights: an updating
        // created order is shown bold with its assigned crew, auto search bold, and free crew
        // choice regular.
        if (orderState == null) return;
        switch (orderState) {
            case UPDATING_CREATED_ORDER_STATE:
                resetInfoStyle();
                hideInfoText();
                showAssignedCrew();
                setInfoTextBold();
                break;
            case ORDER_AUTO_SEARCH:
                resetAutoSearchView();
                setAutoSearchText(true);
                setInfoTextBold();
                break;
            case SELECTING_AVAILABLE_CREW:
                resetInfoStyle();
                updateCrewList();
                setInfoTextRegular();
                break;
            default:
                break;
        }
    }

    /**
     * Called on the main thread on every auto-search timer tick. The extra line spacing set here
     * stays until resetInfoStyle sets it back to 0.
     */
    private void showAutoSearchMessage(Spannable message) {
        if (infoMessageView != null) {
            infoMessageView.setText(message, TextView.BufferType.SPANNABLE);
            infoMessageView.setLineSpacing(getResources().getDimension(R.dimen.micro_margin), 1f);
            infoMessageView.setVisibility(VISIBLE);
        }
    }

    private void setInfoTextRegular() {
        infoMessageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    private void setInfoTextBold() {
        infoMessageView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();

        // The larger minimum height applies only while the active order is in auto search;
        // otherwise the height set earlier is kept.
        if (createdOrder != null && createdOrder.isAutoSearchState()) {
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
        }
    }

    public void resumePaymentsLoad() {
        // Reloads only when the payments panel is the open edit and is on screen.
        if (paymentsView != null && paymentsView.getVisibility() == VISIBLE && currentEdit == CurrentParamEdit.PAYMENTS) {
            paymentsView.onResumeRefresh();
            paymentsView.setUserDataLoadComplete(true);
        }
    }

    public void setTransporterVisible(boolean visib) {
        if (transporterView != null) {
            // The flag is passed on as the panel's offer-loading state.
            transporterView.setOfferLoading(visib);
        }
    }

    /**
     * Comment and phone edits close only their own view. Any other edit closes this whole view
     * through hideKeyboard.
     */
    private void hideCurrentEditView() {
        CurrentParamEdit param = currentEdit;
        BaseView activeEditView = null;
        if (param == CurrentParamEdit.COMMENT) {
            activeEditView = commentView;
        } else if (param == CurrentParamEdit.PHONE) {
            activeEditView = phoneView;
        } else {
            hideKeyboard(this);
            return;
        }

        if (activeEditView != null) {
            hideKeyboard(activeEditView);
        }
    }

    private void cancelPreviousViewHandler() {
        // Cancels only when a delayed action was posted, then clears both fields so
        // setPreviousViewHandler can post again.
        if (handler != null && pendingPreviousRunnable != null) {
            handler.removeCallbacks(pendingPreviousRunnable);
            handler = null;
            pendingPreviousRunnable = null;
        }
    }

    /**
     * Действия с дополнительной отсрочкой прорисовки
     */
    private void setPreviousViewHandler(final BaseActivity.ActionCallback callback) {
        // Posts only when nothing is pending. The 750 ms delay starts after the 150 ms fade of
        // animateViewSwap has begun.
        if (handler == null && pendingPreviousRunnable == null) {
            handler = new Handler();
            pendingPreviousRunnable = () -> runCallback(callback);
            handler.postDelayed(pendingPreviousRunnable, 750L);
        }
    }

    private static void runCallback(BaseActivity.ActionCallback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Rebuilds the crew choice for the current tab, decides which crew is selected, tells the
     * listener and stores the list for the next comparison.
     */
    private void updateCrewList() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewsManager crewsManager = CrewsManager.getInstance();
        CrewInfo selectedCrew = orderProvider.getSelectedCrew();
        if (hasSelectedCrew()) {
            crewSwipePagerView.setVisibility(VISIBLE);
        }

        comboCrewInfoView.setVisibility(GONE);
        List<CrewInfo> crewList;

        // Same mapping from tab to list as hasCrewsForTab; any other tab yields null.
        if (currentTab.equals(CrewSortMode.NEAREST)) {
            crewList = crewsManager.getNearestCrews();
        } else if (currentTab.equals(CrewSortMode.MOST_RATED)) {
            crewList = crewsManager.getFreeCrews();
        } else if (currentTab.equals(CrewSortMode.FAVOURITE)) {
            crewList = crewsManager.getFilteredCrews();
        } else {
            crewList = null;
        }

        //Фильтрация отказавшихся экипажей
        if (!listItemSelected && crewList != null && !crewList.isEmpty() && orderProvider.isCrewUnavailable()
                || !listItemSelected && orderProvider.getOrderState() != null && orderProvider.getOrderState().equals("driver_refused") && crewList != null && !crewList.isEmpty()) {
            selectedCrew = crewList.get(0);
            boolean isRefused = orderProvider.isCrewRefused(selectedCrew);

            if (!isRefused) {
                orderProvider.setSelectedCrew(selectedCrew);
            } else {
                selectedCrew = null;
            }

        } else {
            // Outside that case the provider's selection is cleared, and selectedCrew keeps the
            // value read at the top.
            orderProvider.setSelectedCrew(null);
        }

        Logger2.getInstance().debug(OrderContentView.class, formatCrewInfoText(selectedCrew, crewList));

        // Tells the listener about a crew that is not in the previously stored list; if that
        // stored list was empty, the listener gets null instead.
        if (this.crewList != null && selectedCrew != null && !crewsManager.containsCrew(this.crewList, selectedCrew)) {
            if (!this.crewList.isEmpty()) {
                if (listener != null) {
                    listener.setSelectedCrew(selectedCrew);
                }
            } else {
                if (listener != null) {
                    listener.setSelectedCrew(null);
                }
            }
        }

        //Проверка на различие списков
        if (crewList != null) {
            // Only a different list replaces the pager items. That also clears the provider's
            // selection, while the local selectedCrew still drives the pager step below.
            boolean isSameCrews = crewsManager.areSameCrews(this.crewList, crewList);
            if (!isSameCrews) {
                crewSwipePagerView.setItems(crewList);
                orderProvider.setSelectedCrew(null);
            }
        } else {
            this.crewList = null;
            crewSwipePagerView.setItems(null);
            if (listener != null) {
                listener.setSelectedCrew(null);
            }
        }

        //Установка нового экипажа в пейджер
        if (selectedCrew != null) {
            // With nothing selected in the pager, the items are set again only when the crew is in
            // the new list (index 0 or more). Otherwise the pager moves to the crew when its id
            // differs, and the listener is told.
            if (crewSwipePagerView.getSelectedItem() == null) {
                int crewForSelectedPosition = crewsManager.indexOfCrew(crewList, selectedCrew);
                if (crewForSelectedPosition >= 0) {
                    crewSwipePagerView.setItems(crewList);
                }
            } else {
                if (crewSwipePagerView.getSelectedItem().getId() != selectedCrew.getId()) {
                    crewSwipePagerView.setSelectedItem(selectedCrew);
                }

                if (listener != null) {
                    listener.setSelectedCrew(selectedCrew);
                }
            }
        }

        // Stored after all comparisons, so the next call compares against this list.
        this.crewList = crewList;
        notifyListenerCrewState(true);
        updateCrewViewsVisibility();
    }

    public void updateCrewViewsVisibility() {
        SheetState state = containerState;
        // Each sheet state shows exactly one crew view: EXPANDED shows the list pager, COLLAPSED
        // the info text, SELECTION the swipe pager (or the info text when there are no orders),
        // STATUS the crew card.
        if (state == SheetState.EXPANDED) {
            crewsPagerView.setVisibility(VISIBLE);
            crewSwipePagerView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(GONE);
            infoMessageView.setVisibility(GONE);
        } else if (state == SheetState.COLLAPSED) {
            crewsPagerView.setVisibility(GONE);
            crewSwipePagerView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(GONE);
            infoMessageView.setVisibility(VISIBLE);
        } else if (state == SheetState.SELECTION) {
            if (!OrderProvider.getInstance().hasOrders()) {
                comboCrewInfoView.setVisibility(GONE);
                crewsPagerView.setVisibility(GONE);
                crewSwipePagerView.setVisibility(GONE);
                infoMessageView.setVisibility(VISIBLE);
                return;
            }
            crewsPagerView.setVisibility(GONE);
            crewSwipePagerView.setVisibility(VISIBLE);
            infoMessageView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(GONE);
        } else if (state == SheetState.STATUS) {
            crewsPagerView.setVisibility(GONE);
            crewSwipePagerView.setVisibility(GONE);
            infoMessageView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(VISIBLE);
            // STATUS and any unknown state return here, so placeholders are left as they are; only
            // EXPANDED, COLLAPSED and SELECTION with orders hide them.
            return;
        } else {
            return;
        }

        hideCrewPlaceholders();
    }

    private void hideCrewPlaceholders() {
        crewsPagerPlaceholder.setVisibility(GONE);
        singleLinePlaceholder.setVisibility(GONE);
        doubleLinePlaceholder.setVisibility(GONE);
    }

    private void hideCrewPagers() {
        // Leaves the crew card and the info text alone; only the two pagers are hidden.
        crewsPagerView.setVisibility(GONE);
        crewSwipePagerView.setVisibility(GONE);
    }

    private String formatCrewInfoText(CrewInfo crewInfo, List<CrewInfo> crewList) {
        // The list size comes from Logger2.describeListSize, so a null list is also passed to it.
        return String.format(contentInfoFormat, currentTab, crewInfo, Logger2.getInstance().describeListSize(crewList));
    }

    /**
     * Отображения автовыбранного экипажа в пейджере
     */
    private void showAssignedCrew() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder createdOrder = orderProvider.getActiveOrder();
        CrewInfo assignedCrew = null;

        // An assigned crew on the active order takes precedence over the provider's selected crew.
        if (createdOrder != null && createdOrder.getAssignedCrew() != null) {
            assignedCrew = createdOrder.getAssignedCrew();
        }

        CrewInfo selectedCrew = orderProvider.getSelectedCrew();

        if (assignedCrew != null) {
            // The stored list becomes a one-item list, which is then put into the swipe pager
            // further down.
            crewList = new ArrayList<>();
            crewList.add(assignedCrew);
            orderProvider.setSelectedCrew(assignedCrew);
            comboCrewInfoView.setContent(createdOrder);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            comboCrewInfoView.refresh();

            // Here the card is shown only when the listener is not processing; the next block
            // shows it whenever no edit is open, listener or not, and restores full alpha.
            if (listener != null && !listener.isProcessing() && currentEdit == null) {
                if (comboCrewInfoView != null) {
                    comboCrewInfoView.setVisibility(VISIBLE);
                }
            }

            if (currentEdit == null && comboCrewInfoView != null) {
                comboCrewInfoView.setVisibility(VISIBLE);
                if (comboCrewInfoView.getAlpha() != 1f) {
                    comboCrewInfoView.setAlpha(1f);
                }
            }
        } else if (selectedCrew != null) { //Если экипаж еще не назначен
            crewList = new ArrayList<>();
            crewList.add(selectedCrew);

            // Copies the chosen crew onto the order as its assigned crew, so the next call takes
            // the assigned-crew branch.
            if (createdOrder != null && createdOrder.getAssignedCrew() == null) {
                createdOrder.setAssignedCrew(selectedCrew);
            }

            comboCrewInfoView.setContent(createdOrder);
            comboCrewInfoView.refresh();

            if (currentEdit == null) {
                comboCrewInfoView.setVisibility(VISIBLE);
            }
        }

        if (crewList != null && !crewList.isEmpty()) {
            crewSwipePagerView.setItems(crewList);
        }

        // canOpenOrderDetail is read three times here; each result is used for a different step.
        if (OrderProvider.getInstance().canOpenOrderDetail()) {
            crewSelectionPending = true;
        }

        notifyListenerCrewState(OrderProvider.getInstance().canOpenOrderDetail());

        crewSwipePagerView.setVisibility(GONE);

        // While the listener is processing, a single-line placeholder and the info text stand in
        // for the crew views.
        if (listener != null && !listener.isProcessing()) {
            infoMessageView.setVisibility(GONE);
        } else {
            singleLinePlaceholder.setVisibility(VISIBLE);
            infoMessageView.setVisibility(VISIBLE);
        }

        crewsPagerView.setVisibility(GONE);
        hideCrewPagers();

        // Once a crew is known and the detail cannot open, the pending flags and the edit are
        // cleared, but only if the crew is assigned or a crew change was requested.
        if (!OrderProvider.getInstance().canOpenOrderDetail() && (assignedCrew != null || selectedCrew != null) && listener != null && (hasAssignedCrew() || crewChangePending)) {
            crewSelectionPending = false;
            crewChangePending = false;
            currentEdit = null;
        }
    }

    private void updateAnimatingState() {
        CrewsManager crewsManager = CrewsManager.getInstance();
        // A collapsed crew list starts the sheet COLLAPSED, otherwise EXPANDED.
        boolean isCollapsed = crewsManager.isListCollapsed();

        setAnimatingContainerState(isCollapsed ? SheetState.COLLAPSED : SheetState.EXPANDED);
    }

    private Spannable getAutoSearchMessage() {
        String timeSuffix = getTimeSuffix();
        // isApiVersionOk2 chooses between two string resources for the leading text; the time
        // suffix comes from TimeProvider.
        String result = getResources().getString(OrderProvider.getInstance().isApiVersionOk2() ? R.string.suggested_crew_msg : R.string.order_list_state_auto_search);
        return buildAutoSearchSpannable(result, timeSuffix);
    }

    private Spannable buildAutoSearchSpannable(String leading, String time) {
        // If either part is empty, the leading text is returned without a span. Example: leading
        // of 10 characters and suffix "01:23" (5): the colour span covers positions 10 to 15, the
        // suffix only.
        if (leading.isEmpty() || time.isEmpty()) {
            return new SpannableString(leading);
        }

        String result = leading + time;
        SpannableString spannableString = new SpannableString(result);
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        spannableString.setSpan(blackSpan, result.length() - time.length(), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Closes an open edit when the server state no longer allows it. Only crew group,
     * requirements, comment, pre-order time and phone edits are closed; addresses, payments and
     * other panels stay open.
     */
    private void hideEditOnState() {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        if (createdOrder == null) {
            return;
        }

        String state = createdOrder.getState();

        if (state == null || state.isEmpty()) {
            return;
        }

        View target;

        switch (state) {
            case "waiting_confirm":
            case "driver_refused":
            case "client_inside":
                if (currentEdit == CurrentParamEdit.CREW_GROUP || currentEdit == CurrentParamEdit.REQUIREMENTS || currentEdit == CurrentParamEdit.COMMENT || currentEdit == CurrentParamEdit.ORDER_TIME || currentEdit == CurrentParamEdit.PHONE) {
                    // If no panel maps to the edit, getViewToHide gives null and animateViewSwap
                    // does nothing.
                    target = getViewToHide();
                    final OrderContentView self = this;
                    // In these states the listener also leaves edit mode after the fade. For
                    // crew_at_place and crew_assigned below, only the views swap.
                    animateViewSwap(target, orderDetailView, () -> self.resetEditMenu());
                }
                break;
            case "crew_at_place":
            case "crew_assigned":
                if (currentEdit == CurrentParamEdit.CREW_GROUP || currentEdit == CurrentParamEdit.REQUIREMENTS || currentEdit == CurrentParamEdit.COMMENT || currentEdit == CurrentParamEdit.ORDER_TIME || currentEdit == CurrentParamEdit.PHONE) {
                    target = getViewToHide();
                    animateViewSwap(target, orderDetailView, null);
                }
                break;
            default:
                break;
        }
    }

    private void resetEditMenu() {
        if (listener != null) {
            listener.setDragEnabled(false);
            // Passes doneClicked as the reset flag, as read when the fade ends.
            listener.setEditMode(false, null, doneClicked, false);
        }
    }

    private void resetAutoSearchView() {
        // The edit is cleared only with no active order or after requestDetailReturn set the flag;
        // the flag is consumed here.
        if (listener != null && (OrderProvider.getInstance().getActiveOrder() == null || detailReturnPending)) {
            detailReturnPending = false;
            currentEdit = null;
        }

        if (OrderProvider.getInstance().getActiveOrder() != null) {
            hideCrewPlaceholders();
        }

        hideCrewPagers();
    }

    public void resetInfoStyle() {
        // CompositeDisposable.delete removes the timer without disposing it, so it is disposed
        // explicitly right after; then a new timer may start.
        if (autoSearchDisposable != null) {
            disposables.delete(autoSearchDisposable);
            autoSearchDisposable.dispose();
            autoSearchDisposable = null;
        }

        if (infoMessageView != null) {
            infoMessageView.setLineSpacing(0f, 1f);
            // Resets the spacing and padding that the auto-search text set, keeping the start and
            // end padding as they are.
            infoMessageView.setPaddingRelative(infoMessageView.getCompoundPaddingLeft(), (int) getResources().getDimension(R.dimen.octa_1_margin), infoMessageView.getCompoundPaddingRight(), (int) getResources().getDimension(R.dimen.medium_margin));
        }
    }

    private String getTimeSuffix() {
        return TimeProvider.getInstance().getSuffix();
    }

    private void hideAllEditViews() {
        // Hides every edit panel and the cost views, but not the order detail; hideEditAndCrews
        // hides that too.
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupsPagerView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostText.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
    }

    private void hideInfoText() {
        infoMessageView.setVisibility(GONE);
    }

    @Override
    public void onTrackEditRequested() {
        // The same order applies to every edit entry point: stop while an update runs, make the
        // crew views invisible so they keep their space, set currentEdit before the fade so the
        // later lookups find the panel, switch payments off, then cross-fade.
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ADDRESSES;
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, trackListView, () -> self.showTrackListEdit());
    }

    private void showTrackListEdit() {
        if (listener != null) {
            listener.setPanelState(false, false);
        }

        trackListView.setUpdatedOrder(copyUpdatedOrder());
        trackListView.setOrderState(OrderProvider.getInstance().getOrderState());
        trackListView.updateAddresses();
        trackListView.setVisibility(VISIBLE);

        final UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();

        if (updatedOrder != null) {
            // -1 means no arrival address is selected when the track list opens; it is set on the
            // provider's own order, not on the copy.
            updatedOrder.setSelectedArrivalIndex(-1);
        }

        if (listener != null) {
            // finishCurrentEdit becomes the close action of the panel; the same setup is repeated
            // by every showXxxEdit.
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, btnText);
            listener.resetPanel();
            listener.setMainContainerDraggingState(false);
        }
    }

    @Override
    public void refresh() {
        // Updates the crew part for the current step first, then the detail, then any open edit
        // that depends on the order state.
        refreshOrderState();

        OrderProvider orderProvider = OrderProvider.getInstance();
        if (!orderProvider.hasOrders() && isCrewAssignable()) {
            updateInfoVisibility();
            hideCrewPlaceholders();
        }

        orderDetailView.refresh();

        if (currentEdit == CurrentParamEdit.SUGGESTED) {
            // A map-address edit that began while the order was "new" is closed once the provider
            // reports a different state.
            if (trackListView != null && trackListView.getOrderState() != null && trackListView.getOrderState().equals("new") && orderProvider.getOrderState() != null && !orderProvider.getOrderState().equals("new")) {
                finishCurrentEdit();
            }
        } else if (currentEdit == CurrentParamEdit.TRANSPORTER) {
            if (transporterView != null) {
                transporterView.setCreatedOrder(orderProvider.getActiveOrder());
                transporterView.refresh();
            }
        }

        // When the detail can open, or the order is in auto search, the swipe pager hides and
        // edits the new state no longer allows are closed; with no selected crew the auto-search
        // text is shown.
        if (orderProvider.canOpenOrderDetail() || orderState == AutoSearchStep.ORDER_AUTO_SEARCH) {
            crewSwipePagerView.setVisibility(GONE);

            hideEditOnState();
            notifyListenerCrewState(true);

            if (containerState == SheetState.SELECTION) {
                hideCurrentEditView();
            }

            CrewInfo crewInfo = orderProvider.getSelectedCrew();

            if (crewInfo == null) {
                setAutoSearchText(false);
            }

        } else if (orderState == AutoSearchStep.SELECTING_AVAILABLE_CREW) {
            if (crewsPagerView != null) {
                crewsPagerView.refresh();
            }

            if (crewSwipePagerView != null) {
                crewSwipePagerView.refresh();
            }

            // A missing crew list is reported only if the list pager is not on screen; a collapsed
            // sheet with crews asks the user to open the list.
            if (!hasCrewsForTab()) {
                if (crewsPagerView.getVisibility() != VISIBLE) {
                    showNoCrewsInfo();
                }
            } else if (containerState == SheetState.COLLAPSED) {
                showOpenListInfo();
            }
        } else {
            hideEditAndCrews();
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOpenMapClicked() {
        if (listener != null) {
            if (addressesView != null) {
                // Both flags stay set until showAddressesEdit, which the listener calls back after
                // the map pick.
                currentEdit = CurrentParamEdit.SUGGESTED;
                suggestedPending = true;

                final OrderContentView self = this;
                listener.startSelectAddress(addressSide, addressesView.getUpdatedOrder(), () -> self.showAddressesEdit());
                mapSearchPending = true;
            }
        }
    }

    private void showAddressesEdit() {
        if (listener != null) {
            final OrderContentView self = this;
            // getViewToHide and getViewToShow are read only when the queued action runs, so they
            // use the edit as it is then; the line below sets it to ADDRESSES.
            listener.runAfterTransition(() -> self.finishEditTransition());
            suggestedPending = false;

            if (addressesView != null) {
                addressesView.refresh();
                addressesView.setVisibility(GONE);
                currentEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackListView != null) {
                trackListView.setVisibility(VISIBLE);
                trackListView.updateAddresses();
            }

            mapSearchPending = false;
        }
    }

    private void finishEditTransition() {
        animateViewSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    /**
     * Обработчик вызова на выбор адреса отправления
     */
    @Override
    public void onAddressEdit() {
        // Needs the addresses to be ready and the detail to be openable; otherwise the tap is
        // ignored.
        if (!addressesReady || !OrderProvider.getInstance().canOpenOrderDetail())
            return;
        addressSide = AddressFocus.DEPARTURE;

        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        startSuggestedEdit();
    }

    /**
     * Обработчик вызова на выбор адреса назначения
     */
    @Override
    public void onLastAddressSelected() {
        if (!OrderProvider.getInstance().canOpenOrderDetail()) {
            return;
        }

        addressSide = AddressFocus.ARRIVAL;

        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        startSuggestedEdit();
    }

    @Override
    public void onAddressSelected() {
        hideCurrentEditView();
        // cancelRequested is set before finishCurrentEdit and doneClicked after it, so both are
        // true when applyCurrentEdit runs at the end of the fade.
        cancelRequested = true;
        finishCurrentEdit();
        doneClicked = true;
    }

    /**
     * Обработчик создания промежуточной остановки
     */
    @Override
    public void onAddStop() {
        if (OrderProvider.getInstance().canOpenOrderDetail()) {
            addressSide = AddressFocus.ARRIVAL;

            if (addressesView != null) {
                // A stop is chosen like an arrival address, but the suggestions panel shows its
                // STOP list.
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }
            startSuggestedEdit();
        }
    }

    /**
     * Обработчик для кнопки добавления адреса назначения
     */
    @Override
    public void onAddressesChanged() {
        // Does nothing when destinations are turned off for the order.
        if (!OrderProvider.getInstance().isDestinationEnabled())
            return;

        addressSide = AddressFocus.ARRIVAL;

        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        addressesView.refresh();
        addressesView.setVisibility(VISIBLE);

        if (trackListView != null) {
            UpdatedOrder updatedOrder = trackListView.getUpdatedOrder();

            if (updatedOrder != null) {
                // Adds an empty destination and selects it. Example: with two destinations the
                // count becomes 3 and index 2 is selected. If it is still empty when the
                // map-address edit is applied, removeEmptyDestination removes it again.
                updatedOrder.addDestinationAddress(null);
                updatedOrder.setSelectedArrivalIndex(updatedOrder.getDestinationAddressesCount() - 1);
                trackListView.setUpdatedOrder(updatedOrder);
                trackListView.setOrderState(OrderProvider.getInstance().getOrderState());
                startSuggestedEdit();
            }
        }
    }

    @Override
    public void onOrderChanged() {
    }

    /**
     * Обработчик изменения текстового комментария к заказу
     */
    @Override
    public void onCommentEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.COMMENT;
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, commentView, () -> self.showCommentEdit());
    }

    /**
     * Отображение ожидания расчета стоимости заказа
     */
    public void updateCostProgress(boolean isLoading) {
        // With preliminary cost turned off neither the spinner nor the price is touched; while
        // loading the price stays invisible so its space is kept.
        if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
            costLoadProgress.setVisibility(isLoading ? VISIBLE : GONE);
            preliminaryCostText.setVisibility(isLoading ? INVISIBLE : VISIBLE);
        }
    }

    private void showCommentEdit() {
        // Gets a copy, so text typed in the comment panel reaches the provider only through
        // finishCurrentEdit or applyCurrentEdit.
        commentView.setUpdatedOrder(copyUpdatedOrder());
        commentView.refresh();
        commentView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, btnText);
            listener.resetPanel();
        }
    }

    @Override
    public void refreshView() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
    }

    /**
     * Обработчик открытия формы выбора типа экипажа
     */
    @Override
    public void onTariffEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.CREW_GROUP;
        infoMessageView.setVisibility(GONE);
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, crewGroupsPagerView, () -> self.showCrewGroupEdit());
    }

    private void showCrewGroupEdit() {
        UpdatedOrder updatedOrder = copyUpdatedOrder();
        if (updatedOrder != null) {
            crewGroupsPagerView.setUpdatedOrder(updatedOrder);
            // Preselects the crew type the order uses now.
            crewGroupsPagerView.setSelectedCrewType(updatedOrder.getUsedCrewType());
        }

        crewGroupsPagerView.refreshAll();
        crewGroupsPagerView.refresh();
        crewGroupsPagerView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            // Only this edit lets the sheet be dragged, and it shows its own crew-group buttons.
            listener.setDragEnabled(true);
            String btnText = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setPaymentButton(null, btnText);
            listener.showCrewGroupButtons();
        }
    }

    /**
     * Обработчик открытия формы ввода предварительной даты
     */
    @Override
    public void onPreOrderTimeEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ORDER_TIME;
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, preOrderView, () -> self.showOrderTimeEdit());
    }

    private void showOrderTimeEdit() {
        preOrderView.setUpdatedOrder(copyUpdatedOrder());
        preOrderView.refreshState();
        preOrderView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            listener.setPanelState(false, false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, btnText);
        }
    }

    /**
     * Обработчик запуска редактирования номера телефона
     */
    @Override
    public void onPhoneEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.PHONE;
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, phoneView, () -> self.showPhoneEdit());
    }

    private void showPhoneEdit() {
        phoneView.setUpdatedOrder(copyUpdatedOrder());
        phoneView.refreshFields();
        phoneView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, btnText);
            listener.resetPanel();
        }
    }

    public void setPhoneToDial(String newPhone) {
        if (phoneView != null) {
            // Changes only the phone panel's copy of the order; the provider's order changes when
            // the edit finishes.
            UpdatedOrder updateOrder = phoneView.getUpdatedOrder();

            if (updateOrder != null) {
                updateOrder.setPhoneToDial(newPhone);
            }

            phoneView.setUpdatedOrder(updateOrder);
            phoneView.refreshFields();
        }
    }

    /**
     * Обработчик запуска редактирования номера рейса
     */
    @Override
    public void onFlightNumberEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.FLIGHT_NUMBER;
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, flightNumberView, () -> self.showFlightNumberEdit());
    }

    private void showFlightNumberEdit() {
        flightNumberView.setUpdatedOrder(copyUpdatedOrder());
        flightNumberView.refresh();
        flightNumberView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, btnText);
            listener.resetPanel();
        }
    }

    /**
     * Обработчик открытия экрана ввода требований
     */
    @Override
    public void onRequirementsEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.REQUIREMENTS;
        infoMessageView.setVisibility(GONE);
        paymentsView.setActive(false);

        // The price is recomputed before the panel fades in, so it matches the current crew type.
        updatePreliminaryCost();
        final OrderContentView self = this;

        animateViewSwap(orderDetailView, requirementsView, () -> self.showRequirementsEdit());
    }

    private void showRequirementsEdit() {
        requirementsView.setUpdatedOrder(copyUpdatedOrder());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.refresh();

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, btnText);
        }
    }

    /**
     * Обработчик запуска редактирования типа оплаты
     */
    @Override
    public void onPaymentEditRequested() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.PAYMENTS;
        infoMessageView.setVisibility(GONE);
        // Marks user data as not loaded until the panel is shown again; finishCurrentEdit and
        // resumePaymentsLoad mark it loaded.
        paymentsView.setUserDataLoadComplete(false);
        bonusView.setVisibility(GONE);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, paymentsView, () -> self.showPaymentsEdit());
    }

    private void showPaymentsEdit() {
        if (paymentsView != null) {
            paymentsView.setActive(true);

            PaymentOptionsForEdit payments = null;
            // Takes the bonus panel's options first, so choices made there carry over; otherwise
            // fresh options from PaymentController, or null if it has none.
            if (bonusView != null) {
                payments = bonusView.getPaymentOptions();
            }

            if (payments == null) {
                payments = defaultPaymentOptions();
            }

            paymentsView.setPaymentOptions(payments);
            paymentsView.refresh();
            paymentsView.setAlpha(1f);
            paymentsView.setVisibility(VISIBLE);
        }

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            // The payment button shows the panel's options, which may be null.
            listener.setPaymentButton(paymentsView.getPaymentOptions(), btnText);
            listener.resetPanel();
            listener.onBonusShown();
        }
    }

    /**
     * Обработчик вызова экрана добавления носителя
     */
    @Override
    public void onPartnerInfoRequested() {
        if (orderUpdated) return;

        // The transporter panel is made invisible here; animateViewSwap then fades it in from
        // alpha 0.
        transporterView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.TRANSPORTER;
        paymentsView.setActive(false);

        final OrderContentView self = this;
        animateViewSwap(orderDetailView, transporterView, () -> self.showTransporterEdit());
    }

    private void showTransporterEdit() {
        transporterView.setCreatedOrder(OrderProvider.getInstance().getActiveOrder());
        transporterView.refresh();
        transporterView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.app_error_dialog_btn);
            listener.setPaymentButton(null, btnText);
            listener.resetPanel();
        }
    }

    public void startBonusEdit() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.BONUS;
        infoMessageView.setVisibility(GONE);
        paymentsView.setUserDataLoadComplete(false);

        final OrderContentView self = this;
        // Unlike the other edits, this one fades from the payments panel, so finishing it goes
        // back to payments (see getViewToShow).
        animateViewSwap(paymentsView, bonusView, () -> self.showBonusEdit());
    }

    private void showBonusEdit() {
        if (bonusView != null) {
            // The inverse of showPaymentsEdit: payment panel options first, then the controller's.
            PaymentOptionsForEdit payOptions = null;
            if (paymentsView != null) {
                payOptions = paymentsView.getPaymentOptions();
            }

            if (payOptions == null) {
                payOptions = defaultPaymentOptions();
            }

            bonusView.setPaymentOptions(payOptions);
            bonusView.refresh();
            bonusView.setAlpha(1f);
            bonusView.setVisibility(VISIBLE);
        }

        if (paymentsView != null) {
            paymentsView.setUserDataLoadComplete(false);
        }

        if (listener != null) {
            listener.setEditMode(true, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.setDragEnabled(false);
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(bonusView.getPaymentOptions(), btnText);
            listener.resetPanel();
            listener.onBonusShown();
        }
    }

    public void setMainContainerDraggingState(boolean disallowTouches) {
    }

    @Override
    public void onFocusRequested() {
        hideCurrentEditView();

        currentEdit = CurrentParamEdit.SUGGESTED;
        suggestedPending = true;

        if (listener != null) {
            // Same map flow as onOpenMapClicked, but it also closes the keyboard first and records
            // the map-search flag and an event.
            final OrderContentView SELF = this;
            listener.startSelectAddress(addressSide, addressesView.getUpdatedOrder(), () -> SELF.showAddressesEdit());
            mapSearchPending = true;
        }

        AppSettings.getInstance().setMapSearchFlag(true);
        AnalyticsManager.getInstance().trackCustomEvent("on_map_search_tab_select", new Bundle());
    }

    public void startSuggestedEdit() {
        if (orderUpdated) return;

        comboCrewInfoView.setVisibility(INVISIBLE);
        crewSwipePagerView.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.SUGGESTED;
        paymentsView.setActive(false);

        final OrderContentView self = this;
        // Swaps from the track list, not from the detail, so this edit is one level below
        // ADDRESSES.
        animateViewSwap(trackListView, addressesView, () -> self.showSuggestedEdit());
    }

    private void showSuggestedEdit() {
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        trackListView.updateAddresses();
        // The suggestions panel gets the track list's order, not a fresh copy from the provider,
        // so an empty destination added by onAddressesChanged is included.
        addressesView.setUpdatedOrder(trackListView.getUpdatedOrder());
        addressesView.refresh();
        addressesView.setVisibility(VISIBLE);

        if (listener != null) {
            // Edit mode is passed as false here, unlike in the other showXxxEdit methods.
            listener.setEditMode(false, this::finishCurrentEdit, doneClicked, false);
            listener.setButtonsEnabled(true);
            listener.onAddressesShown();
            String source = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(null, source);
        }
    }

    public void finishCurrentEdit() {
        // While an address is being picked on the map, finishing goes back to the addresses list
        // instead of closing an edit.
        if (mapSearchPending && listener != null) {
            showAddressesEdit();
            return;
        }

        // Drops any pending delayed restore from an earlier close before starting a new one.
        cancelPreviousViewHandler();
        hideCurrentEditView();

        // Write-backs below change the provider's live order directly, before applyCurrentEdit
        // later stores the panel's own order.
        final UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();

        if (listener != null && currentEdit == CurrentParamEdit.CREW_GROUP) {
            listener.setDragEnabled(false);

            // The selected crew type is applied only when Done was pressed.
            if (doneClicked && crewGroupsPagerView != null) {
                crewGroupsPagerView.applySelectedCrewType();
            }

            if (OrderProvider.getInstance().isApiVersionOk2()) {
                showSuggestedInfo();
            }
        } else {
            if (currentEdit == CurrentParamEdit.PHONE) {
                String phone = phoneView.getPhoneNumber();

                // An empty number or one AuthManager accepts is kept. Example: an empty field puts
                // the stored login on the order.
                if (phone == null || phone.isEmpty() || AuthManager.getInstance().isValidFor(phone)) {
                    if (phone != null && !phone.isEmpty() && updatedOrder != null) {
                        updatedOrder.setPhoneToDial(phone);
                    } else if (updatedOrder != null) {
                        String defaultPhone = AuthManager.getInstance().getStoredLogin();
                        updatedOrder.setPhoneToDial(defaultPhone);
                    }

                    if (OrderProvider.getInstance().isApiVersionOk2()) {
                        showSuggestedInfo();
                    }
                } else {
                    if (getContext() instanceof AppCompatActivity) {
                        AppCompatActivity activity = (AppCompatActivity) getContext();

                        // On an invalid number a dialog is shown and the method returns before the
                        // fade, so the phone panel stays open. Cancel calls cancelPhoneEdit, which
                        // clears the field so the next finishCurrentEdit takes the accepted
                        // branch; the positive button does nothing here.
                        new ConfirmDialog.AlertDialogBuilder(activity)
                                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                                .setMessage(R.string.phone_to_dial_dialog_error)
                                .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorConfirm)
                                .setNegativeButton(R.string.app_cancel, this::cancelPhoneEdit)
                                .setCancelable(false)
                                .show(ConfirmDialog.AlertDialogBuilder.getDefaultOptions());
                    }

                    return;
                }
            } else if (currentEdit == CurrentParamEdit.REQUIREMENTS) {
                preliminaryCostText.setVisibility(View.INVISIBLE);
                costLoadProgress.setVisibility(View.GONE);

                if (OrderProvider.getInstance().isApiVersionOk2()) {
                    showSuggestedInfo();
                }
            } else if (currentEdit == CurrentParamEdit.COMMENT) {
                String comment = commentView.getOrderComment();
                if (updatedOrder != null) {
                    updatedOrder.setComment(comment);
                }

                if (OrderProvider.getInstance().isApiVersionOk2()) {
                    showSuggestedInfo();
                }
            } else if (currentEdit == CurrentParamEdit.SUGGESTED) {
                if (updatedOrder != null) {
                    // Leaving the map-address edit clears the arrival selection so no address
                    // stays marked.
                    updatedOrder.setSelectedArrivalIndex(-1);
                }

                if (listener != null) {
                    listener.setMainContainerDraggingState(false);
                    hideCurrentEditView();
                }
            } else if (currentEdit == CurrentParamEdit.ADDRESSES) {
                if (OrderProvider.getInstance().isApiVersionOk2()) {
                    showSuggestedInfo();
                }
            } else if (currentEdit == CurrentParamEdit.PAYMENTS) {
                if (OrderProvider.getInstance().isApiVersionOk2()) {
                    showSuggestedInfo();
                }

                if (paymentsView != null) {
                    paymentsView.setActive(false);
                }
            } else if (currentEdit == CurrentParamEdit.BONUS) {
                if (bonusView != null && paymentsView != null) {
                    // Commits the typed bonus value, then copies the bonus options into the
                    // payments panel, so going back shows the new amounts.
                    bonusView.commitTypedValue();
                    bonusView.refreshCurrentBonus();
                    PaymentOptionsForEdit payOptions = bonusView.getPaymentOptions();

                    if (payOptions != null) {
                        paymentsView.setPaymentOptions(payOptions);
                        paymentsView.refresh();
                    }

                    paymentsView.onResumeRefresh();
                    paymentsView.setUserDataLoadComplete(true);
                }

                if (OrderProvider.getInstance().isApiVersionOk2()) {
                    showSuggestedInfo();
                }

                if (listener != null) {
                    listener.onBonusShown();
                }
            }
        }

        comboCrewInfoView.setVisibility(INVISIBLE);
        orderDetailView.refresh();

        // Both views are read before animateViewSwap, and its end action is applyCurrentEdit. With
        // DETAIL or null, getViewToHide gives null, so nothing fades and the end action never
        // runs.
        View viewToShow = getViewToShow();
        View viewToHide = getViewToHide();
        Runnable clickRun = getFinishClickHandler();
        animateViewSwap(viewToHide, viewToShow, clickRun);

        if (viewToShow instanceof OrderDetailView) {
            // Leaving the crew-group edit returns the panel to its first state and removes focus
            // from the crew groups.
            if (viewToHide instanceof CrewGroupDetailInfoPagerView) {
                if (listener != null) {
                    listener.setPanelState(true, false);
                    listener.setCrewGroupFocus(false);
                }

                requirementsView.setActive(false);
                infoMessageView.setVisibility(GONE);
            }
        } else if (viewToShow instanceof MenuTrackListView && viewToHide instanceof MenuComboAddressesView) {
            if (listener != null) {
                listener.showTrackList();
            }
        } else if (viewToHide instanceof MenuTrackListView) {
            if (listener != null) {
                listener.setPanelState(true, false);
            }
        } else if (viewToHide instanceof PaymentOptionsListView) {
            // Leaving payments without Done resets the payments panel to the controller's options
            // 750 ms later; leaving bonus without Done reloads the bonus panel.
            if (!doneClicked) {
                final OrderContentView self = this;
                setPreviousViewHandler(() -> self.resetPaymentsEdit());
            }
        } else if (viewToHide instanceof MenuBonusView && !doneClicked) {
            final OrderContentView self = this;
            setPreviousViewHandler(() -> self.restoreBonusEdit());
        }

        // Cleared at the end so that callers that set it afterwards (onDone, onAddressSelected)
        // decide its value for applyCurrentEdit.
        doneClicked = false;
    }

    private View getViewToShow() {
        // The view to go back to: the map-address edit returns to the track list, bonus returns to
        // payments, every other edit and null return to the detail.
        CurrentParamEdit edit = currentEdit;
        if (edit != null) {
            switch (edit) {
                case SUGGESTED:
                    return trackListView;
                case BONUS:
                    return paymentsView;
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    return orderDetailView;
                default:
                    break;
            }
        }

        return orderDetailView;
    }

    private View getViewToHide() {
        // Maps each edit to its own panel; DETAIL and null give null, which animateViewSwap
        // ignores.
        View viewToHide = null;
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                    viewToHide = trackListView;
                    break;
                case CREW_GROUP:
                    viewToHide = crewGroupsPagerView;
                    break;
                case PAYMENTS:
                    viewToHide = paymentsView;
                    break;
                case BONUS:
                    viewToHide = bonusView;
                    break;
                case REQUIREMENTS:
                    viewToHide = requirementsView;
                    break;
                case PHONE:
                    viewToHide = phoneView;
                    break;
                case ORDER_TIME:
                    viewToHide = preOrderView;
                    break;
                case COMMENT:
                    viewToHide = commentView;
                    break;
                case SUGGESTED:
                    viewToHide = addressesView;
                    break;
                case TRANSPORTER:
                    viewToHide = transporterView;
                    break;
                case FLIGHT_NUMBER:
                    viewToHide = flightNumberView;
                    break;
                default:
                    break;
            }
        }
        return viewToHide;
    }

    private Runnable getFinishClickHandler() {
        final OrderContentView self = this;
        return () -> self.applyCurrentEdit();
    }

    private void applyCurrentEdit() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                    if (trackListView.getUpdatedOrder() != null) {
                        // The addresses, crew-group and pre-order edits store a new copy of the
                        // panel's order; requirements, comment, phone and flight number store the
                        // panel's object itself.
                        OrderProvider.getInstance().setUpdatedOrder(new UpdatedOrder(trackListView.getUpdatedOrder()));

                        // When the comparator reports an address change, the active order is
                        // marked changed and its track is cleared.
                        if (OrderProvider.getInstance().isComparatorMatch(UpdatedOrder.OrderChangeType.ADDRESSES)) {
                            CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();

                            if (createdOrder != null) {
                                createdOrder.setAddressesChanged(true);
                                createdOrder.setTrack(null);
                            }
                        }
                    }
                    break;
                case CREW_GROUP:
                    if (crewGroupsPagerView.getUpdatedOrder() != null) {
                        OrderProvider.getInstance().setUpdatedOrder(new UpdatedOrder(crewGroupsPagerView.getUpdatedOrder()));
                    }
                    break;
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        UpdatedOrder requiredUpdatedOrder = requirementsView.getUpdatedOrder();

                        OrderProvider.getInstance().setUpdatedOrder(requiredUpdatedOrder);

                        CrewType crewType = requiredUpdatedOrder.getUsedCrewType();
                        // Requirements are refreshed for the crew type of the stored order.
                        RequirementsRepository.getInstance().refreshCrew(crewType);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        UpdatedOrder orderForUpdate = commentView.getUpdatedOrder();
                        orderForUpdate.setComment(commentView.getOrderComment());
                        OrderProvider.getInstance().setUpdatedOrder(orderForUpdate);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        UpdatedOrder orderForUpdate = phoneView.getUpdatedOrder();
                        orderForUpdate.setPhoneToDial(phoneView.getPhoneNumber());
                        OrderProvider.getInstance().setUpdatedOrder(orderForUpdate);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderProvider.getInstance().setUpdatedOrder(new UpdatedOrder(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case SUGGESTED:
                    // The map-address edit only passes its order back to the track list; the
                    // provider keeps its order until the addresses edit is applied.
                    if (trackListView != null) {
                        if (addressesView != null) {
                            trackListView.setUpdatedOrder(addressesView.getUpdatedOrder());
                            trackListView.setOrderState(OrderProvider.getInstance().getOrderState());
                            trackListView.updateAddresses();
                        }
                    }
                    break;
                case FLIGHT_NUMBER:
                    if (flightNumberView.getUpdatedOrder() != null) {
                        UpdatedOrder orderForUpdate = flightNumberView.getUpdatedOrder();
                        orderForUpdate.setFlightNumber(flightNumberView.getNewFlightNumber());
                        OrderProvider.getInstance().setUpdatedOrder(orderForUpdate);
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs after the store, so an empty destination left from the map-address edit leaves the
        // provider's order too.
        removeEmptyDestination();

        if (listener != null) {
            if (currentEdit == CurrentParamEdit.BONUS) {
                String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
                PaymentOptionsForEdit options = bonusView.getPaymentOptions();

                if (options != null) {
                    paymentsView.setPaymentOptions(options);
                    paymentsView.refresh();
                }

                // After bonus, the sheet stays in edit mode with a close action that fades
                // payments back to the detail.
                listener.setEditMode(true, () -> hidePaymentsWithMessage(btnText), false, currentEdit == CurrentParamEdit.PAYMENTS);
                listener.setPaymentButton(paymentsView.getPaymentOptions(), btnText);
            } else {
                boolean isChanged;
                if (currentEdit == CurrentParamEdit.PAYMENTS) {
                    PaymentOptionsForEdit options = paymentsView.getPaymentOptions();
                    // Payment changes are sent to the controller only when an option changed and
                    // the listener reports an active order; then both panels drop their options.
                    isChanged = PaymentController.getInstance().isPaymentOptionChanged(options);

                    if (isChanged && isListenerActive()) {
                        if (options != null) {
                            options.validateOptions();
                        }

                        PaymentController.getInstance().updateFromEdit(options);
                    }

                    bonusView.setPaymentOptions(null);
                    paymentsView.setPaymentOptions(null);
                } else {
                    isChanged = false;
                }

                // True only for DETAIL and SUGGESTED; after the map-address edit the close action
                // goes back to the addresses edit.
                boolean isUnlisted = isUnlistedEdit();
                Runnable onClose = null;
                if (isUnlistedEdit()) {
                    onClose = this::returnToAddresses;
                }

                listener.setEditMode(isUnlisted, onClose, doneClicked || cancelRequested, isChanged && currentEdit == CurrentParamEdit.PAYMENTS);
            }
            // The main buttons stay on only after the map-address and bonus edits, which still
            // leave a panel open.
            listener.setButtonsEnabled(currentEdit == CurrentParamEdit.SUGGESTED || currentEdit == CurrentParamEdit.BONUS);

            // Steps currentEdit back one level last, so the checks above see the edit that was
            // just applied.
            updateEditState();
        }
    }

    private boolean isUnlistedEdit() {
        CurrentParamEdit editParam = currentEdit;
        // True only for DETAIL and SUGGESTED; every other value is listed, and null gives false.
        return editParam != null && editParam != CurrentParamEdit.ADDRESSES && editParam != CurrentParamEdit.CREW_GROUP && editParam != CurrentParamEdit.PAYMENTS && editParam != CurrentParamEdit.BONUS && editParam != CurrentParamEdit.REQUIREMENTS && editParam != CurrentParamEdit.COMMENT && editParam != CurrentParamEdit.PHONE && editParam != CurrentParamEdit.ORDER_TIME && editParam != CurrentParamEdit.TRANSPORTER && editParam != CurrentParamEdit.FLIGHT_NUMBER;
    }

    private void removeEmptyDestination() {
        if (currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED) {
            UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();

            if (updatedOrder != null) {
                // If the destination address is empty, the entry at the selected arrival index is
                // removed, and the track list is redrawn.
                AddressBeforeCreating lastAddressCard = updatedOrder.getDestinationAddress();

                if (lastAddressCard != null && lastAddressCard.isEmptyAddress()) {
                    updatedOrder.removeDestinationAddressAtIndex(updatedOrder.getSelectedArrivalIndex());
                    trackListView.updateAddresses();
                }
            }
        }
    }

    private void updateEditState() {
        // null becomes DETAIL. Otherwise each panel steps back to its parent: SUGGESTED to
        // ADDRESSES, BONUS to PAYMENTS, the rest to DETAIL. Example: after bonus, the next
        // finishCurrentEdit fades payments out.
        if (currentEdit == null) {
            currentEdit = CurrentParamEdit.DETAIL;
            return;
        }

        switch (currentEdit) {
            case ADDRESSES:
            case CREW_GROUP:
            case REQUIREMENTS:
            case COMMENT:
            case PHONE:
            case ORDER_TIME:
            case TRANSPORTER:
            case FLIGHT_NUMBER:
            case PAYMENTS:
                currentEdit = CurrentParamEdit.DETAIL;
                break;
            case SUGGESTED:
                currentEdit = CurrentParamEdit.ADDRESSES;
                break;
            case BONUS:
                currentEdit = CurrentParamEdit.PAYMENTS;
                break;
            default:
                break;
        }
    }

    public void showNoCrewsMessage() {
        if (infoMessageView != null) {
            setInfoTextRegular();
            infoMessageView.setText(R.string.available_crews_no_available_crews);
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
        }
    }

    @Override
    public void onFavoriteClicked() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onDone() {
        // The phone is saved first, since finishCurrentEdit reads the provider's order.
        saveDialedPhone();

        hideCurrentEditView();

        cancelRequested = true;

        finishCurrentEdit();

        // Set after finishCurrentEdit for the same reason as in onAddressSelected.
        doneClicked = true;
    }

    private void saveDialedPhone() {
        if (phoneView == null) return;
        String enteredPhone = phoneView.getPhoneNumber();
        String emptyPhone = AuthManager.getInstance().getStoredLogin();
        UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();

        if (updatedOrder != null) {
            // A null number, or one equal to the stored login, puts the stored login on the order;
            // any other typed number is kept.
            if (enteredPhone != null && !enteredPhone.equals(emptyPhone)) {
                updatedOrder.setPhoneToDial(enteredPhone);
            } else {
                updatedOrder.setPhoneToDial(emptyPhone);
            }
        }
    }

    /**
     * Редактируемые параметры
     */
    @Keep
    private enum CurrentParamEdit {
        /**
         * DETAIL is the rest state after an edit closes; SUGGESTED sits below ADDRESSES and BONUS
         * below PAYMENTS.
         */
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        PAYMENTS,
        BONUS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER,
        FLIGHT_NUMBER
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType payment) {
    }

    @Override
    public void onBonusOpened() {
        if (listener != null) {
            // Puts the panel back in its first state before the bonus edit starts.
            listener.resetPanel();
        }
        startBonusEdit();
    }

    @Override
    public void onChanged() {
        // Only during the bonus edit does each change redraw the payment button with the bonus
        // options.
        if (listener != null && currentEdit == CurrentParamEdit.BONUS && bonusView != null) {
            String btnText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentButton(bonusView.getPaymentOptions(), btnText);
        }
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            // Passes the requirements panel's order straight to the listener on each change,
            // before the edit is applied here.
            listener.setUpdatedOrder(requirementsView.getUpdatedOrder());
        }
    }

    public void refreshCrewState() {
        comboCrewInfoView.resetState();
    }

    public int getItemHeight() {
        // Prefers the list pager's item height; if that is 0 or less, the crew card is measured
        // instead. A result of 0 is measured again on the next call.
        if (cachedItemHeight == 0) {
            if (crewsPagerView != null) {
                cachedItemHeight = crewsPagerView.getItemHeight();

                if (cachedItemHeight > 0) {
                    return cachedItemHeight;
                }
            }

            if (comboCrewInfoView != null) {
                cachedItemHeight = ViewAnimUtils.measureHeight(comboCrewInfoView);
            }
        }

        return cachedItemHeight;
    }

    public void resetItemHeightValue() {
        cachedItemHeight = 0;
    }

    public int getItemHeightForSelection() {
        // For a refused order, a new CrewInfoView is measured once and stored on the swipe pager.
        // With crews for the tab that height is used, otherwise the info text's height.
        if (OrderProvider.getInstance().isDriverRefused()) {
            if (crewSwipePagerView.getOriginalHeight() == 0) {
                CrewInfoView view = new CrewInfoView(getContext());
                int measuredHeight = ViewAnimUtils.measureHeight(view);
                crewSwipePagerView.setOriginalHeight(measuredHeight);
            }

            if (hasCrewsForTab()) {
                return crewSwipePagerView.getOriginalHeight();
            } else {
                return ViewAnimUtils.measureHeight(infoMessageView);
            }
        } else {
            // Otherwise the crew card's height without its status line.
            return ViewAnimUtils.measureHeight(comboCrewInfoView) - ViewAnimUtils.measureHeight(comboCrewInfoView.getStateView());
        }
    }

    public boolean hasCrewsForTab() {
        List<CrewInfo> crewList;
        CrewsManager manager = CrewsManager.getInstance();

        if (currentTab.equals(CrewSortMode.NEAREST)) {
            crewList = manager.getNearestCrews();
        } else if (currentTab.equals(CrewSortMode.MOST_RATED)) {
            crewList = manager.getFreeCrews();
        } else if (currentTab.equals(CrewSortMode.FAVOURITE)) {
            crewList = manager.getFilteredCrews();
        } else {
            crewList = null;
        }

        // A null list and an empty list both count as no crews.
        return crewList != null && !crewList.isEmpty();
    }

    public int getItemHeightForState() {
        return ViewAnimUtils.measureHeight(comboCrewInfoView);
    }

    public int getItemHeightForAnimation() {
        int crewInfoMeasured = ViewAnimUtils.measureHeight(comboCrewInfoView);
        int crewInfoManual = comboCrewInfoView.getInnerHeight();

        // The larger of the measured and the inner height. Example: 200 and 180, with a loaded
        // card, a 48 photo and two 8 margins: 200 + 48 + 16 = 264.
        int result = Math.max(crewInfoMeasured, crewInfoManual);

        if (isComboExpanded()) {
            int photoHeight = (int) getResources().getDimension(R.dimen.driver_photo_size);
            int photoMargins = (int) getResources().getDimension(R.dimen.small_margin) + (int) getResources().getDimension(R.dimen.small_margin);
            result += photoHeight + photoMargins;
        }

        return result;
    }

    public int getInfoTextHeight() {
        return ViewAnimUtils.measureHeight(infoMessageView);
    }

    public View getTextInfoView() {
        return comboCrewInfoView.getStateView();
    }

    public View getViewToAlphaAnimation() {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        // For a refused order the visible crew view fades first, the card before the swipe pager.
        if (createdOrder != null && createdOrder.getState() != null && createdOrder.getState().equals("driver_refused")) {
            if (comboCrewInfoView.getVisibility() == VISIBLE) {
                return comboCrewInfoView;
            }
            if (crewSwipePagerView.getVisibility() == VISIBLE) {
                return crewSwipePagerView;
            }
        }

        if (containerState == SheetState.EXPANDED) {
            // Once crew choice is over, an expanded sheet fades the open edit panel instead.
            if (orderState != AutoSearchStep.SELECTING_AVAILABLE_CREW) {
                return getCurrentEditView();
            }
            if (crewsPagerView.getVisibility() == VISIBLE) {
                return crewsPagerView;
            }
            if (crewSwipePagerView.getVisibility() == VISIBLE) {
                return crewSwipePagerView;
            }
        } else if (containerState == SheetState.SELECTION) {
            return crewSwipePagerView;
        } else if (containerState == SheetState.COLLAPSED) {
            return infoMessageView;
        }

        // null when the state has no fading view, such as STATUS or an expanded sheet with neither
        // pager on screen.
        return null;
    }

    @Override
    public void onTrackListBackPressed() {
        if (trackListView != null) {
            // Redraws the addresses before closing, so the detail shows the list as edited.
            trackListView.updateAddresses();
        }

        finishCurrentEdit();
    }

    @Override
    public void clearSelection() {
    }

    public void setAnimatingContainerState(SheetState containerState) {
        // Only stores the state; updateCrewViewsVisibility applies it.
        this.containerState = containerState;
    }

    public void setCurrentTabsState(CrewSortMode currentTab) {
        this.currentTab = currentTab;
    }

    public void setListItemSelected(boolean contextState) {
        this.listItemSelected = contextState;
    }

    public boolean isComboExpanded() {
        // Counts as expanded once the card has loaded its crew info; getItemHeightForAnimation
        // then adds the photo.
        return comboCrewInfoView.isCrewInfoLoaded();
    }

    /** Open past its collapsed row, the sheet takes the height of what it shows. */
    public boolean hasDynamicHeight() {
        // A null state also counts as dynamic.
        return containerState != SheetState.COLLAPSED && containerState != SheetState.STATUS;
    }

    public void restoreOrderState() {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        if (createdOrder != null) {
            String state = createdOrder.getState();
            if (state != null) {
                switch (state) {
                    // A "new" order shows the auto-search text; a refused order shows its crew
                    // card unless the listener is processing.
                    case "new":
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        setAutoSearchText(false);

                        break;

                    case "driver_refused":
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        comboCrewInfoView.setContent(createdOrder);

                        if (listener != null && !listener.isProcessing()) {
                            comboCrewInfoView.setVisibility(VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void showCrewInfoAndClearEdit() {
        if (listener != null) {
            crewSwipePagerView.setVisibility(GONE);
            crewsPagerView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(VISIBLE);
            comboCrewInfoView.refresh();

            // Clears the edit only with no active order or after setCrewListPending; the flag is
            // consumed.
            if (listener != null && (OrderProvider.getInstance().getActiveOrder() == null || crewListPending)) {
                crewListPending = false;
                currentEdit = null;
            }
        }
    }

    public void showNoCrewsInfo() {
        if (infoMessageView != null) {
            // While processing, or without a listener, the auto-search text is shown in place of
            // the no-crews message, and the timer starts for a new immediate order.
            if (listener == null || listener.isProcessing()) {
                if (autoSearchDisposable == null && OrderProvider.getInstance().isNewNowOrder()) {
                    infoMessageView.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE);
                    startAutoSearchTimer();
                }
                infoMessageView.setLines(2);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
                infoMessageView.setVisibility(VISIBLE);

                CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
                String state = null;

                if (createdOrder != null) {
                    state = createdOrder.getState();
                }

                // A new or refused order hides its crew card here.
                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    comboCrewInfoView.setVisibility(GONE);
                }
            } else {
                setInfoTextRegular();
                infoMessageView.setText(R.string.available_crews_no_available_crews);
                infoMessageView.setVisibility(VISIBLE);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }
        }
    }

    public void showSuggestedInfo() {
        if (infoMessageView != null) {
            // Bold text plus the taller minimum height used for a suggested crew.
            setInfoTextBold();

            // Starts the timer only for a new immediate order and only if none is running.
            if (autoSearchDisposable == null && OrderProvider.getInstance().isNewNowOrder()) {
                infoMessageView.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE);
                startAutoSearchTimer();
            }

            infoMessageView.setLines(2);
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
            infoMessageView.setVisibility(VISIBLE);
        }
    }

    public void showOpenListInfo() {
        if (infoMessageView != null) {
            setInfoTextRegular();
            infoMessageView.setText(R.string.select_crew_open_list);
            infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
            infoMessageView.setVisibility(VISIBLE);
        }
    }

    private void setAutoSearchText(boolean force) {
        // Nothing is shown while the order is finishing. force shows the text even before an order
        // is created.
        if (!OrderProvider.getInstance().isFinishingOrder() && infoMessageView != null) {
            CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();

            if (createdOrder != null || force) {
                int minHeightRes;

                // && binds tighter than ||, so this is true for a prior created order or for a
                // prior uncreated order. Until the order is created, its time is the uncreated one's.
                if (createdOrder != null && createdOrder.isPrior() || uncreatedOrder != null && uncreatedOrder.isPrior()) {
                    // A prior order shows its accepted time from the created order, or from the
                    // uncreated one before creation.
                    String text = getContext().getString(R.string.pre_order_accepted_message, createdOrder != null
                            ? OrderDateUtils.formatOrderTime(createdOrder, true) : TimeProvider.getInstance().formatUncreatedOrderTime(uncreatedOrder, true));
                    infoMessageView.setText(text);
                    infoMessageView.setLines(2);
                    minHeightRes = R.dimen.suggested_addresses_view_entrance_width;
                } else {
                    // With the newer API the suggested-crew text is used, except in an expanded
                    // sheet; either way the method returns before setting the minimum height.
                    if (OrderProvider.getInstance().isApiVersionOk2()) {
                        if (containerState != SheetState.EXPANDED) {
                            showSuggestedInfo();
                        }
                        return;
                    }

                    if (autoSearchDisposable == null && OrderProvider.getInstance().isNewNowOrder()) {
                        infoMessageView.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE);
                        startAutoSearchTimer();
                    }

                    infoMessageView.setPaddingRelative(infoMessageView.getCompoundPaddingLeft(),
                            (int) getResources().getDimension(R.dimen.micro_margin), infoMessageView.getCompoundPaddingRight(),
                            (int) getResources().getDimension(R.dimen.small_margin));
                    infoMessageView.setLines(2);
                    minHeightRes = R.dimen.status_string_min_height;
                }

                infoMessageView.setMinHeight((int) getResources().getDimension(minHeightRes));
                infoMessageView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Ежесекундное обновление текста автопоиска
     */
    private void startAutoSearchTimer() {
        if (autoSearchDisposable == null) {
            // Ticks from 0 every second on RxJava's computation scheduler; late ticks are dropped.
            // Each tick rebuilds the text there, and observeOn moves the result to the main
            // thread.
            Flowable source = Flowable.interval(0L, 1L, TimeUnit.SECONDS).onBackpressureDrop()
                    .flatMap(tick -> createAutoSearchFlow(tick)).observeOn(AndroidSchedulers.mainThread());
            Logger2 logger = Logger2.getInstance();
            // An error is logged and ends the subscription; the timer does not restart by itself.
            autoSearchDisposable = source.subscribe(message -> showAutoSearchMessage((Spannable) message),
                    throwable -> logger.error((Throwable) throwable));
            // Kept in the composite, so release stops it with the rest.
            disposables.add(autoSearchDisposable);
        }
    }

    private Flowable createAutoSearchFlow(long tick) {
        // The tick value is ignored; defer builds a new source for each tick, so the text is
        // computed again every second.
        final OrderContentView self = this;
        return Flowable.defer(() -> self.createAutoSearchMessageSource());
    }

    private Publisher createAutoSearchMessageSource() {
        final OrderContentView self = this;
        return Flowable.fromCallable(() -> self.getAutoSearchMessage());
    }

    private boolean isListenerActive() {
        // Payment changes are sent only when this is true.
        return listener != null && listener.isOrderActive();
    }

    public boolean isCrewAssignable() {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        // Example: no active order, or an order in "driver_refused", allows choosing a crew; a
        // "new" order does not.
        return createdOrder == null || createdOrder.getState() != null && createdOrder.getState().equals("driver_refused");
    }

    private boolean hasAssignedCrew() {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        // True only when the active order already has a crew assigned.
        return createdOrder != null && createdOrder.getAssignedCrew() != null;
    }

    public void cancelPhoneEdit() {
        //Отменить редактирование телефона
        String defaultPhone = AuthManager.getInstance().getStoredLogin();
        UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();

        if (updatedOrder != null) {
            updatedOrder.setPhoneToDial(defaultPhone);
        }

        // Clearing the field makes the next finishCurrentEdit see an empty number, which it
        // accepts.
        phoneView.clearNumberInput();

        finishCurrentEdit();
    }

    /**
     * Left empty, so the dialog's positive button keeps the phone panel open for correction.
     */
    public void onPhoneErrorConfirm() {
    }

    public void showCrewInfoOnly() {
        // Runs only when the uncreated order has a crew selected; it shows that crew's card and
        // hides everything else, including the detail.
        if (hasSelectedCrew()) {
            infoMessageView.setVisibility(GONE);
            comboCrewInfoView.setVisibility(VISIBLE);
            comboCrewInfoView.setAlpha(1f);
            crewsPagerView.setVisibility(GONE);
            crewSwipePagerView.setVisibility(GONE);
            crewSwipePagerView.setAlpha(1f);
            crewsPagerView.setAlpha(1f);
            orderDetailView.setVisibility(GONE);
            trackListView.setVisibility(GONE);
            addressesView.setVisibility(GONE);
            crewGroupsPagerView.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            transporterView.setVisibility(GONE);
            flightNumberView.setVisibility(GONE);
            bonusView.setVisibility(GONE);
            paymentsView.setVisibility(GONE);
            paymentsView.setActive(false);
            savedEditView = null;
        }
    }

    public void closeAllEdits() {
        // Whichever branch runs, the crew card is hidden again below; only the info text's
        // visibility and text from the else branch outlast this call.
        if (hasSelectedCrew()) {
            comboCrewInfoView.setVisibility(VISIBLE);
            comboCrewInfoView.setAlpha(1f);
            infoMessageView.setVisibility(GONE);
        } else {
            comboCrewInfoView.setVisibility(GONE);
            infoMessageView.setVisibility(VISIBLE);
            infoMessageView.setAlpha(1f);
            String state = OrderProvider.getInstance().getOrderState();

            if (state != null) {
                if (state.equals("new")) {
                    // A "new" order gets the auto-search text; a refused order with crews asks the
                    // user to open the list.
                    setAutoSearchText(false);
                } else if (state.equals("driver_refused") && hasCrewsForTab()) {
                    showOpenListInfo();
                }
            }
        }

        crewsPagerView.setVisibility(GONE);
        comboCrewInfoView.setVisibility(GONE);
        crewSwipePagerView.setVisibility(GONE);
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupsPagerView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
        savedEditView = null;
        // Clears both the saved panel and the edit, so the next edit starts from null.
        currentEdit = null;
    }

    /** The expanded sheet shows the order's detail once it can be opened, else the crew pager. */
    public void expand(boolean fromBottom) {
        if (OrderProvider.getInstance().canOpenOrderDetail()) {
            // fromBottom becomes setSpaceVisible's isDeselection, so opening from the bottom drops
            // any saved panel and returns to DETAIL.
            setSpaceVisible(fromBottom);
        } else {
            showCrewPager();
        }
    }

    public void showCrewPager() {
        if (!OrderProvider.getInstance().canOpenOrderDetail()) {
            // Shows the list pager only during free crew choice, fading it in over 100 ms.
            if (orderState == AutoSearchStep.SELECTING_AVAILABLE_CREW) {
                infoMessageView.setVisibility(GONE);
                comboCrewInfoView.setVisibility(GONE);
                crewSwipePagerView.setVisibility(GONE);
                crewsPagerView.setVisibility(VISIBLE);
                crewsPagerView.animate().alpha(1f).setDuration(100L).start();
                infoMessageView.setAlpha(1f);
                crewSwipePagerView.setAlpha(1f);
            }
        }
    }

    /**
     * Показать шифт-пейджер экипажей
     */
    public void showCrewSwipePager() {
        // Hides every edit panel but leaves the order detail as it is.
        infoMessageView.setVisibility(GONE);
        comboCrewInfoView.setVisibility(GONE);
        crewsPagerView.setVisibility(GONE);
        crewSwipePagerView.setVisibility(VISIBLE);
        crewsPagerView.setAlpha(1f);
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupsPagerView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);

        savedEditView = null;
    }

    /**
     * Оставить только активную часть области
     */
    public void setSpaceVisible(boolean isDeselection) {
        // The crew views and the info text are hidden at alpha 0, so a later fade starts from
        // transparent.
        comboCrewInfoView.setVisibility(GONE);
        comboCrewInfoView.setAlpha(0f);
        infoMessageView.setVisibility(GONE);
        infoMessageView.setAlpha(0f);
        crewSwipePagerView.setVisibility(GONE);
        crewsPagerView.setVisibility(GONE);

        // A saved panel is shown in place of the detail, and every other panel is hidden.
        if (savedEditView != null) {
            savedEditView.setVisibility(VISIBLE);
            savedEditView.setAlpha(1f);
        } else {
            orderDetailView.setVisibility(VISIBLE);
            orderDetailView.setAlpha(1f);
        }

        if (trackListView != savedEditView) {
            trackListView.setVisibility(GONE);
        }

        if (addressesView != savedEditView) {
            addressesView.setVisibility(GONE);
        }

        if (crewGroupsPagerView != savedEditView) {
            crewGroupsPagerView.setVisibility(GONE);
        } else {
            // When the crew-group panel is the saved one, the listener refreshes the groups.
            if (listener != null) {
                listener.refreshCrewGroups();
            }
        }

        if (requirementsView != savedEditView) {
            requirementsView.setVisibility(GONE);
        }

        if (commentView != savedEditView) {
            commentView.setVisibility(GONE);
        }

        if (phoneView != savedEditView) {
            phoneView.setVisibility(GONE);
        }

        if (preOrderView != savedEditView) {
            preOrderView.setVisibility(GONE);
        }

        // The detail's scroll and status message are refreshed whenever it is not the saved panel,
        // even if it is the one shown.
        if (orderDetailView != savedEditView) {
            orderDetailView.notifyScrollUpdate();
            orderDetailView.refreshStatusMessage();
        }

        if (transporterView != savedEditView) {
            transporterView.setVisibility(GONE);
        }

        if (flightNumberView != savedEditView) {
            flightNumberView.setVisibility(GONE);
        }

        if (isDeselection) {
            savedEditView = null;
            currentEdit = CurrentParamEdit.DETAIL;
        }

        if (listener != null) {
            // The sheet takes the drag; the info text is set up for a suggested crew.
            listener.setMainContainerDraggingState(true);
        }

        showSuggestedInfo();
    }

    public void setPanelState(boolean toInitial, boolean animate) {
        if (listener != null) {
            listener.setPanelState(toInitial, animate);
        }
    }

    public void showCrewSelection() {
        if (listener != null) {
            crewSwipePagerView.setVisibility(VISIBLE);
            crewsPagerView.setVisibility(GONE);

            // Same condition and flag as in showCrewInfoAndClearEdit.
            if (listener != null && (OrderProvider.getInstance().getActiveOrder() == null || crewListPending)) {
                crewListPending = false;
                currentEdit = null;
            }
        }
    }

    public void hideEditAndCrews() {
        // The crew pagers are left as they are here; hideCrewSelection hides them too.
        orderDetailView.setVisibility(GONE);
        hideAllEditViews();
        if (listener != null) {
            listener.setDragEnabled(false);
        }
    }

    public void hideCrewSelection() {
        hideEditAndCrews();
        // The pagers become invisible rather than gone, so they keep their space.
        crewSwipePagerView.setVisibility(INVISIBLE);
        crewsPagerView.setVisibility(INVISIBLE);
    }

    /**
     * Копирование исходящего заказа
     */
    public UpdatedOrder copyUpdatedOrder() {
        UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();
        // A copy keeps panel edits off the provider's order until they are applied; a missing
        // order gives null.
        return updatedOrder != null ? new UpdatedOrder(updatedOrder) : null;
    }

    public boolean isProcessing() {
        return listener != null && listener.isProcessing();
    }

    public void setOrderUpdatedNow(boolean state) {
        orderUpdated = state;

        // Clearing the flag also clears the Done and cancel flags, so the next edit starts clean.
        if (state == false) {
            cancelRequested = false;
            doneClicked = false;
        }
    }

    public void refreshAllEditViews() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }

        if (addressesView != null) {
            addressesView.setUpdatedOrder(copyUpdatedOrder());
            addressesView.refresh();
        }

        if (trackListView != null) {
            trackListView.setUpdatedOrder(copyUpdatedOrder());
            trackListView.updateAddresses();
        }

        if (crewGroupsPagerView != null) {
            crewGroupsPagerView.setUpdatedOrder(copyUpdatedOrder());
            crewGroupsPagerView.refresh();
        }

        if (requirementsView != null) {
            // Clears the stored requirements for the crew type the panel held, then loads the new
            // order; this runs only if the panel already had an order.
            UpdatedOrder updatedOrder = requirementsView.getUpdatedOrder();

            if (updatedOrder != null) {
                CrewType crewType = updatedOrder.getUsedCrewType();
                RequirementsRepository.getInstance().clearCrewRequirements(crewType);

                requirementsView.setUpdatedOrder(copyUpdatedOrder());
                requirementsView.refresh();
            }
        }

        if (commentView != null) {
            commentView.setUpdatedOrder(copyUpdatedOrder());
            commentView.refresh();
        }

        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyUpdatedOrder());
            phoneView.refreshFields();
        }

        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyUpdatedOrder());
            preOrderView.refreshState();
        }

        // Payments and bonus go back to the controller's current options.
        if (bonusView != null) {
            bonusView.setPaymentOptions(defaultPaymentOptions());
        }

        if (paymentsView != null) {
            paymentsView.setPaymentOptions(defaultPaymentOptions());
        }
    }

    private void animateViewSwap(View viewToHide, View viewToShow, Runnable callback) {
        // If either view is null nothing happens, not even the callback. Otherwise a 150 ms
        // cross-fade; the hidden view ends gone with alpha back at 1, and the callback runs when
        // the fade-in ends.
        if (viewToHide != null && viewToShow != null) {
            viewToHide.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(150L).withEndAction(() -> hideAndResetAlpha(viewToHide)).start();

            viewToShow.setAlpha(0f);
            viewToShow.setVisibility(VISIBLE);
            viewToShow.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(150L).withEndAction(callback).start();
        }
    }

    public void refreshDetailViews() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }

        if (requirementsView != null) {
            requirementsView.refresh();
        }
    }

    private View getCurrentEditView() {
        // Gives the detail whenever the detail cannot open, whatever the edit.
        if (currentEdit != null && OrderProvider.getInstance().canOpenOrderDetail()) {
            switch (currentEdit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupsPagerView;
                case PAYMENTS:
                    return paymentsView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case TRANSPORTER:
                    return transporterView;
                case FLIGHT_NUMBER:
                    return flightNumberView;
                case SUGGESTED:
                    return addressesView;
                case BONUS:
                    return bonusView;
                case DETAIL:
                    return orderDetailView;
                default:
                    break;
            }
        }

        return orderDetailView;
    }

    private static void hideAndResetAlpha(View view) {
        view.setVisibility(GONE);
        view.setAlpha(1f);
    }

    public boolean hasSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        // Reads the uncreated order's selection, not the provider's selected crew.
        return uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
    }

    public void setScreenHeight(int height) {
        if (addressesView != null) {
            addressesView.setScreenHeight(height);
        }
    }

    private void returnToAddresses() {
        final OrderContentView self = this;
        // Used as the close action after the map-address edit. updateEditState has by then set
        // ADDRESSES, so restoreAddressesEdit stores the track list's order.
        animateViewSwap(trackListView, orderDetailView, () -> self.restoreAddressesEdit());
    }

    private void restoreAddressesEdit() {
        if (listener != null) {
            if (currentEdit == CurrentParamEdit.ADDRESSES && trackListView != null) {
                if (trackListView.getUpdatedOrder() != null) {
                    UpdatedOrder updatedOrder = trackListView.getUpdatedOrder();
                    OrderProvider.getInstance().setUpdatedOrder(updatedOrder);
                }
            }

            listener.setEditMode(false, null, doneClicked, false);
            // The buttons stay on unless the addresses edit is current.
            listener.setButtonsEnabled(currentEdit != CurrentParamEdit.ADDRESSES);
        }
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    private void restorePaymentsEdit(String btnText) {
        if (listener != null) {
            // Runs after the bonus edit, when updateEditState has set PAYMENTS, so changed options
            // reach the controller only with an active order.
            if (currentEdit == CurrentParamEdit.PAYMENTS) {
                PaymentOptionsForEdit options = paymentsView.getPaymentOptions();

                if (PaymentController.getInstance().isPaymentOptionChanged(options) && isListenerActive()) {
                    if (options != null) {
                        options.validateOptions();
                    }

                    PaymentController.getInstance().updateFromEdit(options);
                }
            }

            // Leaves edit mode; the last flag tells the listener that payments were the current
            // edit.
            listener.setEditMode(currentEdit == CurrentParamEdit.BONUS, null, false, currentEdit == CurrentParamEdit.PAYMENTS);
            listener.setButtonsEnabled(currentEdit == CurrentParamEdit.BONUS);
            listener.setPaymentButton(paymentsView.getPaymentOptions(), btnText);
        }
    }

    private void hidePaymentsWithMessage(final String btnText) {
        // The close action set after the bonus edit: payments fade to the detail, then the payment
        // changes are sent.
        animateViewSwap(paymentsView, orderDetailView, () -> restorePaymentsEdit(btnText));
    }

    public boolean hasNoEdit() {
        return currentEdit == null;
    }

    /** An address is being picked on the map (opened from the addresses edit). */
    public boolean isPickingAddress() {
        return mapSearchPending;
    }

    public boolean isProgressVisible() {
        // Counts both invisible and visible as shown; only GONE is hidden.
        return orderUpdateProgress.getVisibility() != GONE;
    }

    public void setUpdateProgressVisible(boolean active) {
        orderUpdateProgress.setVisibility(active ? VISIBLE : GONE);
    }

    public boolean isHasDetailEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.DETAIL;
    }

    private void restoreBonusEdit() {
        if (bonusView != null) {
            PaymentOptionsForEdit options = null;

            if (paymentsView != null) {
                options = paymentsView.getPaymentOptions();
            }

            // Same fallback as showBonusEdit; runs 750 ms after the bonus edit is left without
            // Done.
            if (options == null) {
                options = defaultPaymentOptions();
            }

            bonusView.setPaymentOptions(options);
            bonusView.refresh();
        }
    }

    private void resetPaymentsEdit() {
        if (paymentsView != null) {
            // Drops unsaved payment choices by reloading the controller's options.
            paymentsView.setActive(false);
            paymentsView.setPaymentOptions(defaultPaymentOptions());
            paymentsView.refresh();
        }
    }

    public void updatePaymentOptions() {
        if (paymentsView != null) {
            paymentsView.setPaymentOptions(defaultPaymentOptions());
            paymentsView.refresh();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(defaultPaymentOptions());
            bonusView.refresh();
        }
    }

    private PaymentOptionsForEdit defaultPaymentOptions() {
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
        // null when the controller has no options; callers pass that on to the panels.
        if (paymentOptions != null) {
            return new PaymentOptionsForEdit(paymentOptions);
        }
        return null;
    }

    public void release() {
        // Detaches each child's listener and drops the reference, so no child calls back after
        // this.
        if (crewSwipePagerView != null) {
            crewSwipePagerView.notifyItemsChanged();
            crewSwipePagerView.setListener(null);
            crewSwipePagerView = null;
        }

        if (crewsPagerView != null) {
            crewsPagerView.notifyPagesChanged();
            crewsPagerView.setListener(null);
            crewsPagerView = null;
        }

        if (comboCrewInfoView != null) {
            comboCrewInfoView.release();
            comboCrewInfoView = null;
        }

        if (orderDetailView != null) {
            orderDetailView.setListener(null);
            orderDetailView.clearViews();
            orderDetailView = null;
        }

        if (trackListView != null) {
            trackListView.setListener(null);
            trackListView = null;
        }

        if (addressesView != null) {
            addressesView.setListener(null);
            addressesView = null;
        }

        if (crewGroupsPagerView != null) {
            crewGroupsPagerView.setListener(null);
            crewGroupsPagerView = null;
        }

        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.reload();
            requirementsView = null;
        }

        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }

        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }

        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.reload();
            preOrderView = null;
        }

        // Cancels the delayed restore and clears the composite, which also stops the auto-search
        // timer; clear leaves the composite usable.
        cancelPreviousViewHandler();
        disposables.clear();
    }

    /** Back to no edit, no crew list and no measured height, as before an order is shown here. */
    @Override
    public void resetContent() {
        closeAllEdits();
        clearCrewList();
        resetItemHeightValue();
    }

    public void hideCrewInfo() {
        comboCrewInfoView.setVisibility(GONE);
    }

    public void refreshCrewInfo() {
        comboCrewInfoView.refresh();
    }

    public int getCrewInfoHeight() {
        if (comboCrewInfoView != null) {
            return ViewAnimUtils.measureHeight(comboCrewInfoView);
        }
        return 0;
    }

    public void showError(String error) {
        if (listener != null) {
            listener.showError(error);
        }
    }

    public void setOrderState(AutoSearchStep orderState) {
        this.orderState = orderState;
    }

    public void dropPaymentChangeFlags() {
        // Drops the change flags on the options both panels hold, so the next change check starts
        // clean.
        if (paymentsView != null && paymentsView.getPaymentOptions() != null) {
            PaymentOptionsForEdit payOptions = paymentsView.getPaymentOptions();
            payOptions.dropChangeFlags();
            paymentsView.setPaymentOptions(payOptions);
        }

        if (bonusView != null && bonusView.getPaymentOptions() != null) {
            PaymentOptionsForEdit bonusOptions = bonusView.getPaymentOptions();
            bonusOptions.dropChangeFlags();
            bonusView.setPaymentOptions(bonusOptions);
        }
    }

    public void setDoneButtonClicked(boolean val) {
        doneClicked = val;
    }

    public boolean isSuggestedPending() {
        return suggestedPending;
    }

    public void hideCrewViews() {
        crewSwipePagerView.setVisibility(GONE);
        comboCrewInfoView.setVisibility(GONE);
    }

    public boolean isSuggestedEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED;
    }

    public boolean isCrewGroupEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.CREW_GROUP;
    }

    public boolean isRequirementsEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    public boolean isRequirementsEditing() {
        // Same check as isRequirementsEdit.
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    public boolean isCommentEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.COMMENT;
    }

    public boolean isPhoneEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.PHONE;
    }

    public SheetState getAnimatingState() {
        return containerState;
    }

    public void setCrewSelectionPending() {
        crewSelectionPending = true;
    }

    public void setCrewChangePending() {
        crewChangePending = true;
    }

    public void hideDetailForCrews() {
        if (orderState == AutoSearchStep.SELECTING_AVAILABLE_CREW) {
            orderDetailView.setVisibility(GONE);
            hideAllEditViews();
        }
    }

    public void setCrewListPending() {
        crewListPending = true;
    }

    /** The next crew list update then counts as a new list and is set into the pager. */
    public void clearCrewList() {
        crewList = null;
    }

    public void showPlaceholder(PlaceHoldersType type) {
        // PRE_ORDER returns right after showing the two-line placeholder; every other known type
        // reaches the line that hides it. An unknown type changes nothing.
        switch (type) {
            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(VISIBLE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(VISIBLE);
                break;
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(VISIBLE);
                return;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            default:
                return;
        }

        doubleLinePlaceholder.setVisibility(GONE);
    }

    public void requestDetailReturn() {
        detailReturnPending = true;
        // resetAutoSearchView later sees the flag and clears the edit.
        orderDetailView.allowEdit();
    }

    public void clearEdit() {
        currentEdit = null;
    }

    public void setDetailEdit() {
        currentEdit = CurrentParamEdit.DETAIL;
    }

    public void saveCurrentEditView() {
        // Only a real panel is saved; DETAIL and null leave the previous saved value.
        if (hasActiveEdit()) {
            savedEditView = getCurrentEditView();
        }
    }

    public void updateInfoVisibility() {
        // The info text shows only while the listener is processing or absent; the crew views are
        // always hidden.
        if (listener != null && !listener.isProcessing()) {
            infoMessageView.setVisibility(GONE);
        } else {
            infoMessageView.setVisibility(VISIBLE);
        }

        comboCrewInfoView.setVisibility(GONE);
        crewsPagerView.setVisibility(GONE);
        crewSwipePagerView.setVisibility(GONE);
    }

    public boolean hasActiveEdit() {
        // DETAIL is not an active edit, so this is true only while a panel is open.
        return currentEdit != null && currentEdit != CurrentParamEdit.DETAIL;
    }

    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onRoundTripCreated() {
        if (listener != null) {
            listener.onOrderDataChanged();
        }
    }

    @Override
    public void onCityInfoChanged(CityInfo city) {
        if (listener != null) {
            listener.onCitySelected(city);
        }
    }

    @Override
    public void onListAction() {
        // Flags are set before refresh so updateCrewList keeps the list choice; the GUID is
        // generated after refresh.
        crewChangePending = true;
        listItemSelected = true;
        crewSelectionPending = true;
        refresh();
        OrderProvider.getInstance().generateGuid();

        if (listener != null) {
            listener.onCrewChosen();
        }

        logCrewSelectFromList();
    }

    @Override
    public void onTabSelected(Integer tabIndex) {
        // Example: 1 maps to MOST_RATED. An unknown index keeps the current tab, yet the rest of
        // the update still runs.
        if (tabIndex != null) {
            if (tabIndex.equals(TAB_NEAREST)) {
                currentTab = CrewSortMode.NEAREST;
            } else if (tabIndex.equals(TAB_MOST_RATED)) {
                currentTab = CrewSortMode.MOST_RATED;
            } else if (tabIndex.equals(TAB_FAVOURITE)) {
                currentTab = CrewSortMode.FAVOURITE;
            }

            // A suggested crew survives a tab switch; any other selection is cleared.
            if (!OrderProvider.getInstance().isCrewSuggested()) {
                OrderProvider.getInstance().setSelectedCrew(null);
            }

            listItemSelected = false;
            refreshOrderState();

            if (listener != null) {
                listener.setTab(currentTab);
            }

            // The prompt text follows whether the new tab has crews.
            if (hasCrewsForTab()) {
                infoMessageView.setText(R.string.select_crew_open_list);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
            } else {
                infoMessageView.setText(R.string.available_crews_no_available_crews);
                infoMessageView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }

            logCrewSwipe();
        }
    }

    public void updatePreliminaryCost() {
        // Returns early without an updated order, an active order or a crew type, which leaves the
        // spinner as it was.
        if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
            UpdatedOrder updatedOrder = OrderProvider.getInstance().getUpdatedOrder();
            CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();

            if (updatedOrder == null || createdOrder == null) {
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            CrewType usedCrewType = updatedOrder.getUsedCrewType();

            if (usedCrewType == null) {
                return;
            }

            OrderPreliminaryInfo.Cost costForCrewGroup = preliminaryInfo.getCostForCrewGroup(usedCrewType);
            // A "~" marks an estimate that is not final and above zero. Example: cost 350.0, not
            // final, gives "~" before the formatted price; a cost of 0 gets no mark.
            String prefix = !usedCrewType.isEstimateIsFinal() && costForCrewGroup.getCost() > 0.0 ? "~" : "";
            String costText = PaymentController.getInstance().formatPrice(costForCrewGroup.getCost());
            preliminaryCostText.setText(String.format("%1$s%2$s", prefix, costText));
            preliminaryCostText.setVisibility(VISIBLE);
        } else {
            preliminaryCostText.setVisibility(GONE);
        }

        // Reached only when the price was written or the feature is off; the spinner is then
        // hidden.
        costLoadProgress.setVisibility(GONE);
    }

    public void reloadPayments() {
        if (paymentsView != null && currentEdit == CurrentParamEdit.PAYMENTS) {
            paymentsView.updateView();
        }
    }

    public void onPageScrolled() {
    }

    public void notifyListenerCrewState(boolean crewsVisible) {
        if (listener != null) {
            listener.setCrewSelectionVisible(crewsVisible);
        }
    }

    /**
     * Оповещение о выборе экипажа из списка
     */
    @Override
    public void onItemSelected() {
        // Set before the check, so even an empty pager keeps updateCrewList from choosing the
        // list's first crew.
        listItemSelected = true;

        if (crewSwipePagerView != null) {
            CrewInfo crewInfo = crewSwipePagerView.getSelectedItem();

            if (crewInfo != null) {
                OrderProvider.getInstance().setSelectedCrew(crewInfo);

                if (listener != null) {
                    listener.onCrewSelected();
                }
            }
        }
    }

    @Override
    public void onSearchQuery(AddressFocus side, String address) {
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
    }

    public void onItemsChanged() {
    }

    public void onPagerScrollStarted() {
    }

    @Override
    public void onPaymentOptionsUpdated() {
    }

    public void onPhoneCleared() {
    }

    @Override
    public void onCommentDone() {
    }

    public void onCrewsPageChanged() {
    }

    public void onSwipeStarted() {
    }

    public void onSwipeFinished() {
    }

    @Override
    public boolean isCrewHidden() {
        // Invisible and gone both count as hidden.
        return comboCrewInfoView.getVisibility() != VISIBLE;
    }

    /**
     * An edit view's list reports whether it can still scroll up; while it can, the sheet does not
     * take the drag.
     */
    @Override
    public void onScrollPositionChanged(boolean canScrollDown, boolean canScrollUp) {
        if (listener != null) {
            listener.setMainContainerDraggingState(canScrollUp);
        }
    }

    @Override
    public void onListStateChanged(boolean isTop, boolean isEmpty) {
        // Maps list position to scroll flags. Example: at the top gives canScrollUp false, so the
        // sheet takes the drag; below the top with items gives true.
        onScrollPositionChanged(!isTop, !isTop && !isEmpty);
    }

    @Override
    public void onListActiveChanged(boolean isItTab) {
        notifyListenerCrewState(isItTab);
    }

    @Override
    public void onPrevClicked() {
        hideCurrentEditView();
    }

    @Override
    public void onNextClicked() {
        onAddressSelected();
    }

    @Override
    public void onOfferClick() {
        if (listener != null) {
            listener.onOfferRequested();
        }
    }

    @Override
    public void onCodesOpened() {
        if (listener != null) {
            listener.onCodesOpened();
        }
    }

    @Override
    public void onRefillRequested() {
        if (listener != null) {
            listener.onRefillRequested();
        }
    }

    @Override
    public void onEntityRefillRequested() {
        if (listener != null) {
            listener.onEntityRefillRequested();
        }
    }

    @Override
    public void onFamilyEditRequested() {
        if (listener != null) {
            listener.onFamilyEditRequested();
        }
    }

    @Override
    public void onAuthorizationPath(String path) {
        if (listener != null) {
            listener.onAuthorizationPath(path);
        }
    }

    @Override
    public void onFinishOrderCashChanged() {
        // Marks the controller's payment type as changed.
        PaymentController.getInstance().getPaymentOptions().setPaymentTypeChanged();
    }

    public void setListener(OrderContentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLoadingState(boolean progress) {
        // The spinner and the white overlay show and hide together; isShowingOverlay reads the
        // overlay.
        loadProgress.setVisibility(progress ? VISIBLE : GONE);
        whiteFlapView.setVisibility(progress ? VISIBLE : GONE);
    }

    public boolean isShowingOverlay() {
        return whiteFlapView.getVisibility() == VISIBLE;
    }

    /**
     * Implemented by the host; calls that change the sheet, the buttons and the order go through
     * it.
     */
    public interface OrderContentListener {
        void runAfterTransition(Runnable callback);

        void setButtonsEnabled(boolean visible);

        void resetPanel();

        void setDragEnabled(boolean enabled);

        void setPanelState(boolean isMin, boolean animate);

        void setPaymentButton(PaymentOptionsForEdit options, String message);

        void showTrackList();

        void startSelectAddress(AddressFocus focusType, UpdatedOrder updatedOrder, Runnable callback);

        void setUpdatedOrder(UpdatedOrder updatedOrder);

        void refreshCrewGroups();

        void setCrewGroupFocus(boolean focus);

        void showCrewGroupButtons();

        void setSelectedCrew(CrewInfo crew);

        void onCrewSelected();

        void setTab(CrewSortMode tab);

        void onCrewChosen();

        void onCitySelected(CityInfo city);

        void onOrderDataChanged();

        void onBonusShown();

        void onAddressesShown();

        void setMainContainerDraggingState(boolean disallow);

        void showError(String error);

        /**
         * needReset gets doneClicked (or cancelRequested after an apply); isPaymentChanged is true
         * only when payment options changed in the payments edit.
         */
        void setEditMode(boolean isEditMode, Runnable onCloseCallback, boolean needReset, boolean isPaymentChanged);

        void setCrewSelectionVisible(boolean isVisible);

        boolean isProcessing();

        boolean isOrderActive();

        void onDismiss();

        /** The partner's offer (agreement) is to be downloaded and shown. */
        void onOfferRequested();

        void onCodesOpened();

        void onRefillRequested();

        void onEntityRefillRequested();

        void onFamilyEditRequested();

        void onAuthorizationPath(String path);
    }

    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }
}
