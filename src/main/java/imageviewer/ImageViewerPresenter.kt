package imageviewer

import analytics.AnalyticsManager
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import gallery.ImageAdapter
import gallery.ImageAdapter.SelectionListener
import imageviewer.ImageViewerContract.Listener
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import app.logging.Logger2
import photos.PhotoSelector
import recycler.BaseRecyclerAdapter.ItemClickListener
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.map.model.ThemeColor
import app.format.ScreenUtils

/**
 * Presenter for an image picker screen. Once read permission is granted it loads image paths from
 * the injected PhotoSelector and shows them in a grid through ImageAdapter. The user can toggle a
 * multi-selection or open one image full screen, and title and back-button changes go to the
 * Listener. attachView must be called before any method that touches view, since view is lateinit.
 */
class ImageViewerPresenter(private val context: Context) : ImageViewerContract {

    /**
     * Filled by injectDependencies, which runs from init, so these fields are ready as soon as the
     * constructor returns.
     */
    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var loggingProvider: Logger2
    @Inject
    lateinit var contentProvider: PhotoSelector
    private lateinit var view: ImageViewerView
    /**
     * Null until the first successful image load builds one in createAdapter; the null-safe calls
     * below do nothing before that.
     */
    private var adapter: ImageAdapter? = null
    private var listener: Listener? = null
    /**
     * When non-empty, onImagesLoadSuccess treats it as a file path and opens it directly in full
     * view on top of the grid.
     */
    private var searchQuery: String? = null
    /**
     * Holds the permission and image-loading subscriptions so onDestroyView can cancel them
     * together.
     */
    private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    override fun attachView(view: ImageViewerView) {
        this.view = view
    }

    override fun isViewSelectable(): Boolean {
        // The grid accepts selection only while no full-size image is on screen.
        return !view.isImageShown()
    }

    override fun hasSearchQuery(): Boolean {
        return !searchQuery.isNullOrEmpty()
    }

    override fun hasSelectedImages(): Boolean {
        // Elvis binds tighter than the comparison, so this reads as (size ?: 0) > 0; with no
        // adapter yet the answer is false.
        return adapter?.getSelectedImages()?.size ?: 0 > 0
    }

    override fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    override fun getSelectionAction(): TopBarView.ActionListener {
        return TopBarView.ActionListener {
            // Selection is copied to contentProvider before onClose so the receiver can read
            // it.
            contentProvider.setPhotoPaths(adapter?.getSelectedImages())
            listener?.onClose()
        }
    }

    override fun onAttach() {

    }

    override fun onResume() {
        // The helper returns true when the permission is missing, so with permission granted
        // images load at once; otherwise the listener gets onActivityRequested, and
        // requestPermissions is the method that takes an activity to ask for it.
        if (!hasStoragePermission()) {
            requestImages()
        } else {
            listener?.onActivityRequested()
        }
    }

    override fun onDetach() {
        // Leaving the screen clears any full image and puts the action button and default title
        // back to match the current selection.
        view.showImage(null)
        view.setActionButtonVisible(adapter?.getSelectedImages()?.isNotEmpty() ?: false)
        listener?.onTitleChanged(context.getString(R.string.image_viewer_title))
    }

