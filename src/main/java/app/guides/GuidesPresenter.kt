/*
 * Runs the onboarding guide pager: it hands a page loader backed by the guides provider to the
 * attached view, and reports open, close and reached-the-end events to analytics. Dependencies are
 * injected in the constructor, and the loader is built right after them. `attachView` must come
 * before `showGuides`, because `view` is lateinit. The view and Glide call back into the loader
 * for each page. The loader picks a bundled asset or a remote URL per image, and hides the page's
 * progress bar when loading ends.
 */
package app.guides

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import analytics.AnalyticsManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import app.format.ScreenUtils
import javax.inject.Inject
import app.logging.Logger2
import guides.GuidesProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import screens.ScreenIds

class GuidesPresenter(
    private val context: Context
): GuidesContract {

    /**
     * Filled by `injectDependencies` during construction; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var guidesProvider: GuidesProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: Logger2

    /**
     * Set only by `attachView`; `showGuides` throws if called before it.
     */
    private lateinit var view: GuidesViewContract
    private var listener: GuidesContract.GuidesListener? = null
    /**
     * Whole-screen visibility from `setVisible`; `loadImage` needs it true before it tries the
     * bundled asset path.
     */
    private var visible: Boolean = false
    /**
     * Anything other than AUTO, including the UNKNOWN default, is counted as a manual open in
     * `openGuides`.
     */
    override var mode: GuidesContract.GuidesMode = GuidesContract.GuidesMode.UNKNOWN

    /**
     * Both bounds come from the same call, so every image is resized into a square of that size.
     */
    private val imageWidth: Int = ScreenUtils.getDisplayDimension()
    private val imageHeight: Int = ScreenUtils.getDisplayDimension()

    private val pageLoader: GuidesViewContract.GuidesPageLoader

    /**
     * Injection runs first so every lateinit provider is set before the loader object can be
     * handed out and used.
     */
    init {
        injectDependencies()
        pageLoader = createImageLoader()
    }

    override fun attachView(view: GuidesViewContract) {
        this.view = view
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectGuidesPresenter(this)
    }

    override fun onPause() {
    }

    /**
     * Releases what the provider holds; the presenter does not reset its own fields here.
     */
    override fun onDestroy() {
        guidesProvider.clear()
    }

    override fun setListener(listener: GuidesContract.GuidesListener) {
        this.listener = listener
    }

    override fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /**
     * Only records the guides screen for analytics with an empty bundle; no activity is started
     * here.
     */
    override fun launchActivity(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.setCurrentScreen(activity, ScreenIds.GUIDES, clazz, Bundle())
    }

    /**
     * With no listener there is no fragment manager, so the pager and dismiss button stay unset,
     * but the scroll-end listener is still attached.
     */
    override fun showGuides() {
        listener?.let { listener ->
            view.setupPager(pageLoader, listener.provideFragmentManager(), guidesProvider.pages.size)
            view.setDismissButton(createDismissAction())
        }
        view.setScrollEndListener(createScrollEndAction())
    }

    override fun openGuides() {
        if (mode == GuidesContract.GuidesMode.AUTO) {
            analyticsProvider.trackCustomEvent("on_guides_auto_open", Bundle())
        }
        else {
            analyticsProvider.trackCustomEvent("on_guides_manually_open", Bundle())
        }
    }

    /**
     * The returned lambda reads `listener` when it is clicked, not when it is created, so a
     * listener set later is still notified.
     */
    private fun createDismissAction(): () -> Unit = {
        listener?.onGuidesClosed()
        analyticsProvider.trackCustomEvent("on_guides_closed", Bundle())
    }

    private fun createScrollEndAction(): () -> Unit = {
        analyticsProvider.trackCustomEvent("on_guides_scroll_to_end", Bundle())
    }

    private fun createImageLoader(): GuidesViewContract.GuidesPageLoader = object :
        GuidesViewContract.GuidesPageLoader {
        override fun getPageUrl(page: Int): String = guidesProvider.getPageUrl(page)

        override fun getTitle(): String = guidesProvider.getTitle()

        // Two visibility flags are used: the presenter's own flag chooses the asset branch, and
        // the `visible` parameter only decides whether that branch hides the progress bar.
        override fun loadImage(url: String, imageView: ImageView, progress: ProgressBar, visible: Boolean) {
            try {
                // The asset branch needs both the presenter visible and the file found in assets;
                // otherwise the remote request runs, with the bundled copy as its thumbnail.
                val requestBuilder: RequestBuilder<Drawable> =
                    if (this@GuidesPresenter.visible && guidesProvider.existsInAssets(
                            guidesProvider.getFileName(url),
                            context.assets
                        )
                    ) {
                        // The image is bundled in the assets
                        Glide.with(context)
                            .load(Uri.parse(guidesProvider.getAssetPath(guidesProvider.getFileName(url))))
                            .listener(createVisibilityListener(visible, progress))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                            .skipMemoryCache(true)
                            .override(imageWidth, imageHeight)
                    }
                    else {
                        // Load by URL, paired with a request for the bundled copy
                        Glide.with(context)
                            .load(url)
                            .thumbnail(Glide.with(context)
                                .load(resolveGuideUri(url))
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .listener(createHideListener(progress)))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(createHideListener(progress))
                            .placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                            .skipMemoryCache(true)
                            .override(imageWidth, imageHeight)
                    }

                // Hands the request to Glide for this view; an IllegalArgumentException while
                // building or starting it is logged, and the image is left with no load.
                requestBuilder.into(imageView)
            } catch (ex: IllegalArgumentException) {
                loggingProvider.logException(ex)
            }
        }
    }

    /**
     * Hides the progress bar on success or failure, but only when `visible` is true, so a hidden
     * page keeps its spinner.
     */
    private fun createVisibilityListener(
        visible: Boolean,
        progress: ProgressBar
    ): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: com.bumptech.glide.request.target.Target<Drawable?>,
                isFirstResource: Boolean
            ): Boolean {
                if (visible) {
                    progress.visibility = View.GONE
                }
                // Returning false lets Glide go on with its default target handling, such as
                // setting the error drawable.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any,
                target: com.bumptech.glide.request.target.Target<Drawable?>,
                dataSource: com.bumptech.glide.load.DataSource,
                isFirstResource: Boolean
            ): Boolean {
                if (visible) {
                    progress.visibility = View.GONE
                }
                return false
            }
        }
    }

    /**
     * Used for both the remote request and its thumbnail, so whichever finishes first hides the
     * progress bar.
     */
    private fun createHideListener(
        progress: ProgressBar
    ): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: com.bumptech.glide.request.target.Target<Drawable?>,
                isFirstResource: Boolean
            ): Boolean {
                progress.visibility = View.GONE
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progress.visibility = View.GONE
                return false
            }
        }
    }

    /**
     * Maps the remote URL to its thumbnail URL, then to a file name, then to an asset path, and
     * parses that into a Uri for Glide.
     */
    private fun resolveGuideUri(url: String): Uri {
        val content = GuidesProvider.getInstance().getThumbnailUrl(url)
        val repository = GuidesProvider.getInstance()
        return Uri.parse(repository.getAssetPath(repository.getFileName(content)))
    }
}
