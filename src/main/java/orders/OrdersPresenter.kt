/*
 * Shows orders and bundles in two tabs and loads each list through RxJava streams into a
 * CurrentOrdersView. showData stores the view. stop builds the tabs, the action button and both
 * adapters. showLoading, reset and tab switches call reloadCurrentTab, which picks loadOrders or
 * loadBundles from displayType. Each load runs on the io scheduler, retries after a handled error,
 * fills in time zones, sorts the items and then reaches showOrders, showBundles or the matching
 * error method on the main thread. Row and action-button clicks set state in the injected
 * providers and then call the listener, which gets onFinish last.
 */
package orders

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.format.DateUtils2
import app.logging.Logger2
import app.order.OrderProvider
import app.orders2.PaymentController
import requirements.RequirementsRepository
import app.tracking.CrewTypesCache
import app.transport.special.JaldaToService
import analytics.AnalyticsManager
import com.google.android.material.tabs.TabLayout
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import routes.RouteManager
import javax.inject.Inject
import ordertime.TimeProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import startup.InitialDataLoader
import clientinfo.ClientInfoManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Класс для отображения списка заказов.
 */
class OrdersPresenter(private val context: Context) : CurrentOrdersPresenter {

    //region Инъекции
    @Inject
    lateinit var spTransportProvider: JaldaToService

    @Inject
    lateinit var crewTypesProvider: CrewTypesCache

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var ordersProvider: OrderProvider

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var paymentProvider: PaymentController

    @Inject
    lateinit var requirementsProvider: RequirementsRepository

    @Inject
    lateinit var applicationProvider: InitialDataLoader

    @Inject
    lateinit var routesProvider: RouteManager

    /**
     * Injection runs during construction, so every lateinit provider is set before any other
     * member can be called.
     */
    init {
        injectDependencies()
    }

    fun injectDependencies() {
        TaxophoneApplication.instance().appComponent.injectOrdersPresenter(this)
    }
    //endregion

    private var displayType = CurrentOrdersTab.ORDERS

    /**
     * Stays non-null while an orders subscription is live, and loadOrders returns early while it
     * is set. Only disposeOrdersLoading sets it back to null, so a new load can start only after
     * that runs.
     */
    private var ordersDisposable: Disposable? = null
    /**
     * Works the same way for bundles: loadBundles returns early while it is non-null. showBundles
     * does not clear it, but showBundlesError and the dispose helpers do.
     */
    private var bundlesDisposable: Disposable? = null
    /**
     * Holds the detail request started by a bundle click. hideLoading and selectOrdersTab dispose
     * it.
     */
    private var bundleDetailsDisposable: Disposable? = null
    /**
     * Must be set through showData or setView before stop, showLoading, reset or any callback
     * runs. Otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var view: CurrentOrdersView
    /**
     * When null, canShowBundles and isErrorHandled both fall back to false. Bundles then never
     * load, and load errors are never retried.
     */
    private var listener: CurrentOrdersPresenter.Listener? = null

    /**
     * Holds the last list given to showOrders, already sorted. Chip filtering reads from here, so
     * changing the chip needs no reload.
     */
    private val orders = ArrayList<Order>()
    /**
     * Holds the sorted bundles from the last load. Clicks do not read this list; they read the
     * rows back from the view.
     */
    private val bundles = ArrayList<OrderBundle>()

    /**
     * Recomputed on every read from the chip that is currently selected in the view.
     */
    private val ordersForSelectedTab: List<Order>
        get() = getOrdersForTab(view.getSelectedChip())

    /**
     * Chip 0 keeps every order that is not "aborted". Chip 1 keeps normal, non-aborted
     * CreatedOrders and every UncreatedOrder. Chip 2 keeps non-aborted family owner or member
     * orders. Any other id returns an empty list. Example: take a normal "new" order, an aborted
     * family order and a non-aborted uncreated order. Chip 0 gives the first and third, chip 1
     * gives the same two, and chip 2 gives none.
     */
    private fun getOrdersForTab(tabId: Int): List<Order> {
        val result = ArrayList<Order>()
        if (orders.isEmpty()) {
            return result
        }

        when (tabId) {
            // Chip 0 is the only tab that filters UncreatedOrder by state.
            0 -> orders.filterTo(result) { it.state != "aborted" }
            1 -> orders.filterTo(result) {
                when (it) {
                    is CreatedOrder -> it.isNormalOrder && it.state != "aborted"
                    is UncreatedOrder -> true
                    else -> false
                }
            }
            2 -> orders.filterTo(result) {
                if (it is CreatedOrder) {
                    it.state != "aborted" && (it.isFamilyOwnerOrder || it.isFamilyMemberOrder)
                } else {
                    false
                }
            }
        }

        return result
    }