    // Возвращает true, если разрешение на чтение изображений ещё не выдано
    private fun hasStoragePermission(): Boolean {
        // Below TIRAMISU the legacy READ_EXTERNAL_STORAGE covers images; from TIRAMISU on,
        // READ_MEDIA_IMAGES is checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) != PackageManager.PERMISSION_GRANTED
        }
        return false
    }

    override fun requestPermissions(activity: AppCompatActivity) {
        // Runs off the main thread and delivers on it. A denial has already shown its message in
        // doOnNext before the success handler runs, and that handler loads images only for a
        // granted result.
        disposables.add(
            requestPermissionsInternal(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onPermissionProcessSuccess(it) }, { onPermissionProcessFailure(it) })
        )
    }

    override fun onDestroyView() {
        // clear, not dispose, so the composite stays usable for later subscriptions; Glide's
        // memory cache is emptied to free decoded bitmaps.
        disposables.clear()
        Glide.get(context).clearMemory()
    }

    override fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun getAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    override fun clearSelection() {
        // Resets both the adapter's selection and the copy kept in contentProvider, so
        // createAdapter does not restore the old selection on the next load.
        adapter?.apply {
            setSelectionEnabled(true)
            getSelectedImages().clear()
            notifyDataSetChanged()
        }
        view.setActionButtonVisible(false)
        contentProvider.getPhotoPaths().clear()
        showTitle()
        // WHITE is the back-button style used whenever no selection is active; CLEAR is used while
        // images are selected.
        listener?.onBackButtonTypeChanged(ThemeColor.WHITE)
    }

    private fun calculateAvailableWidth(): Int {
        val margin = context.resources.getDimension(R.dimen.octa_1_margin).toInt()
        // Margin is taken off both sides, e.g. a 1080 px screen with a 16 px margin leaves 1048
        // px.
        return ScreenUtils.screenWidth() - margin * 2
    }

    private fun calculateColumnCount(): Int {
        val availableWidth = calculateAvailableWidth()
        return if (availableWidth > 0) {
            val itemWidth =
                context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
            // Integer division drops the remainder: 1048 px over a 300 px start size gives 3
            // columns. The fallback of 2 applies only when the width is zero or negative.
            availableWidth / itemWidth
        } else {
            2
        }
    }

    private fun calculateItemSize(columnCount: Int): Int {
        val availableWidth = calculateAvailableWidth()
        return if (availableWidth > 0) {
            // Cells stretch to fill the row, e.g. 1048 / 3 = 349 px, again truncated; the start
            // size is used when no width is known.
            availableWidth / columnCount
        } else {
            context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        }
    }

    private fun createItemClickListener() = ItemClickListener { position ->
        adapter?.apply {
            // Guards against a stale position and skips null or empty paths, so only a real path
            // opens the full view and replaces the title.
            if (position < getImages().size) {
                getImages()[position]?.also { path ->
                    if (path.isNotEmpty()) {
                        loadImage(path)
                        // The action button stays hidden while a single image is shown full
                        // screen.
                        view.setActionButtonVisible(false)
                        listener?.onTitleChanged(shortenPath(path))
                    }
                }
            }
        }
    }

    private fun loadImage(path: String) {
        val width: Int = ScreenUtils.screenWidth()
        val height: Int = ScreenUtils.screenHeight()
        // The file is decoded as a bitmap sized to the screen, cached on disk in both original and
        // transformed form, with an error drawable if loading fails.
        Glide.with(context)
            .asBitmap()
            .load(Uri.fromFile(File(path)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_photo_load_error)
            .apply(RequestOptions().override(width, height))
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    view.showImage(resource)
                }

                // The bitmap is held only by the view, so the view drops it here.
                override fun onLoadCleared(placeholder: Drawable?) {
                    view.showImage(null)
                }
            })
    }

    private fun createSelectionListener(): SelectionListener {
        return object : SelectionListener {
            override fun onSelectionChanged(position: Int) {
                // Relies on adapter already being non-null; createAdapter assigns it right after
                // attaching this listener.
                adapter!!.apply {
                    toggleSelection(position)
                    // Only the toggled cell is refreshed; the title and action button then follow
                    // the new selection size.
                    notifyItemChanged(position, false)
                    updateSelectionCount()
                    view.setActionButtonVisible(hasSelectedImages())
                }
            }
        }
    }

    private fun onPermissionProcessSuccess(result: Permission) {
        // Acts only on a granted result whose name matches the permission this SDK level requests;
        // denied results do nothing here because onPermissionDenied already reported them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && result.name == Manifest.permission.READ_EXTERNAL_STORAGE && result.granted) {
            requestImages()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && result.name == Manifest.permission.READ_MEDIA_IMAGES && result.granted) {
            requestImages()
        }
    }

    private fun requestImages() {
        // Image paths are fetched on the io scheduler and handled on the main thread; the
        // subscription joins disposables so onDestroyView cancels it.
        val disposable = contentProvider.getImages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onImagesLoadSuccess(it) },
                { onImagesLoadFailure(it) }
            )

        disposables.add(disposable)
    }

    private fun onPermissionProcessFailure(e: Throwable) {
        loggingProvider.logException(e)
        // Errors in the permission stream itself are logged and shown with a message separate from
        // the two denial messages.
        view.showError(context.resources.getString(R.string.image_viewer_permission_error_msg))
    }

    private fun onImagesLoadFailure(e: Throwable) {
        loggingProvider.logException(e)
        view.showError(context.resources.getString(R.string.image_viewer_images_load_error_msg))
    }

    private fun requestPermissionsInternal(activity: AppCompatActivity): Maybe<Permission> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // requestEach emits one Permission per requested name; lastElement turns that into a
            // Maybe of the final result.
            return RxPermissions(activity)
                .requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .doOnNext(Consumer { permission: Permission ->
                    if (permission.name == Manifest.permission.READ_EXTERNAL_STORAGE) {
                        onPermissionDenied(permission)
                    }
                })
                .lastElement()
        } else {
            return RxPermissions(activity)
                .requestEach(Manifest.permission.READ_MEDIA_IMAGES)
                .doOnNext(Consumer { permission: Permission ->
                    if (permission.name == Manifest.permission.READ_MEDIA_IMAGES) {
                        onPermissionDenied(permission)
                    }
                })
                .lastElement()
        }
    }

    private fun onPermissionDenied(permission: Permission) {
        if (!permission.granted) {
            // The forbidden text is used when the system would still show a rationale, the
            // rejected text when it would not.
            val msg = if (permission.shouldShowRequestPermissionRationale) {
                context.getString(R.string.image_viewer_permission_forbidden_msg)
            } else {
                context.getString(R.string.image_viewer_permission_rejected_msg)
            }
            view.showError(msg)
        }
    }

    private fun onImagesLoadSuccess(images: ArrayList<String>) {
        view.onClear()
        // The empty-list placeholder follows the new list, but the grid is still built below even
        // when the list is empty.
        view.setEmptyListVisible(images.isEmpty())

        // Загрузить изображение из заданного пути
        if (!searchQuery.isNullOrEmpty()) {
            val path = searchQuery!!
            // The query is opened full screen on top of the grid, hiding the action button and
            // showing the shortened path as title.
            loadImage(path)
            view.setActionButtonVisible(false)
            listener?.onTitleChanged(shortenPath(path))
        }

        // Отобразить список фотографий
        val count = calculateColumnCount()
        // createAdapter recomputes the same column count for the cell size and also stores the
        // adapter in the field.
        val adapter = createAdapter(images)
        view.showImagesGrid(adapter, count)
    }

    private fun updateSelectionCount() {
        val count = adapter!!.getSelectedImages().size.coerceAtLeast(0)
        val titleFormat = context.getString(R.string.image_viewer_selection_count)
        listener?.onTitleChanged(String.format(titleFormat, count))
        // With zero selected, the formatted count title just set is replaced by the default title
        // and the back button returns to WHITE.
        if (count <= 0) {
            showTitle()
            listener?.onBackButtonTypeChanged(ThemeColor.WHITE)
        } else {
            listener?.onBackButtonTypeChanged(ThemeColor.CLEAR)
        }
    }

    private fun createAdapter(images: ArrayList<String>): ImageAdapter {
        val adapter = ImageAdapter(context).apply {
            // Cell size comes from the same column count the grid uses, so cells fill the
            // available width.
            setItemSize(calculateItemSize(calculateColumnCount()))
            setImages(images)
            setOnItemClickListener(createItemClickListener())
            setSelectionEnabled(true)
            setSelectionListener(createSelectionListener())
        }
        // Assigned here so the click and selection listeners set above find this adapter when they
        // fire.
        this.adapter = adapter

        // Отобрать фотографии, которые были ранее отмечены
        val selectedImages = contentProvider.getPhotoPaths()
        if (!selectedImages.isNullOrEmpty()) {
            adapter.getSelectedImages().clear()
            // Copies the earlier selection from contentProvider into the new adapter, replacing
            // whatever it held.
            adapter.getSelectedImages().addAll(contentProvider.getPhotoPaths())
            adapter.setSelectionEnabled(true)

            val hasSearchQuery = !searchQuery.isNullOrEmpty()
            // With a search query an image is being opened, so the action button stays hidden and
            // the back button WHITE; without one the restored selection shows the button with the
            // CLEAR style.
            view.setActionButtonVisible(!hasSearchQuery)
            if (!hasSearchQuery) {
                listener?.onBackButtonTypeChanged(ThemeColor.CLEAR)
            } else {
                listener?.onBackButtonTypeChanged(ThemeColor.WHITE)
            }
        }

        return adapter
    }

    private fun showTitle() {
        val title = context.getString(R.string.image_viewer_title)
        listener?.onTitleChanged(title)
    }

    private fun shortenPath(path: String): String {
        var result = path
        if (result.isNotEmpty()) {
            // Everything up to and including the first "/" is dropped; a path without "/" comes
            // back unchanged.
            val index = result.indexOf("/")
            if (index > -1) {
                result = result.substring(index + 1).trim()
                // Results over 25 characters keep their first and last 10 around "...", e.g.
                // "/storage/emulated/0/Pictures/holiday_photo_001.jpg" becomes
                // "storage/em...to_001.jpg".
                if (result.length > 25) {
                    result = result.substring(0, 10).trim() +
                            "..." + result.substring(result.length - 10).trim()
                }
            }
        }
        return result
    }

    fun injectDependencies() {
        // Fills the @Inject fields through the application's component; runs from init, before any
        // other method can use them.
        TaxophoneApplication.instance.appComponent.injectImageViewerPresenter(this)
    }

    /**
     * Null until images have loaded once.
     */
    fun getAdapter() = adapter

    companion object
}
