/*
 * Builds an Android view that shows either order bundles or orders in one RecyclerView, switching
 * between two adapters that are each created once. Construction inflates the layout, binds the
 * child views, sets overscroll and installs item spacing; the owner then calls setupTabs,
 * setBundlesFilter and the adapter setup methods, and pushes data through the content setters.
 * Each content setter switches between the list and an empty-state message and keeps the scroll
 * state across the adapter swap. One Snackbar field is shared by showConfirmDialog and
 * showLoading, and the tab views are collected in allTabs for the owner to read back.
 */
package orders

import app.base.Action
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.util.Collections
import orders.list.BundlesAdapter
import orders.list.OrdersAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.adapters.ChatAdapter
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.map.model.ThemeColor

/**
 * View для списка заказов и бандлов, которые показываются соответстенно на вкладках
 */
class CurrentOrdersView2(context: Context) : BaseView(context), CurrentOrdersView {
    /**
     * These lateinit views are assigned in bindViews during construction, so reading any of them
     * before initView has run throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: ConstraintLayout
    lateinit var tabLayoutView: TabLayout
    lateinit var filterChips: CustomChips
    lateinit var recyclerView: RecyclerView
    lateinit var emptyMessageView: TextView
    lateinit var waitProgress: ProgressBar
    lateinit var whiteBackgroundView: View
    lateinit var actionButton: Button
    lateinit var actionButtonShadow: View

    /**
     * Holds the Snackbar made by showConfirmDialog so that it and showLoading can dismiss it
     * later; it is null until the first confirm dialog.
     */
    private var snackbar: Snackbar? = null

    /**
     * Field initializers run in declaration order before the init block, so this decoration and
     * both adapters already exist when initView calls setupRecyclerView.
     */
    private var itemDecoration = createItemSpacing()

    /**
     * Custom tab views in the order they were added: the bundles tab first, then the orders tab.
     */
    private val allTabs = ArrayList<View>()

    // Адаптер для заказов. Создается единожды. При отображении показываем по привязке к RecyclerView.
    private val ordersAdapter = OrdersAdapter()

    // Адаптер для бандлов. Создается единожды. При отображении показываем по привязке к RecyclerView
    private val bundlesAdapter = BundlesAdapter()

    /**
     * Must stay below the field initializers above, otherwise initView would run while
     * itemDecoration and the adapters are still null.
     */
    init {
        initView()
    }

    private fun createItemSpacing(): ChatAdapter.ChatItemDecoration {
        // The normal_margin dimension is converted to whole pixels and passed as the second
        // argument; the first argument is three quarters of it, so 16 px gives a first argument of
        // 12 px.
        val statusBarSize = resources.getDimension(R.dimen.normal_margin).toInt()
        val margin = (statusBarSize * 0.75).toInt()
        return ChatAdapter.ChatItemDecoration(margin, statusBarSize)
    }

    override fun clearState() {
    }

    private fun setupOverScrollMode() {
        // API levels 31 and above get OVER_SCROLL_ALWAYS, and 30 and below get OVER_SCROLL_NEVER,
        // applied to both the tab strip and the list.
        val overScrollMode: Int = if (Build.VERSION.SDK_INT > 30) {
            View.OVER_SCROLL_ALWAYS
        } else {
            View.OVER_SCROLL_NEVER
        }
        tabLayoutView.overScrollMode = overScrollMode
        recyclerView.overScrollMode = overScrollMode
    }

    private fun addOrdersTab(count: Int, selected: Boolean) {
        // Inflating with a null parent means layout_* attributes on the tab layout's root are not
        // applied; the tab sizes the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val titleView = view.findViewById<TextView>(R.id.tab_title)
        titleView.setText(R.string.orders_list_orders_title)
        view.findViewById<TextView>(R.id.order_counter).text = count.toString()
        val tab = tabLayoutView.newTab()
        tab.setCustomView(view)
        tabLayoutView.addTab(tab)
        allTabs.add(view)
        // The orders tab is selected only when requested, which setupTabs does when there are no
        // bundles; the touch blocker is never removed here, so tabs stay fixed for the life of
        // this layout.
        if (selected) {
            titleView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            // блокируем переключение вкладок касанием
            tabLayoutView.setOnTouchListener { _, _ -> true }
            tab.select()
        }
    }

