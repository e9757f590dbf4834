/*
 * Shows one historical order bundle as a map with a draggable sheet on top of it, split into a top
 * area for the crew pager, a middle area for bundle details or the attributes list, and a bottom
 * bar. Touches on the sheet and its containers feed a direction detector. Once the direction is
 * vertical, moves go to a DragAnimator, which calls back through the DragListener methods to open
 * or close the middle panel. Button clicks in the bottom bar switch between the bundle details and
 * the attributes list through a ComplexAnimatorController and an AnimationSequencer.
 * currentAnimationState is shared by all of these paths and decides which touches, back actions
 * and map touches take effect. Views and animators are built in the constructor, while the map,
 * the listeners and the bundle data are bound each time the view is attached to a window.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import sequencing.AnimationSequencer
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController
import base.BaseView
import payment.PaymentFlow
import payment.PaymentFlow.Direction
import app.injectors.BundleCrewInfoView
import app.injectors.BundleInfoView
import app.injectors.RequirementsAttrsView
import drag.DragListener
import dragparams.RouteTransportStore
import java.util.concurrent.ConcurrentHashMap
import mapbuilders.MapViewBuilder
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer

/**
 * RenviLorDetailView - контрол для отображения деталей исторического бандла заказов.
 * 
 * Поддерживает:
 * - Отображение состава бандла (BundleCrewInfoView)
 * - Отображение информации о заказе (BundleInfoView)
 * - Просмотр атрибутов выбранной услуги (RequirementsAttrsView)
 * - Нижнюю панель с кнопками (JaldaToBottomView2)
 */
