/*
 * Shows the order history list with finished and canceled tabs, family filter chips, and
 * pull-to-refresh. The owner wires it up by calling setupOrdersAdapter and setupStateFilterTabs. A
 * pull gesture calls the listener's onRefresh. The spinner stays on until setOrdersListContent
 * delivers the new items and turns it off. The filter chip list is never changed in place. Each
 * call to showFilterChips or updateFilterSelection builds a new three-chip list from the selected
 * id.
 */
package app.ordershistory

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import base.BaseView
import app.history.OrdersHistoryAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.adapters.ChatAdapter
import ru.zenrenix.taxophone.view.view.CustomTabLayout
import java.util.Collections

class OrdersHistoryView(context: Context) : BaseView(context) {

    /**
     * If no listener is set, a pull shows the spinner but triggers nothing, and the spinner stays
     * until setOrdersListContent is called.
     */
    var listener: OrdersRefreshListener? = null

    private val ordersAdapter: OrdersHistoryAdapter = OrdersHistoryAdapter()
    /**
     * One decoration instance is built here and attached to the recycler in setupOrdersAdapter.
     */
    private val itemDecoration = getItemDecoration()

    lateinit var filterTabs: CustomTabLayout
    lateinit var filterChips: CustomChips
    lateinit var ordersRecyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        bindViews()
        bindRecyclerView(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    private fun bindViews() {
        filterTabs = findViewById(R.id.history_filter_tab)
        filterChips = findViewById(R.id.history_filter_chips)
        ordersRecyclerView = findViewById(R.id.history_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    /**
     * Uses the same margin for both decoration arguments. The dimension is truncated to Int, so
     * 8.7 px becomes 8.
     */
    private fun getItemDecoration(): ChatAdapter.ChatItemDecoration {
        val margin = resources.getDimension(R.dimen.octa_1_margin).toInt()
        return ChatAdapter.ChatItemDecoration(margin, margin)
    }

    fun update() {}

    /**
     * Rebuilds the chips and keeps the currently selected chip id marked. The selection listener
     * is replaced on each call, and a null onSelected means chip taps call nothing.
     */
    fun showFilterChips(visible: Boolean, onSelected: ((Int) -> Unit)?) {
        filterChips.visibility = if (visible) View.VISIBLE else View.GONE
        filterChips.list = getFilterList(filterChips.selectedChip)
        filterChips.listener = ChipSelectListener(onSelected)
        filterChips.refresh()
    }

    /**
     * Marks the chip whose id equals type. A type other than 0, 1 or 2 leaves no chip marked.
     */
    fun updateFilterSelection(type: Int) {
        filterChips.list = getFilterList(type)
        filterChips.refresh()
    }

    /**
     * Each chip is marked selected only when its id equals selectedType. For example, 1 marks only
     * the owners chip.
     */
    private fun getFilterList(selectedType: Int): List<CustomChips.Chip> {
        return Collections.unmodifiableList(
                listOf(
                        CustomChips.Chip(
                                resources.getString(R.string.family_filter_all),
                                FILTER_ALL,
                                selectedType == FILTER_ALL
                        ),
                        CustomChips.Chip(
                                resources.getString(R.string.family_filter_owners),
                                FILTER_OWNERS,
                                selectedType == FILTER_OWNERS
                        ),
                        CustomChips.Chip(
                                resources.getString(R.string.family_filter_members),
                                FILTER_MEMBERS,
                                selectedType == FILTER_MEMBERS
                        )
                )
        )
    }

    class ChipSelectListener(private val listener: ((Int) -> Unit)?) : CustomChips.ChipSelectedListener {
        override fun onChipSelected(id: Int) {
            // The callback runs on the main thread 100 ms after the chip is tapped, not right
            // away.
            Handler(Looper.getMainLooper()).postDelayed({ listener?.invoke(id) }, 100)
        }
    }

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // Stops the refresh spinner before the rows are replaced. notifyDataSetChanged then
        // redraws every row.
        swipeRefreshLayout.isRefreshing = false
        ordersAdapter.setItems(orders)
        ordersAdapter.notifyDataSetChanged()
    }

    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        // Passes on the Int that the adapter reports for a clicked item.
        ordersAdapter.setOnItemClickListener { itemClickHandler(it) }
        ordersRecyclerView.adapter = ordersAdapter
        // LinearLayoutManager with no orientation argument lays items out vertically.
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        // The handler receives the Int that the tab layout reports when a tab is selected.
        filterTabs.setListener { tabSelectHandler.invoke(it) }
        filterTabs.setTabTitles(
                arrayOf(
                        context.getString(R.string.layout_custom_rounded_tab_finished),
                        context.getString(R.string.layout_custom_rounded_tab_canceled)
                )
        )
        // Called after the titles are set, so the tabs are drawn with them.
        filterTabs.updateView()
    }

    interface OrdersRefreshListener {
        fun onRefresh()
    }

    companion object {
        // Chip ids of the family filter
        private const val FILTER_ALL = 0
        private const val FILTER_OWNERS = 1
        private const val FILTER_MEMBERS = 2
    }
}
