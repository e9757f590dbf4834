/*
 * Hosts the agreement screen and offers static helpers that fetch and preview the agreement
 * document. onCreate inflates the layout, finds the top bar and container, injects the presenter
 * and view, mounts the view, hands it to the presenter and asks the presenter to load the
 * agreement image, in that order. The companion's saveAgreement yields the File that loadPreview
 * takes, so a caller can chain the two. Both helpers do their blocking work only when subscribed,
 * on the subscriber's scheduler, and report any thrown exception as an error.
 */
package ru.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import agreement.AgreementPresenter
import agreement.AgreementScreen
import app.base.Action
import app.base.BaseScreenActivity
import app.di.AddressModule
import app.ui.injection.AgreementActivityFactory
import screens.ScreenIds
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AgreementActivity : BaseScreenActivity(), Action {

    /**
     * Set only by injectDependencies; reading either field before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: AgreementPresenter
    lateinit var view: AgreementScreen

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var screenRoot: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews expects this layout to contain standard_top_bar, content_container and
        // screen_root.
        setContentView(R.layout.activity_tariffs)
        initViews()
        // Must come before configureTopBar and attachView, which read the injected view and
        // presenter.
        injectDependencies()
        view.configureTopBar(topBarView, this)
        // The injected AgreementScreen must be an Android View, or this cast throws.
        attachView(container.id, view as View)
        presenter.attachView(view)
        presenter.loadAgreementImage()
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Tracking runs on every resume, so coming back from another activity logs the screen
        // again.
        openAgreementScreen()
    }

    /**
     * The top bar's action behaves exactly like the system back button.
     */
    override fun call() {
        onBackPressed()
    }

    private fun openAgreementScreen() {
        presenter.getAnalytics().trackScreen(
            this,
            ScreenIds.AGREEMENT,
            AgreementActivity::class.java,
            Bundle()
        )
    }

    fun injectDependencies() {
        AgreementActivityFactory.builder()
            .addressModule(AddressModule(this))
            .build()
            .inject(this)
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // With a null context no intent is built and nothing is started.
            val intent = Intent(context ?: return, AgreementActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Downloads the agreement document at the url into the app's cache, over any earlier one.
         */
        @JvmStatic
        fun saveAgreement(url: String): Single<File> = Single.fromCallable {
            // A fixed name in cacheDir means each download replaces the previous file.
            val file = File(TaxophoneApplication.getContext().cacheDir, "agreement.pdf")
            URL(url).openStream().use { input ->
                FileOutputStream(file).use { input.copyTo(it) }
            }
            file
        }

        /**
         * Draws the first page of the saved agreement on white, at twice its size in points.
         */
        @JvmStatic
        fun loadPreview(file: File): Single<Bitmap> = Single.fromCallable {
            // The use blocks close page, renderer and descriptor in that order; the bitmap stays
            // valid afterwards. openPage(0) fails on a document with no pages, and the Single then
            // emits that error.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(0).use { page ->
                        val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        // The renderer paints only page content, so pre-filling keeps unpainted
                        // areas white instead of transparent.
                        bitmap.eraseColor(Color.WHITE)
                        // With no clip and no transform the page is scaled to fill the whole
                        // bitmap, giving the doubled resolution.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap
                    }
                }
            }
        }
    }
}