    /**
     * Starts the load for the tab that displayType names. The spinner itself is shown inside
     * loadOrders or loadBundles.
     */
    override fun showLoading() {
        reloadCurrentTab()
    }

    /**
     * Disposes all three subscriptions and nulls their fields, so the next load passes its
     * in-flight guard.
     */
    override fun hideLoading() {
        disposeBundlesLoading()
        disposeOrdersLoading()
        disposeBundleDetailsLoading()
    }

    /**
     * The unchecked cast throws ClassCastException unless data is a CurrentOrdersView.
     */
    override fun showData(data: Any) {
        setView(data as CurrentOrdersView)
    }

    override fun getAnalytics(): AnalyticsManager = analyticsProvider

    /**
     * Needs the view to be set already. The button label, the dialog and canCreateNew all follow
     * displayType as it stands when this runs.
     */
    override fun stop() {
        val actionButtonText = context.getString(
                if (displayType == CurrentOrdersTab.BUNDLES) R.string.orders_list_new_bundle
                else R.string.orders_list_new_order
        )

        // The first flag works out to canShowBundles() plus a non-empty default crew type list.
        // This is because hasDisplayableOrders returns true whenever bundles cannot be shown.
        view.setupTabs(
                canShowBundles() && hasDisplayableOrders(),
                createTabSelectedListener(),
                spTransportProvider.bundlesCount,
                ordersProvider.ordersCount
        )
        // Offers the new-item dialog only when canCreateNew allows it; otherwise it calls
        // view.hideLoading.
        if (canCreateNew()) {
            view.showBundleDialog(
                    actionButtonText,
                    createActionCallback()
            )
        } else {
            view.hideLoading()
        }

        view.setupOrdersAdapter(createOrdersClickListener())
        view.setupBundlesAdapter(createBundlesClickListener())
    }

    override fun getOrders(): OrderProvider = ordersProvider

    override fun getCrewTypes(): CrewTypesCache = crewTypesProvider

    override fun getSpTransport(): JaldaToService = spTransportProvider

    fun setView(presenterView: CurrentOrdersView) {
        this.view = presenterView
    }

    /**
     * Only records the tab. The next showLoading or reset loads data for it.
     */
    override fun selectTab(tab: CurrentOrdersTab) {
        displayType = tab
    }

    /**
     * Ignores ids outside 0..2. A valid id updates the chip and refilters the cached orders after
     * 100 ms, without a network reload.
     */
    private fun createChipSelectListener(): ((Int) -> Unit) {
        return fun(chipId: Int) {
            if (chipId < 0 || chipId > 2) {
                return
            }
            // Looper.myLooper()!! throws if the calling thread has no Looper.
            Handler(Looper.myLooper()!!).postDelayed({
                view.selectChip(chipId)
                view.setOrdersAdapterContent(getOrdersForTab(chipId))
            }, 100)
        }
    }

    /**
     * Branch order matters. When both conditions hold, the first branch wins and the title is
     * only_bundles_title. bundles_title needs isJaldaToAllowed without hasNonSpecialTypes.
     */
    override fun getTitle(): String = when {
        crewTypesProvider.hasNonSpecialTypes() && spTransportProvider.isJaldaToAllowed() -> context.getString(R.string.only_bundles_title)
        spTransportProvider.isJaldaToAllowed() -> context.getString(R.string.bundles_title)
        else -> context.getString(R.string.orders_activity_title)
    }

    /**
     * Shows the spinner first. reloadCurrentTab then does nothing if a load for that tab is
     * already subscribed.
     */
    override fun reset() {
        view.showLoading()
        reloadCurrentTab()
    }

    override fun setListener(newListener: CurrentOrdersPresenter.Listener) {
        this.listener = newListener
    }

    /**
     * Tab 0 is bundles and tab 1 is orders. The matching select method switches displayType before
     * the reload at the end, so the reload fetches the newly chosen list.
     */
    private fun createTabSelectedListener() = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {}

