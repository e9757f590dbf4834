/*
 * Custom view that shows news items in a RecyclerView. setNewsList only stores the list, and
 * updateViews rebuilds the adapter from it through buildItems. When an item is acted on, or
 * buildItems finds the item matching the stored user id and name, handling is delayed by 250 ms.
 * The item is then marked read, the Listener is told, and the list scrolls to that item. A scroll
 * listener asks the Listener for more when the list reaches its bottom.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import news.NewsManager
import app.news.FlaggedNewsItem
import app.news.NewsActionsAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager2
import base.BaseView

class NewsListWrapperView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs),
    NewsActionsAdapter.OnNewsActionListener {

    /**
     * Null means no list has been set yet. Null entries inside the list are skipped when items are
     * built.
     */
    private var newsList: List<NewsItem?>? = null

    lateinit var recyclerView: RecyclerView

    var listener: Listener? = null

    init {
        // The layout is inflated and the recycler bound during construction, so recyclerView is
        // ready before any other method runs.
        init()
    }

    public override fun updateViews() {
        showNews()
    }

    private fun init() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_news_list_wrapper, this, false)
            .let {
                addView(it)
            }

        bindRecyclerView()

        attachScrollListener()

        registerScrollableView(recyclerView)
    }

    private fun attachScrollListener() {
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    val data = newsList

                    // Loading more is considered only after scrolling has stopped, the list cannot
                    // move further down, and a list has been set.
                    if (recyclerView.canScrollVertically(1) ||
                        newState != RecyclerView.SCROLL_STATE_IDLE ||
                        data == null
                    ) {
                        return
                    }

                    if (data.isEmpty()) return

                    // The item at index 0 of the stored list decides. More is requested only when
                    // that item is an action; a null entry requests nothing.
                    val lastItem = data[0]

                    if (lastItem?.isAction == true) {
                        listener?.onLoadMore()
                    }
                }
            }
        )
    }

    private fun bindRecyclerView() {
        recyclerView = findViewById(R.id.news_item_recycler)
    }

    private fun showNews() {
        val newsList = newsList

        // A null list keeps the recycler visible and builds an empty adapter. Only a list that is
        // set but empty hides the recycler.
        if (newsList != null && newsList.isEmpty()) {
            recyclerView.visibility = GONE
            return
        } else {
            recyclerView.visibility = VISIBLE
        }

        // A new adapter and a new layout manager replace the old ones on every call.
        NewsActionsAdapter(context).apply {
            newsItems = buildItems(newsList).toMutableList()
            notifyDataSetChanged()
            listener = this@NewsListWrapperView
        }.let {
            recyclerView.itemAnimator.let { animator -> animator as SimpleItemAnimator }.setSupportsChangeAnimations(false)
            recyclerView.itemAnimator.let { animator -> animator as SimpleItemAnimator }.setChangeDuration(250L)
            recyclerView.layoutManager = CustomLayoutManager2(recyclerView.context)
            recyclerView.adapter = it
        }
    }

    override fun onNewsItemAction(
        position: Int,
        newsItem: NewsItem,
    ) {
        // The delay runs on the recycler's handler. Position is the index in the built item list.
        recyclerView.handler.postDelayed(
            {
                markItemRead(
                    newsItem = newsItem,
                    pos = position
                )
            },
            250L
        )
    }

    private fun markItemRead(
        pos: Int,
        newsItem: NewsItem,
    ) {
        newsItem.setWasRead(true)

        listener?.onItemRead(newsItem)

        recyclerView.layoutManager?.smoothScrollToPosition(
            /* recyclerView = */ recyclerView,
            /* state = */ RecyclerView.State(),
            /* position = */ pos
        )
    }

    // The item matching the stored id and key is flagged and marked as read right away
    private fun buildItems(list: List<NewsItem?>?): List<FlaggedNewsItem> {
        val user = NewsManager.getInstance().userId
        val username = NewsManager.getInstance().userName
        return if (list == null || list.isEmpty()) {
            emptyList<FlaggedNewsItem>()
        } else {
            buildList(list.size) {
                // The counter only advances for non-null items, so it matches the index in the
                // built list. For [a, null, b], b gets position 1.
                var counter = -1
                list.forEach { item ->
                    item?.let {
                        it to FlaggedNewsItem(
                            it.itemId,
                            it.header,
                            it.body,
                            it.createTime,
                            it.vtmKey,
                            it.isAction,
                            it.pictureUrl.orEmpty(),
                            false,
                            it.validDate,
                            it.version
                        ).apply {
                            isWasRead = it.isWasRead
                        }
                    }?.let {
                        val (newsItemSrc, newsItemMapped) = it
                        // Both checks must hold: itemId must equal the manager's userId and vtmKey
                        // must equal its userName.
                        val match =
                            newsItemMapped.itemId == user && newsItemMapped.vtmKey == username
                        add(
                            ++counter,
                            newsItemMapped.apply {
                                isFlagged = match
                            }
                        )
                        if (match) {
                            newsItemMapped.apply {
                                isWasRead = true
                                // A match goes through the same delayed handling as a user action.
                                // The listener hears about it 250 ms later and the list scrolls to
                                // that item.
                                onNewsItemAction(
                                    newsItem = newsItemSrc,
                                    position = counter
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun setNewsList(newsList: List<NewsItem>?) {
        this.newsList = newsList
    }

    companion object

    interface Listener {
        fun onItemRead(newsItem: NewsItem)
        fun onLoadMore()
    }
}
