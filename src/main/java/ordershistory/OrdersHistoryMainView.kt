/*
 * Hosts the orders history screen: one content frame from the inflated layout shows the list,
 * detail, track, chat, chat map, feedback or comment panel, and all seven are built once in
 * bindViews during construction. Each show method hands a panel the current OrdersHistoryItem and
 * its handlers, then swaps it into that frame through replaceContent unless isViewInContainer
 * reports it is already there. The comment, rating and favorite kind getters read straight from
 * the comment and feedback panels, so their values stay across panel switches until showOrders
 * resets those panels. setupTopBar must run before setTitle. Messages go through one tracked
 * Snackbar.
 */
package ordershistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.map.model.ThemeColor
import app.ordershistory.OrderFeedbackView as OrderFeedbackFormView
import app.ordershistory.OrdersHistoryChatView
import app.ordershistory.OrdersHistoryCommentView
import app.ordershistory.OrdersHistoryDetailView
import app.ordershistory.OrdersHistoryTrackView
import app.ordershistory.OrdersHistoryTrackView2
import app.ordershistory.OrdersHistoryView
import base.BaseView
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

class OrdersHistoryMainView(context: Context) : BaseView(context), OrderFeedbackView {

    companion object {
        /**
         * Turns a top bar click into the optional Action; the clicked view is not used, and a null
         * action makes the click do nothing.
         */
        private fun runClickCallback(action: Action?, view: View) {
            action?.call()
        }
    }

