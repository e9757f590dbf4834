/*
 * Implements the favorite-address screen as an Android view: the constructor inflates a layout,
 * binds every child view and wires fixed behaviour, and the FavoriteAddressScreen methods then
 * switch between the saved-address list, an empty message, an address form with a sliding search
 * panel, and a map with a pin. Callers pass their logic in through the setter methods (click,
 * text, drag, scroll and map handlers), and the view only forwards events to them. Touches on the
 * search panel pass through trackTouchDirection, updateScrollState and handleTouchEvent, which
 * share scrollDirection, canScrollUp, dragInAction and pendingTouchEvent to decide whether the
 * suggestion list or the drag handle gets each event. The map view exists only after
 * setMapListeners, and release drops it. The open-map button is kept above the keyboard by
 * comparing the visible window frame with the root height from the first layout, once
 * setVisible(true) registers the listener.
 */
package favorite.address

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.funds.model.Callback
import app.map.model.DisplayingAddress
import app.location.MapSettings
import app.map.marker.MapViewFactory
import app.map.model.ThemeColor
import app.format.ScreenUtils
import app.ui.address.FavoriteAddressAdapter
import app.ui.address.SuggestedAddressAdapter
import app.util.capitalizeFirst
import base.BaseView
import com.google.android.material.snackbar.Snackbar
import events.AddressChangeObservable
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressTextView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.PinView
import ru.zenrenix.taxophone.view.view.base.InterceptableConstraintLayoutLayout
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition

class FavoriteAddressView(context: Context) : BaseView(context), FavoriteAddressScreen {

    private val favoritesAdapter: FavoriteAddressAdapter = FavoriteAddressAdapter()
    private val suggestedAdapter: SuggestedAddressAdapter = SuggestedAddressAdapter()

    /**
     * Holds the one listener instance from bindViews, so that setVisible adds and removes the same
     * object; the getter below builds a new one on every read, and a new instance could not be
     * removed.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Stays null until setMapListeners gets a map from the factory and again after release, so
     * every map call in this class goes through ?. and does nothing while it is null.
     */
    var mapView: MapViewBase? = null

    /**
     * Both hold -1 until measured: rootHeight is set by the one-shot layout listener, and
     * lastKeyboardOffset by the first adjustLayoutForKeyboard pass.
     */
    private var rootHeight = -1
    private var lastKeyboardOffset = -1

    /**
     * Refreshed from the suggestion list on each panel touch; canScrollUp false means the list is
     * at its top, which lets a downward move go to the drag handle.
     */
    private var canScrollDown: Boolean = false
    private var canScrollUp: Boolean = false
    /**
     * Set from outside through setDragInAction; while true, every move event goes to the drag
     * handle instead of the list.
     */
    private var dragInAction: Boolean = false

    private var scrollEventHandler: (() -> Unit)? = null

    /**
     * Copy of the last ACTION_DOWN, held back from the suggestion list until handleTouchEvent
     * decides the gesture belongs to the list.
     */
    private var pendingTouchEvent: MotionEvent? = null
    private var pinTopMargin = 0
    /**
     * Last raw Y in whole pixels, or -1 before the first touch, in which case no direction is
     * computed.
     */
    private var lastRawY: Int = -1
    private var scrollDirection = ScrollDirection.UNKNOWN
    private var snackbar: com.google.android.material.snackbar.Snackbar? = null

    enum class ScrollDirection { UP, DOWN, UNKNOWN }

    init {
        inflateLayout()
    }

    /**
     * Sends every text change of one field to its handler and colours the text: the active colour
     * when the field has content, the inactive colour when it is empty; the view is used only for
     * its context.
     */
    internal open class TextColorWatcher(
        private val editText: TextInputEditText,
        private val view: FavoriteAddressView,
        private val handler: (String) -> Unit,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        /**
         * s.toString() on a null sequence yields the text "null", so the handler always gets a
         * non-null String.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            handler(s.toString())
        }

        override fun afterTextChanged(editable: Editable?) {
            val color = if (editable.toString().isNotEmpty()) {
                ru.zenrenix.taxophone.R.color.toolbar_title_text_color
            } else {
                ru.zenrenix.taxophone.R.color.favorite_inactive_text_color
            }

            editText.setTextColor(ContextCompat.getColor(view.context, color))
        }
    }

    /**
     * Runs from init, so every lateinit view is bound before any other method can use it.
     */
    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(ru.zenrenix.taxophone.R.layout.layout_favorite2_view, this, true)
        bindViews()
    }