        override fun onTabSelected(tab: TabLayout.Tab?) {
            view.showEmptyState()

            // Throws NullPointerException if the tab layout passes a null tab.
            val pos = tab!!.position
            val tabs = view.getAllTabs()
            if (pos > tabs.count()) {
                return
            }
            // Both title views are found by the same id inside their own tab views.
            val bundles = tabs[0]
            val bundlesTitle = bundles.findViewById<TextView>(R.id.tab_title)
            val orders = tabs[1]
            val ordersTitle = orders.findViewById<TextView>(R.id.tab_title)

            when (pos) {
                0 -> selectBundlesTab(bundlesTitle, ordersTitle)
                1 -> selectOrdersTab(bundlesTitle, ordersTitle)
            }

            view.setActionButtonState(false)
            // If the orders subscription is still live, loadOrders returns early. This is because
            // selectBundlesTab disposes it but selectOrdersTab does not.
            reloadCurrentTab()
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
    }

    /**
     * Every element is cast to CreatedOrder. loadOrders has already cast each item the same way
     * before sorting.
     */
    private fun createOrderComparator() = Comparator { lhs: Order?, rhs: Order? ->
        compareOrdersBySourceTime(lhs as CreatedOrder?, rhs as CreatedOrder?)
    }

    /**
     * Orders by sourceTime parsed as yyyyMMddHHmmss, so ascending order puts older orders first.
     * An order one hour later than another gives a positive result. Equal times fall back to
     * orderId. A null order or missing time counts as the current moment. Any exception is logged
     * and gives 0, so that pair is treated as equal.
     */
    private fun compareOrdersBySourceTime(lhs: CreatedOrder?, rhs: CreatedOrder?): Int {
        try {
            // Created per call, because SimpleDateFormat instances are not thread-safe.
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            val leftDate = if (lhs != null && lhs.sourceTime != null) format.parse(lhs.sourceTime!!) else Date()
            val rightDate = if (rhs != null && rhs.sourceTime != null) format.parse(rhs.sourceTime!!) else Date()
            if (leftDate == null || rightDate == null) return 0
            return when (val result = leftDate.time.compareTo(rightDate.time)) {
                // A tie involving a null order returns 0, because there is no id to compare.
                0 -> if (lhs == null || rhs == null) 0 else lhs.orderId.compareTo(rhs.orderId)
                else -> result
            }
        } catch (ignored: Throwable) {
            Logger2.getInstance().logException(ignored)
            return 0
        }
    }

    /**
     * Cancels any running loads before it routes the click. CREATED rows open the order, UNCREATED
     * rows restore the draft, and other types do nothing.
     */
    private fun createOrdersClickListener(): ((Int) -> Unit) {
        return fun(position: Int) {
            disposeBundlesLoading()
            disposeOrdersLoading()

            view.setButtonsEnabled(true, true)
            view.setActionButtonState(false)

            // Reads the rows from the view, so the position matches the filtered list on screen
            // rather than the orders field.
            val ordersList = view.getCurrentOrders()
            if (position < 0 || position >= ordersList.size) return

            val order = ordersList[position]
            when (order.type){
                Order.OrderCreationState.CREATED -> openOrder(order)
                Order.OrderCreationState.UNCREATED -> openUncreatedOrder()
                else -> {}
            }
        }
    }

    /**
     * Neither branch runs for a displayType value other than these two.
     */
    private fun reloadCurrentTab() {
        if (displayType == CurrentOrdersTab.ORDERS)
            loadOrders()
        else if (displayType == CurrentOrdersTab.BUNDLES)
            loadBundles()
    }

    /**
     * Mutates the bundle in place and returns the same instance. A time zone that is already set
     * is kept, and null passes through.
     */
    private fun fillBundleTimezone(bundle: OrderBundle?): OrderBundle? {
        if (bundle == null)
            return null

        if (bundle.departureTimezone == null)
            bundle.departureTimezone = timeProvider.getTimezoneFromBundle(bundle)

        return bundle
    }

    /**
     * Only prior orders get their time zone; it is overwritten on every load. Other orders keep
     * whatever value they already hold.
     */
    private fun fillOrderTimezone(order: CreatedOrder?): CreatedOrder? {
        if (order == null)
            return null

        if (order.isPrior)    // Временную зону грузим только у предвариков
            order.departureTimezone = timeProvider.getTimezoneFromOrder(order)

        return order
    }

