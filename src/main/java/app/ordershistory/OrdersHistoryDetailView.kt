/*
 * Shows the detail screen for one order history item. It inflates a layout, binds its child views,
 * and on each updateView refreshes every section from historyItem: address, statistics, cancel
 * state, tips, crew, rating and tariff attributes. Each section and its divider is shown or hidden
 * depending on whether the order is finished. Callers set historyItem before refreshing and pass
 * click callbacks through setters; every section step calls errorHandler and stops when the item
 * is null. A transporter info panel opens and closes through TransporterAnimator, and a map view
 * is created when the view is attached to a window and torn down when it is detached.
 */
package app.ordershistory

import android.content.Context
import app.location.MapSettings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import base.BaseView
import app.format.BearingCalculator
import app.map.marker.CreateOrderMapSetup
import app.map.model.MapLayer
import io.reactivex.disposables.CompositeDisposable
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.orders_history.views.AgreementView
import ru.zenrenix.taxophone.ui.orders_history.views.OrderHistoryRatingView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryAddFeedbackView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryCancelStateView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTariffAttrView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTipsView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTransporterInfoView
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTransporterLinkView
import ru.zenrenix.taxophone.utils.animation_utils.TransporterAnimator
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView

/**
 * All lateinit fields are assigned in bindViews, which runs from init. They are therefore set
 * before any public method can be called.
 */
class OrdersHistoryDetailView(context: Context) : BaseView(context) {
    /**
     * Called by each section step, and by setAddRatingVisible and updateRatingView, whenever
     * historyItem is null. If it is left unset, those calls just return.
     */
    var errorHandler: (() -> Unit)? = null
    /**
     * Read afresh by every update method. With a null item, one updateView call invokes
     * errorHandler seven times, once per section step.
     */
    var historyItem: OrdersHistoryItem? = null

    /**
     * Read only by updateStatistics.
     */
    private var statisticsEnabled = true
    /**
     * Given to crewInfoView.initAdapter on every crew refresh, and cleared in
     * onDetachedFromWindow.
     */
    private val compositeDisposable = CompositeDisposable()
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var scrollView: NestedScrollView
    lateinit var optionSeparatorView: View
    lateinit var repeatOrderButton: Button
    lateinit var moreOptionsButton: Button
    lateinit var closeTransporterButton: Button
    lateinit var mapContainer: FrameLayout
    lateinit var mapViewTouchableLayer: View
    lateinit var historyAddressView: OrdersHistoryAddressView
    lateinit var orderStatisticsView: OrderStatisticsView
    lateinit var cancelStateView: OrdersHistoryCancelStateView
    /**
     * Set only while attached to a window, and only if createMapView returned a view, so every use
     * goes through a null-safe call.
     */
    private var mapView: MapViewBase? = null
    lateinit var orderStatisticsDividerView: View
    lateinit var orderCancelDividerView: View
    lateinit var tipsView: OrdersHistoryTipsView
    lateinit var crewInfoView: CrewInfoView
    lateinit var orderAgreementDividerView: View
    lateinit var agreementView: AgreementView
    lateinit var crewInfoDividerView: View
    lateinit var orderRatingView: OrderHistoryRatingView
    lateinit var orderRatingDividerView: View
    lateinit var orderAnswersDividerView: View
    lateinit var addRatingView: OrdersHistoryAddFeedbackView
    lateinit var tariffAttrView: OrdersHistoryTariffAttrView
    lateinit var bottomPlaceHolder: View
    lateinit var transporterView: OrdersHistoryTransporterLinkView
    lateinit var transporterDividerView: View
    lateinit var transporterShadowView: View
    lateinit var transporterContentView: OrdersHistoryTransporterInfoView
    /**
     * Kept from showTransporter so that hideTransporter hands the same anchor back to the
     * animator.
     */
    private var transporterAnchor: View? = null
    /**
     * Changed only in the animator's completion callbacks, so it still holds the previous state
     * while an animation runs.
     */
    private var transporterOpen = false
    /**
     * Created in setupTransporter during init, so it is set before any public method runs.
     */
    private var transporterAnimator: TransporterAnimator? = null

    init {
        initViews()
    }

    /**
     * Each step checks historyItem on its own, so one null item does not stop the later steps. The
     * rating view's content is filled by updateRatingView, which this method does not call.
     */
    public override fun updateView() {
        updateHistoryAddress()
        updateStatistics()
        updateCancelState()
        updateTips()
        updateCrewInfo()
        updateRatingState()
        updateTariffAttr()
    }

