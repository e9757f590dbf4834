/*
 * Drives a history screen that shows a list of bundles or the detail of one bundle in a single
 * content container, with a top bar, a loader and overlay pair, and a Snackbar for messages. Init
 * inflates the layout and binds its views, creating the list and detail views once. showBundles
 * fills the list, brings the top bar back and anchors the content below the guideline.
 * showBundleDetail collapses the top bar, anchors the content to the root top, passes the data to
 * the detail view and resets its map 500 ms later. Both swap the container only when the wanted
 * view isn't already in it.
 */
package app.renvilor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.base.Action
import app.injectors.RenviLorListView
import app.map.model.ThemeColor
import base.BaseView
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.ConcurrentHashMap
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem
import ru.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitionUtils
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class RenviLorView2(context: Context) : BaseView(context), RenviLorView {

    // View already declares getRootView(), so the getter gets its own JVM name
    @get:JvmName("getRootLayout")
    lateinit var rootView: ConstraintLayout
    lateinit var topBarView: TopBarView
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    /**
     * Made in code rather than taken from the layout, so one list and one detail instance live as
     * long as this view and are swapped in and out of the same container.
     */
    private lateinit var listView: RenviLorListView
    private lateinit var detailView: RenviLorDetailView
    lateinit var emptyHistoryTextView: TextView

    /**
     * Holds at most one Snackbar: showDetail drops the old one before making the next.
     */
    private var snackbar: Snackbar? = null

    init {
        // Runs before any interface call, because every lateinit field is set here; touching one
        // earlier throws UninitializedPropertyAccessException.
        inflateLayout()
    }

    override fun showBundles(
        list: List<*>?,
        itemSelectionListener: ((Int) -> Unit)?,
        listUpdateHandler: (() -> Unit)?
    ) {
        // The top bar is animated back only when GONE, which is the state the collapse callback in
        // showBundleDetail leaves it in.
        if (topBarView.visibility == GONE) {
            ViewTransitionUtils.showHeaderView(topBarView) { noOp() }
        }

        alignContentToGuideline()

        // New data has arrived, so the pull-to-refresh spinner is stopped.
        listView.swipeRefreshLayout.isRefreshing = false
        // The cast checks no elements because of erasure; an element of the wrong type fails only
        // when the adapter reads it.
        @Suppress("UNCHECKED_CAST")
        listView.adapter.setItems(list as List<RenviLorItem>?)
        // A fresh listener wraps the handler on each call; with a null handler, a pull-to-refresh
        // does nothing.
        listView.listener = ListUpdateListener(listUpdateHandler)
        listView.setItemSelectionListener(itemSelectionListener)
        listView.adapter.notifyDataSetChanged()
        // The list is put into the container only when it isn't already shown, so repeated
        // refreshes don't re-add it.
        if (!isViewInContainer(R.id.bundles_history_view_content, listView))
            replaceContent(R.id.bundles_history_view_content, listView)
    }


    override fun showEmptyState() = detailView.resetMapView()

    // Shows the empty-history text instead of the list when the flag is set
    override fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            emptyHistoryTextView.visibility = VISIBLE
            listView.visibility = GONE
        } else {
            emptyHistoryTextView.visibility = GONE
            listView.visibility = VISIBLE
        }
    }

    override fun showDetail(
        text: String,
        s: String?,
        listUpdateHandler: (() -> Unit)?
    ) {
        // A visible Snackbar is dismissed first and a new one is made with the text and action,
        // so only the latest message shows.
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
            snackbar = null
        }

        // After the block above the field is always null here, so each message gets a new
        // Snackbar.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(text)
        // With no label given, the action button falls back to the app_error_dialog_btn string.
        snackbar!!.setAction(s ?: context.getString(R.string.app_error_dialog_btn)
        ) { onSnackbarAction(this, listUpdateHandler, it) }
        snackbar!!.show()
    }

    override fun showLoading() {
        detailView.releaseMap()
    }

    override fun getAnimationState(): RenviLorDetailView.DisplayMode {
        return detailView.currentAnimationState
    }

    override fun showTopBar(backHandler: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.getContext().getString(R.string.bundles_history_menu_title))
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // Back clicks go to backHandler; a null handler leaves the click with no effect.
        topBarView.getBackButton().setOnClickListener { invokeBackClick(backHandler, it) }
        topBarView.setBackButtonFlags(true, false)
        topBarView.updateViews()
    }

    override fun updateControls(loaderVisible: Boolean, whiteFlapVisible: Boolean) {
        // The two flags are independent, so the loader and the white overlay can be shown together
        // or alone.
        waitProgress.visibility = if (loaderVisible) VISIBLE else GONE
        whiteFlapView.visibility = if (whiteFlapVisible) VISIBLE else GONE
    }

    override fun setAnimationState(state: RenviLorDetailView.DisplayMode) {
        // The new state is stored only after handleBack returns.
        detailView.handleBack()
        detailView.currentAnimationState = state
    }

    override fun showBundleDetail(
        bundle: RenviLorItem?,
        orders: List<*>?,
        callback: (() -> Unit)?,
        workType: WorkType?,
        workTypes: List<*>?,
        orderBundles: ConcurrentHashMap<*, *>?,
        selectListener: ((Long) -> Unit)?
    ) {
        if (topBarView.visibility != View.GONE) {
            // Visibility becomes GONE only when the collapse ends, which is the condition
            // showBundles checks before showing the bar again.
            ViewTransitionUtils.collapseHeight(topBarView) {
                topBarView.visibility = View.GONE
            }
        }

        // With the bar gone, the content is pinned to the root top so it fills the freed space.
        alignContentToTop()

        detailView.orderSelectListener = selectListener
        detailView.currentBundle = OrderBundle(bundle)
        @Suppress("UNCHECKED_CAST")
        detailView.orders = orders as List<JaldaToOrder>?
        detailView.showCrewInfo()
        detailView.backClickHandler = callback
        detailView.workType = workType
        @Suppress("UNCHECKED_CAST")
        detailView.workTypes = workTypes as List<WorkType>?
        @Suppress("UNCHECKED_CAST")
        detailView.orderBundles = orderBundles as ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>?

        if (!isViewInContainer(R.id.bundles_history_view_content, detailView)) {
            replaceContent(R.id.bundles_history_view_content, detailView)
        }
        // The map reset is queued on the detail view and runs about 500 ms later on the UI thread,
        // after the swap above.
        detailView.postDelayed({ detailView.resetMapView() }, 500)
    }

    private fun alignContentToTop() {
        ConstraintSet().apply {
            // Cloning copies the current constraints, so only the top link of the content changes
            // and the rest stay as they are.
            clone(rootView)
            connect(R.id.bundles_history_view_content,
                ConstraintSet.TOP,
                R.id.bundles_history_root_view,
                ConstraintSet.TOP)
            applyTo(rootView)
        }
        rootView.requestLayout()
    }

    private fun alignContentToGuideline() {
        ConstraintSet().apply {
            clone(rootView)
            // The content's top is tied to the guideline's bottom, which leaves room for the top
            // bar.
            connect(R.id.bundles_history_view_content,
                ConstraintSet.TOP,
                R.id.guideline,
                ConstraintSet.BOTTOM)
            applyTo(rootView)
        }
        rootView.requestLayout()
    }

    private fun inflateLayout() {
        // With attachToRoot set to true, the layout's children are added to this view, so the
        // findViewById calls in bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_view, this, true)
        bindViews()
        // Must follow bindViews, which sets emptyHistoryTextView.
        applyEmptyText()
    }

    private fun applyEmptyText() {
        emptyHistoryTextView.setText(R.string.bundles_history_empty)
    }

    private fun invokeBackClick(backHandler: Action?, view: View) {
        backHandler?.call()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.bundles_history_root_view)
        topBarView = findViewById(R.id.standard_top_bar)
        containerFrameLayout = findViewById(R.id.bundles_history_view_content)
        waitProgress = findViewById(R.id.bundles_history_wait_progress)
        whiteFlapView = findViewById(R.id.bundles_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.bundles_history_history_empty)

        listView = RenviLorListView(context)
        detailView = RenviLorDetailView(context)
    }

    /**
     * Adapts the list's RefreshListener interface to a nullable Kotlin lambda.
     */
    private class ListUpdateListener constructor(private val callback: (() -> Unit)?) :
        RenviLorListView.RefreshListener {

        override fun onRefresh() {
            callback?.invoke()
        }
    }

    private fun noOp() = Unit

    /**
     * owner is always this view (see the call in showDetail); the Snackbar dismissed is the one
     * the field now holds, the latest one shown, and the callback runs after it.
     */
    private fun onSnackbarAction(owner: RenviLorView2, callback: (() -> Unit)?, it: View) {
        owner.snackbar!!.dismiss()
        callback?.invoke()
    }
}
