/*
 * Shows a list of crew types in a RecyclerView and lets the user pick one. Each row is drawn by
 * CrewTypeViewHolder.bind, which sets the name, the icon, a badge for auction, prize, increased,
 * reduced or route tariffs, the price, placeholders, the selection frame and the row alpha. The
 * price and badge logic reads shared singletons (OrderProvider, PaymentController, CrewTypesCache,
 * RouteManager, ClientInfoManager) each time a row is bound. Clicks go through selectCrewType,
 * which tracks the adapter's own selectedCrewType and reports to the SelectionListener. The shown
 * setters only store values, and none of them redraws the rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.tracking.CrewTypesCache;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.core.models.Translatable;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import routes.RouteManager;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

/**
 * Адаптер списка типов экипажей.
 */
public class CrewTypeAdapter extends BaseRecyclerAdapter {
    /**
     * Read once, when the class loads, from the application instance, so that instance must exist
     * by then. It is later filled by String.format with one already-formatted amount.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
    /**
     * Cleared and refilled from the preliminary info's cost items in updatePrice. Every row shares
     * it, so it holds the items from the row that was bound last.
     */
    private final List costItems = new ArrayList();
    /**
     * Raw list of CrewType whose indexes match adapter positions. setCrewTypes stores the caller's
     * list itself, and getCrewTypes hands back that same reference.
     */
    private List crewTypes = new ArrayList();
    /**
     * Overwritten with the PaymentController auction cost whenever a row is priced with
     * preliminary info present. The last bound row wins.
     */
    private double baseFee;
    /**
     * Reset to 0 in the same places as baseFee and returned by getSurcharge.
     */
    private double surcharge;
    // region Fields
    private boolean showPlaceholders;
    /**
     * Set by a holder's showPlaceholders and hidePlaceholders. It is adapter-wide, so it reflects
     * whichever row changed placeholder state last.
     */
    private boolean placeholdersShown;
    /**
     * Stored by setHideTariffs and exposed through isHideTariffs.
     */
    private boolean hideTariffs;
    /**
     * Selection as this adapter sees it, used by selectCrewType to tell a new pick from a repeated
     * tap. bind also sets it for any row drawn as selected, and clearSelection and a reselect
     * empty it. The selection kept by CrewTypesCache is a separate value.
     */
    private CrewType selectedCrewType;
    /**
     * Null until the first holder is created. It then holds the context of the first parent and is
     * used to start the placeholder pulse animators.
     */
    private Context context;
    /**
     * May be null, in which case selection changes are made without notification.
     */
    private SelectionListener selectionListener;

    /**
     * Слушатель выбора типа экипажа.
     */
    public interface SelectionListener {
        /**
         * Вызывается при выборе типа экипажа
         *
         * @param crewType - выбранный тип экипажа
         */
        void onCrewTypeSelected(CrewType crewType);

        /**
         * Вызывается при выборе уже выбранного ранее типа экипажа
         *
         * @param crewType - выбранный ранее тип экипажа
         */
        void onCrewTypeReselected(CrewType crewType);

        /**
         * Вызывается при отмене выделения типа экипажа
         */
        void onSelectionCleared();
    }
    // endregion

    private double getCrewTypeCost(@Nullable CrewType type) {
        // A null type has no cost. The 0 return means "no price" to callers, which treat values of
        // 0 or less as nothing to show.
        if (type != null) {
            double result;

            // When preliminary cost is enabled or auction orders are allowed for both the type and
            // the client, the cost comes from the preliminary calculation; otherwise the type's own
            // minimum cost is used.
            if (OrderProvider.getInstance().isPreliminaryCostEnabled() || canUseAuctionOrders(type)) {
                // Without a preliminary calculation there is no number to show yet, so 0 is
                // returned rather than falling back to the type's minimum cost.
                OrderPreliminaryInfo orderInfo = OrderProvider.getInstance().getPreliminaryInfo();

                if (orderInfo == null) {
                    return 0;
                }

                // Looks up the calculated cost entry for this type's group in the preliminary
                // info.
                result = orderInfo.getCostForCrewGroup(type).getCost();
            } else {
                result = type.getMinCost();
            }

            // Negative results are clamped, so -50 becomes 0 and the row shows no price.
            return Math.max(result, 0);
        }

        return 0;
    }

    /**
     * Returns 0 when there is no active type. updatePrice compares this id with a row's id to
     * detect the active row in auction mode.
     */
    private int getCurrentCrewTypeId() {
        CrewType currentCrewType = getActiveCrewType();
        return currentCrewType != null ? currentCrewType.getCrewTypeId() : 0;
    }

    /**
     * True only when the type allows auction orders and client info is loaded and allows them too.
     * A null type or missing client info gives false.
     */
    private boolean canUseAuctionOrders(@Nullable CrewType crewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return crewType != null && crewType.canUseAuctionOrders() && clientInfo != null && clientInfo.canUseAuctionOrders();
    }

