/*
 * Hosts the screen that lists chat links. onCreate inflates the layout, finds the top bar and
 * content container, and builds a FeedbacksComponent that injects the presenter and view. It then
 * gives the top bar to the view, attaches the view to the container, binds it to the presenter and
 * asks the presenter to load links. Each onResume reports the screen to the presenter's analytics,
 * and the top bar's back action reaches call and acts as a back press.
 */
package ru.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.base.Action
import app.base.BaseScreenActivity
import feedback.ChatLinksContract
import feedback.ChatLinksView
import app.ui.injection.FeedbacksComponent
import javax.inject.Inject
import app.di.ReviewModule
import screens.ScreenIds
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class FeedbacksActivity : BaseScreenActivity(),
    Action {

    @Inject
    lateinit var presenter: ChatLinksContract
    @Inject
    lateinit var view: ChatLinksView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun openFeedbacks() {
        presenter.getAnalytics().setCurrentScreen(this, ScreenIds.FEEDBACKS, FeedbacksActivity::class.java, Bundle())
    }

    fun initDependencies() {
        val feedbacksComponent = FeedbacksComponent.builder()
            .reviewModule(ReviewModule(this))
            .build()
        feedbacksComponent.inject(this)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        initViews()
        // initViews runs first so that container and topBarView exist before the injected view
        // uses them.
        initDependencies()

        view.setupTopBar(topBarView, this)

        attachView(container.id, view as View)

        presenter.attachView(view)
        presenter.loadLinks()
    }

    override fun onResume() {
        super.onResume()
        openFeedbacks()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context makes launch return without starting anything.
            val intent = Intent(context ?: return, FeedbacksActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
