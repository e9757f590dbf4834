/*
 * Shows a balance detail screen: a pager of account cards with a tab indicator, filter chips, and
 * a list of account history operations grouped by day, plus loading indicators and a snackbar. The
 * constructor inflates the layout and binds the lateinit views, so every view field is usable once
 * construction ends. Through the BalanceDetailView methods, a caller sets up the pager, recycler
 * and chips, then pushes new operation lists into showItems. showItems either updates the existing
 * BalanceDetailAdapter or creates one. buildListItems turns the flat operation list into header,
 * content and divider rows by comparing each operation's parsed creation date with its neighbours.
 */
package app.balance

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.base.Action
import app.format.DateUtils2
import app.history.adapter.OperationDiffCallback
import app.map.model.ThemeColor
import app.ui.account_history.UiAccountHistoryItem
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList
import java.util.Calendar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter.ViewType
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.view.main_menu.RtlCustomViewPager
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.ItemSelectionView
import app.balance2.AccountPagerAdapter
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import base.BaseView

class BalanceDetailView2(context: Context) : BaseView(context), BalanceDetailView {

    /**
     * These view fields are assigned only in bindViews from ids in layout_balance_detail_view;
     * reading one before that throws UninitializedPropertyAccessException.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var accountsPager: RtlCustomViewPager
    lateinit var pagerIndicatorLayout: TabLayout
    lateinit var filterChips: CustomChips
    lateinit var whiteFlap: View
    lateinit var loadInProgress: ProgressBar
    lateinit var itemsRecyclerView: RecyclerView
    lateinit var emptyListTextView: TextView

    /**
     * Holds the last snackbar created, so showMessage can dismiss it before showing another and
     * the snackbar's action button can dismiss it.
     */
    private var snackbar: Snackbar? = null

    init {
        initViews()
    }

    private fun initViews() {
        // Inflated with attachToRoot false and added explicitly by addView just below, so
        // findViewById in bindViews can then find the child ids under this view.
        val rootView = LayoutInflater.from(context)
            .inflate(R.layout.layout_balance_detail_view, this, false)

        addView(rootView)

        bindViews()
        // Scrolling views are registered only after bindViews, because accountsPager and
        // itemsRecyclerView are lateinit and unset before it.
        registerScrollableView(accountsPager)
        registerScrollableView(itemsRecyclerView)
    }

