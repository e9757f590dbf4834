/*
 * Shows a status line above a swipeable pager with one page per order, plus a tab indicator.
 * Construction inflates the layout, binds the views and builds the adapter and page listener.
 * setOrders feeds the adapter and sizes the pager, and refreshPager rebinds the adapter and
 * indicator. Page selections are reported back as order ids through OrderSelectionListener.
 */
package app.injectors

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.view.adapters.CrewInfoPagerAdapter
import ru.zenrenix.taxophone.view.view.CustomViewPager
import base.BaseView

@SuppressLint("ViewConstructor")
class BundleCrewInfoView(context: Context) : BaseView(context) {

    lateinit var statusTextView: TextView
    lateinit var ordersPager: CustomViewPager
    lateinit var ordersIndicator: TabLayout
    /**
     * Assigned only when the context is an AppCompatActivity, because it needs that activity's
     * supportFragmentManager. updateContent, refreshPager and setOrders all read it, so they
     * depend on that case.
     */
    private lateinit var pagerAdapter: CrewInfoPagerAdapter
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener
    /**
     * Kept alongside the adapter so page positions can be mapped back to order ids and compared in
     * hasOrdersChanged.
     */
    private var orders: List<JaldaToOrder>? = null

    private var listener: OrderSelectionListener? = null

    init {
        initViews()
    }

    private fun hideOrdersPager() {
        ViewAnimUtils.setHeightZero(ordersPager)
    }

    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_bundle_crew_info_view, this, true)
        bindViews()
        registerScrollableView(ordersPager)
        // Runs during construction, so pagerAdapter and pageChangeListener are ready before any
        // public method can be called.
        initPageListener()
    }

    private fun beginStatusTransition() {
        // Skipped while the view is not on screen. Otherwise the next layout change under
        // root_view, such as new status text or indicator visibility, is animated with an
        // AutoTransition.
        if (isShown) {
            TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.root_view), AutoTransition())
        }
    }

    private fun initPageListener() {
        if (context is AppCompatActivity) {
            val activityContext = context as AppCompatActivity
            pagerAdapter = CrewInfoPagerAdapter(activityContext.supportFragmentManager)
        }

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(position: Int) {}

            // Positions past the end of orders are ignored rather than reported; for example,
            // position 3 with two orders does nothing.
            override fun onPageSelected(position: Int) {
                val comp = listener
                if (comp != null && position < orders!!.size) {
                    comp.onOrderSelected(orders!![position].id)
                }
            }
        }
    }

    private fun bindViews() {
        statusTextView = findViewById(R.id.status)
        ordersPager = findViewById(R.id.pager)
        ordersIndicator = findViewById(R.id.indicator)
    }

    public override fun updateContent() {
        // Entries in the adapter's fragment list can be null, so each one is updated through a
        // safe call.
        for (fragment in pagerAdapter.getFragments()) {
            fragment?.updateContent()
        }
    }

    fun refreshPager() {
        // Does nothing while orders is null; otherwise rebuilds the adapter's pages from the
        // current list.
        orders?.let {
            pagerAdapter.clearFragments()
            pagerAdapter.setOrders(it)
            ordersIndicator.setupWithViewPager(ordersPager, true)
            // Detach before re-attaching so the listener is never registered twice
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.setAdapter(pagerAdapter)
            ordersPager.addOnPageChangeListener(pageChangeListener)
            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun hasOrdersChanged(orders: List<JaldaToOrder>?): Boolean {
        // Compares with equals, element by element for lists, so a new list with equal elements
        // counts as unchanged, while null versus an empty list counts as changed.
        return this.orders != orders
    }

    /**
     * Shows the page of the order; an order not in the list changes nothing.
     */
    fun selectOrder(orderId: Long) {
        // Null orders or a missing id both give -1. For example, ids [5, 9] with orderId 9 give
        // index 1, so page 1 is shown and, if the page changes, onPageSelected reports id 9.
        val index = orders?.indexOfFirst { it.id == orderId } ?: -1
        if (index >= 0) {
            ordersPager.currentItem = index
        }
    }

    fun setIndicatorVisible(visible: Boolean) {
        beginStatusTransition()
        // Posted so the visibility change lands after the transition has begun. INVISIBLE keeps
        // the indicator's space, so hiding it does not shift the layout.
        ordersIndicator.post { ordersIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE }
    }

    fun setListener(listener: OrderSelectionListener?) {
        this.listener = listener
    }

    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
        // Unlike refreshPager, this neither clears fragments nor re-attaches the adapter to the
        // pager.
        pagerAdapter.setOrders(orders)
        // A non-empty list lets the pager wrap its content; null or an empty list collapses it to
        // zero height.
        if (!(orders == null || orders.isEmpty())) {
            ViewAnimUtils.setHeightWrapContent(ordersPager)
            ordersPager.requestLayout()
        } else hideOrdersPager()
        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(singleLine: Boolean) {
        if (singleLine) {
            // Both the line count and max lines are set, so the status text takes exactly one line
            // here, or exactly two in the else branch.
            statusTextView.setLines(1)
            statusTextView.setMaxLines(1)
        } else {
            statusTextView.setLines(2)
            statusTextView.setMaxLines(2)
        }
        statusTextView.setSingleLine(singleLine)
    }

    fun setStatusText(text: String?) {
        beginStatusTransition()
        statusTextView.text = text
    }

    /**
     * Receives the id of the order whose page the user selected.
     */
    interface OrderSelectionListener {
        fun onOrderSelected(orderId: Long)
    }
}
