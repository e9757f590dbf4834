package ru.alneria.sdk.map

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import java.lang.ref.WeakReference
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Future
import ru.alneria.sdk.Logger
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.createDefaultSource

/**
 * Displays a [Map] on the screen together with the copyright view and handles map gestures.
 * The [Map] is kept across view recreation through the saved instance state.
 *
 * Use [getMapAsync] in order to get access to the [Map] instance.
 *
 * `MapView` observes the [LifecycleOwner] of its view tree: the map is hidden
 * while the owner is stopped.
 */
class MapView : FrameLayout, DefaultLifecycleObserver {
    private lateinit var surfaceView: MapViewImpl
    /**
     * Full-size child that shows the background until the first frame is rendered; onMapReady
     * removes it and sets this to null, after which the background setters only change the layout
     * itself.
     */
    private var coverView: View? = null
    /**
     * Removes this view from the owner lifecycle's observers; it is set in onAttachedToWindow and
     * closed in onDetachedFromWindow.
     */
    private var lifecycleSubscription: AutoCloseable? = null
    private lateinit var dgisCopyrightView: DGisCopyrightView

    private var interactivityChangedCloseable: AutoCloseable? = null
    private var hideCopyrightChangedCloseable: AutoCloseable? = null
    /**
     * Instance this view renders, obtained by calling clone on sharedMap; it is closed on detach
     * and is never passed to getMapAsync callbacks.
     */
    private var map: Map? = null
    private var productTypeCloseable: AutoCloseable? = null
    /**
     * Map passed to getMapAsync callbacks and registered by SavedState; detach does not close it.
     * It comes from the constructor, from restored state, or from a completed MapBuilder future.
     */
    private var sharedMap: Map? = null

    /**
     * Defines the theme for the [Map].
     */
    private var _mapTheme: MapTheme? = null

    /**
     * Returns the theme of the map.
     */
    val mapTheme: MapTheme
        get() = _mapTheme!!

    /**
     * Callbacks queued by getMapAsync before sharedMap exists; onMapReady invokes them in
     * insertion order and then clears the list, so each runs once.
     */
    private val readyMapCallbacks = mutableListOf<(Map)->Unit>()
    /**
     * Pending MapBuilder result, kept so that onDetachedFromWindow can close a build still in
     * flight; onMapReady clears it.
     */
    private var createMapFuture: Future<Map>? = null
    private var renderer: MapRenderer? = null
    private var surfaceProvider: MapSurfaceProvider? = null
    /**
     * One of the three flags that updateMapVisibility combines, together with activityIsStarted
     * and the view's own visibility.
     */
    private var attachedToWindow = false

    /**
     * Current [MapView] options.
     */
    lateinit var mapOptions: MapOptions
        private set

    /**
     * If set to false, showing api version in CopyrightView is disabled.
     */
    var showApiVersionInCopyrightView: Boolean = false
        set(value) {
            field = value
            // dgisCopyrightView is lateinit; init creates it before assigning this property, so
            // the setter can run from init.
            dgisCopyrightView.setShowApiVersionInCopyrightView(value)
        }

    /**
     * Returns the observable stream of [Fps] value.
     * The map must be initialized before this call.
     */
    val fpsChannel: StatefulChannel<Fps>
        get() = requireNotNull(renderer?.fpsChannel, {"Map must be initialized (getMapAsync completed) before getting MapView.fpsChannel"})

    /**
     * A maximum frames per second.
     */
    var maxFps: Fps? = null
        set(value) {
            field = value
            // renderer stays null until onMapReady, so a value set earlier is only stored here;
            // onMapReady calls updateRendererFps again to apply it.
            updateRendererFps()
        }

    /**
     * A maximum frames per second when the system power-saving mode is turned on.
     */
    var powerSavingMaxFps: Fps? = null
        set(value) {
            field = value
            updateRendererFps()
        }

    /**
     * Returns the gesture manager of the map.
     */
    val gestureManager: GestureManager
        get() {
            // gestureRecognitionManager exists from construction, so this getter works before the
            // map is ready.
            return gestureRecognitionManager.gestureManager
        }

    /**
     * Observer supplied by the caller; updateTouchEventObserver either installs it directly or
     * wraps it together with the object callbacks.
     */
    private var touchEventsObserver: TouchEventsObserver? = null

