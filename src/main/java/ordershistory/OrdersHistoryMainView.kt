package ordershistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.funds.model.Callback
import app.funds.model.ParamCallback
import app.map.model.ThemeColor
import app.ordershistory.OrderFeedbackFormView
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

/**
 * One screen hosting every orders-history child view; at most one child sits in the content frame
 * at a time, swapped with showChild and skipped when isChildShown already holds it.
 */
class OrdersHistoryMainView(context: Context) : BaseView(context), OrderFeedbackView {

    companion object {
        private fun runClickCallback(action: Action?, view: View) {
            action?.call()
        }
    }

    private lateinit var topBarView: TopBarView
    private lateinit var listView: OrdersHistoryView
    private lateinit var detailView: OrdersHistoryDetailView
    private lateinit var trackView: OrdersHistoryTrackView2
    private lateinit var chatView: OrdersHistoryChatView
    private lateinit var chatMapView: OrdersHistoryTrackView
    private lateinit var feedbackView: OrderFeedbackFormView
    private lateinit var commentView: OrdersHistoryCommentView
    private var errorSnackbar: Snackbar? = null
    lateinit var rootView: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView

    /**
     * Inflation and view binding run in the constructor, so every lateinit field except topBarView
     * is set before any interface method can be called.
     */
    init {
        inflateLayout()
    }

    private fun inflateLayout() {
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
        listView = OrdersHistoryView(context)
        detailView = OrdersHistoryDetailView(context)
        trackView = OrdersHistoryTrackView2(context)
        chatView = OrdersHistoryChatView(context)
        chatMapView = OrdersHistoryTrackView(context)
        feedbackView = OrderFeedbackFormView(context)
        commentView = OrdersHistoryCommentView(context)
    }

    /**
     * Feedback counts as visible only while the detail view's transporter block is open.
     */
    override val isFeedbackVisible: Boolean
        get() = detailView.isTransporterOpen()

    override fun setOrdersFilter(show: Boolean, handler: ParamCallback?) {
        listView.showFilterChips(show, handler)
    }

    override fun hideOrdersList() {
        // The text is cleared before the fade-out, so nothing stale shows if the view is faded
        // back in before new text arrives.
        emptyHistoryTextView.text = null
        ViewTransitions.fadeVisibility(emptyHistoryTextView, false, null)
    }

    override fun onBackgroundReset() {}