    /**
     * Assigned only in setupTopBar, so calling setTitle first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topBarView: TopBarView
    private lateinit var listView: OrdersHistoryView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryTrackView2
    private lateinit var chatView: OrdersHistoryChatView
    private lateinit var chatMapView: OrdersHistoryTrackView
    private lateinit var feedbackView: OrderFeedbackFormView
    private lateinit var commentView: OrdersHistoryCommentView
    /**
     * Most recent Snackbar built by showMessage, or null before the first message.
     */
    private var errorSnackbar: Snackbar? = null
    /**
     * Looked up in bindViews from the inflated layout; rootView anchors every Snackbar, and
     * containerFrameLayout has the same id that the show methods pass to replaceContent.
     */
    lateinit var rootView: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the layout's children become children of this view; bindViews
        // must therefore run after this call, or its findViewById lookups have nothing to find.
        LayoutInflater.from(context).inflate(
            R.layout.layout_orders_history_main_view,
            this,
            true
        )
        bindViews()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.orders_history_root_view)
        containerFrameLayout = findViewById(R.id.orders_history_view_content)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)
        // The panels are created here rather than found in the layout. Each exists once for the
        // life of this view and is reused on every show call, so state set on a panel persists
        // between visits.
        listView = OrdersHistoryView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryTrackView2(context)
        chatView = OrdersHistoryChatView(context)
        chatMapView = OrdersHistoryTrackView(context)
        feedbackView = OrderFeedbackFormView(context)
        commentView = OrdersHistoryCommentView(context)
    }

    override fun isHistoryListShown(): Boolean = detailView.isTransporterOpen()

    override fun setupFilterTabs(show: Boolean, handler: ((Int) -> Unit)?) {
        listView.showFilterChips(show, handler)
    }

    override fun hideEmptyList() {
        // The text is cleared as well as faded out, and showEmptyList sets it again from the
        // string resource before fading back in.
        emptyHistoryTextView.text = null
        ViewTransitions.fadeVisibility(emptyHistoryTextView, false, null)
    }

    override fun hideKeyboard() {
        hideKeyboard(this)
    }

    override fun showComment(currentHistoryItem: OrdersHistoryItem) {
        // Same pattern as the other show methods: when the panel is already in the container,
        // replaceContent is skipped and the current panel stays in place on repeated calls.
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, commentView)) {
            replaceContent(childId, commentView)
        }
    }

    override fun showChatMap(currentHistoryItem: OrdersHistoryItem) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, chatMapView)) {
            replaceContent(childId, chatMapView)
        }
    }

    override fun showEmptyList() {
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)
        ViewTransitions.fadeVisibility(emptyHistoryTextView, true, null)
    }

    /**
     * Always the comment panel's orderComment view, whichever panel is currently in the container.
     */
    override fun getFooterView(): View {
        return commentView.orderComment
    }

    override fun showTrack(currentHistoryItem: OrdersHistoryItem) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, trackView)) {
            replaceContent(childId, trackView)
        }
    }

    override fun showOrderDetails(
        currentHistoryItem: OrdersHistoryItem,
        mapClickHandler: () -> Unit,
        errorShowHandler: () -> Unit,
        addRatingVisible: Boolean,
        canRepeatOrder: Boolean,
        addRatingHandler: (() -> Unit)?,
        imageClickHandler: (Int) -> Unit,
        repeatClickHandler: () -> Unit,
        moreOptionsClickHandler: () -> Unit,
        refreshHandler: () -> Unit,
        feedbackEnabled: Boolean,
        statisticsEnabled: Boolean,
        transporterVisible: Boolean,
        agreementLoadHandler: () -> Unit,
        detailsVisible: Boolean,
        transporterLoadHandler: () -> Unit
    ) {
        // The item is assigned before the panel is attached and before updateView and refresh, so
        // the panel is filled from this item and not from one left by an earlier call.
        detailView.historyItem = currentHistoryItem
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, detailView)) {
            replaceContent(childId, detailView)
        }
        detailView.setMapClickHandler(mapClickHandler)
        detailView.setRefreshLayout(refreshHandler)
        detailView.errorHandler = errorShowHandler
        // addRatingHandler may be null; it is passed on together with the visibility flag.
        detailView.setAddRatingVisible(addRatingVisible, addRatingHandler)
        detailView.updateView()
        detailView.setImageSelectHandler(imageClickHandler)
        detailView.setOptionHandlers(repeatClickHandler, moreOptionsClickHandler)
        detailView.updateRatingView()
        detailView.setCanRepeatOrder(canRepeatOrder)
        detailView.setStatisticsEnabled(statisticsEnabled)
        // The flags are passed on as they stand: transporterVisible goes to setAgreementVisible
        // and detailsVisible to setTransporterVisible, each paired with its own load handler.
        detailView.setAgreementVisible(transporterVisible, agreementLoadHandler)
        detailView.setTransporterVisible(detailsVisible, transporterLoadHandler)
        detailView.refresh()
        // feedbackEnabled drives the options visibility, which is set last, after refresh.
        detailView.setOptionsVisible(feedbackEnabled)
    }

    override fun showOrders(itemsList: List<OrdersHistoryItem>) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, listView)) {
            replaceContent(childId, listView)
        }
        // Showing the list also resets the feedback panel and clears the comment. After that,
        // getCommentValue, getRatingValue and getFavoriteKind read the values those panels hold
        // once reset.
        listView.setOrdersListContent(itemsList)
        feedbackView.reset()
        commentView.clearComment()
    }

    override fun hideLoadingDialog() {
        detailView.reloadAgreement()
    }

    override fun showMessage(text: String, buttonTitle: String?, callback: (() -> Unit)?) {
        // An earlier Snackbar that is still on screen is dismissed first, so the old message does
        // not stay up under the new one.
        errorSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
            errorSnackbar = null
        }
        // A new Snackbar is built for each message: a dismissed one that is shown again is hidden
        // by its own dismissal.
        val snackbar = errorSnackbar ?: Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT).also {
            errorSnackbar = it
        }
        snackbar.setText(text)
        // A null buttonTitle falls back to the app error dialog button string.
        val buttonText = buttonTitle ?: context.getString(R.string.app_error_dialog_btn)
        snackbar.setAction(buttonText) {
            // The click handler reads the field at click time and dismisses that Snackbar, then
            // runs the optional callback; with a null callback the click only dismisses.
            errorSnackbar!!.dismiss()
            callback?.invoke()
        }
        snackbar.show()
    }

    override fun selectFilterTab(value: Int) {
        listView.updateFilterSelection(value)
    }

    override fun openCallChooser(firstText: String?, secondText: String?, view: View?) {
        detailView.showTransporter(firstText, secondText, view)
    }

    override fun getCommentValue(): String? {
        return commentView.comment
    }

    override fun getEditedHistoryItem(): OrdersHistoryItem? {
        return feedbackView.historyItem
    }

    override fun getFavoriteKind(): String {
        return feedbackView.favoriteKind
    }

    override fun getRatingValue(): Int {
        return feedbackView.ratingValue
    }

    private fun clearFeedbackForm() {
        errorSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
    }

    override fun focusFeedback() {
        // A null comment becomes an empty string before it reaches the feedback panel.
        val comment = commentView.comment ?: ""
        feedbackView.setCommentTitle(comment)
    }

    override fun onBackPressed() {
        detailView.hideTransporter()
    }

    override fun setLoading(filtersVisible: Boolean, hasOrders: Boolean) {
        // Each flag drives one view on its own: filtersVisible shows the progress bar and
        // hasOrders shows the white flap. GONE also takes a hidden view out of layout, unlike
        // INVISIBLE.
        waitProgress.setVisibility(if (filtersVisible) View.VISIBLE else View.GONE)
        whiteFlapView.setVisibility(if (hasOrders) View.VISIBLE else View.GONE)
    }

    override fun showChat(currentHistoryItem: OrdersHistoryItem) {
        // The item is set before the swap, so the chat panel already holds it when it is attached.
        chatView.historyItem = currentHistoryItem
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, chatView)) {
            replaceContent(childId, chatView)
        }
    }

    override fun setTitle(title: String, subtitle: String?) {
        topBarView.setTitles(title, subtitle)
        topBarView.updateViews()
    }

    override fun setChatListener(listener: ChatView.ChatViewListener?) {
        chatView.setChatListener(listener)
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.favoriteKind = kind
    }

    override fun setFeedbackWasSent(visible: Boolean) {
        feedbackView.feedbackWasSent = visible
    }

    override fun setListView(refreshHandler: () -> Unit) {
        // Wraps the lambda in ListRefreshListener, replacing any listener set earlier on the list
        // panel.
        listView.listener = ListRefreshListener(refreshHandler)
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    override fun setupTopBar(topBarView: TopBarView, action: Action?, title: String) {
        // Keeps the bar for later setTitle calls. updateViews runs after all the setters, in the
        // same way setTitle calls it after setTitles.
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // The Action is captured in this listener; a later setupTopBar call installs a new
        // listener with its own action.
        topBarView.setClickListener { view: View -> runClickCallback(action, view) }
        topBarView.setTitle(title)
        topBarView.updateViews()
    }

    override fun showPhotoUploadError(oldListCopy: List<String>) {
        // Both arguments are new ArrayList instances, so the feedback panel never holds the
        // caller's list. The old file list is handed back for sending and the photo list is
        // emptied.
        feedbackView.setSendFiles(ArrayList(oldListCopy))
        feedbackView.updatePhotos(ArrayList())
    }

    override fun showFeedback(
        currentHistoryItem: OrdersHistoryItem,
        addCommentClickHandler: () -> Unit,
        saveFeedbackClickHandler: () -> Unit,
        addPhotoLinkHandler: () -> Unit,
        showImageClickHandler: (String?) -> Unit
    ) {
        // The item and handlers are set before the swap, so the panel has them once attached; each
        // call replaces those from the previous call.
        feedbackView.historyItem = currentHistoryItem
        feedbackView.setCommentClickHandler(addCommentClickHandler)
        feedbackView.setSendClickHandler(saveFeedbackClickHandler)
        feedbackView.setAddPhotoLinkHandler(addPhotoLinkHandler)
        feedbackView.showImageClickHandler = showImageClickHandler
        // When the feedback panel reports that it has expanded, the pending comment is cleared;
        // collapsing leaves it as it is.
        feedbackView.listener = object : OrderFeedbackFormView.Listener {
            override fun onStateChanged(expanded: Boolean) {
                if (expanded) {
                    commentView.clearComment()
                }
            }
        }
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, feedbackView)) {
            replaceContent(childId, feedbackView)
        }
    }

    /**
     * Adapts a plain lambda to the list panel's OrdersRefreshListener interface, so callers of
     * setListView pass only a function.
     */
    internal class ListRefreshListener(private val refreshHandler: () -> Unit) :
        OrdersHistoryView.OrdersRefreshListener {
        override fun onRefresh() {
            refreshHandler.invoke()
        }
    }
}