    private var copyrightMargins: Margins = Margins()
    /**
     * Starts as true, so the map can become visible when no LifecycleOwner is found and onStart is
     * never delivered.
     */
    private var activityIsStarted = true
    private var copyrightInsets = Margins()
    private var gestureRecognitionManager = MapGestureRecognitionManager()
    /**
     * Duplicates are allowed: a callback added twice runs twice per event, and each remove call
     * drops only its first occurrence.
     */
    private var objectTappedCallbacks = mutableListOf<((RenderedObjectInfo) -> Unit)>()
    private var objectLongTouchCallbacks = mutableListOf<((RenderedObjectInfo) -> Unit)>()

    /**
     * Options are read from the XML attributes, and attrs is also passed on so that init can look
     * for android:background.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(MapOptions.fromAttributes(context, attrs), attrs)
    }

    constructor(context: Context) : super(context) {
        init(MapOptions())
    }

    constructor(context: Context, options: MapOptions) : super(context) {
        init(options)
    }

    /**
     * With a map passed in, onAttachedToWindow clones it instead of building a new map, and
     * getMapAsync posts its callback right away.
     */
    constructor(context: Context, map: Map) : super(context) {
        sharedMap = map
        init(MapOptions())
    }

    /**
     * Sets an observer for touch events on the map.
     */
    fun setTouchEventsObserver(touchEventsObserver: TouchEventsObserver?) {
        // Passing the same observer again skips rebuilding the installed observer.
        if (this.touchEventsObserver == touchEventsObserver) {
            return
        }

        this.touchEventsObserver = touchEventsObserver
        updateTouchEventObserver()
    }

    /**
     * Sets the theme of the map.
     */
    fun setTheme(theme: MapTheme) {
        _mapTheme = theme
        this.map?.let {
            setTheme(it, theme)
        }
    }