    override fun showOrderDetails(currentHistoryItem: OrdersHistoryItem) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, commentView)) {
            replaceContent(childId, commentView)
        }
    }

    override fun showOrderTrack(currentHistoryItem: OrdersHistoryItem) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, chatMapView)) {
            replaceContent(childId, chatMapView)
        }
    }

    override fun showLoading() {
        // The empty-history message is set before the fade-in, so the view never appears with old
        // or empty text.
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)
        ViewTransitions.fadeVisibility(emptyHistoryTextView, true, null)
    }

    override fun getFooterView(): View {
        return commentView.getOrderComment()
    }

    override fun showOrderChat(currentHistoryItem: OrdersHistoryItem) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, trackView)) {
            replaceContent(childId, trackView)
        }
    }

    override fun fillOrderDetails(
        currentHistoryItem: OrdersHistoryItem,
        mapClickHandler: Callback,
        errorShowHandler: Callback,
        addRatingVisible: Boolean,
        canRepeatOrder: Boolean,
        addRatingHandler: Callback?,
        imageClickHandler: ParamCallback,
        repeatClickHandler: Callback,
        moreOptionsClickHandler: Callback,
        refreshHandler: Callback,
        feedbackEnabled: Boolean,
        statisticsEnabled: Boolean,
        transporterVisible: Boolean,
        agreementLoadHandler: Callback,
        detailsVisible: Boolean,
        transporterLoadHandler: Callback
    ) {
        // The item is handed over before the view is shown and before the bind calls below, which
        // read from it.
        detailView.setHistoryItem(currentHistoryItem)
        val childId = R.id.orders_history_view_content
        // Shown only if absent, so repeated fills refresh the content without re-adding the view.
        if (!isViewInContainer(childId, detailView)) {
            replaceContent(childId, detailView)
        }
        detailView.setMapClickHandler(mapClickHandler)
        detailView.setRefreshLayout(refreshHandler)
        detailView.setErrorHandler(errorShowHandler)
        detailView.setupAddRating(addRatingVisible, addRatingHandler)
        detailView.bindOrderInfo()
        detailView.setImageSelectHandler(imageClickHandler)
        detailView.setupActionButtons(repeatClickHandler, moreOptionsClickHandler)
        detailView.bindOrderDetails()
        detailView.setCanRepeatOrder(canRepeatOrder)
        detailView.showStatistics(statisticsEnabled)
        detailView.setupAgreement(transporterVisible, agreementLoadHandler)
        detailView.setupTransporter(detailsVisible, transporterLoadHandler)
        // refreshContent runs after all handlers and flags are set, and feedback visibility is set
        // last, once the content is in place.
        detailView.refreshContent()
        detailView.showFeedback(feedbackEnabled)
    }

    override fun showOrdersList(itemsList: ArrayList<*>) {
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, listView)) {
            replaceContent(childId, listView)
        }
        // Loading a new list clears the feedback form and the comment view, so text from a
        // previously opened order does not carry over.
        listView.setOrdersListContent(itemsList)
        feedbackView.resetFeedbackForm()
        commentView.resetCommentView()
    }

    override fun hideLoading() {
        detailView.hideDetailsLoading()
    }

    override fun showMessage(text: String, buttonTitle: String?, callback: Callback?) {
        // A message already on screen is dismissed first, so the newest text replaces it rather
        // than queuing behind it.
        errorSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
        // One Snackbar is built on first use and reused afterwards; later calls only replace its
        // text and action, so the duration and anchor from the first call stay.
        val snackbar = errorSnackbar ?: Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT).also {
            errorSnackbar = it
        }
        snackbar.setText(text)
        // With no buttonTitle, the action falls back to the generic error-dialog button label.
        val buttonText = buttonTitle ?: context.getString(R.string.app_error_dialog_btn)
        snackbar.setAction(buttonText) {
            // The action closes the stored Snackbar before running the callback; the field is
            // already set at this point because the Snackbar was assigned when built.
            errorSnackbar!!.dismiss()
            callback?.invoke()
        }
        snackbar.show()
    }

    override fun setRating(value: Int) {
        listView.updateFilterSelection(value)
    }

    override fun showCommentDialog(firstText: String?, secondText: String?, view: View?) {
        detailView.showTransporter(firstText, secondText, view)
    }

    override fun getCommentValue(): String? {
        return commentView.getComment()
    }

    override fun getEditedHistoryItem(): OrdersHistoryItem {
        return feedbackView.getHistoryItem()
    }

    override fun getFavoriteKind(): String {
        return feedbackView.getFavoriteKind()
    }

    override fun getRatingValue(): Int {
        return feedbackView.getRatingValue()
    }

    override fun clearFeedbackForm() {
        errorSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
    }

    override fun resetFilters() {
        // A null comment is passed on as an empty title, so the feedback form never gets null.
        val comment = commentView.getComment() ?: ""
        feedbackView.setCommentTitle(comment)
    }

    override fun showEmptyState() {
        detailView.hideTransporter()
    }

    override fun setFilterVisibility(filtersVisible: Boolean, hasOrders: Boolean) {
        // The progress bar follows filtersVisible and the white flap follows hasOrders; GONE also
        // frees their layout space.
        waitProgress.setVisibility(if (filtersVisible) View.VISIBLE else View.GONE)
        whiteFlapView.setVisibility(if (hasOrders) View.VISIBLE else View.GONE)
    }

    override fun updateOrderItem(currentHistoryItem: OrdersHistoryItem) {
        chatView.setHistoryItem(currentHistoryItem)
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, chatView)) {
            replaceContent(childId, chatView)
        }
    }

    /**
     * topBarView is assigned only in setupTopBarWithTitle; calling this first throws
     * UninitializedPropertyAccessException.
     */
    override fun setTopBarTitle(title: String, subtitle: String?) {
        topBarView.setTitles(title, subtitle)
        topBarView.updateViews()
    }

    override fun setChatListener(listener: ChatView.ChatViewListener?) {
        chatView.setChatListener(listener)
    }

    override fun setFavoriteKind(kind: String) {
        feedbackView.setFavoriteKind(kind)
    }

    override fun setFeedbackWasSent(visible: Boolean) {
        feedbackView.setFeedbackWasSent(visible)
    }

    override fun setListView(refreshHandler: Callback) {
        listView.setListener(ListRefreshListener(refreshHandler))
    }

    override fun setupOrdersAdapter(itemClickHandler: ParamCallback) {
        listView.setupOrdersAdapter(itemClickHandler)
    }

    override fun setupStateFilterTabs(tabSelectHandler: ParamCallback) {
        listView.setupStateFilterTabs(tabSelectHandler)
    }

    override fun setupTopBarWithTitle(topBarView: TopBarView, action: Action?, title: String) {
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        // The back button is shown with the second flag off; both backgrounds use the white theme
        // to match this screen.
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // The click always forwards to the given action; a null action makes the click do nothing.
        topBarView.setClickListener { view: View -> runClickCallback(action, view) }
        topBarView.setTitle(title)
        topBarView.updateViews()
    }

    override fun setStateFilters(oldListCopy: List<*>) {
        feedbackView.setSendFiles(oldListCopy)
        // The sent file list is set first, then the photo previews are reset to an empty list.
        feedbackView.updatePhotos(ArrayList())
    }

    override fun setupOrderActions(
        currentHistoryItem: OrdersHistoryItem,
        addCommentClickHandler: Callback,
        saveFeedbackClickHandler: Callback,
        addPhotoLinkHandler: Callback,
        showImageClickHandler: ParamCallback
    ) {
        feedbackView.setHistoryItem(currentHistoryItem)
        feedbackView.setupAddCommentButton(addCommentClickHandler)
        feedbackView.setupSaveFeedbackButton(saveFeedbackClickHandler)
        feedbackView.setAddPhotoLinkHandler(addPhotoLinkHandler)
        feedbackView.setShowImageClickHandler(showImageClickHandler)
        // When the feedback form expands, the comment is cleared so a new entry starts empty.
        feedbackView.setListener(object : OrderFeedbackFormView.Listener {
            override fun onStateChanged(expanded: Boolean) {
                if (expanded) {
                    commentView.setComment(null)
                }
            }
        })
        val childId = R.id.orders_history_view_content
        if (!isViewInContainer(childId, feedbackView)) {
            replaceContent(childId, feedbackView)
        }
    }

    /**
     * Adapts the list's pull-to-refresh event to a plain Callback, so the list view needs no
     * knowledge of the presenter.
     */
    internal class ListRefreshListener(private val refreshHandler: Callback) :
        OrdersHistoryView.OrdersRefreshListener {
        override fun onRefresh() {
            refreshHandler.invoke()
        }
    }
}