    /**
     * With multi-order on, 2 active orders and a maximum of 3 allow a new one, but 3 do not. With
     * it off, a new order needs zero active orders. The bundles tab always allows creation.
     */
    private fun canCreateNew() = when (displayType) {
        CurrentOrdersTab.ORDERS -> {
            val activeOrdersCount = ordersProvider.getTaxophoneOrdersCount()
            val maxOrdersCount = ordersProvider.getMaxOrdersCount()
            if (ordersProvider.isMultiOrderEnabled()) {
                activeOrdersCount < maxOrdersCount
            } else {
                activeOrdersCount == 0
            }
        }
        CurrentOrdersTab.BUNDLES -> true
    }

    /**
     * Disposing first nulls bundlesDisposable. Without that, the retry dialog's loadBundles call
     * would return at its in-flight guard.
     */
    private fun showBundlesError(error: Throwable) {
        disposeBundlesLoading()
        bundles.clear()

        view.setButtonsEnabled(false, false)
        view.setBundlesAdapterContent(emptyList())
        view.setBundlesFilter(false, null)

        val emptyText = context.getString(R.string.bundles_history_empty)
        view.showMessage(emptyText)
        view.setActionButtonState(true)

        val errorMessage = context.getString(R.string.family_payments_data_load_failure_msg)
        val repeatString = context.getString(R.string.favorite_address_sync_repeat)
        // The dialog's confirm action reruns the whole bundles load.
        view.showConfirmDialog(errorMessage, repeatString) { loadBundles() }
        loggingProvider.logException(error)
    }

    /**
     * Sorts the received list in place, then copies it into the cache. bundlesDisposable stays
     * set, so later loadBundles calls are ignored until a dispose helper runs.
     */
    private fun showBundles(loadedBundles: List<OrderBundle>) {
        Collections.sort(loadedBundles, createBundleComparator())
        bundles.clear()
        bundles.addAll(loadedBundles)
        // Load starts pass true, true here, and load results pass false, false.
        view.setButtonsEnabled(false, false)
        view.setBundlesAdapterContent(loadedBundles)
        view.setBundlesFilter(false, null)
        view.showLoading()
        view.setActionButtonState(true)
    }

    /**
     * displayType must change before canCreateNew, because that method reads it. Disposing the
     * orders load stops its results from reaching the bundles tab.
     */
    private fun selectBundlesTab(bundlesTitle: TextView, ordersTitle: TextView) {
        bundlesTitle.setTextColor(ContextCompat.getColor(context, R.color.accent))
        ordersTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        displayType = CurrentOrdersTab.BUNDLES

        if (canCreateNew()) {
            val actionButtonText = context.getString(R.string.orders_list_new_bundle)
            view.showBundleDialog(actionButtonText, createActionCallback())
        } else {
            view.hideLoading()
        }

        disposeOrdersLoading()
    }

    /**
     * Mirrors showBundlesError for orders. It also hides the chip filter and offers a dialog that
     * reruns loadOrders.
     */
    private fun showOrdersError(error: Throwable) {
        disposeOrdersLoading()
        orders.clear()

        view.setButtonsEnabled(false, false)
        view.setOrdersAdapterContent(emptyList())
        view.setBundlesFilter(false, null)

        val emptyText = context.getString(R.string.orders_activity_empty_list)
        view.showMessage(emptyText)
        view.setActionButtonState(true)

        val errorMessage = context.getString(R.string.family_payments_data_load_failure_msg)
        val repeatString = context.getString(R.string.favorite_address_sync_repeat)
        view.showConfirmDialog(errorMessage, repeatString) { loadOrders() }
        loggingProvider.logException(error)
    }

    /**
     * Runs on every emission of observeOrders, so the analytics event fires once per delivered
     * list. The chip row shows only when the promo is available, and the adapter gets the list
     * already filtered by the current chip.
     */
    private fun showOrders(loadedOrders: List<Order>) {
        Collections.sort(loadedOrders, createOrderComparator())
        orders.clear()
        orders.addAll(loadedOrders)
        val showFamilyRows = clientInfoProvider.isPromoAvailable()
        view.setButtonsEnabled(false, false)
        view.setOrdersAdapterContent(ordersForSelectedTab)
        view.setBundlesFilter(showFamilyRows, createChipSelectListener())
        view.showLoading()
        view.setActionButtonState(true)
        trackOrdersListOpen()
    }