    fun addObjectTappedCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectTappedCallbacks.add(callback)
        updateTouchEventObserver()
    }

    fun removeObjectTappedCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectTappedCallbacks.remove(callback)
        updateTouchEventObserver()
    }

    fun addObjectLongTouchCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectLongTouchCallbacks.add(callback)
        updateTouchEventObserver()
    }

    fun removeLongTouchCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectLongTouchCallbacks.remove(callback)
        updateTouchEventObserver()
    }

    /**
     * With no object callbacks, the caller's observer (possibly null) is installed as it is.
     * Otherwise a wrapper forwards every event to that observer and, on tap and long touch, also
     * looks up the object under the point.
     */
    private fun updateTouchEventObserver() {
        val manager = this.gestureRecognitionManager
        if (objectTappedCallbacks.isEmpty() && objectLongTouchCallbacks.isEmpty()) {
            manager.touchEventsObserver = touchEventsObserver
        } else {
            // The wrapping observer is already installed, or an observer of another owner is set
            if (gestureRecognitionManager.touchEventsObserver != null && gestureRecognitionManager.touchEventsObserver != touchEventsObserver) {
                return
            }
            // The wrapper reads touchEventsObserver and both callback lists when each event fires,
            // so later changes to them take effect without reinstalling it.
            manager.touchEventsObserver = object : TouchEventsObserver {
                override fun onTap(point: ScreenPoint) {
                    touchEventsObserver?.onTap(point)
                    callMapObjectCallbacks(point, objectTappedCallbacks)
                }

                override fun onDragBegin(data: DragBeginData) {
                    touchEventsObserver?.onDragBegin(data)
                }

                override fun onDragMove(point: ScreenPoint) {
                    touchEventsObserver?.onDragMove(point)
                }

                override fun onDragEnd() {
                    touchEventsObserver?.onDragEnd()
                }

                override fun onLongTouch(point: ScreenPoint) {
                    touchEventsObserver?.onLongTouch(point)
                    callMapObjectCallbacks(point, objectLongTouchCallbacks)
                }
            }
        }
    }

    /**
     * Queries the object within a ScreenDistance of 1 around the point. Without a map the event is
     * dropped, and a null result skips every callback. The list is iterated when the asynchronous
     * result arrives, so it reflects the callbacks registered at that moment.
     */
    private fun callMapObjectCallbacks(point: ScreenPoint, callbacks: List<(RenderedObjectInfo) -> Unit>) {
        val map = this.map ?: return
        map.getMapObject(point, ScreenDistance(1f)).onResult {
            if (it == null) {
                return@onResult
            }
            callbacks.forEach { callback ->
                callback(it)
            }
        }
    }

    private fun init(mapOptions: MapOptions, attrs: AttributeSet? = null) {
        val context = getContext()
        this.coverView = View(context).also {
            this.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }

        this.mapOptions = mapOptions
        // Without an explicit theme, the current night mode selects the "night" or "day" theme
        // name together with the matching default loading background.
        this._mapTheme = if (mapOptions.mapTheme == null) {
            val nightMode = resources.configuration.getNightMode()
            MapTheme(name = if (nightMode) "night" else "day", loadingBackground = if (nightMode) MapTheme.defaultDarkTheme.loadingBackground else MapTheme.defaultTheme.loadingBackground)
        } else {
            mapOptions.mapTheme
        }

        // A background given in XML takes precedence; otherwise the theme's loading background is
        // applied, and the overridden setBackgroundColor copies it to the cover view.
        if (attrs == null || !setBackgroundAttributeColor(attrs)) {
            setBackgroundColor(mapTheme.loadingBackground.argb)
        }

        // Any render mode other than SURFACE falls back to a texture view.
        surfaceView = when (mapOptions.renderMode) {
            MapRenderMode.SURFACE -> MapSurfaceView(getContext())
            MapRenderMode.TEXTURE -> MapTextureView(getContext())
            else -> MapTextureView(getContext())
        }

        this.addView(surfaceView.view, 0)
        this.dgisCopyrightView = DGisCopyrightView(getContext())
        addView(dgisCopyrightView)
        setCopyrightGravity(Gravity.BOTTOM or Gravity.END)

        ViewCompat.setOnApplyWindowInsetsListener(dgisCopyrightView) { view, insets ->
            onApplyCopyrightWindowInsets(view, insets)
        }

        this.showApiVersionInCopyrightView = false

        // The setters store these values; renderer is still null here, so they take effect in
        // onMapReady.
        maxFps = mapOptions.maxFps
        powerSavingMaxFps = mapOptions.powerSavingMaxFps
    }

    /**
     * Missing sources are filled with a default source and written back into mapOptions, so later
     * builds reuse the same list. The builder gets a background color only when the layout
     * background is a ColorDrawable.
     */
    private fun initMap() {
        val context = DGis.context()
        val mapBuilder = MapBuilder()
        if (mapOptions.sources == null) {
            mapOptions.sources = listOf(createDefaultSource(context))
        }
        mapOptions.sources!!.forEach {
            mapBuilder.addSource(it)
        }
        mapBuilder.setDevicePpi(DevicePpi(resources.displayMetrics.densityDpi), DeviceDensity(resources.displayMetrics.density))
        mapBuilder.setAttribute("theme", AttributeValue(this.mapTheme.name))
        mapBuilder.setSystemFontIconSizeMultiplier(resources.configuration.fontScale)

        (background as? ColorDrawable)?.let {
            mapBuilder.setBackgroundColor(Color(it.color))
        }

        mapOptions.styleFile?.let { mapBuilder.setStyle(context, it) }
        mapBuilder.setPosition(mapOptions.position)
        mapBuilder.setAttributes(mapOptions.mapAttributes)

        mapOptions.fontIconSizeMultiplier?.let { mapBuilder.setFontIconSizeMultiplier(value = it.toFloat()) }

        // On success, the built map becomes sharedMap and its clone becomes the rendered map. On
        // failure only a log entry is written, and queued getMapAsync callbacks stay pending.
        val future = mapBuilder.createMap(context)
        future.onComplete({
            this.sharedMap = it
            this.map = clone(it)
            onMapReady()
        }, {
            Logger.e("Failed to create Map:", it)
        })
        createMapFuture = future
    }

    private fun onApplyCopyrightWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val sides = mapOptions.copyrightInsetsSides ?: CopyrightInsetsSide.all()

        if ((CopyrightInsetsSide.all() and sides) != 0) {
            if ((CopyrightInsetsSide.LEFT.value and sides) != 0) {
                copyrightInsets.left = insets.systemWindowInsetLeft
            }

            if ((CopyrightInsetsSide.TOP.value and sides) != 0) {
                copyrightInsets.top = insets.systemWindowInsetTop
            }

            if ((CopyrightInsetsSide.RIGHT.value and sides) != 0) {
                copyrightInsets.right = insets.systemWindowInsetRight
            }

            if ((sides and CopyrightInsetsSide.BOTTOM.value) != 0) {
                copyrightInsets.bottom = insets.systemWindowInsetBottom
            }

            updateCopyrightMargins()
        }

        return insets
    }

    /**
     * Runs on the main thread after either the builder callback or the post in onAttachedToWindow;
     * in both paths map and sharedMap are already set.
     */
    private fun onMapReady() {
        this.createMapFuture = null

        val map = this.map ?: throw IllegalStateException("there is no map available")

        run {
            val camera = map.camera
            try {
                // A width or height of 0 means the view has not been laid out yet, so the camera
                // size is left unset; the camera object is closed in every case.
                if (width>0 && height>0) {
                    camera.setSize(ScreenSize(width, height))
                }
            } finally {
                camera.close()
            }
        }

        val surfaceProvider = MapSurfaceProvider.get(map)
        this.surfaceProvider = surfaceProvider
        this.renderer = MapRenderer.create(map)
        // Applies any maxFps and powerSavingMaxFps values set before the renderer existed.
        updateRendererFps()

        gestureRecognitionManager.attachToMap(map)
        // Gestures are attached to the map before the surface view receives the gesture manager
        // that it forwards touches to.
        surfaceView.attachToMap(surfaceProvider, gestureRecognitionManager)
        // The surface provider now exists, so the current visibility flags can be applied to it
        // and to the map.
        updateMapVisibility()
        setTheme(map, mapTheme)
        map.setSystemFontIconSizeMultiplier(resources.configuration.fontScale)
        interactivityChangedCloseable = map.interactiveChannel.connect {
            dgisCopyrightView.setInteractive(it)
        }
        hideCopyrightChangedCloseable = map.hideCopyrightChannel.connect {
            dgisCopyrightView.setHideDgisLogo(it)
        }

        productTypeCloseable = map.productTypeChannel.connect {
            dgisCopyrightView.setProductType(it)
        }

        val sharedMap = this.sharedMap ?: throw IllegalStateException("map cannot be returned")

        // Callbacks receive sharedMap, not the rendered clone.
        readyMapCallbacks.forEach {
            it.invoke(sharedMap)
        }
        readyMapCallbacks.clear()

        // Runs on both success and failure, so the cover never stays over a map that failed its
        // first render.
        fun hideCover() {
            removeView(coverView)
            coverView = null
        }

        // renderer was assigned a few lines above in this same call.
        renderer!!.waitForRendering().onComplete(
            {
                hideCover()
            },
            {
                Logger.e("MapView.waitForRendering error:", it)
                hideCover()
            })
    }

    /**
     * Applies the background attribute to the cover view.
     * @param attrs The attribute set to read background from
     * @return `true` if the attribute set contains a background
     */

    private fun setBackgroundAttributeColor(attrs: AttributeSet): Boolean {
        // The View constructor applies android:background before coverView exists, so the
        // overridden setters skip the cover at that point; this copies the already applied
        // drawable onto the cover afterwards.
        var hasBackground = true
        val attrBackground = intArrayOf(android.R.attr.background)
        val typedArray = context.obtainStyledAttributes(attrs, attrBackground)
        if (typedArray.hasValue(attrBackground.indexOf(android.R.attr.background))) {
            coverView?.setBackground(background)
        } else {
            hasBackground = false
        }
        // The TypedArray is recycled on both branches before returning.
        typedArray.recycle()
        return hasBackground
    }

    /**
     * Takes a snapshot of the rendered map.
     * @param copyrightPosition Position of the copyright on the snapshot. Defaults to `BOTTOM_RIGHT`
     * @return The future with the image data.
     */
    fun takeSnapshot(copyrightPosition: Alignment = Alignment.BOTTOM_RIGHT): Future<ImageData> =
        checkNotNull(this.renderer) { "DGis MapRenderer must be ready" }.takeSnapshot(copyrightPosition)

    /**
     * Each side is the system inset plus the user margin; for example, a bottom inset of 48 and a
     * bottom margin of 16 give a bottom margin of 64.
     */
    private fun updateCopyrightMargins() {
        val params = this.dgisCopyrightView.layoutParams as LayoutParams
        params.setMargins(
            this.copyrightInsets.left + this.copyrightMargins.left,
            this.copyrightInsets.top + this.copyrightMargins.top,
            this.copyrightInsets.right + this.copyrightMargins.right,
            this.copyrightInsets.bottom + this.copyrightMargins.bottom
        )
        this.dgisCopyrightView.layoutParams = params
    }

    /**
     * The map is visible only while the lifecycle is started, the view is attached, and its own
     * visibility is VISIBLE; if any of these is false, the provider is deactivated and the map is
     * marked HIDDEN.
     */
    private fun updateMapVisibility() {
        val visibilityState = activityIsStarted && attachedToWindow && visibility == View.VISIBLE
        surfaceProvider?.setActive(visibilityState)
        map?.setMapVisibilityState(if (visibilityState) MapVisibilityState.VISIBLE else MapVisibilityState.HIDDEN)
    }

    /**
     * Does nothing until the renderer exists.
     */
    private fun updateRendererFps() {
        this.renderer?.setMaxFps(
            maxFps = maxFps,
            powerSavingMaxFps = powerSavingMaxFps
        )
    }
    /**
     * Register custom gesture recognition engine
     * This allows to recognize events from other sources and send to map as gesture
     */
    fun useCustomGestureRecognitionEngine(customGestureRecognitionEngine: MapGestureRecognitionEngine) {
        gestureRecognitionManager.useCustomGestureRecognitionEngine(customGestureRecognitionEngine)
    }
    /**
     * Register the default gesture recognition engine
     */
    fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionManager.useDefaultGestureRecognitionEngine()
    }

