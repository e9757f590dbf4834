/*
 * Shows the news or discounts list. The intent extras written by NewsNavigator.start pick the tab,
 * the selected item, whether to refresh and the empty state. The injected presenter fills the
 * injected view placed in the content container. The top bar takes its title from the presenter
 * and is rebuilt whenever the presenter reports updated content. On back the activity opens a
 * follow-up screen chosen from flags that the navigator derives from the caller's class name, and
 * on dismiss it opens the main screen.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.base.Action
import app.base.BaseScreenActivity
import com.bumptech.glide.Glide
import app.di.CarModule
import app.ui.injection.NewsComponent
import javax.inject.Inject
import app.news.NewsPresenter
import app.news.NewsPresenter2
import app.news.NewsTab
import app.news.NewsView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.transport.special.JaldaToService

class NewsActivity : BaseScreenActivity(), Action, NewsPresenter2.Listener {

    lateinit var container: ViewGroup
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var view: NewsView

    @Inject
    lateinit var presenter: NewsPresenter

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_actions_news)

        bindViews()

        injectDependencies()

        val mode = readNewsMode()
        presenter.selectTab(mode)
        // The last argument is false only for the discounts tab.
        view.setupTopBar(
            topBarView,
            this,
            presenter.getTitle(),
            mode != NewsTab.DISCOUNTS
        )

        attachView(container.id, view as View)

        presenter.showData(view)

        presenter.setSelectedTab(readSelectedTab())
        presenter.setRefreshing(readNeedToLoadNews())

        presenter.setFilterListener(this)
        presenter.setEmptyState(readAutoRun())
    }

    override fun onResume() {
        super.onResume()
        // All of these run on every resume, in this order: refresh, start, load, stop.
        presenter.onRefresh()
        presenter.onStart()
        presenter.showLoading()
        presenter.onStop()
    }

    override fun onContentUpdated() {
        view.setupTopBar(
            topBarView,
            this,
            presenter.getTitle(),
            readNewsMode() != NewsTab.DISCOUNTS
        )
    }

    override fun onDestroy() {
        presenter.hideLoading()
        Glide.get(this).clearMemory()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Loading is hidden and the next screen is started before the base back handling finishes
        // this activity.
        presenter.hideLoading()
        openNextScreen()
        super.onBackPressed()
    }

    fun injectDependencies() {
        NewsComponent.builder()
            .carModule(CarModule(this))
            .build()
            .inject(this)
    }

    /**
     * Dismissal always goes to the main screen and ignores the flags used on back.
     */
    override fun onDismiss() {
        MainActivity.startMainActivity(this)
        finish()
    }

    /**
     * The -1 default applies only when the intent or its extras are null. When extras are present
     * but have no "selected" key, getInt gives 0.
     */
    private fun readSelectedTab(): Int = intent?.extras?.getInt("selected") ?: -1

    /**
     * Only the value 1 means discounts. Any other value, including a missing key read as 0, gives
     * the default tab.
     */
    private fun readNewsMode(): NewsTab = if (intent?.extras?.getInt("mode") == 1) {
        NewsTab.DISCOUNTS
    } else {
        NewsTab.DEFAULT
    }

    override fun call() {
        onBackPressed()
    }

    private fun readNeedToLoadNews(): Boolean {
        return intent?.extras?.getBoolean("need_to_load_news") == true
    }

    private fun readAutoRun(): Boolean {
        return intent?.extras?.getBoolean("auto_run") == true
    }

    // Returns to the screen the news were opened from, falling back to the main screen
    private fun openNextScreen() {
        // For example, when the screen was started from SelectCrewActivity while an order is
        // active, an ended order leads to the finish screen and otherwise back to crew selection.
        // The bundles branch needs at least one bundle in the service.
        if (NewsActivity.selectCrewPending && presenter.getOrders().hasActiveOrder()) {
            if (presenter.getOrders().isActiveOrderEnded()) {
                FinishOrderActivity.start(this)
            } else {
                SelectCrewActivity.start(this, null)
            }
        } else if (NewsActivity.bundlesStatusPending && JaldaToService.getInstance().getBundlesCount() > 0) {
            BundlesStatusActivity.launch(this)
        } else {
            MainActivity.startMainActivity(this)
        }
    }

    companion object NewsNavigator {
        @JvmStatic
        fun start(
            context: Context?,
            needToLoadNews: Boolean,
            mode: Int,
            selected: Int,
            autoRun: Boolean,
        ) {
            // With a null context nothing is started, and both flags keep their previous values.
            val intent = Intent(context ?: return, NewsActivity::class.java).apply {
                putExtra("need_to_load_news", needToLoadNews)
                putExtra("mode", mode)
                putExtra("selected", selected)
                putExtra("auto_run", autoRun)
            }
            context?.startActivity(intent)

            // The caller is matched by its simple class name, so renaming those activities breaks
            // this routing.
            NewsActivity.selectCrewPending = context?.javaClass?.simpleName == "SelectCrewActivity"
            NewsActivity.bundlesStatusPending = context?.javaClass?.simpleName == "BundlesStatusActivity"
        }

        /**
         * Both flags are static and stay set until the next start call overwrites both of them.
         */
        private var selectCrewPending: Boolean = false

        private var bundlesStatusPending: Boolean = false
    }
}
