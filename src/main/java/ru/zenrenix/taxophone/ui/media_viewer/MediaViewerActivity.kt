/*
 * Shows an image viewer screen whose presenter and view come from an injected component. onCreate
 * binds the top bar, container, listener and the "mode" extra before it attaches the view and
 * calls onResume and onAttach on the presenter. The system back button goes through onBackPressed,
 * while the top bar action goes through call and handleBack. The callback passed to
 * MediaViewerNavigator.start is held in the companion and is run when the screen is left, then
 * cleared.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.base.Action
import app.base.BaseScreenActivity
import app.di.ReceiptModule
import imageviewer.ImageViewerContract
import imageviewer.ImageViewerView
import app.ui.injection.MediaViewerComponent
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenIds
import app.map.model.ThemeColor

class MediaViewerActivity : BaseScreenActivity(), Action, ImageViewerContract.Listener {

    @Inject
    lateinit var presenter: ImageViewerContract

    @Inject
    lateinit var view: ImageViewerView

    lateinit var container: ViewGroup
    lateinit var topBarView: TopBarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        bindViews()

        injectDependencies()

        // The top bar is bound before the view is attached, and it uses the presenter's selection
        // action.
        view.bindTopBar(
            topBarView,
            this,
            presenter.getSelectionAction()
        )

        attachView(container.id, view as View)

        presenter.setListener(this)

        // The "mode" extra is passed as the search query. It is null when the extra is missing.
        presenter.setSearchQuery(readMode())

        presenter.attachView(view)

        presenter.onResume()

        presenter.onAttach()
    }

    private fun readMode(): String? = intent?.extras?.getString("mode")

    override fun call() {
        handleBack()
    }

    override fun onBackPressed() {
        // When an image is open and there is no search query, back only detaches the presenter and
        // the activity stays. In every other case back runs the pending callback and leaves.
        if (view.isImageShown() && presenter.hasSearchQuery().not()) {
            presenter.onDetach()
        } else {
            pendingCallback?.run()
            pendingCallback = null
            super.onBackPressed()
        }
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        MediaViewerComponent.builder()
            .setAppComponent(ReceiptModule(this))
            .build()
            .injectMembers(this)
    }

    override fun onActivityRequested() {
        presenter.requestPermissions(this)
    }

    override fun onTitleChanged(title: String) {
        topBarView.setTitle(title)
        topBarView.updateViews()
    }

    override fun onBackButtonTypeChanged(buttonType: ThemeColor) {
        topBarView.setBackBackgroundType(buttonType)
        topBarView.updateViews()
    }

    private fun openScreen() {
        presenter.getAnalytics().trackScreen(
            this,
            ScreenIds.MEDIA_VIEWER,
            this::class.java,
            Bundle()
        )
    }

    override fun onResume() {
        super.onResume()
        openScreen()
    }

    override fun onDestroy() {
        presenter.onDestroyView()
        super.onDestroy()
    }

    /**
     * The checks run in this order: a search query leaves at once, an open image is closed, a
     * selection is cleared, and otherwise the screen leaves. Only the two leaving branches run and
     * clear the callback. This calls the base onBackPressed directly, so the override above is
     * skipped.
     */
    private fun handleBack() {
        if (presenter.hasSearchQuery()) {
            pendingCallback?.run()
        } else if (view.isImageShown()) {
            presenter.onDetach()
            return
        } else if (presenter.hasSelectedImages()) {
            presenter.clearSelection()
            return
        } else {
            pendingCallback?.run()
        }
        pendingCallback = null

        super.onBackPressed()
    }

    /**
     * The presenter asks to close the screen; the callback runs once before the activity finishes.
     */
    override fun onClose() {
        pendingCallback?.run()
        pendingCallback = null

        finish()
    }

    companion object MediaViewerNavigator {
        @JvmStatic
        fun start(
            context: Context?,
            callback: ActionCallback?,
            mode: String?,
        ) {
            // The callback lives in the companion, so a later start replaces a callback that has
            // not run yet.
            pendingCallback = callback
            val intent = Intent(context ?: return, MediaViewerActivity::class.java).apply {
                putExtra("mode", mode)
            }
            context?.startActivity(intent)
        }

        // Run once when the viewer is left, then cleared
        private var pendingCallback: ActionCallback? = null
    }
}