    private fun addBundlesTab(count: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val titleView = view.findViewById<TextView>(R.id.tab_title)
        titleView.setText(R.string.orders_list_bundles_title)
        // The bundles title is accented only when there is at least one bundle, for example 3 but
        // not 0.
        if (count > 0) {
            titleView.setTextColor(ContextCompat.getColor(context, R.color.accent))
        }
        view.findViewById<TextView>(R.id.order_counter).text = count.toString()
        val tab = tabLayoutView.newTab()
        tab.setCustomView(view)
        tabLayoutView.addTab(tab)
        // Always selected on creation, so it stays the current tab unless addOrdersTab then
        // selects the orders tab.
        tab.select()
        allTabs.add(view)
    }

    override fun showMessage(text: String) {
        emptyMessageView.text = text
        emptyMessageView.visibility = View.VISIBLE
    }

    override fun setBundlesFilter(filtersAvailable: Boolean, chipHandler: ((Int) -> Unit)?) {
        // The current chip selection is read before the list is rebuilt, so changing filter
        // availability keeps whichever chip was selected.
        filterChips.visibility = if (!filtersAvailable) View.GONE else View.VISIBLE
        filterChips.list = createFilterChips(filterChips.selectedChip)
        filterChips.listener = object : CustomChips.ChipSelectedListener {
            override fun onChipSelected(ix: Int) {
                // With a null handler the listener is still installed, but chip taps do nothing.
                chipHandler?.invoke(ix)
            }
        }
        filterChips.refresh()
    }

    override fun setupTabs(showBundleTab: Boolean, listener: TabLayout.OnTabSelectedListener, bundlesCount: Int, ordersCount: Int) {
        tabLayoutView.visibility = if (!showBundleTab) View.GONE else View.VISIBLE
        // Tabs are appended and not replaced, so each call with showBundleTab true adds two more
        // tabs and two more entries to allTabs. With bundlesCount 0 the orders tab ends up
        // selected and locked; with bundlesCount 2 the bundles tab stays selected.
        if (showBundleTab) {
            addBundlesTab(bundlesCount)
            addOrdersTab(ordersCount, bundlesCount == 0)
        }
        tabLayoutView.addOnTabSelectedListener(listener)
    }

    private fun createFilterChips(selectedChip: Int): List<CustomChips.Chip> {
        // Returns three chips with ids 0, 1 and 2, marking as selected the one equal to
        // selectedChip; a value outside 0 to 2 leaves none marked, and the result cannot be
        // modified.
        return Collections.unmodifiableList(object : ArrayList<CustomChips.Chip>() {
            init {
                add(CustomChips.Chip(resources.getString(R.string.family_filter_all), 0, selectedChip == 0))
                add(CustomChips.Chip(resources.getString(R.string.family_filter_owners), 1, selectedChip == 1))
                add(CustomChips.Chip(resources.getString(R.string.family_filter_members), 2, selectedChip == 2))
            }
        })
    }

    override fun showLoading() {
        // Only dismisses a Snackbar that is currently shown and keeps the reference, so
        // showConfirmDialog can still see it.
        snackbar?.apply {
            if (isShown) {
                dismiss()
            }
        }
    }

    override fun hideLoading() {
        actionButton.visibility = View.GONE
        actionButtonShadow.visibility = View.GONE
    }

    override fun setButtonsEnabled(showLoading: Boolean, enabled: Boolean) {
        // The enabled argument is not read; only showLoading decides whether the progress bar and
        // its white backdrop are shown.
        waitProgress.visibility = if (showLoading) View.VISIBLE else View.GONE
        whiteBackgroundView.visibility = if (showLoading) View.VISIBLE else View.GONE
    }

    override fun showEmptyState() {
        // Clears the text as well as hiding it, so a later showMessage must supply new text.
        emptyMessageView.visibility = View.GONE
        emptyMessageView.text = null
    }