    /**
     * The setup calls at the end read the views bound above, so they must stay after the
     * findViewById block.
     */
    private fun bindViews() {
        rootLayout = findViewById(R.id.favorite_root_view)
        topBarView = findViewById(R.id.standard_top_bar)
        favoritesRecyclerView = findViewById(R.id.favorite_recycler)
        nameInputLayout = findViewById(R.id.favorite_input_name_layout)
        nameEditText = findViewById(R.id.favorite_input_name)
        addressTextView = findViewById(R.id.favorite_input_address_layout)
        entranceInputLayout = findViewById(R.id.favorite_input_entrance_layout)
        entranceEditText = findViewById(R.id.favorite_input_entrance)
        apartmentInputLayout = findViewById(R.id.favorite_input_apartment_layout)
        apartmentEditText = findViewById(R.id.favorite_input_apartment)
        commentInputLayout = findViewById(R.id.favorite_input_comment_layout)
        commentEditText = findViewById(R.id.favorite_input_comment)
        mapTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapContainer = findViewById(R.id.map_container)
        pinView = findViewById(R.id.favorite_position_pin)
        emptyListTextView = findViewById(R.id.favorite_empty)
        actionButton = findViewById(R.id.favorite_action_button)
        loadProgressBar = findViewById(R.id.favorite_load_progress)
        addressInputEditTextView = findViewById(R.id.favorite_input)
        suggestedRecyclerView = findViewById(R.id.suggested_recycler)
        mapOpenLayout = findViewById(R.id.favorite_open_map)
        mapOpenTextView = findViewById(R.id.favorite_open_map_button)
        searchBackgroundLayout = findViewById(R.id.favorite_search_back)
        suggestedLayout = findViewById(R.id.favorite_search_fields)
        draggableAnchorView = findViewById(R.id.favorite_draggable_element)
        suggestedContainer = findViewById(R.id.favorite_search_fields_container)
        applyHints()
        setupMapOpenButton()
        applySuggestedTopMargin()
        registerLayoutListener()
        layoutListener = mapOpenLayoutListener
        setupRecyclers()
        setupEmptyView()
        enableSuggestedInterception()
        setFocusChangeHandler(nameEditText)
        setFocusChangeHandler(entranceEditText)
        setFocusChangeHandler(apartmentEditText)
        setFocusChangeHandler(commentEditText)
        setupEditorAction()
    }