    fun onPostInit() {

    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root_view)
        accountsPager = findViewById(R.id.balance_view_pager)
        pagerIndicatorLayout = findViewById(R.id.balance_view_indicator)
        filterChips = findViewById(R.id.balance_view_filter_chips)
        whiteFlap = findViewById(R.id.white_flap)
        loadInProgress = findViewById(R.id.load_progress)
        itemsRecyclerView = findViewById(R.id.balance_view_filter_recycler)
        emptyListTextView = findViewById(R.id.balance_view_empty_msg)
    }

    /**
     * Non-empty items make the list visible; null or empty items leave the visibility of the list
     * and the empty message as they were, which setChipsVisible controls.
     */
    override fun showItems(items: List<AccountHistoryItem>?, refresh: Boolean) {
        if (!items.isNullOrEmpty()) {
            itemsRecyclerView.visibility = View.VISIBLE
            emptyListTextView.visibility = View.GONE
        }

        val recyclerAdapter = itemsRecyclerView.adapter
        when {
            recyclerAdapter is BalanceDetailAdapter -> {
                val listItems = buildListItems(items)
                if (!refresh) {
                    // The old list is read from the adapter before the new one is assigned;
                    // assigning first would diff the new list against itself and dispatch no
                    // changes.
                    val diffResult = DiffUtil.calculateDiff(
                        OperationDiffCallback(recyclerAdapter.items, listItems)
                    )
                    recyclerAdapter.items = listItems
                    diffResult.dispatchUpdatesTo(recyclerAdapter)
                    val layoutManager = itemsRecyclerView.layoutManager
                    if (layoutManager is LinearLayoutManager) {
                        // Moves the list two rows past the first visible one, offset by half the
                        // header height; for example, a first visible position of 5 scrolls to
                        // position 7.
                        layoutManager.scrollToPositionWithOffset(
                            layoutManager.findFirstVisibleItemPosition() + 2,
                            context.resources.getDimension(R.dimen.balance_list_item_header_height).toInt() / 2
                        )
                    }
                }  else {
                    // With refresh set, the whole list is replaced without diffing and the view
                    // jumps back to the top.
                    recyclerAdapter.items = listItems
                    recyclerAdapter.notifyDataSetChanged()
                    itemsRecyclerView.scrollToPosition(0)
                }
            }

            else -> {
                // No BalanceDetailAdapter is attached yet, so one is built here like
                // setupRecycler, but no scroll listener is registered.
                val adapter = BalanceDetailAdapter()
                adapter.items = buildListItems(items)
                itemsRecyclerView.layoutManager = LinearLayoutManager(context)
                itemsRecyclerView.addItemDecoration(ItemSelectionView(adapter))
                itemsRecyclerView.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun showChips(chips: List<CustomChips.Chip>, listener: CustomChips.ChipSelectedListener) {
        filterChips.list = chips
        filterChips.listener = listener
        filterChips.refresh()
    }

    override fun setupTopBar(topBarView: TopBarView, action: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.setClickListener { runClickAction(action, it) }
        topBarView.setTitle(topBarView.resources.getString(R.string.balance_detail_title))
        topBarView.updateViews()
    }

    /**
     * Replaces any current adapter with a fresh one holding the grouped rows and registers the
     * caller's scroll listener on the list.
     */
    override fun setupRecycler(items: List<AccountHistoryItem>?, scrollListener: RecyclerView.OnScrollListener) {
        val adapter = BalanceDetailAdapter()
        adapter.items = buildListItems(items)
        itemsRecyclerView.layoutManager = LinearLayoutManager(context)
        itemsRecyclerView.addItemDecoration(ItemSelectionView(adapter))
        itemsRecyclerView.adapter = adapter
        itemsRecyclerView.addOnScrollListener(scrollListener)
        adapter.notifyDataSetChanged()
    }

    override fun setupPager(
        cards: ArrayList<AccountModel>?,
        lastSelected: Int,
        listener: ViewPager.OnPageChangeListener
    ) {
        // The context must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException.
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val pagerAdapter = AccountPagerAdapter(fragmentManager).apply {
            setItems(cards ?: arrayListOf())
        }

        // Horizontal padding with clipToPadding off lets the pager draw pages inside the padding,
        // next to the current card.
        val padding = context.resources.getDimension(R.dimen.normal_margin).toInt()
        accountsPager.clipToPadding = false
        accountsPager.setPadding(padding, 0, padding, 0)
        // Passing true for autoRefresh makes the indicator tabs follow later changes to the pager
        // adapter.
        pagerIndicatorLayout.setupWithViewPager(accountsPager, true)
        accountsPager.adapter = pagerAdapter
        // A negative lastSelected leaves the pager on its default page.
        if (lastSelected >= 0) {
            accountsPager.currentItem = lastSelected
        }
        accountsPager.addOnPageChangeListener(listener)
        pagerAdapter.notifyDataSetChanged()
    }

    override fun getSelectedChip() = filterChips.selectedChip

    /**
     * Only one snackbar is kept at a time: a previous one that is still shown or queued is
     * dismissed before a LENGTH_SHORT one is created on rootLayout.
     */
    override fun showMessage(text: String) {
        if (snackbar != null) {
            if (snackbar!!.isShownOrQueued) {
                snackbar!!.dismiss()
            }
        }

        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)

        snackbar!!.setAction(
            R.string.app_error_dialog_btn,
            { onSnackbarAction(it) })
        snackbar!!.show()
    }

    /**
     * This toggles only the empty-list message and its text; filterChips is not touched here.
     */
    override fun setChipsVisible(visible: Boolean) {
        if (visible) {
            emptyListTextView.text = context.getText(R.string.balance_detail_empty_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    /**
     * Shows or hides whiteFlap, separate from the loadInProgress bar driven by setLoading.
     */
    override fun setCommonLoadProgress(visible: Boolean) {
        whiteFlap.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setLoading(visible: Boolean) {
        loadInProgress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Forwards top bar clicks to the given action; a null action makes the click do nothing.
     */
    private fun runClickAction(action: Action?, view: View) {
        action?.call()
    }

    private fun onSnackbarAction(view: View) {
        this.snackbar!!.dismiss()
    }

    /**
     * Expects operations ordered newest first, because a header is added only when an operation's
     * day starts earlier than the current group's day. For operations A and B on one day followed
     * by C on the previous day, the result is HEADER A, CONTENT A, CONTENT B, DIVIDER B, HEADER C,
     * CONTENT C.
     */
    private fun buildListItems(operations: List<AccountHistoryItem>?): MutableList<UiAccountHistoryItem> {
        val items = mutableListOf<UiAccountHistoryItem>()
        if (!operations.isNullOrEmpty()) {
            var previousDate: Calendar? = null
            operations.forEachIndexed { index, operation ->
                val operationDate =
                    UiAccountHistoryItem.dateParser.parseDate("yyyyMMddHHmmss", operation.createTime)
                if (previousDate == null) {
                    items.add(
                        UiAccountHistoryItem(
                            operation,
                            ViewType.HEADER,
                            UiAccountHistoryItem.dateParser.parseDate("yyyyMMddHHmmss", operation.createTime)
                        )
                    )
                    // If the first date parses to null, previousDate stays null, so the next
                    // operation also takes this branch and gets its own header.
                    previousDate = operationDate
                } else {
                    // An operation whose date fails to parse gets no header and does not change
                    // previousDate.
                    if (operationDate != null) {
                        // A header starts a new group only when the day start is strictly earlier;
                        // an operation on the same day or on a later day joins the current group.
                        if (DateUtils2.dayStart(operationDate.time) < DateUtils2.dayStart(previousDate!!.time)) {
                            items.add(
                                UiAccountHistoryItem(
                                    operation,
                                    ViewType.HEADER,
                                    UiAccountHistoryItem.dateParser.parseDate(
                                        "yyyyMMddHHmmss",
                                        operation.createTime
                                    )
                                )
                            )
                            previousDate = operationDate
                        }
                    }
                }
                items.add(
                    UiAccountHistoryItem(
                        operation,
                        ViewType.CONTENT,
                        UiAccountHistoryItem.dateParser.parseDate("yyyyMMddHHmmss", operation.createTime)
                    )
                )

                try {
                    // The next operation is compared against the current group's date, not against
                    // this operation's own date, to decide whether a divider closes the group.
                    if (!DateUtils2.isSameDay(
                            previousDate?.time,
                            UiAccountHistoryItem.dateParser.parseDate(
                                "yyyyMMddHHmmss",
                                operations[index + 1].createTime
                            )?.time
                        )
                    ) {
                        // The divider row carries the current operation and date, so it closes the
                        // group under that operation's content row.
                        items.add(
                            UiAccountHistoryItem(
                                operation,
                                ViewType.DIVIDER,
                                UiAccountHistoryItem.dateParser.parseDate(
                                    "yyyyMMddHHmmss",
                                    operation.createTime
                                )
                            )
                        )
                    }
                } catch (e: IndexOutOfBoundsException) {
                    // the last operation has no following one to compare with
                }
            }
        }
        // Null or empty operations give an empty list, which both the diff and the full-replace
        // paths in showItems accept.
        return items
    }
}
