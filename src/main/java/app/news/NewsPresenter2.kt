/*
 * Loads news items, sorts them, splits them into regular news and actions according to the
 * selected tab, and passes both lists to an attached NewsView while tracking analytics and guide
 * display. Injection runs in init through the application component. The active flag decides the
 * load path in updateScreen: the retry callback sets it, and subscribeToNewsChanges clears it. A
 * view has to be attached through attachView or showData before onStart, showLoading or any load
 * result, because view is lateinit. Each subscription goes into one CompositeDisposable, which
 * hideLoading disposes.
 */
package app.news

import android.app.Activity
import android.content.Context
import android.os.Bundle
import analytics.AnalyticsManager
import app.order.OrderProvider
import guides.GuidesProvider
import city.CityResolver
import app.logging.Logger2
import news.NewsManager
import push.PushProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView
import screens.ScreenIds
import tellato.VtmSelector
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers

class NewsPresenter2(
    private val context: Context,
) : NewsPresenter {
    /**
     * Outside callbacks: onContentUpdated fires at the end of every updateContent, and onDismiss
     * fires from the dismiss callback given to the view.
     */
    interface Listener {
        fun onContentUpdated()

        fun onDismiss()
    }

    /**
     * Selected tab; it controls what filterNews and filterActions return, which screen id onStop
     * reports, and whether showLoading re-shows the discounts guide.
     */
    private var mode = NewsTab.DEFAULT
    private val disposables = CompositeDisposable()
    private var listener: Listener? = null
    /**
     * Running unread total; only updateScreen resets it, so two load results with no updateScreen
     * between them add together.
     */
    private var unreadCount = 0
    private lateinit var view: NewsView
    private var active = false

    init {
        injectDependencies()
    }

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var newsProvider: NewsManager

    @Inject
    lateinit var garlaVexProvider: VtmSelector

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var guidesProvider: GuidesProvider

    @Inject
    lateinit var pushProvider: PushProvider

    @Inject
    lateinit var locationProvider: CityResolver

    @Inject
    lateinit var orderProvider: OrderProvider

    /**
     * Elvis binds tighter than &&, so an item passes when it is a non-null action whose validDate
     * is after now or missing; tabs other than DEFAULT and DISCOUNTS give null, so no actions are
     * shown.
     */
    private fun filterActions(list: List<NewsItem?>?): List<NewsItem?>? =
        when (mode) {
            NewsTab.DEFAULT, NewsTab.DISCOUNTS ->
                list?.filter {
                    it != null &&
                        it.isAction &&
                        it.validDate?.after(Date()) ?: true
                }

            else -> null
        }

    /**
     * DEFAULT keeps valid non-action items, just like filterActions; DISCOUNTS ignores dates and
     * keeps actions when newsProvider.isVisible, otherwise non-actions; any other tab gives null.
     */
    private fun filterNews(list: List<NewsItem?>?) =
        if (mode == NewsTab.DEFAULT) {
            list?.filter {
                    it != null &&
                        !it.isAction &&
                        it.validDate?.after(Date()) ?: true
                }
        } else {
            if (mode == NewsTab.DISCOUNTS) {
                list?.filter {
                    if (newsProvider.isVisible) {
                        it != null && it.isAction
                    } else {
                        it != null && !it.isAction
                    }
                }
            } else {
                null
            }
        }

    /**
     * When active, buttons are enabled only if the filter is hidden, then the delayed general load
     * starts; otherwise the load is for the selected key.
     */
    private fun updateScreen() {
        unreadCount = 0
        if (active) {
            if (!view.isFilterVisible) {
                view.setButtonsEnabled(true)
            }
            subscribeToNewsChanges()
        } else {
            loadNews()
        }
    }

    fun attachView(view: NewsView) {
        this.view = view
    }

    private fun createDismissCallback(): () -> Unit =
        {
            notifyGuidesClosed()
            listener?.onDismiss()
            analyticsProvider.trackCustomEvent(
                "on_discounts_closed",
                Bundle(),
            )
        }

    /**
     * Reading an item saves it, removes stored items for its vtmKey, and asks the view to show the
     * update time by action flag and id; onLoadMore does nothing.
     */
    private fun createItemClickListener() =
        object : NewsListWrapperView.Listener {
            override fun onLoadMore() = Unit

            override fun onItemRead(newsItem: NewsItem) {
                newsProvider.saveItem(newsItem)
                newsProvider.removeItemsFor(newsItem.vtmKey)
                view.showUpdateTime(
                    newsItem.isAction,
                    newsItem.itemId.toLong(),
                )
                analyticsProvider.trackCustomEvent("on_news_detail_open", Bundle())
            }
        }

    /**
     * Runs on the io scheduler and delivers to updateContent on the main thread; errors are only
     * logged.
     */
    private fun loadNews() {
        val key = garlaVexProvider.getSelectedVtmKey()
        newsProvider
            .loadNewsFor(key)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateContent(it) }, { loggingProvider.logException(it) })
            .let { disposables.add(it) }
    }

    private fun createNewsComparator(): Comparator<NewsItem?> = Comparator { o1, o2 -> compareNews(o1, o2) }

    override fun setRefreshing(refreshing: Boolean) {
        active = refreshing
    }

    override fun onRefresh() {
        // Clears the provider user; only the DEFAULT tab also drops the pending push and flags the
        // location for update.
        newsProvider.setUser(-1L, null)
        if (mode == NewsTab.DEFAULT) {
            pushProvider.setPendingPush(null)
            locationProvider.setUpdateRequired(true)
        }
    }

    override fun onLoadMore() {
        analyticsProvider.setCurrentScreen(
            context as? Activity,
            ScreenIds.NEWS_LIST,
            NewsPresenter2::class.java,
            Bundle(),
        )
    }

    override fun getOrders(): OrderProvider = orderProvider

    private fun subscribeToNewsChanges() {
        // Clearing active first means the next updateScreen without a new retry goes back to
        // loadNews.
        active = false
        newsProvider
            .loadNews()
            .delay(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateContent(it) }, { loggingProvider.logException(it) })
            .let { disposables.add(it) }
    }

    // Analytics Events
    private fun notifyGuidesClosed() {
        analyticsProvider.trackCustomEvent("on_guides_closed", Bundle())
    }

    override fun onStart() {
        view.showFilter(createRetryCallback())
        view.setLoading(mode == NewsTab.DISCOUNTS, createDismissCallback())
    }

    override fun onStop() {
        if (mode != NewsTab.DISCOUNTS) {
            analyticsProvider.setCurrentScreen(
                context as? Activity,
                ScreenIds.NEWS,
                NewsPresenter2::class.java,
                Bundle(),
            )
        } else {
            analyticsProvider.setCurrentScreen(
                context as? Activity,
                ScreenIds.DISCOUNTS,
                NewsPresenter2::class.java,
                Bundle(),
            )
        }
    }

    override fun hideLoading() {
        // A disposed CompositeDisposable disposes anything added later at once, so loads started
        // after this never deliver results.
        disposables.dispose()
    }

    override fun showData(data: Any?) {
        // The argument must be a NewsView, or the cast throws.
        attachView(data as NewsView)
    }

    override fun setFilterListener(listener: Listener) {
        this.listener = listener
    }

    private fun updateContent(newsList: List<NewsItem?>?) {
        // Sorting a copy leaves the caller's list in its original order.
        val items = newsList?.let { ArrayList(it) }
        Collections.sort(items, createNewsComparator())
        if (view.isFilterVisible) {
            view.showEmptyList()
        }
        if (view.isListVisible) {
            view.setButtonsEnabled(false)
        }
        // Both filters read the same sorted copy, so each list keeps the comparator order.
        val news = filterNews(items)
        if (!news.isNullOrEmpty()) {
            // For example, 2 unread news and 1 unread action add 3 to unreadCount.
            unreadCount += news.stream().filter { it != null && !it.isWasRead }.count().toInt()
        }
        val actions = filterActions(items)
        if (!actions.isNullOrEmpty()) {
            unreadCount += actions.stream().filter { it != null && !it.isWasRead }.count().toInt()
        }
        view.showNews(
            news,
            actions,
            createItemClickListener(),
            createTabSelectedListener(),
            mode,
        )
        newsProvider.deleteBefore(unreadCount.toLong())
        listener?.onContentUpdated()
        // When no regular news remain but actions do, the guides are closed and the discounts
        // guide is shown.
        if ((news.isNullOrEmpty()) &&
            !actions.isNullOrEmpty()
        ) {
            guidesProvider.closeGuides()
            guidesProvider.showGuide(guidesProvider.getDiscountsGuide())
        }
    }

    /**
     * Order: nulls first, then unread before read, and within each group newer createTime first.
     * For example, with first read and second unread the result is 1, so first sorts later; for
     * two unread items created at 10:00 and 11:00, secondTime.compareTo(firstTime) is 1, so the
     * 11:00 item comes first.
     */
    private fun compareNews(
        first: NewsItem?,
        second: NewsItem?,
    ): Int {
        if ((first == null) && (second == null)) return 0
        if ((first == null) && (second != null)) return -1
        if ((first != null) && (second == null)) return 1
        // Here both are non-null; the !! only narrows the types checked above.
        if (first!!.isWasRead && second!!.isWasRead) {
            val firstTime: Date? = first.createTime
            val secondTime: Date? = second.createTime
            return if (firstTime != null && secondTime != null) secondTime.compareTo(firstTime) else 0
        }
        if (first.isWasRead && !second!!.isWasRead) return 1
        if (second!!.isWasRead && !first.isWasRead) return -1
        val firstTime: Date? = first.createTime
        val secondTime: Date? = second.createTime
        // Newest first; items without a creation time are treated as equal
        return if (firstTime != null && secondTime != null) secondTime.compareTo(firstTime) else 0
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectNewsPresenter(this)
    }

    override fun selectTab(tab: NewsTab) {
        mode = tab
    }

    override fun setSelectedTab(idx: Int) {
        view.setSelectedTab(idx)
    }

    private fun createTabSelectedListener(): (Int) -> Unit =
        { index: Int ->
            if (index == 1) {
                analyticsProvider.trackCustomEvent("on_discounts_tab_selected", Bundle())
                guidesProvider.closeGuides()
                guidesProvider.showGuide(guidesProvider.getDiscountsGuide())
            } else {
                analyticsProvider.trackCustomEvent("on_news_tab_selected", Bundle())
            }
        }

    override fun setEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            analyticsProvider.trackCustomEvent("on_discounts_auto_open", Bundle())
        }
    }

    /**
     * Retry: resets state through onRefresh and sets active, so updateScreen takes the delayed
     * general-load path.
     */
    private fun createRetryCallback() =
        {
            onRefresh()
            active = true
            updateScreen()
        }

    private fun refreshGuidesIfDiscounts() {
        if (mode == NewsTab.DISCOUNTS) {
            guidesProvider.closeGuides()
            guidesProvider.showGuide(guidesProvider.getDiscountsGuide())
        }
    }

    override fun showLoading() {
        updateScreen()
        refreshGuidesIfDiscounts()
    }

    /**
     * Discount tab with actions gives the actions title; otherwise only regular items gives the
     * news title, only actions gives the actions title, and both or neither give nav_item_news.
     */
    override fun getTitle(): String =
        if (mode == NewsTab.DISCOUNTS && newsProvider.isHasActionItems) {
            context.getString(R.string.actions_tab_title)
        } else {
            if (!newsProvider.isHasActionItems && newsProvider.isHasRegularItems) {
                context.getString(((R.string.activity_news_title)))
            } else if (newsProvider.isHasActionItems && !newsProvider.isHasRegularItems) {
                context.getString(R.string.actions_tab_title)
            } else {
                context.getString(R.string.nav_item_news)
            }
        }
}
