/*
 * Runs a two-stage screen: a list of bundles loaded through the JaldaTo service, and a detail view
 * of one bundle's orders with their map tracks. Tapping a list item loads a timezone source, then
 * the bundle's orders, then the first order's track. The presenter then switches to BUNDLE_DETAIL
 * and renders through hideContent. Picking an order in the detail view loads that order's route
 * into the service's pendingOrder. State is shared through displayType, bundlesList and the
 * service's historyItem and pendingOrder fields, and every Rx subscription goes into one
 * CompositeDisposable. setView or showData must run before any method that touches the view.
 */
package app.renvilor

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.base.Action
import app.order.OrderProvider
import app.transport.special.JaldaToService
import app.logging.Logger2
import analytics.AnalyticsManager
import javax.inject.Inject
import ordertime.TimeProvider
import dialogs.ConfirmDialog
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem
import ru.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView

class RenviLorDetailPresenter(private val context: Context) : RenviLorPresenter {

    /**
     * Used by the top-bar completion action and the detail view's close action. It stays null
     * until setCallback, and both actions do nothing while it is null.
     */
    private var listener: RenviLorPresenter.Callback? = null

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var jaldaToProvider: JaldaToService

    @Inject
    lateinit var orderProvider: OrderProvider

    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    /**
     * It is lateinit, so reading it before setView or showData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: RenviLorView

    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * It becomes BUNDLE_DETAIL only after a bundle with at least one order loads, or through
     * setMode. It decides what showLoading, hideContent and the list close listener do.
     */
    private var displayType = RenviLorMode.BUNDLES_LIST

    /**
     * Holds the orders of the most recently opened bundle, and the track-selected listener
     * searches it by id. It is null until a bundle loads.
     */
    private var bundlesList: List<JaldaToOrder?>? = null

    init {
        // Injection runs in the constructor, so the @Inject fields are set before any other method
        // can use them.
        injectDependencies()
    }

    /**
     * Returns true exactly when the view's animation state is NONE.
     */
    override fun isLoading(): Boolean = view.animationState == RenviLorDetailView.DisplayMode.NONE

    override fun getMode(): RenviLorMode {
        return displayType
    }

    override fun showLoading() {
        // Only list mode starts a load, using cached data where allowed (forceUpdate false). In
        // detail mode this does nothing.
        if (displayType == RenviLorMode.BUNDLES_LIST) {
            loadBundlesList(false)
        }
    }

    override fun showList() {
        // Steps back one stage per call, from ATTRS to STATE to NONE. Any other state is left
        // unchanged, so two calls starting at ATTRS end at NONE.
        when (view.animationState) {
            RenviLorDetailView.DisplayMode.ATTRS -> view.animationState =
                RenviLorDetailView.DisplayMode.STATE
            RenviLorDetailView.DisplayMode.STATE -> view.animationState =
                RenviLorDetailView.DisplayMode.NONE
            else -> {}
        }
    }

    override fun setMode(type: RenviLorMode) {
        this.displayType = type
    }

    override fun hideLoading() {
        view.showLoading()
        // A disposed CompositeDisposable disposes anything added to it later straight away. Loads
        // started on this instance after this call therefore deliver no results.
        disposables.dispose()
    }

    override fun showData(data: Any) {
        // The argument must be a RenviLorView. Anything else throws ClassCastException.
        setView(data as RenviLorView)
    }

    override fun getAnalytics(): AnalyticsManager = analyticsProvider

    fun setView(view: RenviLorView) {
        this.view = view
    }

    override fun refresh() {
        view.showTopBar(createCompletionCallback())
    }

    override fun hideContent() {
        // Renders from data already cached in the service and makes no network request.
        when (displayType) {
            RenviLorMode.BUNDLES_LIST -> {
                view.showBundles(
                    jaldaToProvider.bundlesList,
                    createItemClickListener(),
                    createListCloseListener()
                )
            }
            RenviLorMode.BUNDLE_DETAIL -> {
                val currentHistoryItem = jaldaToProvider.historyItem
                val bundleItems = jaldaToProvider.bundleItems
                // The detail view is shown only when the service holds a history item and a
                // non-empty bundleItems list. Otherwise nothing is rendered.
                if (currentHistoryItem != null && !bundleItems.isNullOrEmpty()) {
                    view.showBundleDetail(
                        currentHistoryItem,
                        bundleItems,
                        { listener?.call() },
                        jaldaToProvider.selectedWorkTypeForBundle,
                        jaldaToProvider.filteredWorkTypes,
                        jaldaToProvider.bundlesMap,
                        createTrackSelectedListener()
                    )
                }
            }
        }
    }