    /**
     * Each call replaces the listeners set by any earlier call.
     */
    fun setOptionHandlers(repeatClickHandler: () -> Unit, moreOptionsClickHandler: () -> Unit) {
        repeatOrderButton.setOnClickListener {
            repeatClickHandler()
        }
        moreOptionsButton.setOnClickListener {
            moreOptionsClickHandler()
        }
    }

    /**
     * A null item triggers errorHandler and leaves every view unchanged. The bottom placeholder
     * becomes small_margin high when the block is shown and extra_medium_margin high when it is
     * hidden.
     */
    fun setAddRatingVisible(visible: Boolean, setRating: (() -> Unit)?) {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        if (visible) {
            orderAnswersDividerView.visibility = View.VISIBLE
            addRatingView.visibility = View.VISIBLE
            // With a null setRating, the listener is still attached but a click does nothing.
            addRatingView.ratingClickableView.setOnClickListener { setRating?.invoke() }
            ViewAnimUtils.setHeight(
                bottomPlaceHolder,
                context.resources.getDimension(R.dimen.small_margin).toInt()
            )
        } else {
            addRatingView.visibility = View.GONE
            addRatingView.ratingClickableView.setOnClickListener(null)
            // Hiding the add-rating block also hides the rating divider, whether or not feedback
            // exists.
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            ViewAnimUtils.setHeight(
                bottomPlaceHolder,
                context.resources.getDimension(R.dimen.extra_medium_margin).toInt()
            )
        }
    }

    /**
     * The animation receives buttonsBlockHeight as measured now, so it reflects the current
     * visibility of the option buttons. With a null closeAnchor, no click listener is attached and
     * the animator gets null.
     */
    fun showTransporter(driverInfo: String?, partnerInfo: String?, closeAnchor: View?) {
        transporterAnchor = closeAnchor
        transporterContentView.driverInfo = driverInfo
        transporterContentView.partnerInfo = partnerInfo
        transporterContentView.updateView()
        closeAnchor?.setOnClickListener { onTransporterContentClick() }
        // onTransporterShown, and with it transporterOpen, runs only when the show animation
        // completes.
        transporterAnimator?.show(closeAnchor, buttonsBlockHeight) { onTransporterShown() }
    }

    /**
     * Reached from the anchor, the shadow and the close button. All three hide the panel through
     * the same stored anchor.
     */
    fun hideTransporter() {
        transporterAnimator?.hide(transporterAnchor, ::onTransporterHidden)
    }

    fun isTransporterOpen() = transporterOpen