class RenviLorDetailView(
    context: Context
) : BaseView(context),
    MapViewTouchableLayer.TouchListener,
    JaldaToBottomView2.Listener,
    BundleInfoView.Listener,
    BundleCrewInfoView.OrderSelectionListener,
    DragListener {

    /* ------------------------------------------------------------------ */
    /* -------------------------------- DATA ---------------------------- */
    /* ------------------------------------------------------------------ */

    // Исторические данные
    var currentBundle: OrderBundle? = null
    /**
     * Like currentBundle, this is copied into bundleInfoView only by bindBundleInfo on attach, so
     * a later change reaches it at the next attach.
     */
    var workType: WorkType? = null
    /**
     * Setting this pushes the list into the crew pager at once. The page indicator shows only for
     * two or more orders, for example three orders show it and one order hides it. The header
     * status comes from the first order, and is cleared for null or empty lists.
     */
    var orders: List<JaldaToOrder>? = null
        set(value) {
            field = value
            crewInfoView.setOrders(value)
            crewInfoView.setIndicatorVisible(value != null && value.size > 1)
            
            // Обновляем статус в заголовке
            if (value != null && value.isNotEmpty()) {
                val status = value[0].state
                crewInfoView.setStatusText(JaldaToOrder.getStatusString(status))
            } else {
                crewInfoView.setStatusText(null)
            }
        }

    // Текущий режим отображения
    var currentAnimationState = RenviLorDetailView.DisplayMode.NONE

    /* ------------------------------------------------------------------ */
    /* --------------------------------- UI ----------------------------- */
    /* ------------------------------------------------------------------ */
    lateinit var rootView: ConstraintLayout

    // Контрол просмотра состава бандла
    private lateinit var crewInfoView: BundleCrewInfoView

    //Контрол для отображения информации по выбранной услуге
    private lateinit var bundleInfoView: BundleInfoView

    // Список атрибутов заказа
    private lateinit var attributesListView: RequirementsAttrsView

    /**
     * Created in code rather than inflated, and placed into bottom_container by attachBottomView.
     */
    private lateinit var bottomView: JaldaToBottomView2
    lateinit var mapContainer: FrameLayout
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    /**
     * Rebuilt by setupMapView on every attach and dropped by releaseMap, so every use goes through
     * a null-safe call.
     */
    private var mapView: MapViewBase? = null

    /** Полноэкранное перекрывающее изображение (черный фон) */
    lateinit var backgroundView: View

    /** Контейнер перетаскиваемого контрола, перекрывает карту  */
    lateinit var draggableContainer: FrameLayout

    /* Контейнеры, расположенные в draggableContainer :
       TopContainer содержит crewInfoView
       MiddleContainer содержит bundleInfoView или attributesListView
       BottomContainer содержит bottomView
    */
    /** Контейнер в верхней части draggableContainer  */
    lateinit var topContainer: InterceptableFrameLayout

    /** Контейнер в центральной части draggableContainer */
    lateinit var middleContainer: InterceptableFrameLayout

    /** Контейнер в нижней части draggableContainer */
    lateinit var bottomContainer: FrameLayout

    /** Детектор направления жеста */
    private var gestureDetector: PaymentFlow? = null

    /* Высота контейнеров для правильной установки внутреннего отступа для карты */
    private var bottomViewHeight = 0
    /**
     * Zero means the height is not measured yet; applyBottomPadding waits until both values are
     * non-zero.
     */
    private var crewViewHeight = 0

    /* Контроллер всех анимаций  */
    private var complexAnimatorController: ComplexAnimatorController? = null
    /**
     * Plays a state link and a follow-up queue in turn, then runs a completion block; all panel
     * switches go through it.
     */
    private var animationLinker: AnimationSequencer? = null
    private var dragAnimator: DragAnimator? = null

    /**
     * Kept from renaming or removal by code shrinking. STATE means the bundle details are open,
     * ATTRS means the attributes list is shown, and NONE means no panel is open.
     */
    @Keep
    enum class DisplayMode { STATE, ATTRS, NONE }

    /**
     * Set when a down or up event starts a drag, and cleared by onMiddleShown and onMiddleHidden.
     * Move events drive the drag only while it is true.
     */
    private var isDragging = false
    /**
     * Written by the gesture detector callback and reset to NOT_DETECTED on up or cancel in a
     * container. While it is null or NOT_DETECTED, events keep going to the detector.
     */
    private var dragDirection: PaymentFlow.Direction? = null
    /**
     * Set by onMiddleOpening. The shown and hidden callbacks do their work only when this flag was
     * set first, and then clear it.
     */
    private var isMiddleOpening = false
    /**
     * Called by onCancelRequested when no details panel is open, which lets the host leave this
     * screen.
     */
    var backClickHandler: (() -> Unit)? = null
    /**
     * Receives the id of an order picked in the crew pager, but only when that id is found in
     * orders.
     */
    var orderSelectListener: ((Long) -> Unit)? = null

    /* ------------------------------------------------------------------ */
    /* -------------------------------- INIT ---------------------------- */
    /* ------------------------------------------------------------------ */

    init { setupViews() }

    /* ------------------------------------------------------------------ */
    /* ----------------------------- SETUP UI --------------------------- */
    /* ------------------------------------------------------------------ */
    override fun setupViews() {
        // Inflating with attachToRoot true adds the layout under this view, so the findViewById
        // calls that follow can see its children.
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_bundles_history_detail_view, this, true)

        // findViews must run first, because every later step reads the lateinit views it assigns.
        findViews(); setupBackgroundClick(); observeLayoutHeights()
        createGestureDetector(); initAnimators()
        setupDraggableTouch()
        setupContainerTouch(topContainer); setupContainerTouch(middleContainer)
    }

    /**
     * Container views come from the inflated layout. The four content views are made here but are
     * not placed into any container until attach or a panel switch.
     */
    private fun findViews() {
        rootView               = findViewById(R.id.root_view)
        mapContainer           = findViewById(R.id.map_container)
        mapViewTouchableLayer  = findViewById(R.id.map_touchable_layer)
        backgroundView   = findViewById(R.id.transparent_black_background)
        draggableContainer     = findViewById(R.id.draggable_container)
        topContainer           = findViewById(R.id.top_container)
        middleContainer        = findViewById(R.id.middle_container)
        bottomContainer        = findViewById(R.id.bottom_container)
        // The crew pager reports order picks back through onOrderSelected.
        crewInfoView = BundleCrewInfoView(context).apply {
            setListener(this@RenviLorDetailView)
        }
        bundleInfoView         = BundleInfoView(context)
        attributesListView             = RequirementsAttrsView(context)
        bottomView             = JaldaToBottomView2(context)
    }

    /** Запоминает высоты нижней панели и crewInfoView после разметки, чтобы задать отступ карты. */
    private fun observeLayoutHeights() {
        // Each listener removes itself, so it runs only once. measure(0, 0) passes UNSPECIFIED
        // specs, which gives the view's natural height whatever its parent allows.
        bottomView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        bottomView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        bottomView.measure(0, 0)
                        bottomViewHeight = bottomView.measuredHeight
                        applyBottomPadding()
                    }
                })
        crewInfoView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        crewInfoView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        crewInfoView.measure(0, 0)
                        crewViewHeight = crewInfoView.measuredHeight
                        applyBottomPadding()
                    }
                })
    }

    /**
     * The anonymous subclass only records the detected direction; the touch listeners read
     * dragDirection to choose where later moves go.
     */
    private fun createGestureDetector() {
        gestureDetector = object : PaymentFlow(context) {
            override fun onDirectionDetected(direction: Direction) { dragDirection = direction }
        }
    }

    /**
     * The controller is attached right away and again after the first layout pass, when rootView
     * has its final size. The layout listener runs later, so the controller is already set by
     * then.
     */
    private fun initAnimators() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        complexAnimatorController!!.attachTo(rootView)
                    }
                })

        complexAnimatorController = ComplexAnimatorController().apply { attachTo(rootView) }
        animationLinker = AnimationSequencer()
        dragAnimator = DragAnimator()
    }

    /**
     * Tapping the dark backdrop closes the open panel, but only while the backdrop is visible; a
     * backdrop that is still fading out counts as visible.
     */
    private fun setupBackgroundClick() {
        backgroundView.setOnClickListener { v: View? ->
            if (backgroundView.visibility == VISIBLE) handleBack()
        }
    }

    /**
     * The listener always returns true, so the sheet consumes its own touches even when dragging
     * is blocked in ATTRS mode.
     */
    private fun setupDraggableTouch() {
        draggableContainer.setOnTouchListener { v: View?, e: MotionEvent? ->
            if (e == null || !canHandleTouch()) return@setOnTouchListener true
            // Each drag step builds fresh params that carry the current event and all containers
            // to the DragAnimator.
            when (e.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP -> { isDragging = true; dragAnimator!!.startDrag(buildDragParams(e), this@RenviLorDetailView) }

                MotionEvent.ACTION_MOVE -> {
                    // Moves do nothing until a drag has begun and a vertical direction is known.
                    // Upward moves always drive the drag.
                    if (isDragging) when (dragDirection) {
                        Direction.UP -> dragAnimator!!.startDrag(buildDragParams(e), this@RenviLorDetailView)
                        // A downward move drives the drag only while the middle area is taller
                        // than the animator's collapse height; with 400 px against 150 px it
                        // moves, and at 150 px it stops.
                        Direction.DOWN -> if (middleContainer.height > dragAnimator!!.collapseHeight())
                            dragAnimator!!.startDrag(buildDragParams(e), this@RenviLorDetailView)
                        else -> Unit
                    }
                }
            }
            // Only undecided gestures reach the detector; after UP or DOWN is found, the detector
            // sees no more events until the direction is reset.
            if (dragDirection == null || dragDirection === Direction.NOT_DETECTED)
                gestureDetector!!.onTouchEvent(e)
            true
        }

    }
    /**
     * A new map is built on each attach. It is added only when it is not already a child of
     * mapContainer, and the touch layer forwards its touches through onMapTouch.
     */
    private fun setupMapView() {
        mapView = MapViewBuilder().build(context, null)
        mapView?.takeIf { mapContainer.indexOfChild(it) == -1 }?.let {
            mapContainer.addView(it)
            it.setShouldUseCoordinatesCorrection(true)
            mapViewTouchableLayer.listener = this
            mapViewTouchableLayer.mapUserInteractionEnabled = true
            it.setMapVisible(true)
        }
    }
    
    /**
     * Очищает MapView из памяти.
     */
    fun releaseMap() {
        mapView?.let { map ->
            map.clearMap(true)
            map.setListener(null)
            map.onPause()
        }
        // After this, mapView is null, so padding, camera resets and clearing in onOrderSelected
        // do nothing until the next attach builds a map.
        mapView = null
    }
    
    /**
     * The bottom bar starts in HISTORY mode, and its clicks come back as onAttrsClick and
     * onCancelRequested.
     */
    private fun bindListeners() {
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        bottomView.setListener(this)
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        bundleInfoView.setListener(this@RenviLorDetailView)
    }

    // ================================================================
    /* ----------------------------- HELPERS ---------------------------- */
    private fun buildDragParams(event: MotionEvent?) = RouteTransportStore.create().also { params ->
        params.rootView = rootView; params.draggableContainer = draggableContainer
        params.topContainer = topContainer; params.middleContainer = middleContainer
        params.bottomContainer = bottomContainer; params.backgroundView = backgroundView
        params.event = event
    }

    /**
     * Dragging is allowed while bundle details are shown or no panel is open, and blocked while
     * the attributes list is shown.
     */
    private fun canHandleTouch(): Boolean =
        currentAnimationState == RenviLorDetailView.DisplayMode.STATE || currentAnimationState == RenviLorDetailView.DisplayMode.NONE

    /**
     * The state stays STATE until the sequence finishes, so touches and back actions still act
     * during the closing animation.
     */
    private fun animateHideState() {
        val controller = complexAnimatorController!!
        val back = controller.buildCloseAnimation(false) {
            backgroundView.visibility = View.GONE
        }
        // Clearing middleContainer after the collapse lets the next opening insert bundleInfoView
        // again.
        val hideMiddle = controller.buildStateLink(BundlesStatusActivity.DisplayMode.NONE, null) {
            middleContainer.removeAllViews()
        }
        // The completion block returns the state to NONE, which makes map touches pass through
        // again.
        animationLinker!!.play(hideMiddle, back) {
            currentAnimationState = RenviLorDetailView.DisplayMode.NONE
        }
    }

    /**
     * Called by both height listeners, so the padding is set by whichever of them finishes second.
     */
    private fun applyBottomPadding() {
        // Padding is applied only once both heights are known and only if the map already exists;
        // with the map absent the call does nothing. Example: bottom 120 px plus crew 200 px gives
        // 320 plus the standard map padding.
        if (bottomViewHeight != 0 && crewViewHeight != 0) mapView?.bottomPadding =
                bottomViewHeight + crewViewHeight + ViewAnimUtils.getStandardMapPadding()
    }

    /* ------------------------------------------------------------------ */
    /* ----------------------- BaseView lifecycle ------------------------ */
    /* ------------------------------------------------------------------ */
    override fun onResetState() {}

    /* ------------------------------------------------------------------ */
    /* ---------------------------- PUBLIC API ---------------------------- */
    /* ------------------------------------------------------------------ */

    /** Closes the currently shown state or attributes panel. */
    fun handleBack() {
        // With no panel open, back does nothing here.
        if (currentAnimationState == RenviLorDetailView.DisplayMode.STATE) {
            animateHideState()
        } else if (currentAnimationState == RenviLorDetailView.DisplayMode.ATTRS) {
            onCloseAttrsRequested()
        }
    }

    /**
     * Back from the bottom bar closes the details panel when it is open; in NONE or ATTRS it goes
     * to backClickHandler instead of closing the attributes list.
     */
    override fun onCancelRequested() {
        if (currentAnimationState == RenviLorDetailView.DisplayMode.STATE) {
            animateHideState()
        } else {
            backClickHandler?.invoke()
        }
    }

    /**
     * Passes a touch event to the map container while no panel is shown.
     */
    override fun onMapTouch(event: MotionEvent?) {
        // Map touches are forwarded only when no panel is open, so an open sheet blocks map
        // gestures.
        if (currentAnimationState == RenviLorDetailView.DisplayMode.NONE) {
            mapContainer.dispatchTouchEvent(event)
        }
    }

    /* ------------------------------------------------------------------ */
    /* --------------------------------- DRAG --------------------------- */
    /* ------------------------------------------------------------------ */
    override fun onMiddleShown() {
        // Work happens only if onMiddleOpening came first, so a repeated shown callback only
        // clears isDragging.
        if (isMiddleOpening) {
            isMiddleOpening = false
            middleContainer.visibility = VISIBLE
            
            // Кладем контент в middle, только если его там нет
            if (middleContainer.indexOfChild(bundleInfoView) == -1) {
                // The check guards against adding the same view twice, which would fail because it
                // already has a parent.
                replaceContent(R.id.middle_container, bundleInfoView)
            }
            
            // The animator is prepared for the shown state and pointed at the middle area before
            // the fade-ins start.
            dragAnimator!!.prepareShow(middleContainer)
            dragAnimator!!.setContainer(middleContainer)
            
            // The backdrop becomes visible before its alpha animation, so it is clickable during
            // the fade-in.
            if (backgroundView.visibility != VISIBLE) {
                backgroundView.visibility = VISIBLE
            }
            // Восстанавливаем непрозрачность представления аниматора
            if (dragAnimator!!.getContentView() != null && dragAnimator!!.getContentView()!!.alpha < 1f) {
                dragAnimator!!.getContentView()!!.setAlpha(1f)
            }

            // Visibility and alpha are both restored because the attributes switch and earlier
            // hides may have left either one changed.
            if (bundleInfoView.visibility != VISIBLE) {
                bundleInfoView.visibility = VISIBLE
            }
            if (bundleInfoView.alpha < 1f) {
                bundleInfoView.animate().alpha(1f).setDuration(150).start()
            }

            if (backgroundView.alpha < 1f) {
                backgroundView.animate().alpha(1f).setDuration(150).start()
            }

            
            // Теперь заполняем данными
            bundleInfoView.updateViews()
            
            // Setting STATE here keeps dragging allowed and makes handleBack close this panel.
            currentAnimationState = RenviLorDetailView.DisplayMode.STATE
        }
        // Cleared on every call, so the next touch down starts a new drag.
        isDragging = false
    }
    /**
     * Called when the middle area starts opening. It clears the old content so onMiddleShown can
     * insert bundleInfoView fresh.
     */
    override fun onMiddleOpening() {
        isMiddleOpening = true
        middleContainer.visibility = VISIBLE
        dragAnimator!!.setContainer(middleContainer)
        middleContainer.removeAllViews()
    }
    /**
     * Work happens only after onMiddleOpening, which mirrors onMiddleShown. It empties and hides
     * the middle area and puts the crew pager back on top.
     */
    override fun onMiddleHidden() {
        if (isMiddleOpening) {
            isMiddleOpening = false
            middleContainer.visibility = GONE
            middleContainer.removeAllViews()

            // The animator is prepared for the hidden state and stays bound to the middle area for
            // the next drag.
            dragAnimator!!.prepareHide(middleContainer)
            dragAnimator!!.setContainer(middleContainer)
            
            // Возвращаем crewView в topContainer (проверка на дубли)
            if (topContainer.indexOfChild(crewInfoView) == -1) {
                // The pager is made fully visible before it is inserted, because a panel switch
                // may have faded or hidden it.
                crewInfoView.visibility = VISIBLE
                crewInfoView.alpha = 1f
                replaceContent(R.id.top_container, crewInfoView)
            }

            if (dragAnimator!!.getContentView() != null && dragAnimator!!.getContentView()!!.alpha < 1f) {
                dragAnimator!!.getContentView()!!.setAlpha(1f)
            }

            // The end action sets the backdrop to GONE only after the fade ends, so it is still
            // clickable during the 150 ms fade.
            if (backgroundView.alpha > 0f) {
                backgroundView.animate().alpha(0f).setDuration(150).withEndAction {
                    backgroundView.visibility = GONE
                }.start()
            }

            // Both views are refreshed so the collapsed sheet shows current data the next time it
            // opens.
            bottomView.refresh()
            bundleInfoView.updateViews()

            // Returning to NONE lets map touches through again.
            currentAnimationState = RenviLorDetailView.DisplayMode.NONE
        }
        // Cleared whether or not the close was applied.
        isDragging = false
    }

    override fun onDraggableTouch(event: MotionEvent?) {}

    /* ------------------------------------------------------------------ */
    /* ----------------------- TouchableLayer.Listener ------------------- */
    /* ------------------------------------------------------------------ */
    override fun onDragTouch(event: MotionEvent?) {}

    /* ------------------------------------------------------------------ */
    /* -------------------- JaldaToBottomView2.Listener ------------- */
    /* ------------------------------------------------------------------ */
    override fun onAttrsClick() {
        // ATTRS is set before the animation starts, so drag touches are blocked for the whole
        // transition.
        currentAnimationState = RenviLorDetailView.DisplayMode.ATTRS
        val controller = complexAnimatorController!!
        val complete = controller.createEmptyQueue()
        // The runnable sizes the bottom bar to its new content, and the block clears the crew
        // pager from the top and puts the bar into ATTRS mode.
        val attrsLink = controller.buildStateLink(
                BundlesStatusActivity.DisplayMode.ATTRS,
                Runnable { ViewAnimUtils.setHeightToContent(bottomView) }) {
            topContainer.removeAllViews()
            bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ATTRS)
            bottomView.refresh()
            attributesListView.alpha = 1f
        }
        // After the sequence, the attributes list replaces the middle content and the sheet's
        // first child becomes INVISIBLE; that keeps its layout space, unlike GONE.
        animationLinker!!.play(attrsLink, complete) {
            replaceContent(R.id.middle_container, attributesListView)
            setDraggableChildVisible(false)
        }
    }

    /**
     * The reverse of onAttrsClick: it restores the crew pager on top, HISTORY mode below and
     * bundle details in the middle, then shows the sheet's first child again.
     */
    override fun onCloseAttrsRequested() {
        currentAnimationState = RenviLorDetailView.DisplayMode.STATE
        val controller = complexAnimatorController!!
        val complete = controller.createEmptyQueue()
        // The block resets alpha on both views, reloads their content and sets the top area back
        // to wrap content, so its height follows the pager again.
        val stateLink = controller.buildStateLink(
                BundlesStatusActivity.DisplayMode.STATE,
                null) {
            replaceContent(R.id.top_container, crewInfoView)
            bundleInfoView.alpha = 1f
            crewInfoView.alpha = 1f
            bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
            bottomView.refresh()
            bundleInfoView.updateViews()
            crewInfoView.updateContent()
            ViewAnimUtils.setHeightWrapContent(topContainer)
        }
        // STATE was set before the animation, so dragging is allowed again right away.
        animationLinker!!.play(stateLink, complete) {
            replaceContent(R.id.middle_container, bundleInfoView)
            setDraggableChildVisible(true)
        }
    }

    /* ------------------------------------------------------------------ */
    /* --------------- OrderSelectionListener implementation ------------- */
    /* ------------------------------------------------------------------ */
    override fun onOrderSelected(orderId: Long) {
        // The map is cleared before the lookup, so an unknown id still leaves the map empty.
        mapView?.clearMap(true)
        val currentOrders = orders
        // A null or empty list, or an id that is not in it, leaves all views unchanged and does
        // not call orderSelectListener.
        if (currentOrders == null || currentOrders.isEmpty()) return

        var selected: JaldaToOrder? = null
        // A linear search where the first match wins, so with duplicate ids the earliest order is
        // used.
        for (o in currentOrders) {
            if (o.getId() == orderId) {
                selected = o
                break
            }
        }
        if (selected == null) return

        // Обновляем UI
        orderSelectListener?.invoke(orderId)
        // The header and the details panel are switched to the picked order, replacing the
        // first-order status set by the orders setter.
        crewInfoView.setStatusText(JaldaToOrder.getStatusString(selected.state))
        bundleInfoView.setJaldaToOrder(selected)
        bundleInfoView.updateViews()
    }

    /**
     * Управляет видимостью дочернего контрола внутри draggableContainer
     * @param visible true = показать первый дочерний элемент, false = скрыть
     */
    private fun setDraggableChildVisible(visible: Boolean) {
        // With no children, getChildAt returns null and nothing changes.
        val child: View? = draggableContainer.getChildAt(0)
        child?.let {
            it.visibility = if (visible) VISIBLE else INVISIBLE
        }
    }

    /**
     * Returning false lets the container keep its own touch handling, while this listener copies
     * each event to the sheet or to the container's first child.
     */
    private fun setupContainerTouch(container: ViewGroup) {
        container.setOnTouchListener { v, e ->
            if (e == null || !canHandleTouch()) return@setOnTouchListener false

            // On DOWN the event goes to both targets, so either one can take the gesture once its
            // direction is known.
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    dispatchToDraggable(e)
                    dispatchToChild(container, e)
                }
                // A vertical direction sends moves to the sheet as a drag; otherwise, for example
                // a sideways swipe in the pager, they go to the content.
                MotionEvent.ACTION_MOVE -> {
                    if (isDragActive()) {
                        dispatchToDraggable(e)
                    } else {
                        dispatchToChild(container, e)
                    }
                }
                // UP and CANCEL end the gesture for both targets and reset the direction, so the
                // next gesture is detected again.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    container.performClick()
                    dispatchToDraggable(e)
                    dispatchToChild(container, e)
                    dragDirection = Direction.NOT_DETECTED
                }
            }

            // This also runs on the UP that just reset the direction, so the detector sees the end
            // of each gesture.
            if (dragDirection == null || dragDirection === Direction.NOT_DETECTED) {
                gestureDetector!!.onTouchEvent(e)
            }

            false
        }
    }

    /**
     * The event goes through the normal dispatch path, so it reaches the sheet's touch listener
     * and its drag logic.
     */
    private fun dispatchToDraggable(e: MotionEvent?) {
        e?.let { draggableContainer.dispatchTouchEvent(it) }
    }

    /**
     * Only the first child gets the event, which matches the containers holding one content view
     * each.
     */
    private fun dispatchToChild(container: ViewGroup, e: MotionEvent?) {
        if (e == null || container.childCount <= 0) return
        container.getChildAt(0)?.dispatchTouchEvent(e)
    }

    /**
     * Only UP and DOWN count; null or any other value, including NOT_DETECTED, means no drag.
     */
    private fun isDragActive(): Boolean {
        val dir = dragDirection ?: return false
        return dir === Direction.DOWN || dir === Direction.UP
    }

    /**
     * Reloads the pager pages before it is shown, so the shown pages match the current orders.
     */
    fun showCrewInfo() {
        crewInfoView.refreshPager()
        crewInfoView.setVisibility(VISIBLE)
    }

    fun resetMapView() {
        mapView?.resetCamera()
    }

    /**
     * Like workTypes, this is passed to bundleInfoView by bindBundleInfo on attach.
     */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null
    var workTypes: List<WorkType>? = null

    /**
     * Прикрепляет BottomView к bottom_container при появлении на экране,
     * если bundleInfoView отсутствует в bottomContainer.
     */
    private fun attachBottomView() {
        // Проверяем, не добавлен ли уже bundleInfoView в bottomContainer (проверка на дубли)
        if (bottomContainer.indexOfChild(bundleInfoView) == -1) {
            replaceContent(R.id.bottom_container, bottomView)
        }
    }
    /**
     * Передаёт текущие данные в bundleInfoView.
     */
    private fun bindBundleInfo() {
        // Assigns the references as they are now; later changes to these fields need another
        // attach to reach bundleInfoView.
        bundleInfoView.currentBundle = currentBundle
        bundleInfoView.workType = workType
        bundleInfoView.workTypes = workTypes
        bundleInfoView.orderBundles = orderBundles
    }

    /**
     * Прикрепляет CrewInfoView к top_container при появлении на экране.
     * Если crewInfoView ещё не в top_container, добавляем его.
     */
    private fun attachCrewInfo() {
        // Проверяем, не добавлен ли уже crewView в top_container (проверка на дубли)
        if (topContainer.indexOfChild(crewInfoView) == -1) {
            replaceContent(R.id.top_container, crewInfoView)
        }
    }

    /**
     * Вызвается при присоединении View к Window.
     * Подготавливает все контролы к отображению.
     */
    override fun onAttachedToWindow() {
        // The map is set up first, so padding measured after layout can reach it.
        super.onAttachedToWindow()
        // Listeners and content are placed on every attach; the duplicate checks in the attach
        // helpers stop views from being added twice.
        setupMapView()
        bindListeners()
        attachCrewInfo()
        bindBundleInfo()
        attachBottomView()
    }

    /**
     * Вызывается при отсоединении View от Window.
     * Убирает карту из контейнера.
     */
    override fun onDetachedFromWindow() {
        // Removing the map views does not release the map; mapView keeps its reference until
        // releaseMap or the next attach replaces it.
        mapContainer.removeAllViews()
        super.onDetachedFromWindow()
    }
}