    private fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectRenviLorDetailPresenter(this)
    }

    override fun getJaldaToService(): JaldaToService {
        return jaldaToProvider
    }

    private fun loadOrdersForBundle(item: RenviLorItem) {
        disposables.add(
            jaldaToProvider
                .loadBundleItemsAsync(item.id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map { ordersList ->
                    // The first order of the bundle gets its track loaded right away
                    if (!ordersList.isNullOrEmpty()) {
                        // map runs on the IO scheduler, so the synchronous getOrderPoints call
                        // stays off the main thread. If the cast fails, the exception reaches the
                        // error branch below.
                        val firstOrder = ordersList[0]
                        if (firstOrder != null) {
                            firstOrder.track = (orderProvider.getOrderPoints(firstOrder.id) as List<MapGeoPosition>).toTypedArray()
                            // The first order becomes pendingOrder, so the detail view opens with
                            // its track already filled in.
                            jaldaToProvider.pendingOrder = firstOrder
                        }
                    }
                    ordersList
                }
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { ordersList ->
                        bundlesList = ordersList
                        view.updateControls(false, false)
                        // Set before hideContent, because the detail branch needs a non-null
                        // historyItem.
                        jaldaToProvider.historyItem = item
                        if (!ordersList.isNullOrEmpty()) {
                            // The mode must change before hideContent so that it takes the detail
                            // branch.
                            displayType = RenviLorMode.BUNDLE_DETAIL
                            hideContent()
                        } else {
                            // For an empty bundle the mode stays unchanged, and the dialog appears
                            // only when the context is an AppCompatActivity.
                            if (context is AppCompatActivity) {
                                ConfirmDialog.AlertDialogBuilder(context).setTitle(R.string.dialog_alert_title).setMessage(
                                    R.string.empty_orders_bundle_dialog_msg).setPositiveButton(android.R.string.ok, null).setCancelable(true).show(null)
                            }
                        }
                    },
                    { error ->
                        loggingProvider.logException(error)
                        view.updateControls(false, false)
                        val title = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                        // Retry reloads the same item and adds a new subscription each time.
                        view.showDetail(title, context.getString(R.string.chat_msg_send_error_repeat)) {
                            loadOrdersForBundle(item)
                        }
                    })
        )
    }

    private fun loadBundleTimeZone(item: RenviLorItem) {
        disposables.add(
            timeProvider.getItemTimezoneSource(item)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    // The emitted timezone value is ignored. Orders load only after this source
                    // succeeds.
                    loadOrdersForBundle(item)
                }, { error ->
                    loggingProvider.logException(error as Throwable)
                    view.updateControls(false, false)
                    val title = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                    view.showDetail(title, context.getString(R.string.chat_msg_send_error_repeat)) {
                        // Retry repeats only the timezone step, and the orders load follows if it
                        // succeeds.
                        loadBundleTimeZone(item)
                    }
                })
        )
    }

    private fun loadBundlesList(forceUpdate: Boolean) {
        // Both flags are set to true until one of the result branches clears them.
        view.updateControls(true, true)
        disposables.add(
            jaldaToProvider
                .loadWorkTypesAsync()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap { jaldaToProvider.loadHistoryAsync(forceUpdate).subscribeOn(io.reactivex.schedulers.Schedulers.io()) }
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { bundles ->
                        view.updateControls(false, false)
                        // A non-empty result replaces the shown list and stops refreshing. An
                        // empty result leaves the list as it was and sets refreshing to true.
                        if (!bundles.isNullOrEmpty()) {
                            view.setRefreshing(false)
                            view.showBundles(bundles, createItemClickListener(), createListCloseListener())
                        } else {
                            view.setRefreshing(true)
                        }
                    },
                    { error ->
                        loggingProvider.logException(error)
                        view.updateControls(false, false)
                        view.showDetail(
                            context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                            context.getString(R.string.chat_msg_send_error_repeat)
                        ) {
                            // Retry always forces an update, whatever flag the failed call used.
                            loadBundlesList(true)
                        }
                    })
        )
    }

    /**
     * Each call builds a new Action that forwards to whichever listener is set when it runs.
     */
    private fun createCompletionCallback() = Action { listener?.call() }

    private fun createItemClickListener(): (idItem: Int) -> Unit {
        return { idItem: Int ->
            val bundles = jaldaToProvider.bundlesList
            // The index is checked against the service's bundlesList at tap time. With three
            // bundles, index 3 or -1 is ignored, and so is a null entry.
            if (!bundles.isNullOrEmpty() && idItem >= 0 && idItem < bundles.size) {
                val item = bundles[idItem]
                if (item != null) {
                    // The controls stay in the loading state until the orders load finishes or one
                    // of the error branches clears them.
                    view.updateControls(true, true)
                    loadBundleTimeZone(item)
                }
            }
        }
    }

    private fun createListCloseListener(): () -> Unit {
        return {
            // In detail mode, closing the list does not reload it.
            if (displayType == RenviLorMode.BUNDLES_LIST) {
                loadBundlesList(true)
            }
        }
    }

    private fun createTrackSelectedListener(): (orderId: Long) -> Unit {
        return { orderId: Long ->
            if (orderId > 0) {
                var selectedOrder: JaldaToOrder? = null
                if (!bundlesList.isNullOrEmpty()) {
                    for (item in bundlesList!!) {
                        // Null entries never match and are passed over.
                        if (item?.id == orderId) {
                            selectedOrder = item
                            break
                        }
                    }
                }
                if (selectedOrder != null) {
                    // Must be set before loadTrack, because loadTrack writes the route into
                    // pendingOrder.
                    jaldaToProvider.pendingOrder = selectedOrder
                    loadTrack(orderId)
                }
            }
        }
    }

    private fun loadTrack(orderId: Long) {
        view.updateControls(true, true)
        disposables.add(
            orderProvider
                .loadOrderPointsAsync(orderId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { route ->
                        view.updateControls(false, false)
                        // The route goes to whichever order is pendingOrder when the result
                        // arrives. If pendingOrder is null the route is dropped, but the empty
                        // state is still shown.
                        jaldaToProvider.pendingOrder?.track = (route as List<MapGeoPosition>).toTypedArray()
                        view.showEmptyState()
                    },
                    { error ->
                        loggingProvider.logException(error as Throwable)
                        view.updateControls(false, false)
                        val title = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
                        view.showDetail(title, context.getString(R.string.chat_msg_send_error_repeat)) {
                            loadTrack(orderId)
                        }
                    })
        )
    }

    override fun setCallback(callback: RenviLorPresenter.Callback) {
        // Replaces any earlier callback, so only one listener is ever held.
        this.listener = callback
    }
}
