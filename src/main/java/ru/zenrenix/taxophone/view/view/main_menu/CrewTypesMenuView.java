/*
 * Shows crew types as a horizontal, snapping list and turns a tap on one into changes to order,
 * route, requirement and analytics state. The list comes from getWorkingList, which uses
 * route-derived types while a route is active and otherwise cached types filtered by order mode
 * and the bus flag. refreshList pushes that list into the adapter only when needToUpdateList is
 * set or isListChanged finds a difference, then scrolls to the active type. A debounced
 * subscription to order requirements triggers the same refresh. A tap reaches setSelectedCrewType,
 * which updates shared singletons and tells the listener; dispose() ends the subscriptions.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking.CrewTypesCache;

import routes.RouteManager;

import app.order.OrderProvider;

import io.reactivex.Completable;
import io.reactivex.Observable;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.orders2.PaymentController;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import analytics.AnalyticsManager;

import app.transport.special.JaldaToService;

import app.logging.Logger2;

import clientinfo.ClientInfoManager;

import requirements.RequirementsRepository;

import app.format.CollectionUtils;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import base.BaseView;

public class CrewTypesMenuView extends BaseView implements CrewTypeAdapter.SelectionListener {

    /**
     * Holds the cost subscription and any delayed loading timer, so dispose() can stop them
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Snapshot of the cost items last pushed with the list; isListChanged compares fresh costs
     * against it position by position.
     */
    private final List<OrderPreliminaryInfo.Cost> costList = new ArrayList<>();
    private CrewTypeAdapter adapter;
    private View topDivider;
    private RecyclerView recyclerView;
    private CustomLayoutManager layoutManager;
    /**
     * First height seen by onSizeChanged; getViewOriginalHeight uses it as a lower bound.
     */
    private int viewHeight;

    /**
     * True while the user drags or flings and for 500 ms after the list settles; programmatic
     * scrolls are skipped while it is set.
     */
    private boolean userScrolling;
    private boolean scrollListenerAttached;
    /**
     * Starts true so the first updateItems call always fills the adapter; each successful update
     * resets it.
     */
    private boolean needToUpdateList = true;
    /**
     * When set, getWorkingList drops bus types and a second tap on a type is ignored.
     */
    private boolean needToFilterBuses;

    private Vibrator vibrator;

    private MenuSelectCrewGroupsViewPlaceholder placeholder;
    private Disposable loadCostInfoDisposable;

    public CrewTypesMenuView(Context context) {
        super(context);
        initViews();
    }

    public void clearAdapter() {
        adapter.clearSelection();
    }

    /**
     * Rebuilds the list before selecting, so the scroll inside selectCrewType searches the current
     * working list.
     */
    public void setCrewType(CrewType crewType) {
        refreshList();

        selectCrewType(crewType);
    }

    public void sendDoubleClickEvent() {
        AnalyticsManager.getInstance().trackCustomEvent("on_crew_group_double_click", new Bundle());
    }

    /**
     * When getWorkingList returns null (no route, no remote order and no card payment), the
     * adapter is emptied rather than left with stale items.
     */
    private void refreshList() {
        List<CrewType> data = getWorkingList();
        if (data != null) {
            updateItems(data);
        } else {
            adapter.setCrewTypes(new ArrayList<>());
            adapter.notifyDataSetChanged();
        }
        scrollToCurrentType();
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    /**
     * Changes are applied only when forced or detected, which avoids needless notifyDataSetChanged
     * calls on each debounced cost update.
     */
    private void updateItems(List<CrewType> allCrewTypes) {
        if (needToUpdateList || isListChanged(allCrewTypes)) {
            needToUpdateList = false;
            adapter.setCrewTypes(allCrewTypes);

            // With no preliminary info the cost snapshot becomes empty, so the next comparison
            // sees any later costs as a size change.
            OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            List<OrderPreliminaryInfo.Cost> costItems = preliminaryInfo != null ? preliminaryInfo.getCostItem() :
                    new ArrayList<>();

            if (costList != null && costItems != null) {
                costList.clear();
                costList.addAll(costItems);

                adapter.notifyDataSetChanged();
            }
        }
    }

    private RecyclerView.OnScrollListener getOnScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Clearing the flag 500 ms after the list goes idle keeps an automatic scroll
                    // from snapping back right after a fling; a smoothScrollToPosition call also
                    // moves the state off idle, so it too sets the flag until it settles.
                    new Handler().postDelayed(() -> userScrolling = false, 500);
                } else {
                    userScrolling = true;
                }
            }
        };
    }

    /**
     * Unlike scrollToCrewType, items are matched by name only, and the target comes from the
     * cache's selected type rather than the adapter.
     */
    public void scrollToSelected() {
        List<CrewType> workingList = getWorkingList();
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && selectedCrewType.isInSuperGroup() && OrderProvider.getInstance().isRemoteOrderEnabled()) {
            // In remote order mode a super group member is swapped for its entry in the sorted
            // list, which is what the working list shows.
            selectedCrewType = CrewTypesCache.getInstance().findInSortedList(selectedCrewType);
        }
        if (workingList != null && !workingList.isEmpty() && selectedCrewType != null) {
            // When no item matches, index equals the list size, one past the last position, and no
            // scroll call is made.
            int cnt = workingList.size();
            // stays at cnt when no item matches
            int index = cnt;
            for (int i = 0; i < cnt; i++) {
                CrewType type = workingList.get(i);
                if (type != null && type.getName().equals(selectedCrewType.getName())) {
                    index = i;
                    break;
                }
            }
            if (!userScrolling && index < cnt) {
                recyclerView.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * In remote order mode a non-JaldaTo type that is a super group or a member of one is mapped
     * to its sorted-list entry before scrolling, since the working list then comes from the sorted
     * list.
     */
    private void scrollToCurrentType() {
        CrewType activeCrewType = adapter.getActiveCrewType();
        if (OrderProvider.getInstance().isRemoteOrderEnabled() &&
                activeCrewType != null && !activeCrewType.isJaldaTo() &&
                (activeCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP ||
                        activeCrewType.isInSuperGroup())) {
            activeCrewType = CrewTypesCache.getInstance()
                    .findInSortedList(activeCrewType);
        }
        if (activeCrewType != null) {
            scrollToCrewType(activeCrewType);
        }
    }

    /**
     * Matches by both name and crew type id, and both must be non-null on the list item.
     */
    private void scrollToCrewType(CrewType crewType) {
        List<CrewType> workingList = getWorkingList();
        if (workingList != null && !workingList.isEmpty()) {
            int cnt = workingList.size();
            // stays at cnt when no item matches
            int index = cnt;

            for (int i = 0; i < cnt; i++) {
                CrewType type = workingList.get(i);
                if (type != null && type.getName() != null &&
                        type.getName().equals(crewType.getName()) &&
                        type.getCrewTypeId() != null &&
                        type.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                    index = i;
                    break;
                }
            }

            // The scroll listener is attached once, on the first call with a non-empty list, so
            // userScrolling stays false until then.
            if (!scrollListenerAttached) {
                scrollListenerAttached = true;
                recyclerView.addOnScrollListener(getOnScrollListener());
            }

            if (!userScrolling && index < cnt) {
                recyclerView.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * Selection updates shared state first, then refreshes the adapter from its own list, then
     * scrolls and logs the tap.
     */
    private void selectCrewType(CrewType crewType) {
        setSelectedCrewType(crewType);
        updateItems(adapter.getCrewTypes());
        scrollToCrewType(crewType);

        sendCrewGroupClickEvent(crewType);
    }

    /**
     * In remote order mode the tapped type may be replaced by a member of its super group before
     * any state is touched.
     */
    private void setSelectedCrewType(CrewType newCrewType) {

        CrewType old = adapter.getActiveCrewType();

        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            newCrewType = resolveSuperGroup(newCrewType);
        }
        // Switching to a different type clears the requirements cache and then copies requirements
        // from the old type to the new one.
        if (old != null && newCrewType != null && !old.equals(newCrewType)) {
            RequirementsRepository.getInstance()
                    .clearCache();
            RequirementsRepository.getInstance()
                    .copyRequirements(old, newCrewType);
        }

        // Both branches select the new type in the cache; only when the two types are not both
        // super groups with different non-empty names is an active route also moved to the route
        // matching the new crew type id, after which the route manager is cleared.
        if (old != null && newCrewType != null) {
            if (newCrewType.isSuperGroup() && newCrewType.getSuperGroupName() != null &&
                    !newCrewType.getSuperGroupName().isEmpty() && old.isSuperGroup() &&
                    old.getSuperGroupName() != null && !old.getSuperGroupName().isEmpty() &&
                    !newCrewType.getSuperGroupName().equals(old.getSuperGroupName())) {

                CrewTypesCache.getInstance().selectCrewType(newCrewType);
            } else {
                CrewTypesCache.getInstance().selectCrewType(newCrewType);

                if (RouteManager.getInstance().isRouteActive()) {
                    Route routeByCrewTypeId = RouteManager.getInstance().getRoute(
                            newCrewType.getCrewTypeId()
                    );
                    RouteManager.getInstance().setSelectedRoute(routeByCrewTypeId);
                    RouteManager.getInstance().clear();
                }
            }
        }

        boolean needToSetFlagY = false;
        // Analytics stay enabled only when the crew type id really changes; reselecting the same
        // id, or having no previous type, turns them off.
        boolean areCrewTypesDifferent = (old != null && newCrewType != null &&
                !old.getCrewTypeId().equals(newCrewType.getCrewTypeId()));

        AnalyticsManager.getInstance().setAnalyticsEnabled(areCrewTypesDifferent);

        boolean changeJaldaTo = newCrewType != null && newCrewType.isJaldaTo();
        // Destinations follow the new type: on for a JaldaTo type, off otherwise, including when
        // the new type is null.
        JaldaToService.getInstance().setDestinationsEnabled(changeJaldaTo);

        if (old != null && newCrewType != null) {
            // Runs when exactly one of the two types is JaldaTo; the order is marked for refresh
            // and its departure time reset to now.
            if ((old.isJaldaTo() && !newCrewType.isJaldaTo()) ||
                    (!old.isJaldaTo() && newCrewType.isJaldaTo())) {
                OrderProvider.getInstance().setNeedRefresh(true);
                OrderProvider.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
                OrderProvider.getInstance().getUncreatedOrder().setDepartureTime(new Date());

                // FlagW is set only when switching between a JaldaTo type and a no-destination
                // type, in either direction.
                if ((old.isJaldaTo() && newCrewType.isNoDestinationType())
                        || (old.isNoDestinationType() && newCrewType.isJaldaTo())) {
                    OrderProvider.getInstance().setFlagW(true);
                }
                // When the order has ended or a destination is required, loading is shown off, then switched
                // back on after 300 ms on the main thread. The timer is held in disposables so
                // dispose() cancels it.
                if (needsOrderReset() && listener != null) {
                    listener.setLoading(false);
                    Disposable delayDisposable = Completable.timer(300, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::notifyListenerReady, Logger2.getInstance()::logException);
                    disposables.add(delayDisposable);
                }
            } else if ((old.isNormalOrBusType() && !newCrewType.isNormalOrBusType()) ||
                    (!old.isNormalOrBusType() && newCrewType.isNormalOrBusType())) {
                OrderProvider.getInstance().setNeedRefresh(true);
            }
        }

        if (newCrewType != null && newCrewType.isDeliveryType()) {
            needToSetFlagY = true;
        }

        // Set on every call, so leaving a delivery type clears flagY again.
        OrderProvider.getInstance().setFlagY(needToSetFlagY);

        // Delivery and partner types start without a track or destination addresses.
        if (needToSetFlagY || (newCrewType != null && newCrewType.isPartnerType())) {
            OrderProvider.getInstance().clearTrackInfo();
            OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        }
        if (listener != null) {
            listener.onCrewTypeSelectionChanged();
        }
    }

    /**
     * Runs on the main thread after the 300 ms timer set in setSelectedCrewType.
     */
    private void notifyListenerReady() {
        listener.setLoading(true);
    }

    private boolean needsOrderReset() {
        boolean destinationRequired = PaymentController.getInstance().isDestinationRequired();
        boolean orderEnded = OrderProvider.getInstance().isActiveOrderEnded();
        return destinationRequired || orderEnded;
    }

    /**
     * Returns the tapped type unchanged for card payment, JaldaTo, or a normal or bus type outside
     * any super group. If the active type belongs to the super group whose name matches the tapped
     * type, the active member is kept; otherwise the first grouped type from the cache is used,
     * falling back to the tapped type.
     */
    private CrewType resolveSuperGroup(CrewType newCrewType) {
        if (OrderProvider.getInstance().isPaymentOnCard()) {
            return newCrewType;
        }
        if (newCrewType.isJaldaTo()) {
            return newCrewType;
        }
        if (!newCrewType.isInSuperGroup() && newCrewType.isNormalOrBusType()) {
            return newCrewType;
        }

        CrewType activeType = adapter.getActiveCrewType();
        if (activeType != null &&
                (activeType.isSuperGroup() || activeType.isInSuperGroup()) &&
                activeType.getSuperGroupName() != null &&
                activeType.getSuperGroupName().equals(newCrewType.getName())) {

            return activeType;
        }

        List<CrewType> types = CrewTypesCache.getInstance()
                .getGroupedTypes(newCrewType);
        if (!types.isEmpty()) {
            CrewType type = types.get(0);
            if (type != null) {
                return type;
            }
        }

        return newCrewType;
    }

    /**
     * Returns true at the first difference found, checked in this order: placeholders, item count,
     * items by case-insensitive text, surcharge against discount, prize versus hidden tariffs,
     * cost items, auction fee. For example, 5 shown items against 6 new ones stops at the size
     * check.
     */
    private boolean isListChanged(List<CrewType> allCrewTypes) {
        if (adapter.isShowPlaceholders() || adapter.isPlaceholdersShown()) {
            return true;
        }

        if (allCrewTypes == null) {
            allCrewTypes = new ArrayList<>();
        }
        List<CrewType> currentCrewTypeList = adapter.getCrewTypes();
        if (currentCrewTypeList == null) {
            currentCrewTypeList = new ArrayList<>();
        }

        if (currentCrewTypeList.size() != allCrewTypes.size()) {
            return true;
        }

        // Compares the lists' text forms, so items whose text differs only in letter case count as
        // unchanged.
        if (!currentCrewTypeList.toString().equalsIgnoreCase(allCrewTypes.toString())) {
            return true;
        }

        double oldDiscount = PaymentController.getInstance().getPaymentOptions().getDiscount();
        if (adapter.getSurcharge() != oldDiscount) {
            return true;
        }

        OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();

        boolean isPrize = preliminaryInfo != null && preliminaryInfo.isPrize();
        boolean isHidedTariffs = adapter.isHideTariffs();
        boolean isRouteActive = RouteManager.getInstance().isRouteActive();

        // Also updates the adapter's tariff hiding as a side effect; while a route is active this
        // check is skipped, so the setting is left as it was.
        if (isPrize != isHidedTariffs && !isRouteActive) {
            adapter.setHideTariffs(isPrize);
            return true;
        }

        List<OrderPreliminaryInfo.Cost> costItems = preliminaryInfo != null ? preliminaryInfo.getCostItem()
                : new ArrayList<>();
        List<OrderPreliminaryInfo.Cost> currentCostList = costList != null ? costList : new ArrayList<>();

        // With null cost items the size check and the loop are both skipped, so only the fee check
        // remains.
        if (costItems != null && costItems.size() != currentCostList.size()) {
            return true;
        }

        int costListSize = costItems != null ? costItems.size() : 0;

        for (int i = 0; i < costListSize; i++) {
            OrderPreliminaryInfo.Cost newCost = costItems.get(i);
            OrderPreliminaryInfo.Cost oldCost = currentCostList.get(i);
            // Costs are compared by position. A pair counts as changed when the crew group ids,
            // the cost or the tariff kind differ.
            if (newCost != null && oldCost != null) {
                boolean sameCrewGroupId = newCost.getCrewGroupId() == oldCost.getCrewGroupId();

                boolean sameCost = (newCost.getCost() == oldCost.getCost());
                boolean sameTariffKind = newCost.getTariffKind() == oldCost.getTariffKind();
                if (!sameCrewGroupId || !sameCost || !sameTariffKind) {
                    return true;
                }
            }
        }

        double fee = PaymentController.getInstance().getAuctionCost();
        if (fee != adapter.getBaseFee()) {
            return true;
        }

        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        List<CrewType> data = getWorkingList();
        CrewType selected = adapter.getActiveCrewType();

        String activeCrewTypeName = selected != null ? selected.getName() : "";
        // Defaults of an empty name and id -1 apply when nothing is active; the block below is
        // then skipped anyway.
        int activeCrewTypeId = selected != null ? selected.getCrewTypeId() : -1;
        if (OrderProvider.getInstance().isRemoteOrderEnabled() && selected != null && selected.isInSuperGroup()) {
            CrewType crewType = CrewTypesCache.getInstance().findInSortedList(selected);
            if (crewType != null) {
                activeCrewTypeName = crewType.getName();
                activeCrewTypeId = crewType.getCrewTypeId();
            }
        }

        if (data != null && !data.isEmpty() && selected != null) {
            int cnt = data.size();
            // stays at cnt when no item matches
            int idx = cnt;

            for (int i = 0; i < cnt; i++) {
                final CrewType item = data.get(i);
                if (item != null && item.getName().equals(activeCrewTypeName) &&
                        item.getCrewTypeId() == activeCrewTypeId) {
                    idx = i;
                    break;
                }
            }
            // Places the item in the middle of the screen: if 152.5 dp comes to 400 px on a 1080
            // px wide screen, the offset is 540 − 200 = 340 px from the left edge.
            if (layoutManager != null) {
                final float width = 152.5f;
                float viewWidth = ScreenUtils.dpToPx(width);
                int margins = (int) (ScreenUtils.getScreenWidth() / 2f - viewWidth / 2f);
                layoutManager.scrollToPositionWithOffset(idx, margins);
                recyclerView.requestLayout();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Forcing the flag makes the next update after detach push the list and costs into the
        // adapter regardless of detected changes.
        needToUpdateList = true;
        updateItems(adapter.getCrewTypes());
        hidePlaceholder();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first call that finds viewHeight at zero stores the height; later size changes
        // are ignored.
        if (viewHeight == 0) {
            viewHeight = getHeight();
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new,
                this,
                true);

        recyclerView = findViewById(R.id.recycler);
        topDivider = findViewById(R.id.departure_address_title_divider);
        placeholder = findViewById(R.id.placeholder);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        initAdapter();
        // Snapping makes a fling stop with one item aligned, matching the centred offset used on
        // attach.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        // Subscribes here, at construction, so cost updates refresh the list whether or not the
        // view is attached.
        subscribeToCostUpdates();

        if (listener != null) {
            listener.onInitialized();
        }
    }

    private void initAdapter() {
        adapter = new CrewTypeAdapter();

        layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setSelectionListener(this);
    }

    public void onRefresh() {
        refreshList();
    }

    /**
     * Grows the root to the larger of the measured content height and getViewOriginalHeight, so it
     * is never shorter than the dimension resource.
     */
    public void adjustHeight() {
        ConstraintLayout root = findViewById(R.id.root);

        int realViewHeight = ViewAnimUtils.measureHeight(this);
        int originalViewHeight = getViewOriginalHeight();

        ViewGroup.LayoutParams rootParams = root.getLayoutParams();
        rootParams.height = Math.max(realViewHeight, originalViewHeight);

        root.setLayoutParams(rootParams);
        root.requestLayout();
    }

    public void reload() {
        refreshList();
    }

    /**
     * Does nothing unless client info exists and allows JaldaTo. The selection is made directly in
     * the adapter, so setSelectedCrewType is not called here.
     */
    public void addJaldaTo() {
        ClientInfo info = ClientInfoManager.getSession().getClientInfo();

        if (info != null && info.isCanUseJaldaTo()) {
            CrewType jaldaToType = CrewTypesCache.getInstance()
                    .getJaldaToType(info);

            adapter.clearSelection();
            adapter.selectCrewType(jaldaToType);
            refreshList();
        }
    }

    private void subscribeToCostUpdates() {
        // Debounce emits only after 1.5 s without new values: emissions at 0 ms and 1000 ms give
        // one refresh near 2500 ms. An error is logged and, as in RxJava, ends this subscription.
        Disposable costInfoDisposable = ((Observable<OrderPreliminaryInfo>) OrderProvider.getInstance().getRequirementsSubject()).debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCostInfoUpdated, Logger2.getInstance()::logException);

        disposables.add(costInfoDisposable);
    }

    private void onCostInfoUpdated(OrderPreliminaryInfo preliminaryOrderInfo) {
        if (preliminaryOrderInfo != null) {
            refreshList();
        }
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        if (!selectable || crewType == null || partialSelectable && !crewType.isInSuperGroup() &&
                (crewType.isJaldaTo() || crewType.isPartnerType() || crewType.isDeliveryType())) {
            return;
        }

        // Forces the refresh inside selectCrewType to push the list even if nothing seems changed.
        needToUpdateList = true;

        selectCrewType(crewType);

        // The 15 ms vibration runs only while attached, so programmatic selections on a hidden
        // view stay silent.
        if (isAttachedToWindow()) {
            vibrate();
        }
    }

    @Override
    public void onCrewTypeReselected(CrewType crewType) {
        if (!selectable || listener == null || partialSelectable || needToFilterBuses) {
            return;
        }

        listener.onCrewTypeChosen(crewType);

        sendDoubleClickEvent();
    }

    public void showPlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(VISIBLE);
            placeholder.updatePlaceholders();
        }
    }

    /**
     * CompositeDisposable.clear disposes current subscriptions; the cost subscription is made only
     * in initViews, so updates do not resume afterwards.
     */
    public void dispose() {
        disposables.clear();
    }

    public void hidePlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(GONE);
            placeholder.updatePlaceholders();
        }
    }

    public void setIndeterminateCostState(boolean value) {
        adapter.setShowPlaceholders(value);
    }

    public View getTopDivider() {
        return topDivider;
    }

    @Override
    public void onSelectionCleared() {
        disposeCostSubscription();
    }

    private void disposeCostSubscription() {
        if (loadCostInfoDisposable != null) {
            loadCostInfoDisposable.dispose();
            loadCostInfoDisposable = null;
        }
    }

    private void sendCrewGroupClickEvent(CrewType crewType) {
        Bundle params = new Bundle();
        // The trimmed name is sent, so surrounding spaces do not split the event into separate
        // values.
        params.putString("crew_group", crewType.getName().trim());
        AnalyticsManager.getInstance().trackCustomEvent(
                "on_crew_group_click",
                params
        );
    }

    public int getViewOriginalHeight() {
        int desiredHeight = (int) getContext().getResources()
                .getDimension(R.dimen.crew_types_container_approximate_height);
        return Math.max(viewHeight, desiredHeight);
    }

    /**
     * A null result means neither remote ordering nor card payment is active and no route is
     * active; refreshList then empties the adapter.
     */
    public List<CrewType> getWorkingList() {

        if (RouteManager.getInstance().isRouteActive()) {
            return convertRoutes(RouteManager.getInstance().getRoutes());
        }

        List<CrewType> allCrewTypes;
        List<CrewType> data = null;

        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            allCrewTypes = CrewTypesCache.getInstance().getSortedCrewTypes();
            data = filterCrewTypes(allCrewTypes);
        } else if (OrderProvider.getInstance().isPaymentOnCard()) {
            // In card payment mode both buses and JaldaTo types are requested from the cache;
            // filterCrewTypes and the bus flag narrow them afterwards.
            boolean showBuses = true;
            boolean showJaldaTo = true;
            allCrewTypes = CrewTypesCache.getInstance()
                    .createFilteredTypes(showBuses, showJaldaTo);
            data = filterCrewTypes(allCrewTypes);
        }

        // The bus filter applies only to non-empty cache lists; route-derived lists are returned
        // earlier and never filtered.
        if (data != null && !data.isEmpty() && needToFilterBuses) {
            List<CrewType> noBuses = new ArrayList<>();
            for (CrewType crewType : data) {
                if (crewType != null && !crewType.isBusType()) {
                    noBuses.add(crewType);
                }
            }
            return noBuses;
        }
        return data;
    }

    /**
     * With destinations enabled the list holds just the JaldaTo type, or nothing if the client may
     * not use it; otherwise it holds all non-null types except JaldaTo.
     */
    private List<CrewType> filterCrewTypes(List<CrewType> sortedCrewTypes) {
        List<CrewType> result = new ArrayList<>();
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            ClientInfo info = ClientInfoManager.getSession().getClientInfo();
            boolean canUseSpecial = info != null && info.isCanUseJaldaTo();
            if (!canUseSpecial) {
                return new ArrayList<>();
            }
            CrewType type = CrewTypesCache.getInstance().getJaldaToType(info);
            result.add(type);
        } else if (!CollectionUtils.isEmpty(sortedCrewTypes)) {
            for (CrewType crewType : sortedCrewTypes) {
                if (crewType != null && !crewType.isJaldaTo()) {
                    result.add(crewType);
                }
            }
        }
        return result;
    }

    /**
     * Null routes are skipped, so the result can be shorter than the route list.
     */
    private List<CrewType> convertRoutes(List<Route> routes) {
        List<CrewType> crewTypes = new ArrayList<>();

        if (routes != null && !routes.isEmpty()) {
            for (Route route : routes) {
                if (route != null) {
                    CrewType crewType = adapter.routeToCrewType(route);
                    crewTypes.add(crewType);
                }
            }
        }

        return crewTypes;
    }

    public void setNeedToFilterBuses(boolean needToFilterBuses) {
        this.needToFilterBuses = needToFilterBuses;
    }

    public void setPartialSelectable(boolean value) {
        this.partialSelectable = value;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        this.needToUpdateList = needToUpdateList;
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private boolean partialSelectable;
    private boolean selectable;

    public interface Listener {
        void onCrewTypeChosen(CrewType crewType);

        void onInitialized();

        void onCrewTypeSelectionChanged();

        void setLoading(boolean value);
    }
}