/**
 * Gets [Map] object asynchronously and returns it via the callback.
 *
 * If the map already exists, [callback] is posted to the main thread;
 * otherwise it is called once the map is ready.
 */
    fun getMapAsync(callback: (Map) -> Unit) {
        // Even when the map exists, the callback is posted so it always runs asynchronously; the
        // posted lambda reads sharedMap again when it runs.
        if (this.sharedMap != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback(this.sharedMap!!) }
        } else {
            this.readyMapCallbacks.add(callback)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true

        // In edit mode no map is built and no lifecycle observer is added, although
        // attachedToWindow is still set.
        if (isInEditMode) {
            return
        }

        val clonedMap = this.sharedMap?.let {
            clone(it)
        }

        // An invalid clone falls through to building a new map, and sharedMap is then replaced by
        // the builder result.
        if (clonedMap != null && clonedMap.isValid()) {
            map = clonedMap
            val handler = Handler(Looper.getMainLooper())
            // Posted so that onMapReady runs after this attach call; the null check skips it if a
            // detach in between cleared map.
            handler.post {
                if (map != null) {
                    this.onMapReady()
                }
            }
        } else {
            initMap()
        }

        // Without a lifecycle owner, activityIsStarted keeps its last value, so visibility then
        // depends only on the attached flag and the view's own visibility.
        val owner = ViewTreeLifecycleOwner.get(this)
        if (owner == null) {
            Logger.e("LifecycleOwner was not found. MapView will not work properly")
        } else {
            owner.lifecycle.addObserver(this)
            lifecycleSubscription = AutoCloseable { owner.lifecycle.removeObserver(this) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards the system font scale, which initMap and onMapReady also apply.
        map?.setSystemFontIconSizeMultiplier(newConfig.fontScale)
    }

    /**
     * updateMapVisibility runs after the renderer is closed but while surfaceProvider and map
     * still exist, so the inactive and HIDDEN states reach them before they are closed. sharedMap
     * and readyMapCallbacks are left in place.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
        createMapFuture?.close()
        createMapFuture = null
        surfaceView.detachFromMap()
        gestureRecognitionManager.detachFromMap()
        interactivityChangedCloseable?.close()
        interactivityChangedCloseable = null
        hideCopyrightChangedCloseable?.close()
        hideCopyrightChangedCloseable = null
        productTypeCloseable?.close()
        productTypeCloseable = null
        renderer?.close()
        renderer = null
        updateMapVisibility()
        surfaceProvider?.close()
        surfaceProvider = null
        map?.close()
        map = null
        lifecycleSubscription?.close()
        lifecycleSubscription = null
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateMapVisibility()
    }

    /**
     * The saved map is adopted only when no sharedMap is present, so a map given to the
     * constructor takes precedence. The restored value is null when its registry entry has been
     * collected or is no longer valid.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null) {
            return
        }
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        if (this.sharedMap == null) {
            this.sharedMap = savedState.map
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        return SavedState(this, super.onSaveInstanceState())
    }

    /**
     * Sets the flag before recomputing visibility, so the map is shown once the lifecycle starts.
     */
    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        activityIsStarted = true
        updateMapVisibility()
    }

    /**
     * Sets the flag before recomputing visibility, so the map is hidden during the stop callback.
     */
    override fun onStop(owner: LifecycleOwner) {
        activityIsStarted = false
        updateMapVisibility()
        super<DefaultLifecycleObserver>.onStop(owner)
    }

    /**
     * The three background setters mirror the value onto the cover so it matches the layout; once
     * the cover is removed, only the layout changes.
     */
    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        coverView?.setBackground(background)
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        coverView?.setBackgroundColor(color)
    }

    override fun setBackgroundResource(backgroundResource: Int) {
        super.setBackgroundResource(backgroundResource)
        coverView?.setBackgroundResource(backgroundResource)
    }

    /**
     * Sets position of the MapCopyright logo.
     *
     * @param gravity gravity flags to apply
     */
    fun setCopyrightGravity(gravity: Int) {
        // Only the horizontal part of the gravity selects the layout direction; the full flags,
        // including the vertical ones, go into the layout params.
        val horizontalGravity = gravity and Gravity.HORIZONTAL_GRAVITY_MASK

        // Left-aligned copyright is laid out right-to-left
        dgisCopyrightView.setLayoutDirection(
            when (horizontalGravity) {
                Gravity.LEFT,
                Gravity.START -> View.LAYOUT_DIRECTION_RTL
                else -> View.LAYOUT_DIRECTION_LTR
            }
        )

        // Relies on the params that addView created in init.
        val params = this.dgisCopyrightView.layoutParams as LayoutParams
        params.gravity = gravity
        dgisCopyrightView.setLayoutParams(params)
    }

    /**
     * Sets margins inside [MapView] for the MapCopyright logo.
     *
     * @param left left margin
     * @param top top margin
     * @param right right margin
     * @param bottom bottom margin
     */
    fun setCopyrightMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // Replaces all four margins at once and recomputes them together with the current insets.
        copyrightMargins = Margins(left, top, right, bottom)
        updateCopyrightMargins()
    }

    /**
     * Sets the callback the copyright view uses to open links.
     */
    fun setUriOpener(uriOpener: (String) -> Unit) {
        dgisCopyrightView.setUriOpener(uriOpener)
    }

    /**
     * Before onMapReady or after detach there is no renderer, and the result is an already
     * completed future holding false.
     */
    internal fun waitForLoading(): Future<Boolean> {
        var future: Future<Boolean>? = null

        renderer?.let {
            future = it.waitForLoading()
        }

        future?.let {
            return it
        }

        return ReadyFuture(false)
    }
    /**
     * @constructor Constructs a [SavedState] from a parcel.
     */
    private class SavedState : View.BaseSavedState {
        /**
         * Only this id is written to the parcel. The map itself is looked up in the static maps
         * registry, so a restore finds it only in the same process and while the map is still
         * referenced elsewhere.
         */
        private var mapId = MapId(0)

        /**
         * See [View.BaseSavedState.BaseSavedState].
         */
        private constructor(parcel: Parcel) : super(parcel) {
            // Reads the id in the same position in which writeToParcel writes it, after the
            // superclass state.
            this.mapId = MapId(parcel.readInt())
        }

        /**
         * Constructs a [SavedState] from [MapView] and its state.
         *
         * @see [View.BaseSavedState.BaseSavedState].
         */
        constructor(mapView: MapView, parcelable: Parcelable?) : super(parcelable) {
            // Registers sharedMap under the id of the rendered map; if either map is null nothing
            // is stored, and mapId keeps its initial value.
            val map = mapView.map
            if (map != null) {
                val sharedMap = mapView.sharedMap
                if (sharedMap != null) {
                    this.mapId = map.getId()
                    maps[mapId] = WeakReference(sharedMap)
                }
            }
        }

        /**
         * Returns null when no entry exists, when the weak reference has been cleared, or when the
         * map is no longer valid.
         */
        val map: Map?
            get() {
                var map: Map? = null

                maps[this.mapId]?.get()?.let {
                    if (it.isValid()) {
                        map = it
                    }
                }

                return map
            }

        /**
         * See [View.BaseSavedState.writeToParcel].
         */
        override fun writeToParcel(parcel: Parcel, parcelFlags: Int) {
            super.writeToParcel(parcel, parcelFlags)
            parcel.writeInt(this.mapId.value)
        }

        companion object {
            /**
             * Shared by every MapView in the process; entries are never removed here, and only
             * their referents may be collected.
             */
            private val maps = mutableMapOf<MapId, WeakReference<Map>>()
            /**
             * See [View.BaseSavedState.BaseSavedState].
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
    private data class Margins(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0)
}