    /**
     * When feedback exists, the rating divider is shown and the placeholder is set to
     * normal_margin. Otherwise the placeholder is made visible and the divider hidden. The item is
     * then passed to orderRatingView, but its visibility is not changed here.
     */
    fun updateRatingView() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        if (item.feedback != null) {
            orderRatingDividerView.visibility = View.VISIBLE
            ViewAnimUtils.setHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.normal_margin).toInt())
        } else {
            bottomPlaceHolder.visibility = View.VISIBLE
            orderRatingDividerView.visibility = View.GONE
            // The answers divider is hidden only when the add-rating block is hidden too.
            if (isAddRatingHidden()) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }
        orderRatingView.historyItem = historyItem
        orderRatingView.updateView()
    }

    fun setImageSelectHandler(imageClickHandler: (Int) -> Unit) {
        orderRatingView.setImageSelectionListener(imageClickHandler)
    }

    /**
     * Each call replaces the link listener, and hiding clears it.
     */
    fun setTransporterVisible(visible: Boolean, transporterLoadHandler: () -> Unit) {
        if (!visible) {
            transporterDividerView.visibility = View.GONE
            transporterView.visibility = View.GONE
            transporterView.listener = null
        } else {
            transporterView.visibility = View.VISIBLE
            transporterDividerView.visibility = View.VISIBLE
            transporterView.updateView()
            // The adapter wraps the lambda so that a link click runs transporterLoadHandler.
            transporterView.listener = TransporterLinkClickAdapter(transporterLoadHandler)
        }
    }

    /**
     * Nothing is redrawn here; the new value applies on the next updateView.
     */
    fun setStatisticsEnabled(enabled: Boolean) {
        statisticsEnabled = enabled
    }

    /**
     * Also changes what buttonsBlockHeight returns for the next showTransporter call.
     */
    fun setOptionsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        optionSeparatorView.visibility = visibility
        repeatOrderButton.visibility = visibility
        moreOptionsButton.visibility = visibility
    }

    /**
     * Each call replaces the agreement listener, and hiding clears it.
     */
    fun setAgreementVisible(visible: Boolean, agreementLoadHandler: () -> Unit) {
        if (!visible) {
            agreementView.visibility = View.GONE
            orderAgreementDividerView.visibility = View.GONE
            agreementView.listener = null
        } else {
            agreementView.visibility = View.VISIBLE
            orderAgreementDividerView.visibility = View.VISIBLE
            agreementView.updateView()
            agreementView.listener = AgreementClickAdapter(agreementLoadHandler)
        }
    }

    /**
     * Only calls updateProgress(false) on the agreement view; the listener and visibility are left
     * as they are.
     */
    fun reloadAgreement() {
        agreementView.updateProgress(false)
    }

    /**
     * Only the enabled state changes; visibility is set by setOptionsVisible.
     */
    fun setCanRepeatOrder(enabled: Boolean) {
        repeatOrderButton.isEnabled = enabled
    }

    /**
     * The refresh indicator keeps spinning until stopRefreshing is called.
     */
    fun setRefreshLayout(contentUpdateHandler: () -> Unit) {
        swipeRefreshLayout.setOnRefreshListener {
            contentUpdateHandler.invoke()
        }
    }

    /**
     * Clicks go to the overlay layer, not to the map view, which is replaced on every attach.
     */
    fun setMapClickHandler(mapClickHandler: () -> Unit) {
        mapViewTouchableLayer.setOnClickListener { mapClickHandler.invoke() }
    }

    fun stopRefreshing() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun onTransporterContentClick() {
        hideTransporter()
    }

    /**
     * The close button appears only once the show animation has finished.
     */
    private fun onTransporterShown() {
        closeTransporterButton.visibility = View.VISIBLE
        transporterOpen = true
    }

    private fun onTransporterHidden() {
        closeTransporterButton.visibility = View.GONE
        transporterOpen = false
    }

    /**
     * The display type is set before the item and the redraw, so the redraw uses DETAIL.
     */
    private fun updateHistoryAddress() {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }
        historyAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL)
        historyAddressView.setOrdersHistoryItem(historyItem)
        historyAddressView.updateView()
    }

    /**
     * Disabled statistics hide the block and its divider regardless of state. When enabled, a
     * finished order shows them with the HISTORY type, and an unfinished one hides them.
     */
    private fun updateStatistics() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        if (!statisticsEnabled) {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
            return
        }
        if (item.isFinished()) {
            orderStatisticsView.setCurrentDisplayType(OrderStatisticsView.DisplayType.HISTORY)
            orderStatisticsView.setCurrentHistoryItem(historyItem)
            orderStatisticsView.updateContent()
            orderStatisticsView.visibility = View.VISIBLE
            orderStatisticsDividerView.visibility = View.VISIBLE
        } else {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
        }
    }

    /**
     * The inverse of updateStatistics: the cancel-state block is shown only for orders that are
     * not finished.
     */
    private fun updateCancelState() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        if (item.isFinished()) {
            cancelStateView.visibility = View.GONE
            orderCancelDividerView.visibility = View.GONE
        } else {
            cancelStateView.visibility = View.VISIBLE
            orderCancelDividerView.visibility = View.VISIBLE
            cancelStateView.historyItem = historyItem
            cancelStateView.updateView()
        }
    }

    /**
     * An unfinished order hides the tips view but still passes it the item. For a finished order
     * this method leaves visibility to whatever it was before or to tipsView.updateView.
     */
    private fun updateTips() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            tipsView.visibility = View.GONE
            return
        }
        if (!item.isFinished()) {
            tipsView.visibility = View.GONE
        }
        tipsView.historyItem = historyItem
        tipsView.updateView()
    }

    /**
     * The divider is shown only when a crew is assigned and the order is finished. With no crew,
     * both views are hidden and the height is zeroed.
     */
    private fun updateCrewInfo() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }
        val assignedCrew = item.getAssignedCrew()
        if (assignedCrew != null) {
            crewInfoView.visibility = View.VISIBLE
            if (historyItem!!.isFinished()) {
                crewInfoDividerView.visibility = View.VISIBLE
            } else {
                crewInfoDividerView.visibility = View.GONE
            }
            // Runs on every refresh that has a crew, always with the same composite, which is
            // cleared on detach.
            crewInfoView.initAdapter(compositeDisposable)
            crewInfoView.setAvailableCrew(assignedCrew)
            crewInfoView.refreshContent()
            // The height is restored to wrap content because the no-crew branch sets it to zero. A
            // later refresh that does find a crew needs it back.
            ViewAnimUtils.setHeightWrapContent(crewInfoView)
        } else {
            crewInfoView.visibility = View.GONE
            crewInfoDividerView.visibility = View.GONE
            ViewAnimUtils.setHeightZero(crewInfoView)
        }
    }

    /**
     * A null item hides both dividers and the rating view. An unfinished order hides the rating
     * divider, hides the answers divider only when add-rating is hidden, and hides the rating
     * view.
     */
    private fun updateRatingState() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
        } else {
            // a finished order keeps its rating block as it is
            if (item.isFinished()) {
                return
            }
            orderRatingDividerView.visibility = View.GONE
            if (isAddRatingHidden()) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }
        // Reached for a null item or an unfinished order, never for a finished one.
        orderRatingView.visibility = View.GONE
    }

    private fun updateTariffAttr() {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }
        tariffAttrView.historyItem = historyItem
        tariffAttrView.updateView()
    }

    /**
     * The layout must be inflated before bindViews looks up children, and binding must come before
     * the later steps that read the lateinit fields. Otherwise they throw on uninitialized access.
     */
    private fun initViews() {
        // attachToRoot is true, so the inflated children become children of this view.
        LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view, this, true)
        bindViews()
        registerScrollableView(scrollView)
        applyTexts()
        setupTransporter()
    }

    /**
     * The close button starts hidden and appears only after a completed show animation.
     */
    private fun setupTransporter() {
        closeTransporterButton.text = context.getText(R.string.app_error_dialog_btn)
        closeTransporterButton.setOnClickListener { onCloseButtonClick() }
        transporterShadowView.setOnClickListener { onTransporterShadowClick() }
        closeTransporterButton.visibility = View.GONE
        transporterAnimator = TransporterAnimator(transporterContentView, transporterShadowView)
    }

    /**
     * The map container is bound here, while the map itself is added through addViewToContainer
     * with the same container id.
     */
    private fun bindViews() {
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
        scrollView = findViewById(R.id.order_history_detail_scroll)
        optionSeparatorView = findViewById(R.id.options_separator)
        repeatOrderButton = findViewById(R.id.repeat_order)
        moreOptionsButton = findViewById(R.id.menu_more_options)
        closeTransporterButton = findViewById(R.id.close_transporter_view)
        mapContainer = findViewById(R.id.map_view_container)
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        historyAddressView = findViewById(R.id.order_history_address_view)
        orderStatisticsView = findViewById(R.id.order_history_statistics_view)
        orderStatisticsDividerView = findViewById(R.id.order_history_statistics_divider)
        cancelStateView = findViewById(R.id.order_history_cancel_state)
        orderCancelDividerView = findViewById(R.id.order_history_cancel_divider)
        tipsView = findViewById(R.id.order_history_tips_view)
        crewInfoView = findViewById(R.id.order_history_crews_info_view)
        orderAgreementDividerView = findViewById(R.id.order_history_agreement_divider)
        agreementView = findViewById(R.id.order_history_agreement)
        crewInfoDividerView = findViewById(R.id.order_history_crews_info_divider)
        orderRatingDividerView = findViewById(R.id.order_history_rating_divider)
        orderRatingView = findViewById(R.id.order_history_rating)
        orderAnswersDividerView = findViewById(R.id.order_history_answers_divider)
        addRatingView = findViewById(R.id.order_history_add_comment)
        tariffAttrView = findViewById(R.id.order_history_tariff_attr)
        bottomPlaceHolder = findViewById(R.id.bottom_place_holder)
        transporterView = findViewById(R.id.order_history_transporter_link)
        transporterDividerView = findViewById(R.id.order_history_transporter_divider)
        transporterShadowView = findViewById(R.id.orders_history_transporter_info_back)
        transporterContentView = findViewById(R.id.orders_history_transporter_info)
    }

    private fun applyTexts() {
        // Sets the refresh indicator colour and the two option button labels.
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        repeatOrderButton.text = context.getText(R.string.order_history_repeat_order)
        moreOptionsButton.text = context.getText(R.string.order_history_menu_more_options)
    }

    // height of the repeat / more options block, including its margins
    private val buttonsBlockHeight: Int
        get() {
            // When either button is visible, the result is the larger of both measured heights
            // plus smallest_margin plus twice small_margin. For example, heights 48 and 40 with
            // margins 4 and 8 give 48 + 4 + 8 + 8 = 68. With both buttons hidden, the result is 0.
            var maxRepeatMenuBlockHeight = 0
            if (repeatOrderButton.visibility == View.VISIBLE || moreOptionsButton.visibility == View.VISIBLE) {
                // Both buttons are measured even when only one of them is visible.
                maxRepeatMenuBlockHeight = ViewAnimUtils.measureHeight(repeatOrderButton).coerceAtLeast(ViewAnimUtils.measureHeight(moreOptionsButton))
            }
            val optionsMargin = if (repeatOrderButton.visibility == View.VISIBLE || moreOptionsButton.visibility == View.VISIBLE) {
                // Each dimension is truncated to an int before the sum.
                context.resources.getDimension(R.dimen.smallest_margin).toInt() + context.resources.getDimension(R.dimen.small_margin).toInt() + context.resources.getDimension(R.dimen.small_margin).toInt()
            } else {
                0
            }
            return maxRepeatMenuBlockHeight + optionsMargin
        }

    private fun onTransporterShadowClick() {
        hideTransporter()
    }

    private fun onCloseButtonClick() {
        hideTransporter()
    }

    /**
     * Map height minus the addresses margin, truncated once after subtracting. For example, 200.5
     * − 16 = 184.5 becomes 184.
     */
    private val bottomPadding: Int
        get() {
            val mapHeight = resources.getDimension(R.dimen.orders_history_map_height)
            val addressesMargin = resources.getDimension(R.dimen.orders_history_addresses_margin)
            return (mapHeight - addressesMargin).toInt()
        }

    /**
     * Does nothing without a map view or without an assigned crew, so historyItem must be set
     * before the view is attached. The camera moves to the position held by MapSettings.
     */
    private fun setupMap() {
        mapView?.let {
            // Reads the assignedCrew property, while updateCrewInfo calls getAssignedCrew().
            val driverSelectedCrew = historyItem?.assignedCrew
            if (driverSelectedCrew == null) {
                return
            }
            it.setBottomPadding(bottomPadding)
            val currentCoordinate = MapSettings.getInstance().getPosition()
            it.setMarkersDisplayingType(MapLayer.ORDERS_HISTORY_DETAIL)
            it.setMapInitialPosition(currentCoordinate)
            it.moveCamera(currentCoordinate, false)
            // The posted block reads the field again, so if the view is detached before it runs,
            // mapView is null and the update is skipped.
            it.post {
                mapView?.update()
            }
        }
    }

    /**
     * The map is created before setupMap, and a new map view is created on every attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachMapFragment()
        setupMap()
    }

    /**
     * The map is released, cleared, paused, unhooked and removed from its container before the
     * reference is dropped. clear() disposes the crew subscriptions but leaves the composite
     * usable after a later attach.
     */
    override fun onDetachedFromWindow() {
        mapView?.let {
            it.release()
            it.clearMap(true)
            it.onPause()
            it.setListener(null)
            mapContainer.removeView(it)
        }
        mapView = null
        compositeDisposable.clear()
        super.onDetachedFromWindow()
    }

    private fun attachMapFragment() {
        // When createMapView returns null, nothing is added and mapView stays null.
        mapView = CreateOrderMapSetup().createMapView(context, null)?.also {
            addViewToContainer(R.id.map_view_container, it)
        }
    }

    /**
     * Both INVISIBLE and GONE count as hidden.
     */
    private fun isAddRatingHidden() = addRatingView.visibility != View.VISIBLE

    /**
     * Adapts a plain lambda to AgreementView.Listener, so that a download request runs it.
     */
    class AgreementClickAdapter(private val func: () -> Unit) : AgreementView.Listener {
        override fun onDownloadRequested() {
            func()
        }
    }

    /**
     * Adapts a plain lambda to the transporter link's click listener.
     */
    class TransporterLinkClickAdapter(private val func: () -> Unit) : OrdersHistoryTransporterLinkView.ClickListener {
        override fun onClick() {
            func()
        }
    }
}