    /**
     * Decides whether a row shows the preliminary estimate. Each guard returns false early: no
     * auth token, preliminary cost disabled, destination not required, or a partner or delivery
     * type.
     */
    private boolean shouldShowEstimate(@NonNull CrewType crewType) {
        AuthManager authManager = AuthManager.getInstance();

        if (!authManager.hasToken()) {
            return false;
        }

        OrderProvider instance = OrderProvider.getInstance();

        if (!instance.isPreliminaryCostEnabled()) {
            return false;
        }

        if (!PaymentController.getInstance().isDestinationRequired()) {
            return false;
        }

        if (crewType.isPartnerType() || crewType.isDeliveryType()) {
            return false;
        }

        // Read before the destination check because the final expression combines both.
        boolean isOrderAvailable = instance.isOrderAvailable();

        //показываем типы с рассчитанной стоимостью, что-то одно. либо цены, либо плейсхолдеры
        AddressBeforeCreating destinationAddress = instance.getUncreatedOrder().getDestinationAddress();
        // An estimate needs a destination with a non-empty title, no order currently available,
        // and placeholders switched off. Prices and placeholders are therefore never shown at the
        // same time.
        return destinationAddress != null &&
                !destinationAddress.isEmptyTitle() &&
                !isOrderAvailable &&
                !showPlaceholders;

    }

    /**
     * Позволяет программно сбросывать выделение с TypeCrew
     */
    public void clearSelection() {
        // Only the adapter's field is cleared. CrewTypesCache keeps its selection, so the next
        // bind may set this field again if that row still counts as selected.
        selectedCrewType = null;
    }