    override fun setupTopBar(topBarView: TopBarView, clickAction: Action?, title: String) {
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            setTitleSingleLine()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // The listener looks up clickAction on each click, so a null action makes clicks do
            // nothing.
            setClickListener { clickAction?.call() }
            setTitle(title)
            updateViews()
        }
    }

    /**
     * Reuses the single action button: each call replaces its text and click handler, and the
     * shadow is shown with it. hideLoading hides both again.
     */
    override fun showBundleDialog(title: String, clickHandler: () -> Unit) {
        actionButton.apply {
            visibility = View.VISIBLE
            text = title
            setOnClickListener { clickHandler.invoke() }
        }
        actionButtonShadow.visibility = View.VISIBLE
    }

    override fun setBundlesAdapterContent(content: List<OrderBundle>) {
        // A non-empty list shows the RecyclerView and clears the message; an empty one hides the
        // list and shows the empty-bundles text.
        if (content.isNotEmpty()) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_bundles_list)
        }
        // запоминаем позицию скрола
        val tmpRecyclerViewPosition = recyclerView.layoutManager?.onSaveInstanceState()

        // Setting the adapter resets scrolling, so the layout manager state saved just before is
        // restored after the data is set. That state comes from whichever adapter was attached
        // before, so switching from orders to bundles carries the orders scroll position over.
        recyclerView.adapter = bundlesAdapter
        bundlesAdapter.items = content
        bundlesAdapter.notifyDataSetChanged()
        recyclerView.layoutManager?.onRestoreInstanceState(tmpRecyclerViewPosition)
    }

    override fun setOrdersAdapterContent(content: List<Order>) {
        // Same show/hide rule as the bundles setter, with the empty-orders text.
        if (content.isNotEmpty()) {
            emptyMessageView.visibility = View.GONE
            emptyMessageView.text = null
            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
            emptyMessageView.visibility = View.VISIBLE
            emptyMessageView.setText(R.string.orders_activity_empty_list)
        }
        // запоминаем позицию скрола
        val tmpRecyclerViewPosition = recyclerView.layoutManager?.onSaveInstanceState()

        recyclerView.adapter = ordersAdapter
        ordersAdapter.items = content
        ordersAdapter.notifyDataSetChanged()
        recyclerView.layoutManager?.onRestoreInstanceState(tmpRecyclerViewPosition)
    }

    private fun setupRecyclerView() {
        recyclerView.apply {
            // Removing before adding keeps the decoration from being applied twice if this runs
            // again.
            removeItemDecoration(itemDecoration)
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(itemDecoration)
        }
    }

    override fun setupBundlesAdapter(itemClickHandler: (Int) -> Unit) {
        bundlesAdapter.setOnItemClickListener { itemClickHandler.invoke(it) }
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        ordersAdapter.setOnItemClickListener { itemClickHandler.invoke(it) }
    }

    override fun getAllTabs() = allTabs

    /**
     * Returns whatever was last passed to setBundlesAdapterContent, even when the orders list is
     * the one on screen.
     */
    override fun getCurrentBundles() = bundlesAdapter.items

    override fun getCurrentOrders() = ordersAdapter.items

    override fun getSelectedChip() = filterChips.selectedChip

    override fun setActionButtonState(enabled: Boolean) {
        actionButton.apply {
            // Enabled and clickable are set together so that a disabled button also ignores
            // clicks.
            isEnabled = enabled
            isClickable = enabled
        }

    }

    override fun showConfirmDialog(text: String, buttonText: String?, action: (() -> Unit)?) {

        // A visible Snackbar is dismissed first and a new one is made with the text and action.
        snackbar?.apply {
            if (isShown) {
                dismiss()
            }
            // Inside apply, this assignment clears the property, so the check below always creates
            // a fresh Snackbar.
            snackbar = null
        }

        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(text)

        // A null button text falls back to the app's error-dialog button string.
        snackbar!!.setAction(buttonText ?: context.getString(R.string.app_error_dialog_btn)) {
            // The handler reads the snackbar field when clicked, so it dismisses whichever
            // Snackbar is current at that moment, then runs the optional action.
            snackbar!!.dismiss()
            action?.invoke()
        }

        snackbar!!.show()
    }

    override fun selectChip(ix: Int) {
        // Rebuilds the chips with the given index marked, keeping the current listener and
        // visibility.
        filterChips.list = createFilterChips(ix)
        filterChips.refresh()
    }

    private fun initView() {
        // Attaching to this view with true makes the layout's root a child of this view, so
        // findViewById in bindViews can reach the inner views.
        LayoutInflater.from(context).inflate(R.layout.layout_current_orders_view, this, true)
        bindViews()
        // Both setup steps use views bound just above, so they must follow bindViews.
        setupOverScrollMode()
        setupRecyclerView()
    }

    /**
     * Each id must exist in the inflated layout; if one is missing findViewById returns null and
     * the non-null assignment fails during construction.
     */
    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        tabLayoutView = findViewById(R.id.header_tab)
        filterChips = findViewById(R.id.filter_chips)
        recyclerView = findViewById(R.id.orders_recycler)
        emptyMessageView = findViewById(R.id.orders_list_empty)
        waitProgress = findViewById(R.id.progress)
        whiteBackgroundView = findViewById(R.id.transparent_white_background)
        actionButton = findViewById(R.id.new_order_button)
        actionButtonShadow = findViewById(R.id.new_order_button_shadow)
    }
}