    /**
     * Sets displayType before canCreateNew, like selectBundlesTab does. It disposes both bundle
     * subscriptions but leaves any orders load running.
     */
    private fun selectOrdersTab(bundlesTitle: TextView, ordersTitle: TextView) {
        ordersTitle.setTextColor(ContextCompat.getColor(context, R.color.accent))
        bundlesTitle.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        displayType = CurrentOrdersTab.ORDERS


        if (canCreateNew()) {
            val actionButtonText = context.getString(R.string.orders_list_new_order)
            view.showBundleDialog(actionButtonText, createActionCallback())
        } else {
            view.hideLoading()
        }

        disposeBundlesLoading()
        disposeBundleDetailsLoading()
    }

    /**
     * The bundle and its id are stored on the service before any check, so a bundle with no
     * addresses still becomes current. Only the first address becomes the departure address. A
     * successful load enables destinations and stores the first returned order, if any. It then
     * calls onDataChanged and onFinish. A failed load shows a dialog with no action and logs the
     * error.
     */
    private fun loadBundleDetails(bundle: OrderBundle) {
        spTransportProvider.setOrderBundleId(bundle.getId())
        spTransportProvider.setOrderBundle(bundle)

        val addresses: MutableList<AddressAfterCreating>? = bundle.getAddresses()
        if (addresses == null || addresses.isEmpty())
            return

        val addressAfterCreating = addresses[0]
        if (addressAfterCreating == null)
            return

        ordersProvider.setDepartureAddress(AddressBeforeCreating(addressAfterCreating))

        bundleDetailsDisposable = spTransportProvider.loadOrderBundleAsync(bundle.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ orders ->
                spTransportProvider.setDestinationsEnabled(true)
                spTransportProvider.setDisabled(false)

                if (!orders.isNullOrEmpty()) {
                    spTransportProvider.setTransportOrder(orders[0])
                }

                listener?.onDataChanged()
                listener?.onFinish()
            }, { error ->
                view.showConfirmDialog(
                    context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                    context.getString(R.string.user_photo_select_dialog_negative),
                    null
                )
                loggingProvider.logException(error)
            })
    }

    /**
     * Sets the clicked order as active and resets chat, payment and crew state, then calls the
     * listener by order status. An order in progress is flagged as opened from the list and gets
     * onRetry. An ended order gets onLoadSucceeded. If the order is neither, the listener is not
     * called at all.
     */
    private fun openOrder(order: Order) {
        ordersProvider.setActiveOrder(order.getOrderId())
        ordersProvider.clearUpdatedOrder()
        ordersProvider.resetChatManager()
        // The !! assumes an uncreated order exists, and throws otherwise.
        ordersProvider.getUncreatedOrder()!!.isDepartureTimeNow = true
        paymentProvider.resetOptions()
        crewTypesProvider.setCrewTypeSelected(true)
        requirementsProvider.resetCrewCache()

        trackOrderOpenFromList()

        if (ordersProvider.isActiveOrderInProgress()) {
            spTransportProvider.setDestinationsEnabled(false)
            crewTypesProvider.resetCrewTypes()
            ordersProvider.setOpenedFromList(true)
            listener?.onRetry()
            listener?.onFinish()
        } else if (ordersProvider.isActiveOrderEnded()) {
            spTransportProvider.setDestinationsEnabled(false)
            crewTypesProvider.resetCrewTypes()
            listener?.onLoadSucceeded()
            listener?.onFinish()
        }
    }

    /**
     * Restores the template before clearing the active order, then reads the uncreated order. A
     * "new" draft gets onLoadStarted. Any other state is flagged as opened from the list and gets
     * onRetry. If there is no draft, only tracking happens.
     */
    private fun openUncreatedOrder() {
        ordersProvider.restoreTemplate()
        ordersProvider.clearActiveOrder()
        crewTypesProvider.setCrewTypeSelected(true)
        requirementsProvider.resetCrewCache()
        ordersProvider.resetChatManager()

        trackUncreatedOrderOpen()

        val order = ordersProvider.getUncreatedOrder()
        if (order!= null) {
            if (order.state == "new") {
                spTransportProvider.setDestinationsEnabled(false)
                crewTypesProvider.resetCrewTypes()
                listener?.onLoadStarted()
                listener?.onFinish()
            } else {
                spTransportProvider.setDestinationsEnabled(false)
                crewTypesProvider.resetCrewTypes()
                ordersProvider.setOpenedFromList(true)
                listener?.onRetry()
                listener?.onFinish()
            }
        }
    }

    /**
     * Each tracking call sends an empty Bundle of parameters.
     */
    private fun trackNewOrderFromList() {
        analyticsProvider.trackCustomEvent("on_new_order_from_list", Bundle())
    }

    private fun trackOrderOpenFromList() {
        analyticsProvider.trackCustomEvent("on_order_open_from_list", Bundle())
    }

    private fun trackOrdersListOpen() {
        analyticsProvider.trackCustomEvent("on_orders_list_open", Bundle())
    }

    /**
     * Reaches the tracker through AnalyticsManager.getInstance() rather than the injected
     * analyticsProvider.
     */
    private fun trackUncreatedOrderOpen() = AnalyticsManager.getInstance()
            .trackCustomEvent("on_uncreated_order_open_from_list", Bundle())

    /**
     * Does nothing without an active listener or while a bundles subscription is live.
     */
    private fun loadBundles() {
        if (!canShowBundles())
            return

        if (bundlesDisposable != null)
            return

        view.showLoading()
        view.setButtonsEnabled(true, true)

        // Loads work types first and then the bundle list. A retry resubscribes the whole chain
        // after 3000 ms, so work types load again too. isErrorHandled passes each error to the
        // listener. If it returns false, the error goes to showBundlesError. Each bundle gets its
        // time zone on io before the list moves to the main thread.
        bundlesDisposable = spTransportProvider.loadWorkTypesAsync()
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap { spTransportProvider.loadOrdersAsync() }
                .subscribeOn(Schedulers.io())
                // Повтор загрузки через 3 секунды, если ошибку обработал слушатель
                .retryWhen { flowable ->
                    flowable.flatMap { error ->
                        if (isErrorHandled(error)) Flowable.just(error).delay(3000, TimeUnit.MILLISECONDS)
                        else Flowable.error<Throwable>(error)
                    }
                }
                .flatMap { bundlesList ->
                    Flowable.fromIterable(bundlesList)
                            .subscribeOn(Schedulers.io())
                            .map { fillBundleTimezone(it) as OrderBundle }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The sorted list replaces the cache and the adapter content.
                    showBundles(it)
                }, {
                    showBundlesError(it)
                })
    }

    /**
     * Unlike loadBundles, this does not check canShowBundles. Every list observeOrders emits is
     * mapped separately, with each element cast to CreatedOrder before its time zone is filled.
     */
    private fun loadOrders() {
        if (ordersDisposable != null)
            return

        view.showLoading()
        view.setButtonsEnabled(true, true)

        // When a retry is triggered, observeOrders is resubscribed after the delay.
        ordersDisposable = ordersProvider.observeOrders()
                .subscribeOn(Schedulers.io())
                // Повтор загрузки через 3 секунды, если ошибку обработал слушатель
                .retryWhen { flowable ->
                    flowable.flatMap { error ->
                        if (isErrorHandled(error)) Flowable.just(error).delay(3000, TimeUnit.MILLISECONDS)
                        else Flowable.error<Throwable>(error)
                    }
                }
                .flatMap { ordersList ->
                    Flowable.fromIterable(ordersList)
                            .subscribeOn(Schedulers.io())
                            .map { fillOrderTimezone(it as CreatedOrder) as Order }
                            .toList()
                            .toFlowable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Runs for every emitted list, not only the first.
                    showOrders(it)
                }, {
                    showOrdersError(it)
                })
    }

    /**
     * Cancels the loads, then puts the service in bundle mode: disabled, with destinations enabled
     * and type storage reset. The listener then gets onLoadStarted and then onFinish.
     */
    private fun createBundle() {
        disposeBundlesLoading()
        disposeOrdersLoading()

        view.setButtonsEnabled(true, true)
        view.setActionButtonState(false)

        routesProvider.setRouteTransportMode(false)
        applicationProvider.endSession()

        spTransportProvider.setDisabled(true)
        crewTypesProvider.resetTypesStorage()
        spTransportProvider.setDestinationsEnabled(true)
        requirementsProvider.resetCrewCache()
        crewTypesProvider.setCrewTypeSelected(true)
        listener?.onLoadStarted()
        listener?.onFinish()
    }

    /**
     * Runs the same steps as createBundle but sets the opposite service flags. It also tracks the
     * new-order event at the end.
     */
    private fun createOrder() {
        disposeBundlesLoading()
        disposeOrdersLoading()

        view.setButtonsEnabled(true, true)
        view.setActionButtonState(false)

        val selectedType = crewTypesProvider.getSelectedCrewType()
        // The selected type is read before resetCrewTypes runs further down.
        if (selectedType != null && selectedType.isDeliveryType) {
            crewTypesProvider.setCacheEnabled(true)
        }

        routesProvider.setRouteTransportMode(false)
        applicationProvider.endSession()

        spTransportProvider.setDisabled(false)
        crewTypesProvider.resetCrewTypes()
        spTransportProvider.setDestinationsEnabled(false)
        requirementsProvider.resetCrewCache()
        crewTypesProvider.setCrewTypeSelected(true)
        listener?.onLoadStarted()
        listener?.onFinish()

        trackNewOrderFromList()
    }

    /**
     * Reads displayType when the button is clicked, not when the callback is made. The callback
     * built in stop therefore follows later tab switches.
     */
    private fun createActionCallback(): (() -> Unit) {
        return fun() {
            if (displayType == CurrentOrdersTab.BUNDLES)
                createBundle()
            else if (displayType == CurrentOrdersTab.ORDERS)
                createOrder()
        }
    }

    /**
     * Nulling the field lets the in-flight guard in loadBundles pass again.
     */
    private fun disposeBundlesLoading() {
        bundlesDisposable?.dispose()
        bundlesDisposable = null
    }

    private fun disposeBundleDetailsLoading() {
        bundleDetailsDisposable?.dispose()
        bundleDetailsDisposable = null
    }

    /**
     * Nulling the field lets the in-flight guard in loadOrders pass again.
     */
    private fun disposeOrdersLoading() {
        ordersDisposable?.dispose()
        ordersDisposable = null
    }

    private fun createBundleComparator() = Comparator { lhs: OrderBundle?, rhs: OrderBundle? ->
        compareBundlesByStartTime(lhs, rhs)
    }

    /**
     * Compares start times at whole-second precision. Times of 1500 ms and 1900 ms both give 1, so
     * the bundle ids decide the order. A missing or empty startTime counts as now. A null parse
     * result or any exception gives 0.
     */
    private fun compareBundlesByStartTime(lhs: OrderBundle?, rhs: OrderBundle?): Int {
        try {
            val leftCal = if (lhs != null && lhs.startTime != null && !lhs.startTime.isEmpty()) DateUtils2.parseCalendar(lhs.startTime!!) else Calendar.getInstance()
            val rightCal = if (rhs != null && rhs.startTime != null && !rhs.startTime.isEmpty()) DateUtils2.parseCalendar(rhs.startTime!!) else Calendar.getInstance()
            if (leftCal == null || rightCal == null) return 0
            val leftTime = leftCal.timeInMillis / 1000
            val rightTime = rightCal.timeInMillis / 1000
            return when (val cmp = leftTime.compareTo(rightTime)) {
                0 -> if (lhs == null || rhs == null) 0 else lhs.getId().compareTo(rhs.getId())
                else -> cmp
            }
        } catch (ignored: Throwable) {
            Logger2.getInstance().logException(ignored)
            return 0
        }
    }

    /**
     * Cancels the list loads and then loads details for the clicked row. A null list from the view
     * or a position out of range ends the click with no detail load.
     */
    private fun createBundlesClickListener(): ((Int) -> Unit) {
        return fun(position: Int) {
            disposeBundlesLoading()
            disposeOrdersLoading()

            view.setButtonsEnabled(true, true)
            view.setActionButtonState(false)

            val bundlesList = view.getCurrentBundles()
            if (bundlesList == null || position < 0 || position >= bundlesList.size)
                return

            loadBundleDetails(bundlesList[position])
        }
    }

    /**
     * Without a listener, this is false.
     */
    private fun canShowBundles() = listener?.isActive() ?: false

    /**
     * Calling this notifies the listener of the failure. The value it returns decides whether the
     * load is retried.
     */
    private fun isErrorHandled(t: Throwable) = listener?.onLoadFailed(t) ?: false

    /**
     * True whenever bundles cannot be shown. Otherwise it needs a non-empty list of default crew
     * types.
     */
    private fun hasDisplayableOrders(): Boolean {
        val defaultCrewTypes = crewTypesProvider.getDefaultCrewTypes()
        return (!canShowBundles() || !defaultCrewTypes.isNullOrEmpty())
    }
}