    /**
     * Позволяет программно создавать CrewType из Route и дальше использовать CrewType.
     *
     * @param route маршрут
     */
    public CrewType routeToCrewType(@Nullable Route route) {
        // Builds a new bus-group CrewType on every call. The id is narrowed from the route id with
        // an int cast, and the name is copied from the route. A null route yields a FakeCrewType.
        if (route != null) {
            CrewType result = new CrewType();

            result.setCrewTypeId((int) route.getId());
            result.setName(route.getName());
            result.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);

            // The fake flag is what isSelectedCrewType checks to match types against route mode.
            result.setFake(true);

            return result;
        } else {
            return new FakeCrewType();
        }
    }

    /**
     * Получает базовую комиссию
     */
    public double getBaseFee() {
        // Holds the value written by the most recent updatePrice that had preliminary info.
        return baseFee;
    }

    // region Методы Адаптера

    /**
     * Получает список типов экипажей.
     */
    public List getCrewTypes() {
        // Returns the stored list itself, not a copy.
        return crewTypes;
    }

    public double getSurcharge() {
        return surcharge;
    }

    /**
     * Возвращает выбранный тип экипажа, а в режиме маршрутов — тип, созданный из выбранного маршрута.
     */
    @Nullable

    public CrewType getActiveCrewType() {
        // In route mode with a selected route, a fresh CrewType is built from the route on each
        // call. Comparisons against it therefore depend on CrewType.equals or on ids, not on
        // identity.
        if (RouteManager.getInstance().isRouteActive()) {
            Route selectedRoute = RouteManager.getInstance().getSelectedRoute();

            if (selectedRoute != null) {
                return routeToCrewType(selectedRoute);
            }
        }


        // Outside route mode, or with no route selected, the cache's selected type is the active
        // one, and it may be null.
        return CrewTypesCache.getInstance().getSelectedCrewType();
    }

    public boolean isShowPlaceholders() {
        return showPlaceholders;
    }

    public boolean isHideTariffs() {
        return hideTariffs;
    }

    public boolean isPlaceholdersShown() {
        return placeholdersShown;
    }

    /**
     * Привязывает тип экипажа к ViewHolder.
     */
    public void bindItem(CrewTypeViewHolder holder, int position) {
        // While this flag is off, RecyclerView keeps the holder out of its recycled pool. Each row
        // then keeps its own views, placeholder animators and selector animation.
        holder.setIsRecyclable(false);
        // The position is assumed to be within the list. The cast relies on every element being a
        // CrewType.
        holder.bind((CrewType) crewTypes.get(position));
    }

    /**
     * Создает ViewHolder.
     */
    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured only once, from the first parent, and reused for all later rows.
        if (context == null) {
            context = parent.getContext();
        }

        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the layout params from the item XML take effect.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false);

        return new CrewTypeViewHolder(view);
    }

    /**
     * Обновляем список типов.
     */
    public void setCrewTypes(List crewTypes) {
        // A null list is replaced with an empty one, so getItemCount and clicks see zero items
        // instead of failing.
        if (crewTypes == null) {
            crewTypes = new ArrayList();
        }

        this.crewTypes = crewTypes;
    }

    /**
     * Включает плейсхолдеры.
     *
     * @param showPlaceholders признак активности плейсхолдеров.
     */
    public void setShowPlaceholders(boolean showPlaceholders) {
        // Takes effect only when each row's updatePrice next runs, because that is where
        // placeholders are toggled.
        this.showPlaceholders = showPlaceholders;
    }

    /**
     * Устанавливает слушатель выбора типа экипажа.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Устанавливает признак скрытия тарифов.
     *
     * @param hideTariffs признак скрытия тарифов
     */
    public void setHideTariffs(boolean hideTariffs) {
        this.hideTariffs = hideTariffs;
    }

    /**
     * Программно выбирает тип экипажа.
     */
    public void selectCrewType(CrewType targetCrewType) {
        // Three cases, and targetCrewType must not be null. If the same id is already selected and
        // the type is normal, bus or delivery, it is a reselect. If nothing is selected, the type
        // differs by equals, or it is a super group, it is a new selection. Any other case, such
        // as tapping an equal non-super-group type of another group, does nothing. For example,
        // tapping a normal type twice first selects it and then reports a reselect.
        if (selectedCrewType != null
                && selectedCrewType.getCrewTypeId().equals(targetCrewType.getCrewTypeId())
                && (targetCrewType.isNormalOrBusType() || targetCrewType.isDeliveryType())) {
            if (selectionListener != null) {
                selectionListener.onCrewTypeReselected(targetCrewType);
                // The field is cleared only inside the listener check. Without a listener, a
                // repeated tap leaves the selection as it is.
                selectedCrewType = null;
            }
        } else if (selectedCrewType == null
                || !selectedCrewType.equals(targetCrewType)
                || targetCrewType.isSuperGroup()) {
            // Super groups always take this branch, so tapping an already selected super group
            // still fires both callbacks again.
            selectedCrewType = targetCrewType;

            if (selectionListener != null) {
                // The cleared callback comes first, so the listener drops the old selection before
                // it receives the new one.
                selectionListener.onSelectionCleared();
                selectionListener.onCrewTypeSelected(targetCrewType);
            }
        }
    }

    // endregion

    @Override
    public int getItemCount() {
        // Guards against a null list, although setCrewTypes never stores null.
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder creating only CrewTypeViewHolder instances.
        bindItem((CrewTypeViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Restarts the pulse animators that were cancelled on detach, so placeholders pulse again
        // when the row scrolls back into view.
        super.onViewAttachedToWindow(holder);
        if (holder instanceof CrewTypeViewHolder) {
            ((CrewTypeViewHolder) holder).resumePlaceholderAnimators();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Cancels the pulse animators while the row is off screen but keeps them in the list so
        // attach can restart them.
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof CrewTypeViewHolder) {
            ((CrewTypeViewHolder) holder).stopPlaceholderAnimators();
        }
    }

    /**
     * ViewHolder типа экипажа.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        // region Fields
        private final List<ValueAnimator> placeholderAnimators = new ArrayList();
        private final ImageView crewImage;
        private final ImageView incImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;
        private final View selectorView;
        /**
         * These placeholder views cover the price and image areas while placeholders are on. Each
         * one gets a pulsing background.
         */
        private final View minPricePlaceholder;
        private final View priceWithDiscountPlaceholder;
        private final View crewImagePlaceholder;

        /**
         * Инициализирует View-элементы ViewHolder-а.
         *
         * @param view экран элемента типа экипажа.
         */
        public CrewTypeViewHolder(View view) {
            // Every view here is looked up once. The layout must contain all of these ids, because
            // later code calls them without null checks.
            super(view);

            crewImage = view.findViewById(R.id.crew_image);
            incImage = view.findViewById(R.id.inc_image_view);
            typeName = view.findViewById(R.id.type_name);
            minPrice = view.findViewById(R.id.min_price);
            borderView = view.findViewById(R.id.border_view);
            priceWithDiscount = view.findViewById(R.id.price_with_discount);
            superTypeName = view.findViewById(R.id.super_type_name);
            selectorView = view.findViewById(R.id.selector_view);
            minPricePlaceholder = view.findViewById(R.id.min_price_placeholder);
            priceWithDiscountPlaceholder = view.findViewById(R.id.price_with_discount_placeholder);
            crewImagePlaceholder = view.findViewById(R.id.crew_image_placeholder);

            // Clicks are taken from the child with the clickable id, not from the whole item view.
            View clickable = view.findViewById(R.id.clickable);
            clickable.setOnClickListener(v -> onItemClick(v));
        }
        // endregion

        private CrewType getFirstCrewType() {
            // Returns null for a null or empty list.
            return crewTypes != null && !crewTypes.isEmpty() ? (CrewType) crewTypes.get(0) : null;
        }

        // Возвращает супергруппу, в которую входит активный тип экипажа.
        @Nullable
        private CrewType getSuperGroupType() {
            // Maps the active type to its entry in the cache's sorted list, which for a grouped
            // type is its super group. Returns null when there is no active type.
            CrewType activeType = getActiveCrewType();
            if (activeType != null) {
                return CrewTypesCache.getInstance().findInSortedList(activeType);
            }
            return null;
        }

        /**
         * Отключает плейсхолдеры.
         */
        private void hidePlaceholders() {
            // Acts only when animators exist. A row that never showed placeholders keeps its view
            // visibility untouched, and a second call does nothing.
            if (!placeholderAnimators.isEmpty()) {
                for (ValueAnimator animator : placeholderAnimators) {
                    if (animator != null) {
                        animator.cancel();
                    }
                }

                // Emptying the list is what makes the next hidePlaceholders a no-op and keeps
                // resume from restarting finished placeholders.
                placeholderAnimators.clear();

                minPricePlaceholder.setVisibility(View.GONE);
                priceWithDiscountPlaceholder.setVisibility(View.GONE);
                crewImagePlaceholder.setVisibility(View.GONE);

                minPrice.setVisibility(View.VISIBLE);
                priceWithDiscount.setVisibility(View.VISIBLE);
                incImage.setVisibility(View.VISIBLE);

                // This flag is adapter-wide and is not tied to this row alone.
                placeholdersShown = false;
            }
        }

        /**
         * Cancels without clearing the list, unlike hidePlaceholders, so
         * resumePlaceholderAnimators can start the same animators again.
         */
        private void stopPlaceholderAnimators() {
            for (ValueAnimator animator : placeholderAnimators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
        }

        /**
         * A cancelled animator reports not started, so it is restarted. An animator that is still
         * running is left alone.
         */
        private void resumePlaceholderAnimators() {
            for (ValueAnimator animator : placeholderAnimators) {
                if (animator != null && !animator.isStarted()) {
                    animator.start();
                }
            }
        }

        // Зачеркиваем блок цены, который отображается, когда в заказе есть скидка
        private void strikePriceThrough() {
            // The OR keeps the view's other paint flags and makes repeated calls harmless. bind
            // calls this on every bind.
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * Позволяет понять, разрешено ли использовать аукционные заказы для данного типа экипажей.
         */
        private boolean canUseAuctionFor(@Nullable CrewType crewType) {
            // Same rule as the adapter's canUseAuctionOrders: both the type and the loaded client
            // info must allow auction orders.
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            return clientInfo != null && crewType != null && crewType.canUseAuctionOrders() && clientInfo.canUseAuctionOrders();
        }

        /**
         * Has a side effect. If the active type (or its super group) is not in the current list,
         * the first item stands in for it. That first item is also written to CrewTypesCache as
         * the selection when its fake flag matches route mode: a fake type while routes are
         * active, or a real type while they are not.
         */
        private boolean isSelectedCrewType(CrewType crewType) {
            CrewType activeCrewType = getActiveCrewType();
            if (!isInCurrentList(activeCrewType)) {
                CrewType newActiveCrewType = getFirstCrewType();
                if (newActiveCrewType != null) {
                    // && binds tighter than ||, so this reads as (route active and fake) or (route
                    // inactive and not fake).
                    if (RouteManager.getInstance().isRouteActive() && newActiveCrewType.isFake() || !RouteManager.getInstance().isRouteActive() && !newActiveCrewType.isFake()) {
                        CrewTypesCache.getInstance().selectCrewType(newActiveCrewType);
                    }

                    activeCrewType = newActiveCrewType;
                }
            }

            // When paying by card, rows match by id only and super groups get no special handling.
            if (OrderProvider.getInstance().isPaymentOnCard()) {
                return activeCrewType != null && crewType.getCrewTypeId().equals(activeCrewType.getCrewTypeId());
            } else if (crewType.isSuperGroup()) {
                // A super group row is selected when the active type's sorted-list entry has the
                // same name. If the active type has no entry there, it is selected when the active
                // type itself equals the row's type.
                CrewType activeCrewTypeFromList = CrewTypesCache.getInstance().findInSortedList(activeCrewType);
                return activeCrewTypeFromList != null && crewType.getName().equals(activeCrewTypeFromList.getName())
                        || activeCrewTypeFromList == null && activeCrewType != null && activeCrewType.equals(crewType);
            } else {
                // Ordinary rows match on crew type id, and a null active type matches nothing.
                return activeCrewType != null && crewType.getCrewTypeId().equals(activeCrewType.getCrewTypeId());
            }
        }

        private void onItemClick(View view) {
            // getAdapterPosition can be -1 while a layout is pending, and a stale position can
            // exceed the list, so both are range-checked before use.
            int position = getAdapterPosition();

            if (position >= 0 && position < crewTypes.size()) {
                selectCrewType((CrewType) crewTypes.get(position));
            }
        }

        // Проверяет, есть ли тип экипажа (или его супергруппа) в текущем списке
        private boolean isInCurrentList(CrewType crewType) {
            // A type inside a super group counts as present when its super group is in the list,
            // found through a recursive lookup. Other types are matched with contains, which uses
            // equals.
            if (crewType != null) {
                if (crewType.isInSuperGroup()) {
                    CrewType superGroup = CrewTypesCache.getInstance().findInSortedList(crewType);
                    return isInCurrentList(superGroup);
                } else {
                    return crewTypes != null && crewTypes.contains(crewType);
                }
            }

            return false;
        }

        /**
         * Only normal and super-group types can be reduced, and only when preliminary info exists.
         */
        private boolean isReducedTariff(CrewType crewType) {
            if (crewType == null)
                return false;

            if (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)
                return false;

            OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null)
                return false;

            // With remote orders, a super group row is reduced only when the active type's
            // sorted-list entry is this super group and the active type's own cost is REDUCED. If
            // there is no active type, the general check below is used instead.
            if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewType.isSuperGroup()) {
                CrewType activeCrewType = getActiveCrewType();
                if (activeCrewType != null) {
                    if (activeCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                            activeCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)
                        return false;

                    CrewType activeType = CrewTypesCache.getInstance().findInSortedList(activeCrewType);
                    if (activeType != null) {
                        OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(activeCrewType);
                        return activeType.equals(crewType) && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                    }

                    return false;
                }
            }

            // Types with auction enabled never show a reduced tariff.
            if (OrderProvider.getInstance().isAuctionEnabledFor(crewType)) {
                return false;
            }

            // Otherwise the tariff kind of this type's own cost entry decides.
            return preliminaryInfo.getCostForCrewGroup(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Метод проверяет является ли тариф повышенным
         */
        private boolean isIncreasedTariff(CrewType crewType) {
            // Follows the same steps as isReducedTariff but checks for INCREASED.
            if (crewType == null)
                return false;

            if (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)
                return false;

            OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null)
                return false;

            // With remote orders, a super group row is marked only when the active type belongs to
            // it. The active type's cost kind is what is tested.
            if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewType.isSuperGroup()) {
                CrewType activeCrewType = getActiveCrewType();
                if (activeCrewType != null) {
                    if (activeCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                            activeCrewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)
                        return false;

                    CrewType activeType = CrewTypesCache.getInstance().findInSortedList(activeCrewType);
                    if (activeType != null) {
                        OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(activeCrewType);
                        return activeType.equals(crewType) && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    }

                    return false;
                }
            }

            // Auction-enabled types are never shown as increased.
            if (OrderProvider.getInstance().isAuctionEnabledFor(crewType)) {
                return false;
            }

            return preliminaryInfo.getCostForCrewGroup(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Метод проверяет является ли тариф призовым тарифом
         */
        private boolean isPrizeTariff(CrewType crewType) {
            // The prize flag comes from the preliminary info as a whole, not from the type. Any
            // normal or super-group non-bus type shows it when the flag is set.
            if (crewType == null)
                return false;

            if (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)
                return false;

            if (crewType.isBusType())
                return false;

            OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();

            // A super group is prize only when the active type maps to it in the sorted list. If
            // there is no active type, the general check below is used.
            if (crewType.isSuperGroup()) {
                CrewType activeCrewType = getActiveCrewType();
                if (activeCrewType != null) {
                    // Active types in the bus, delivery, partner or frame partner groups never
                    // make a super group row a prize.
                    if (activeCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.BUSES ||
                            activeCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY ||
                            activeCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER ||
                            activeCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER)
                        return false;

                    CrewType activeType = CrewTypesCache.getInstance().findInSortedList(activeCrewType);
                    return activeType != null && activeType.equals(crewType) && preliminaryInfo != null && preliminaryInfo.isPrize();
                }
            }


            if (preliminaryInfo == null)
                return false;

            return preliminaryInfo.isPrize();
        }

        /**
         * Проверяет является ли тариф призовым без повышения или скидки
         */
        private boolean isPrizeOnlyTariff(CrewType crewType) {
            // A prize badge counts for coloring only when the same type is neither increased nor
            // reduced.
            return isPrizeTariff(crewType) && !isIncreasedTariff(crewType) && !isReducedTariff(crewType);
        }

        private void setPriceText(String text) {
            // An empty string is treated the same as null.
            if (text != null && !text.isEmpty()) {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                // INVISIBLE rather than GONE keeps the space of the struck-through price in the
                // layout, so rows don't shift.
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Включает плейсхолдеры.
         */
        private void showPlaceholders() {
            // Each call replaces the animators with three new ones; hidePlaceholders cancels all of
            // them and clears the list.
            stopPlaceholderAnimators();
            // Cleared after cancelling, so old animators are dropped and the list never grows past
            // three.
            placeholderAnimators.clear();
            // Uses the adapter context captured in onCreateViewHolder, which is set before any row
            // is bound.
            placeholderAnimators.add(ViewAnimUtils.startColorPulse(context, ViewAnimUtils.getGradientBackground(minPricePlaceholder), R.color.placeholder_color));
            placeholderAnimators.add(ViewAnimUtils.startColorPulse(context, ViewAnimUtils.getGradientBackground(priceWithDiscountPlaceholder), R.color.placeholder_color));
            placeholderAnimators.add(ViewAnimUtils.startColorPulse(context, ViewAnimUtils.getGradientBackground(crewImagePlaceholder), R.color.placeholder_color));

            minPricePlaceholder.setVisibility(View.VISIBLE);
            priceWithDiscountPlaceholder.setVisibility(View.VISIBLE);
            crewImagePlaceholder.setVisibility(View.VISIBLE);

            // The real price views and badge are hidden but keep their space, so the placeholders
            // sit where they will appear.
            minPrice.setVisibility(View.INVISIBLE);
            priceWithDiscount.setVisibility(View.INVISIBLE);
            incImage.setVisibility(View.INVISIBLE);

            placeholdersShown = true;
        }

        private void updateAlpha(CrewType crewType) {
            // Selected rows are fully opaque and the rest are dimmed to 0.35. This calls
            // isSelectedCrewType, which may change the cache selection.
            final float alpha = isSelectedCrewType(crewType) ? 1.0F : 0.35F;
            crewImage.setAlpha(alpha);
            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
        }

        /**
         * Заполняет цену для типа экипажа.
         */
        private void updatePrice(@Nullable CrewType type) {
            // Bus types show no price. This return also skips the placeholder toggle at the end of
            // the method.
            if (type != null && type.isBusType()) {
                minPrice.setText(null);
                setPriceText(null);

                return;
            }

            // Types that don't need an estimate fall to the final else, which blanks both price
            // views.
            if (type != null && type.needToShowEstimate()) {
                superTypeName.setVisibility(View.GONE);

                // Проверяем можно ли сейчас отобразить цену.
                if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                    // With remote orders and an active type, a super group row shows its name in
                    // place of a price. This returns before the placeholder toggle.
                    if (getActiveCrewType() != null && type.isSuperGroup()) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(type.getName());

                        return;
                    }

                    // A super group that would otherwise show an estimate gets blank prices in
                    // remote order mode.
                    if (type.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP && shouldShowEstimate(type)) {
                        minPrice.setText(null);
                        setPriceText(null);

                        return;
                    }
                }

                OrderProvider orderProvider = OrderProvider.getInstance();

                // A type id of -100 gets no price.
                if (type.getCrewTypeId() != null && type.getCrewTypeId().intValue() == -100) {
                    minPrice.setText(null);
                    setPriceText(null);

                    return;
                }

                if (type.isPartnerType()) {
                    minPrice.setText(null);
                    setPriceText(null);

                    return;
                }

                PaymentController paymentInstance = PaymentController.getInstance();

                String priceText;
                OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();

                // This branch runs when there is no usable preliminary calculation, or when an
                // order is already available.
                if (preliminaryInfo == null || !orderProvider.isPreliminaryCostEnabled() || orderProvider.isOrderAvailable()) {
                    if (preliminaryInfo != null) {
                        costItems.clear();
                        costItems.addAll(preliminaryInfo.getCostItem());
                        surcharge = 0;
                        baseFee = PaymentController.getInstance().getAuctionCost();
                    }

                    // The minimum cost is shown and the method returns when the cost is not
                    // editable and either the type is not allowed or the order is not an auction
                    // order. An editable or allowed auction type falls through to the code below.
                    if (!orderProvider.isCostEditable(type) && (!orderProvider.isCrewTypeAllowed(type) || !paymentInstance.isAuctionOrder())) {
                        double minimalCost = getCrewTypeCost(type);

                        // Zero, which includes the case with no preliminary info, leaves the price
                        // blank.
                        if (minimalCost > 0) {
                            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                                priceText = paymentInstance.formatPrice(minimalCost);
                                minPrice.setText(priceText);
                            } else {
                                minPrice.setText(String.format(minimalCostFormat, paymentInstance.formatTotal(minimalCost)));
                            }
                        } else {
                            minPrice.setText(null);
                        }

                        setPriceText(null);

                        return;
                    }
                }

                // Fake types take their final-estimate flag from AppSettings before
                // isEstimateIsFinal is read below.
                if (type instanceof FakeCrewType || type.isFake()) {
                    type.setEstimateIsFinal(app.orders.AppSettings.isEstimateFinal());
                }

                if (preliminaryInfo != null) {
                    costItems.clear();
                    costItems.addAll(preliminaryInfo.getCostItem());
                    surcharge = 0;
                    baseFee = PaymentController.getInstance().getAuctionCost();

                    // Both values are read once and used only in the no-discount and auction
                    // branches below.
                    double originalAuctionRate = paymentInstance.getAuctionCostForCrew(type);
                    boolean isAuctionActivated = paymentInstance.isAuctionForCrew(type) && canUseAuctionFor(type);

                    OrderPreliminaryInfo.Cost info = preliminaryInfo.getCostForCrewGroup(type);
                    if (shouldShowEstimate(type)) {
                        boolean remoteOrderEnabled = orderProvider.isAuctionEnabledFor(type) && paymentInstance.isAuctionOrder();
                        // When auction applies to this type and the order is an auction, the
                        // calculated cost is passed through getCrewCost first.
                        double originalPrice = remoteOrderEnabled ? orderProvider.getCrewCost(info.getCost(), type) : info.getCost();
                        // A "~" prefix marks a non-final estimate. It is used only when the type
                        // is not allowed, no auction applies and the price is positive; for
                        // example 350 shows as "~" followed by the formatted 350.
                        boolean isEstimate = !type.isEstimateIsFinal() && !orderProvider.isCrewTypeAllowed(type) && !(orderProvider.isAuctionEnabledFor(type) && paymentInstance.isAuctionOrder()) && originalPrice > 0;

                        String prefix = isEstimate ? "~" : "";
                        if (!PaymentController.getInstance().isFormattedPriceEnabled()) {
                            // Both arguments are the same price, and the result differs from it
                            // only when a discount applies.
                            double finalPrice = paymentInstance.getFinalPriceForCrew(originalPrice, originalPrice);
                            String priceWithDiscountText;
                            String minPriceText;

                            // With a discount, minPrice shows the discounted amount and the
                            // struck-through view shows the original. For example, 500 discounted
                            // to 450 shows 450 with a struck 500 beside it.
                            if (finalPrice != originalPrice && paymentInstance.canShowDiscount()) {
                                minPriceText = paymentInstance.formatTotal(originalPrice);
                                priceWithDiscountText = paymentInstance.formatTotal(finalPrice);

                                minPrice.setText(String.format("%1$s%2$s", prefix, priceWithDiscountText));
                                priceWithDiscountText = String.format("%1$s%2$s", prefix, minPriceText);
                            } else {
                                // Without a discount, an active auction with a positive rate shows
                                // the auction rate in place of the calculated price.
                                boolean flagRemoteOrders = isAuctionActivated && originalAuctionRate > 0;
                                originalPrice = flagRemoteOrders ? originalAuctionRate : originalPrice;
                                minPriceText = paymentInstance.formatTotal(originalPrice);

                                minPrice.setText(String.format("%1$s%2$s", prefix, minPriceText));
                                priceWithDiscountText = null;
                            }

                            setPriceText(priceWithDiscountText);
                        } else {
                            // On the formatted-price path the struck-through view is not updated.
                            priceText = paymentInstance.formatPrice(originalPrice);
                            minPrice.setText(String.format("%1$s%2$s", prefix, priceText));
                        }

                    } else {

                        int currentCrewTypeId = getCurrentCrewTypeId();

                        double minimalCost = getCrewTypeCost(type);
                        // Only in auction mode, and only for the active type's row, does the
                        // minimum include the surcharge.
                        final boolean isMinimalCostWithSurcharge = orderProvider.isAuctionMode() && type.getCrewTypeId().intValue() == currentCrewTypeId;

                        // Any of these conditions passes the minimum cost through getCrewCost
                        // before it is displayed.
                        if (isMinimalCostWithSurcharge
                                || orderProvider.isCostEditable(type)
                                || orderProvider.isAuctionEnabledFor(type) && paymentInstance.isAuctionOrder()
                                || orderProvider.isCrewTypeAllowed(type) && paymentInstance.isAuctionOrder()) {
                            minimalCost = orderProvider.getCrewCost(minimalCost, type);
                        }

                        boolean preliminaryCostEnabled = OrderProvider.getInstance().isPreliminaryCostEnabled();
                        boolean canUseAuctionOrders = type.canUseAuctionOrders();
                        boolean isMultiOrder = OrderProvider.getInstance().hasMultipleAddresses();

                        String fullCost;

                        double originalCost = info.getCost();
                        // A price is shown when the minimum is positive, when several addresses
                        // have a positive calculated cost, or when auction applies to the type.
                        // Otherwise the price is blank.
                        if (minimalCost > 0 || originalCost > 0 && isMultiOrder || paymentInstance.isAuctionForCrew(type) || paymentInstance.isAuctionForCrew(type)) {
                            if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                                String costForNewCrew = "";

                                // With several addresses, the calculated cost replaces the minimum
                                // cost.
                                if (isMultiOrder) {
                                    costForNewCrew = paymentInstance.formatPrice(originalCost);
                                } else {
                                    costForNewCrew = paymentInstance.formatPrice(minimalCost);
                                }

                                minPrice.setText(String.format(minimalCostFormat, costForNewCrew));
                            } else if (!preliminaryCostEnabled && !canUseAuctionOrders || orderProvider.isAuctionMode() || orderProvider.isCostEditable(type)) {
                                if (!orderProvider.isCrewTypeAllowed(type) && !orderProvider.isCostEditable(type)) {
                                    fullCost = String.format(minimalCostFormat, paymentInstance.formatTotal(minimalCost));
                                } else {
                                    fullCost = paymentInstance.formatTotal(minimalCost);
                                }

                                minPrice.setText(fullCost);
                            } else if (isAuctionActivated && originalAuctionRate > 0) {
                                fullCost = paymentInstance.formatTotal(originalAuctionRate);
                                minPrice.setText(fullCost);
                            } else {
                                // With preliminary cost enabled or several addresses the
                                // calculated cost is shown; otherwise the minimum is.
                                originalCost = preliminaryCostEnabled || isMultiOrder ? originalCost : minimalCost;
                                // The chosen amount is wrapped in the "from" format.
                                fullCost = paymentInstance.formatTotal(originalCost);

                                minPrice.setText(String.format(minimalCostFormat, fullCost));
                            }
                        } else {
                            minPrice.setText(null);
                        }

                    }
                } else {

                    // Reached when there is no preliminary info but the type was editable, or
                    // allowed during an auction order, so it skipped the minimum-cost return.
                    minPrice.setText(null);
                }

                Context ctx = TaxophoneApplication.instance();

                int colorRes;
                // The accent color marks allowed-tariff changes only for types that are not
                // allowed. Everything else is black.
                if (!OrderProvider.getInstance().isCrewTypeAllowed(type) && (isIncreasedTariff(type) || isReducedTariff(type) || isPrizeOnlyTariff(type))) {
                    colorRes = R.color.accent;
                } else {
                    colorRes = android.R.color.black;
                }

                minPrice.setTextColor(ContextCompat.getColor(ctx, colorRes));
            } else {
                minPrice.setText(null);
                setPriceText(null);
            }

            // Every path that reaches here toggles placeholders to match the adapter flag. The
            // early returns above skip this step.
            if (showPlaceholders) {
                showPlaceholders();
            } else {
                hidePlaceholders();
            }
        }

        private void updateImage(@Nullable CrewType crewType) {
            // A null type leaves the previous image in place.
            if (crewType != null) {
                CrewType activeCrewType = getActiveCrewType();
                // In remote order mode, rows for a group pick their icon from the group's members.
                if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                    List groupedTypes = CrewTypesCache.getInstance().getGroupedTypes(crewType);

                    Bitmap photo;
                    if (crewType.isBusType()) {
                        // Buses always use the fixed icon id 12.
                        photo = CrewType.get3DImage(12);
                        crewImage.setImageBitmap(photo);
                        return;
                    }

                    // A group row that contains the active type shows the active type's icon.
                    if (activeCrewType != null && !crewType.isNormalOrBusType() && !groupedTypes.isEmpty() && groupedTypes.contains(activeCrewType)) {
                        photo = CrewType.get3DImage(activeCrewType.getCrewMapIconId());
                        crewImage.setImageBitmap(photo);
                        return;
                    }

                    // Otherwise the group's first member sets the icon. If the group is empty, the
                    // fallback below is used.
                    if (!groupedTypes.isEmpty() && groupedTypes.get(0) != null) {
                        Translatable type = (CrewType) groupedTypes.get(0);
                        if (((CrewType) type).isBusType()) {
                            photo = CrewType.get3DImage(12);
                            crewImage.setImageBitmap(photo);
                        } else {
                            photo = CrewType.get3DImage(((CrewType) type).getCrewMapIconId());
                            crewImage.setImageBitmap(photo);
                        }

                        return;
                    }
                }

                Bitmap photo;
                // Outside remote order mode, only card payment gives buses the fixed icon.
                // Otherwise every type uses its own map icon id.
                if (OrderProvider.getInstance().isPaymentOnCard()) {
                    if (crewType.isBusType()) {
                        photo = CrewType.get3DImage(12);
                        crewImage.setImageBitmap(photo);
                    } else {
                        photo = CrewType.get3DImage(crewType.getCrewMapIconId());
                        crewImage.setImageBitmap(photo);
                    }
                } else {
                    photo = CrewType.get3DImage(crewType.getCrewMapIconId());
                    crewImage.setImageBitmap(photo);
                }
            }

        }

        void bind(CrewType crewType) {
            // The steps run in order: name, image, badge, price, selection frame, then alpha.
            // updatePrice runs before the selection checks, which may change the cache selection.
            OrderProvider orderProvider = OrderProvider.getInstance();
            if (crewType != null) {
                strikePriceThrough();
                CrewType activeCrewType = null;

                String name;
                // A super group row shows the active type's name when the active type belongs to
                // this group. Otherwise it shows "---", and activeCrewType stays null.
                if (crewType.isSuperGroup()) {
                    // Узнаем текущий тип тарифа, получаем его имя
                    Translatable type = getSuperGroupType();

                    if (type != null && type.getName().equals(crewType.getName())) {
                        activeCrewType = getActiveCrewType();
                        typeName.setText(activeCrewType != null ? activeCrewType.getName() : crewType.getName());
                    } else {
                        typeName.setText("---");
                    }
                } else {
                    // Устанавливаем название типа экипажа
                    typeName.setText(crewType.getName());
                }

                // Устанавливаем иконку экипажа
                updateImage(crewType);

                // Проверяем, является ли тариф призовым.
                boolean isPriceTariff = isPrizeTariff(crewType);
                // With remote orders, a super group holding the active type checks auction for the
                // active type. All other rows check their own type.
                boolean isAuction = orderProvider.isAuctionEnabledFor(!orderProvider.isRemoteOrderEnabled() || activeCrewType == null ? crewType : activeCrewType);


                boolean isIncrease = isIncreasedTariff(crewType);
                boolean isReduced = isReducedTariff(crewType);

                boolean isERouteAvailable = RouteManager.getInstance().isRouteActive();

                Drawable incrementDrawable = null;

                // Only one badge is shown, with priority auction, prize, increased, reduced, then
                // route. For example, a type that is both prize and increased shows the prize
                // icon.
                if (isAuction) {
                    incrementDrawable = BitmapUtils.getDrawable(R.drawable.ic_auction);
                } else if (isPriceTariff) {
                    incrementDrawable = BitmapUtils.getDrawable(R.drawable.ic_tariff_prize);
                } else if (isIncrease) {
                    incrementDrawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_increased);
                } else if (isReduced) {
                    incrementDrawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
                } else if (isERouteAvailable) {
                    incrementDrawable = BitmapUtils.getDrawable(R.drawable.ic_route_transport);
                }

                incImage.setImageDrawable(incrementDrawable);

                // The badge keeps its space when hidden, and it is shown when any badge condition
                // is true.
                final boolean incIsVisible = isIncrease || isReduced || isAuction || isPriceTariff || isERouteAvailable;
                incImage.setVisibility(incIsVisible ? View.VISIBLE : View.INVISIBLE);

                updatePrice(crewType);
                if (isSelectedCrewType(crewType)) {
                    // Recording the drawn selection lets the next tap on this row count as a
                    // reselect in selectCrewType.
                    selectedCrewType = crewType;
                    // The fade-in runs only when the frame was hidden, so rebinding a selected row
                    // does not flash it.
                    if (selectorView.getVisibility() != View.VISIBLE) {
                        selectorView.setAlpha(0.0F);
                        selectorView.setVisibility(View.VISIBLE);
                        selectorView.clearAnimation();
                        selectorView.animate().alpha(1.0F).setInterpolator(new AccelerateInterpolator()).setListener(null).setDuration(200L).start();
                    }
                } else {
                    if (selectorView.getVisibility() == View.VISIBLE) {
                        selectorView.clearAnimation();
                        // The fade-out listener hides the frame and restores its alpha when the
                        // animation ends.
                        selectorView.animate().alpha(0.0F).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                selectorView.setVisibility(View.GONE);
                                selectorView.setAlpha(1.0F);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).setDuration(200L).start();
                    }

                    // The frame is then hidden and its alpha reset right away, whether or not a
                    // fade was started.
                    selectorView.clearAnimation();
                    selectorView.setVisibility(View.GONE);
                    selectorView.setAlpha(1.0F);
                }

                // Runs last, once the selection has been decided for this bind.
                updateAlpha(crewType);
            }
        }
    }

}