    /**
     * Records the root height once, at the first layout, before any keyboard has shrunk the
     * window; the listener removes itself so later layouts do not overwrite the value.
     */
    private fun registerLayoutListener() {
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rootHeight = rootLayout.height
            }
        })
    }

    private val mapOpenLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = ViewTreeObserver.OnGlobalLayoutListener { adjustLayoutForKeyboard() }

    /**
     * Done on the comment field only drops its focus; returning false leaves the action to the
     * default handling as well.
     */
    private fun setupEditorAction() {
        commentEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                commentEditText.clearFocus()
            }
            false
        }
    }

    /**
     * Each hint is read from resources and given a capital first letter via capitalizeFirst.
     */
    private fun applyHints() {
        entranceInputLayout.hint = context.getText(ru.zenrenix.taxophone.R.string.address_editable_entrance).toString().capitalizeFirst()
        apartmentInputLayout.hint = context.getText(ru.zenrenix.taxophone.R.string.apartment_label).toString().capitalizeFirst()
        commentInputLayout.hint = context.getText(ru.zenrenix.taxophone.R.string.address_editable_entrance_comment).toString().capitalizeFirst()
        nameInputLayout.hint = context.getText(ru.zenrenix.taxophone.R.string.favorite_addr_activity_new_addr_title).toString().capitalizeFirst()
        addressTextView.hint = context.getText(ru.zenrenix.taxophone.R.string.favorite_addr_activity_new_addr_hint).toString().capitalizeFirst()
    }

    private fun setupEmptyView() {
        emptyListTextView.text = context.getText(ru.zenrenix.taxophone.R.string.favorite_addr_activity_empty_list_msg)
        emptyListTextView.visibility = View.GONE
    }

    private fun setupRecyclers() {
        favoritesRecyclerView.layoutManager = LinearLayoutManager(context)
        favoritesRecyclerView.adapter = favoritesAdapter
        // Overscroll glow is enabled only when SDK_INT is above 30; for example, API 31 gets
        // OVER_SCROLL_ALWAYS, while API 30 and lower get OVER_SCROLL_NEVER.
        favoritesRecyclerView.overScrollMode = if (Build.VERSION.SDK_INT > 30) {
            View.OVER_SCROLL_ALWAYS
        } else {
            View.OVER_SCROLL_NEVER
        }

        suggestedRecyclerView.layoutManager = LinearLayoutManager(context)
        suggestedRecyclerView.adapter = suggestedAdapter
        suggestedRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * The map icon is sized to a square of the medium_margin dimension (truncated to whole pixels)
     * and set as the left compound drawable; if the drawable cannot be loaded, only the text is
     * set.
     */
    private fun setupMapOpenButton() {
        val drawable = BitmapUtils.getDrawable(ru.zenrenix.taxophone.R.drawable.ic_address_from_map)
        if (drawable != null) {
            val dimension = context.resources.getDimension(ru.zenrenix.taxophone.R.dimen.medium_margin)
            val size = dimension.toInt()
            drawable.setBounds(0, 0, size, size)
            mapOpenTextView.setCompoundDrawables(drawable, null, null, null)
        }
        mapOpenTextView.text = context.getText(ru.zenrenix.taxophone.R.string.open_map_button_text)
    }

    private fun applySuggestedTopMargin() {
        val layoutParams = suggestedLayout.layoutParams as ViewGroup.MarginLayoutParams
        // The search panel starts closed, below the screen, where closing the search leaves it.
        layoutParams.topMargin = ScreenUtils.getScreenHeight()
        suggestedLayout.layoutParams = layoutParams
        suggestedLayout.requestLayout()
    }

    private fun enableSuggestedInterception() {
        suggestedLayout.setInterceptable(true)
    }

    /**
     * Moves the pin by changing its top margin and reassigning the params so the change takes
     * effect.
     */
    private fun setMargin(topMargin: Int) {
        val layoutParams = pinView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = topMargin
        pinView.layoutParams = layoutParams
    }

    private fun checkVerticalMove(event: MotionEvent): Boolean {
        pendingTouchEvent?.let { Math.abs(event.y - it.y) }
        return false
    }

    /**
     * && binds tighter than ||, so this is dragInAction || (moving DOWN && list at its top); for
     * example, a downward finger move with the list already scrolled to its top goes to the drag
     * handle, while the same move with rows above goes to the list.
     */
    private fun shouldInterceptDrag(): Boolean {
        return dragInAction || scrollDirection == ScrollDirection.DOWN && !canScrollUp
    }

    /**
     * Direction 1 asks whether the list can show more rows below, and -1 whether it can show more
     * rows above.
     */
    private fun updateScrollState() {
        canScrollDown = suggestedRecyclerView.canScrollVertically(1)
        canScrollUp = suggestedRecyclerView.canScrollVertically(-1)
    }

    /**
     * Compares the float rawY with the stored whole-pixel value; for example, a stored 100 and a
     * new rawY of 100.6 give DOWN, after which 100 is stored again.
     */
    private fun trackTouchDirection(event: MotionEvent) {
        if (lastRawY > -1) {
            scrollDirection = when {
                event.rawY > lastRawY -> ScrollDirection.DOWN
                event.rawY < lastRawY -> ScrollDirection.UP
                else -> ScrollDirection.UNKNOWN
            }
        }
        lastRawY = event.rawY.toInt()
    }

    private fun dispatchToSuggested(event: MotionEvent) {
        suggestedContainer.dispatchTouchEvent(event)
    }

    private fun dispatchToDraggable(event: MotionEvent) {
        draggableAnchorView.dispatchTouchEvent(event)
    }

    // Splits touches on the search panel between the suggestion list and the drag handle.
    private fun handleTouchEvent(event: MotionEvent) {
        // Each DOWN, UP and intercepted MOVE falls through to dispatchToDraggable at the end,
        // while list-bound moves return early; any other action, such as cancel or a second
        // pointer, reaches neither view.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pendingTouchEvent = MotionEvent.obtain(event)
            }
            // On release, a held-back DOWN is sent to the list first, so the list sees a whole tap
            // (DOWN then UP) even when nothing moved.
            MotionEvent.ACTION_UP -> {
                pendingTouchEvent?.let {
                    dispatchToSuggested(it)
                    pendingTouchEvent = null
                }
                dispatchToSuggested(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the list takes the gesture, the held DOWN is flushed to it before the first
                // MOVE, so its scrolling starts from a proper DOWN; the scroll handler runs on
                // each list-bound move.
                if (!shouldInterceptDrag()) {
                    pendingTouchEvent?.let {
                        dispatchToSuggested(it)
                        pendingTouchEvent = null
                    }
                    scrollEventHandler?.invoke()
                    dispatchToSuggested(event)
                    return
                }
                if (checkVerticalMove(event)) {
                    pendingTouchEvent = null
                }
            }
            else -> return
        }
        dispatchToDraggable(event)
    }

    // Keeps the open-map button above the soft keyboard.
    private fun adjustLayoutForKeyboard() {
        if (isShown) {
            val visibleFrame = android.graphics.Rect()
            val activity = context as AppCompatActivity
            val decorView = activity.window.decorView
            decorView.getWindowVisibleDisplayFrame(visibleFrame)

            val keyboardHeight = rootHeight - (visibleFrame.bottom - visibleFrame.top)
            // Layout params are rewritten only when the value changes, so repeated layout passes
            // with the keyboard in the same state do not ask for a new layout each time.
            if (keyboardHeight != lastKeyboardOffset) {
                val layoutParams = mapOpenLayout.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = keyboardHeight
                mapOpenLayout.layoutParams = layoutParams
                mapOpenLayout.requestLayout()
            }
            lastKeyboardOffset = keyboardHeight
        }
    }

    internal open class DeleteListenerAdapter(private val handler: (Int) -> Unit) : FavoriteAddressAdapter.OnDeleteListener {
        override fun onDelete(position: Int) {
            handler(position)
        }
    }

    /**
     * On focus, the caret is moved to the end of the existing text. The call is posted so it runs
     * after the current focus change is handled, and it is skipped when the field has no text
     * object.
     */
    private fun setFocusChangeHandler(text: TextInputEditText) {
        text.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                text.post {
                    val currentText = text.text
                    if (currentText != null) {
                        text.setSelection(currentText.length)
                    }
                }
            }
        }
    }

    /**
     * Both listeners return true and consume every event. Events that handleTouchEvent sends to
     * draggableAnchorView go through that view's own touch listener, so they also reach
     * dragHandler.
     */
    override fun setSearchFieldsTouchHandler(dragHandler: (MotionEvent) -> Unit) {
        draggableAnchorView.setOnTouchListener { _, event ->
            dragHandler(event)
            true
        }

        // trackTouchDirection and updateScrollState must run before handleTouchEvent, because
        // shouldInterceptDrag reads the direction and scroll state they set; while the panel is
        // not shown, events are consumed and ignored.
        suggestedLayout.setOnTouchListener { _, event ->
            if (suggestedLayout.isShown && event != null) {
                trackTouchDirection(event)
                updateScrollState()
                handleTouchEvent(event)
            }
            true
        }
    }

    override fun getAddressChangeObservable(): AddressChangeObservable = addressInputEditTextView.contentChangeObservable

    override fun getAddressText(): String = addressInputEditTextView.getAddressText()

    override fun getBackgroundView(): View = searchBackgroundLayout

    override fun getNameEditView(): View = nameEditText

    override fun getSearchFields(): View = suggestedLayout

    override fun getTopBar(): TopBarView = topBarView

    /**
     * These only forward lifecycle calls to the map view (onDestroy and onStart); with no map
     * view, nothing happens.
     */
    fun collapseSheet() {
        mapView?.onDestroy()
    }

    fun expandSheet() {
        mapView?.onStart()
    }

    fun clearAddress() {
        updateScrollState()
    }

    /**
     * Hides every form and search view and shows the map container, its touch layer and the action
     * button; the pin's visibility is left to setPinInitial and the map address methods.
     */
    override fun showMapLayout() {
        suggestedLayout.visibility = View.GONE
        suggestedContainer.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE
        favoritesRecyclerView.visibility = View.GONE
        mapContainer.visibility = View.VISIBLE
        mapTouchableLayer.visibility = View.VISIBLE
        actionButton.visibility = View.VISIBLE
    }

    override fun onMapTouchEvent(event: MotionEvent?) {
        mapContainer.dispatchTouchEvent(event)
    }

    /**
     * Shows the form and the search panel views and hides the list, the map and the progress bar.
     * Each optional field is shown or hidden by its flag, and a hidden field is emptied rather
     * than left with an old value.
     */
    override fun showAddressForm(
        streetName: String?,
        address: String?,
        name: String?,
        entrance: String?,
        apartment: String?,
        comment: String?,
        showEntrance: Boolean,
        showApartment: Boolean,
        showComment: Boolean,
    ) {
        favoritesRecyclerView.visibility = View.GONE
        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE
        emptyListTextView.visibility = View.GONE
        loadProgressBar.visibility = View.GONE
        nameInputLayout.visibility = View.VISIBLE
        addressTextView.visibility = View.VISIBLE
        entranceInputLayout.visibility = if (showEntrance) View.VISIBLE else View.GONE
        apartmentInputLayout.visibility = if (showApartment) View.VISIBLE else View.GONE
        commentInputLayout.visibility = if (showComment) View.VISIBLE else View.GONE
        // setText fires any TextColorWatcher already added, so the change handlers also receive
        // these values and the text colours update.
        entranceEditText.setText(if (showEntrance) entrance else null)
        apartmentEditText.setText(if (showApartment) apartment else null)
        commentEditText.setText(if (showComment) comment else null)
        suggestedLayout.visibility = View.VISIBLE
        suggestedContainer.visibility = View.VISIBLE
        suggestedRecyclerView.visibility = View.VISIBLE
        mapOpenLayout.visibility = View.VISIBLE
        // Search panel views are made visible here, but the dimmed background stays hidden until
        // something else shows it.
        searchBackgroundLayout.visibility = View.GONE
        nameEditText.setText(name)
        addressTextView.title = streetName
        addressTextView.subtitle = address
        addressTextView.refresh()
    }

    /**
     * Hides everything except the empty-list message and leaves the top bar as it was.
     */
    override fun showEmptyFavorites() {
        emptyListTextView.visibility = View.VISIBLE
        loadProgressBar.visibility = View.GONE
        favoritesRecyclerView.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE
        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE
        suggestedLayout.visibility = View.GONE
        addressInputEditTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
        mapOpenLayout.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
    }

    override fun onMapTouchStarted() {
        mapView?.subscribeGeocoding()
    }

    override fun prepareSearchPanel() {
        suggestedLayout.setInterceptable(true)
    }

    /**
     * Only dismisses; the snackbar object is kept so showError can reuse it.
     */
    fun hideSnackbar() {
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
    }

    override fun moveMapTo(location: MapGeoPosition, animate: Boolean) {
        mapView?.moveCamera(location, animate)
    }

    override fun resetDragState() {
        updateScrollState()
    }

    override fun setLoading(isLoading: Boolean) {
        loadProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Clicks on a row pass its position to handler, and delete requests pass it to deleteHandler
     * through DeleteListenerAdapter.
     */
    override fun setFavoriteListeners(handler: (Int) -> Unit, deleteHandler: (Int) -> Unit) {
        favoritesAdapter.setOnItemClickListener { position: Int -> handler(position) }
        favoritesAdapter.setListener(DeleteListenerAdapter(deleteHandler))
    }

    override fun resetContent() {
    }

    override fun setActionButtonClickHandler(handler: () -> Unit) {
        actionButton.setOnClickListener { handler.invoke() }
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setAddressChangeListener(listener: FavoriteAddressEditTextView.AddressEditListener) {
        addressInputEditTextView.setAddressRemoveListener(listener)
    }

    /**
     * Styles the top bar with the favorite-addresses title and a white theme, and routes the back
     * button to the callback; a null callback leaves the button doing nothing.
     */
    override fun setBackClickHandler(handler: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(ru.zenrenix.taxophone.R.string.menu_item_favorite_addresses))
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.backButton.setOnClickListener { handler?.invoke() }
        topBarView.setBackButtonFlags(true, false)
        topBarView.updateViews()
    }

    override fun setCanGeocodeFromMapPosition(canGeocode: Boolean) {
        mapView?.setCanGeocodeFromMapPosition(canGeocode)
    }

    /**
     * Fades the pin in if it is hidden. If the pin shows an address, the handler runs only after
     * the animated hide finishes; otherwise it runs at once.
     */
    override fun setMapAddressReadyAction(handler: (() -> Unit)?) {
        if (pinView.visibility != View.VISIBLE) {
            ViewTransitions.fadeVisibility(pinView, true, null)
        }
        if (pinView.isAddressShown) {
            pinView.hideAddressWithListener(true) { handler?.invoke() }
        } else {
            handler?.invoke()
        }
    }

    /**
     * The reverse of setMapAddressReadyAction: the pin is shown without a fade, and the handler
     * waits for showAddress to finish only when the address was hidden.
     */
    override fun geocodeMapCenter(handler: () -> Unit) {
        if (pinView.visibility != View.VISIBLE) {
            pinView.visibility = View.VISIBLE
        }
        if (pinView.isAddressHidden) {
            pinView.showAddress { handler.invoke() }
        } else {
            handler.invoke()
        }
    }

    override fun setDragInAction(inAction: Boolean) {
        dragInAction = inAction
    }

    override fun setListProgressVisible(editable: Boolean) {
        addressInputEditTextView.showLoading(editable)
    }

    override fun setSearchText(streetName: String?, address: String?) {
        addressInputEditTextView.setAddressText(streetName)
        addressInputEditTextView.setSubtitle(address)
    }

    override fun setHideSearchClickHandler(handler: () -> Unit) {
        searchBackgroundLayout.setOnClickListener { handler.invoke() }
    }

    /**
     * The factory may return null, in which case nothing is added and mapView stays null. The pin
     * margin comes from setPinInitial, so that call has to come first for the map to get a
     * non-zero value, and a value of 0 or less is passed as 0. The camera starts at the stored map
     * position without animation.
     */
    override fun setMapListeners(mapTouchListener: MapViewBase.MapViewListener, addressEditListener: AddressCreatedListener) {
        val mapView = MapViewFactory().create(context, mapTouchListener)
        this.mapView = mapView
        if (mapView != null) {
            mapContainer.addView(mapView)
            mapView.setPinTopMargin(
                if (pinTopMargin <= 0) 0 else pinTopMargin
            )
            mapView.moveCamera(MapSettings.getInstance().position, false)
            mapView.setFavoriteEditListener(addressEditListener)
        }
    }

    /**
     * Also turns on user interaction for the touch layer, so the listener starts receiving touches
     * at once.
     */
    override fun setMapTouchListener(mapUserInteractionListener: MapViewTouchableLayer.TouchListener) {
        mapTouchableLayer.setListener(mapUserInteractionListener)
        mapTouchableLayer.setMapUserInteractionEnabled(true)
    }

    override fun setOpenSearchClickHandler(handler: () -> Unit) {
        addressTextView.getClickableView().setOnClickListener { handler.invoke() }
    }

    /**
     * A margin of 0 or less is ignored. Otherwise the margin is stored for a later setMapListeners
     * and applied to the pin, and the pin starts hidden with its address hidden without animation.
     */
    override fun setPinInitial(topMargin: Int) {
        if (topMargin > 0) {
            pinTopMargin = topMargin
            setMargin(topMargin)
            pinView.visibility = View.GONE
            pinView.setPoint(3)
            pinView.requestLayout()
            pinView.hideAddress(false)
        }
    }

    override fun setRecentItemListener(listener: (Int) -> Unit) {
        suggestedAdapter.setOnItemClickListener { position: Int -> listener(position) }
    }

    /**
     * Runs on each move event that handleTouchEvent hands to the suggestion list; null turns it
     * off.
     */
    override fun setScrollEventHandler(handler: (() -> Unit)?) {
        scrollEventHandler = handler
    }

    /**
     * While geocoding, the pin shows request progress; once off, it switches to the pencil state
     * after a delay.
     */
    override fun setGeocodingProgressVisible(enabled: Boolean) {
        if (enabled) {
            pinView.showRequestProgress()
        } else {
            pinView.showPencilDelayed()
        }
    }

    override fun setSearchViewsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        addressInputEditTextView.visibility = visibility
        suggestedRecyclerView.visibility = visibility
        mapOpenLayout.visibility = visibility
        mapOpenTextView.visibility = visibility
    }

    override fun setShowMapClickHandler(handler: () -> Unit) {
        mapOpenLayout.setOnClickListener { handler.invoke() }
    }

    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        topBarView.updateViews()
    }

    /**
     * Adds or removes the keyboard-offset listener stored in layoutListener, so
     * adjustLayoutForKeyboard runs on global layouts only between setVisible(true) and
     * setVisible(false).
     */
    fun setVisible(visible: Boolean) {
        if (visible) {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        } else {
            viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
    }

    /**
     * A null list is shown as empty. Besides filling the adapter, this hides every form, map and
     * search view, so it can be called from any other screen state.
     */
    override fun showFavorites(addresses: List<HistoryAddress>?) {
        favoritesAdapter.setAddresses(addresses ?: emptyList())
        favoritesRecyclerView.visibility = View.VISIBLE
        favoritesAdapter.notifyDataSetChanged()
        emptyListTextView.visibility = View.GONE
        loadProgressBar.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE
        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE
        suggestedLayout.visibility = View.GONE
        addressInputEditTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
        mapOpenLayout.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
    }

    /**
     * The snackbar is shown on rootLayout. With no actionText, the button uses the default
     * error-dialog label, and pressing it dismisses the snackbar before calling the listener.
     */
    override fun showError(message: String, actionText: String?, listener: (() -> Unit)?) {
        // A snackbar that is still shown is dismissed and dropped, so that a fresh one is made.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
            snackbar = null
        }
        if (snackbar == null) {
            // A hidden snackbar that was kept is reused here, and setText below puts in the new
            // message.
            snackbar = com.google.android.material.snackbar.Snackbar.make(rootLayout, message, -1)
        }
        val snack = snackbar!!
        snack.setText(message)
        val buttonText = actionText ?: context.getString(ru.zenrenix.taxophone.R.string.app_error_dialog_btn)
        snack.setAction(buttonText) {
            snackbar!!.dismiss()
            listener?.invoke()
        }
        snack.show()
    }

    /**
     * Only the name handler is required. A null handler for entrance, apartment or comment means
     * that field gets no watcher and therefore no text colouring either. Each call adds watchers
     * and none are removed, so repeated calls stack them.
     */
    override fun setAddressFieldHandlers(
        nameTextChangeListener: (String) -> Unit,
        entranceTextChangeListener: ((String) -> Unit)?,
        apartmentTextChangeListener: ((String) -> Unit)?,
        commentTextChangeListener: ((String) -> Unit)?,
    ) {
        addTextWatcher(nameEditText, nameTextChangeListener)
        entranceTextChangeListener?.let { addTextWatcher(entranceEditText, it) }
        apartmentTextChangeListener?.let { addTextWatcher(apartmentEditText, it) }
        commentTextChangeListener?.let { addTextWatcher(commentEditText, it) }
    }

    override fun focusNameField() {
        nameEditText.requestFocus()
    }

    /**
     * Clears focus from the four form fields, not from the search field.
     */
    override fun resetViews() {
        nameEditText.clearFocus()
        entranceEditText.clearFocus()
        apartmentEditText.clearFocus()
        commentEditText.clearFocus()
    }

    /**
     * Pauses the map and detaches its listener before dropping the reference; later map calls in
     * this class then do nothing until setMapListeners creates a new map.
     */
    override fun release() {
        mapView?.onPause()
        mapView?.setListener(null)
        mapView = null
    }

    override fun showGeocodedAddress() {
        pinView.updateView()
    }

    /**
     * A null result list is shown as empty, and the list jumps back to its first row, so each new
     * search starts at the top.
     */
    override fun showSearchResults(suggestions: List<DisplayingAddress>?) {
        suggestedAdapter.setAddresses(suggestions ?: emptyList())
        suggestedRecyclerView.visibility = View.VISIBLE
        suggestedAdapter.notifyDataSetChanged()
        suggestedRecyclerView.scrollToPosition(0)
    }

    override fun getSearchEditView(): View {
        return addressInputEditTextView.searchEditText
    }

    override fun showTopBar() {
        topBarView.visibility = View.VISIBLE
    }

    /**
     * Only the name field and the address line are toggled; entrance, apartment and comment keep
     * their own visibility.
     */
    override fun setAddressFormVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        nameInputLayout.visibility = visibility
        addressTextView.visibility = visibility
    }

    override fun hideAddressLists() {
        favoritesRecyclerView.visibility = View.GONE
        emptyListTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
    }

    override fun showSearchList() {
        suggestedLayout.visibility = View.VISIBLE
        suggestedContainer.visibility = View.VISIBLE
        suggestedRecyclerView.visibility = View.VISIBLE
    }

    override fun clearSearchField() {
        addressInputEditTextView.setAddressText(null)
        addressInputEditTextView.setSubtitle(null)
    }

    private fun addTextWatcher(editText: TextInputEditText, onTextChanged: (String) -> Unit) {
        val colorWatcher = TextColorWatcher(editText, this, onTextChanged)
        editText.addTextChangedListener(colorWatcher)
    }

    /**
     * Every view below is assigned in bindViews during construction; reading one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var topBarView: TopBarView
    lateinit var favoritesRecyclerView: RecyclerView
    lateinit var nameInputLayout: TextInputLayout
    lateinit var nameEditText: TextInputEditText
    lateinit var addressTextView: FavoriteAddressTextView
    lateinit var entranceInputLayout: TextInputLayout
    lateinit var entranceEditText: TextInputEditText
    lateinit var apartmentInputLayout: TextInputLayout
    lateinit var apartmentEditText: TextInputEditText
    lateinit var commentInputLayout: TextInputLayout
    lateinit var commentEditText: TextInputEditText
    lateinit var mapTouchableLayer: MapViewTouchableLayer
    lateinit var mapContainer: FrameLayout
    lateinit var pinView: PinView
    lateinit var emptyListTextView: TextView
    lateinit var actionButton: Button
    lateinit var loadProgressBar: ProgressBar
    lateinit var addressInputEditTextView: FavoriteAddressEditTextView
    lateinit var suggestedRecyclerView: RecyclerView
    lateinit var mapOpenLayout: FrameLayout
    lateinit var mapOpenTextView: TextView
    lateinit var searchBackgroundLayout: View
    lateinit var suggestedLayout: InterceptableConstraintLayoutLayout
    lateinit var draggableAnchorView: View
    lateinit var suggestedContainer: ConstraintLayout
}
