package app.news

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.Action
import app.map.model.ThemeColor
import base.BaseView
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The news screen's view: a news tab and a discounts tab, each with its count of unread items,
 * over the list of the selected tab; pulling the list down asks for the news again.
 */
class NewsView2(context: Context) : BaseView(context), NewsView {

    private val tabs: TabLayout
    private val refreshLayout: SwipeRefreshLayout
    private val listView: NewsListWrapperView
    private val dismissView: TextView
    private var news: List<NewsItem> = emptyList()
    private var actions: List<NewsItem> = emptyList()
    private var tabSelectedListener: ((Int) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_news_view, this, true)
        tabs = findViewById(R.id.news_tab)
        refreshLayout = findViewById(R.id.news_container)
        listView = findViewById(R.id.news_list_wrapper)
        dismissView = findViewById(R.id.discounts_dismiss)
        addTab(R.string.activity_news_title)
        addTab(R.string.actions_tab_title)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showList()
                tabSelectedListener?.invoke(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
    }

    private fun addTab(titleRes: Int) {
        tabs.addTab(tabs.newTab().setCustomView(R.layout.layout_news_cutsom_tab_with_counter).setText(titleRes))
    }

    override fun isFilterVisible(): Boolean = tabs.visibility == VISIBLE

    override fun isListVisible(): Boolean = listView.visibility == VISIBLE

    override fun setSelectedTab(selectedTabItem: Int) {
        if (selectedTabItem in 0 until tabs.tabCount) {
            tabs.getTabAt(selectedTabItem)?.select()
        }
    }

    override fun setupTopBar(topBarView: TopBarView, backAction: Action?, title: String, newsModel: Boolean) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(newsModel, false)
        topBarView.setTitleSingleLine()
        topBarView.setTitle(title)
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.setClickListener { backAction?.call() }
        topBarView.updateViews()
    }

    /** In discounts mode a close button is shown; it runs onDismiss. */
    override fun setLoading(isUpdating: Boolean, onDismiss: () -> Unit) {
        dismissView.visibility = if (isUpdating) VISIBLE else GONE
        dismissView.setOnClickListener { onDismiss() }
    }

    override fun showEmptyList() {
        listView.setNewsList(emptyList())
        listView.updateViews()
    }

    override fun setButtonsEnabled(enabled: Boolean) {
        dismissView.isEnabled = enabled
    }

    /** Both tabs are offered only when there are news and discounts; the mode's tab is selected. */
    override fun showNews(
        oldNewsItems: List<NewsItem?>?,
        newNewsItems: List<NewsItem?>?,
        onLoadMore: NewsListWrapperView.Listener,
        onRefresh: (Int) -> Unit,
        selectedTab: NewsTab
    ) {
        news = oldNewsItems?.filterNotNull() ?: emptyList()
        actions = newNewsItems?.filterNotNull() ?: emptyList()
        listView.listener = onLoadMore
        tabSelectedListener = onRefresh
        tabs.visibility = if (news.isNotEmpty() && actions.isNotEmpty()) VISIBLE else GONE
        val tab = if (selectedTab == NewsTab.DISCOUNTS || news.isEmpty()) 1 else 0
        if (tabs.selectedTabPosition != tab) {
            tabs.getTabAt(tab)?.select()
        } else {
            showList()
        }
        updateCounters()
    }

    /** An item was read (its kind and id; the list marked its copy): the unread counts are drawn again. */
    override fun showUpdateTime(show: Boolean, elapsedMs: Long) {
        (if (show) actions else news).filter { it.itemId == elapsedMs }.forEach { it.setWasRead(true) }
        updateCounters()
    }

    override fun showFilter(onChange: () -> Unit) {
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = false
            onChange()
        }
    }

    private fun showList() {
        listView.setNewsList(if (tabs.selectedTabPosition == 1) actions else news)
        listView.updateViews()
    }

    private fun updateCounters() {
        listOf(news, actions).forEachIndexed { index, items ->
            val unread = items.count { !it.isWasRead }
            tabs.getTabAt(index)?.customView?.findViewById<TextView>(R.id.news_counter)?.apply {
                text = unread.toString()
                visibility = if (unread > 0) VISIBLE else GONE
            }
        }
    }
}
