/*
 * Runs a screen for managing favorite addresses, with three views: a list of saved favorites, a
 * manual form with a geocoding search panel, and a map where the map center supplies the address.
 * setMode records the mode being left and applyMode rebuilds the view for the new one; the address
 * being worked on lives in savedAddressProvider as the pending address, while typed name,
 * entrance, apartment and comment are held in AddressInputState and merged at save time. Text
 * typed into the view flows through debounced Rx pipelines into geocoding searches, and results
 * are shown on the main thread. attachView must come before any handler runs, because view is
 * lateinit, and onBackPressed wires all view callbacks. onDetach disposes every subscription.
 */
package favorite.address

import analytics.AnalyticsManager
import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import settings.AppSettings
import app.format.ScreenUtils
import app.location.MapSettings
import app.logging.Logger2
import app.map.model.AddressFocus
import app.map.model.DisplayingAddress
import app.map.model.MapMarkerDescriptor
import app.order.OrderProvider
import app.transport.special.JaldaToService
import dialogs.ConfirmDialog
import tellato.VtmSelector
import clientinfo.ClientInfoManager
import app.funds.model.Callback
import drag.DragListener
import geocoding.AddressSourceType
import geocoding.TextNormalizer
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitionUtils
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

/**
 * Implements FavoriteView for a single screen; it is built with a Context and injects its
 * providers in init.
 */
class FavoriteAddressPresenter(
    private val context: Context
) : FavoriteView {

    /**
     * These fields are filled by injectDependencies, which runs from init, so any method called
     * after construction can use them.
     */
    @Inject lateinit var savedAddressProvider: SavedAddressesProvider
    @Inject lateinit var geocodingProvider: AppSettings
    @Inject lateinit var loggingProvider: Logger2
    @Inject lateinit var analyticsProvider: AnalyticsManager
    @Inject lateinit var orderProvider: OrderProvider
    @Inject lateinit var jaldaToProvider: JaldaToService

    /**
     * Set only by attachView. Almost every handler dereferences it, so calling into the presenter
     * before attachView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: FavoriteAddressScreen
    /**
     * Nullable, so most calls through it are skipped silently when no listener is set.
     * updateShortcuts is the exception: it dereferences it with !!.
     */
    private var listener: FavoriteView.FavoriteViewListener? = null

    /**
     * The favorite opened for editing, or the recent entry picked from the panel. If it has a
     * non-null id, saveFavoriteAddress updates that record instead of inserting a new one, and
     * hasUnsavedChanges compares against it. It is cleared after a successful save and in
     * resetAndShowList.
     */
    private var editedAddress: HistoryAddress? = null

    /**
     * Set to "search" when a panel entry is handled, to "map" when the map is touched in edit or
     * manual mode, and back to null by resetAndShowList.
     */
    private var searchSource: String? = null
    /**
     * The house-only search request for a chosen street. loadSuggestionsFor drops it once the
     * normalized typed text no longer starts with that street's name.
     */
    private var houseSearch: AddressForOnlyHousesSearch? = null
    /**
     * The street suggestion whose houses are being searched. showSuggestions and onSearchError
     * clear it after each result or failure.
     */
    private var selectedSuggestion: SuggestedAddress? = null
    /**
     * The id of the pending address, captured just before a recent entry replaces it.
     * updateFavoriteAddress passes it to updateAddressOrder.
     */
    private var editedAddressId: Int? = null
    /**
     * The mode that was active before the last setMode call. Returning from map mode restores it,
     * and showEditMode and showAddMode skip refilling the form fields when it is SEARCH_ON_MAP.
     */
    private var previousMode: FavoriteAddressMode = FavoriteAddressMode.ADDRESSES_LIST

    /**
     * Changed only through setMode. Every handler branches on it to decide what a tap or result
     * means.
     */
    private var mode = FavoriteAddressMode.ADDRESSES_LIST
    /**
     * Set to true when a street suggestion is picked. It makes the next query a house search,
     * turns on the street-entry filtering in filterSuggestions, and keeps the search panel open
     * after the pick.
     */
    private var houseSearchPending = false
    /**
     * Set when the user accepts the data-loss dialog. While it is true, hasUnsavedChanges returns
     * false; resetAndShowList clears it.
     */
    private var discardConfirmed = false
    /**
     * The processor for the currently open search panel, or null when the panel is hidden. The
     * stream from setupSearchStream shows results only while its own processor is still this one.
     */
    private var searchSession: PublishProcessor<String>? = null
    /**
     * Kept so that opening a new session can remove the previous session's stream from
     * disposables. CompositeDisposable.remove also disposes it.
     */
    private var searchStreamDisposable: Disposable? = null
    /**
     * Set to true after a successful update or insert, and reported by isEditing. resetAndShowList
     * sets it back to false, which is why the success handlers assign it after applyMode.
     */
    private var finished = false
    /**
     * Written only through setLoading. When true, a failed server sync shows an error with a retry
     * action.
     */
    private var favoriteSyncEnabled = false
    /**
     * Becomes true when the search panel finishes opening. It becomes false when the panel is
     * hidden, when the drag closes it, or when switching to the map. It gates panel dragging,
     * reopening the panel in showSuggestions, and isMapVisible.
     */
    private var mapSearchActive = false
    /**
     * A place id set and unset by handleRecentItem when the geocoder uses place ids. A non-empty
     * value is passed to the next search and keeps the panel open; an empty string counts as
     * absent.
     */
    private var searchQuery: String? = null
    /**
     * Holds every subscription made here. After onDetach disposes it, RxJava disposes anything
     * added later right away.
     */
    private val disposables = CompositeDisposable()
    /**
     * The form values as typed. They are merged into entranceNumber only by buildEntranceText.
     */
    private val addressInput = AddressInputState()
    /**
     * favoritesList, recentList and suggestionsList mirror what the view currently shows, so the
     * click positions reported by the view index directly into them.
     */
    private var favoritesList = ArrayList<HistoryAddress>()
    private var recentList = ArrayList<HistoryAddress>()
    private var suggestionsList = ArrayList<SuggestedAddress>()

    /**
     * Animates the search panel as it is dragged. Its listener is installed in init.
     */
    private val dragHelper = DragAnimator()

    /**
     * These flags are evaluated once, on first use, from orderProvider. The create*Handler methods
     * call the isX functions directly, so those two paths can disagree if the settings change
     * between them.
     */
    private val entranceEnabled by lazy { isEntranceSupported() }
    private val apartmentEnabled by lazy { isApartmentSupported() }
    private val commentEnabled by lazy { isCommentSupported() }

    /**
     * Injection has to run first, because the drag listener and later handlers use the injected
     * providers.
     */
    init {
        injectDependencies()
        dragHelper.setListener(createDragListener())
        dragHelper.setScale(1f)
    }

    /**
     * Despite its name, this shows a non-cancelable dialog warning that data will be lost. The
     * positive button sets discardConfirmed before calling the listener, so any hasUnsavedChanges
     * check made during that call returns false. The negative button only dismisses the dialog. It
     * requires context to be an AppCompatActivity.
     */
    override fun onResume() {
        val activity = context as AppCompatActivity
        ConfirmDialog.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.data_loss_dialog_msg_notify)
            .setPositiveButton(R.string.activity_taxi_company_select_button) {
                discardConfirmed = true
                callListener()
            }
            .setNegativeButton(R.string.app_cancel, null)
            .setCancelable(false)
            .build(ConfirmDialog.AlertDialogBuilder.defaultStyle())
            .also { listener?.showDialog(it, it.dialogTag) }
    }

    /**
     * Dynamic shortcuts need API 25, so older devices return here, as they do when shortcuts are
     * disabled or destinations are enabled. Otherwise it loads favorites, keeps those for the
     * selected city, sorts them with LastTripDateComparator, and publishes up to five named ones,
     * replacing all existing dynamic shortcuts.
     */
    override fun updateShortcuts(shortcutManager: ShortcutManager) {
        if (Build.VERSION.SDK_INT < 25 || !orderProvider.isShortcutsEnabled() || jaldaToProvider.areDestinationsEnabled()) {
            return
        }

        val shortcutList = mutableListOf<ShortcutInfo>()

        disposables.add(
            savedAddressProvider.loadFavoriteAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it != null && it.isNotEmpty()) {
                        val cityInfo = VtmSelector.getInstance().selectedCity
                        val addresses = savedAddressProvider.filterByCity(it, cityInfo)
                        Collections.sort(addresses, HistoryAddress.LastTripDateComparator())

                        for (address in addresses) {
                            val addressName = address.name

                            // Unnamed entries are skipped and the loop keeps scanning. For
                            // example, with seven addresses where the second is unnamed, the
                            // shortcuts are the first, third, fourth, fifth and sixth.
                            if (addressName.isNullOrEmpty() || shortcutList.size >= 5) {
                                continue
                            }

                            // The shortcut id is the address id as text, and the intent comes from
                            // the listener for that id, so the listener must be set before the
                            // load completes.
                            val shortcut = ShortcutInfo.Builder(context, address.id.toString())
                                .setShortLabel(addressName)
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_bookmark))
                                .setIntent(listener!!.getCustomIntent(address.id.toLong()))
                                .build()

                            shortcutList.add(shortcut)
                        }

                        // Clearing all shortcuts before setting the new ones drops entries for
                        // favorites that no longer qualify.
                        shortcutManager.removeAllDynamicShortcuts()
                        shortcutManager.setDynamicShortcuts(shortcutList)
                    } else {
                        // An empty or null favorites list removes every dynamic shortcut.
                        shortcutManager.removeAllDynamicShortcuts()
                    }
                }, {
                    loggingProvider.logException(it)
                })
        )
    }

    override fun showSearch() {
        // Animates the top bar in; no follow-up action runs.
        ViewTransitionUtils.showHeaderView(view.getTopBar()) {}
    }

    override fun hideSearch() {
        // Closes the search panel in the same way as the panel's own hide control.
        createHideSearchHandler().invoke()
    }

    /**
     * Despite its name, this returns to the previous mode. In map mode the return waits until the
     * view reports that the map address is ready. Because setMode swaps the modes, going
     * EDIT_ADDRESS to SEARCH_ON_MAP and back leaves previousMode as SEARCH_ON_MAP, so showEditMode
     * keeps the typed fields instead of refilling them from the pending address.
     */
    override fun showKeyboard() {
        if (mode == FavoriteAddressMode.SEARCH_ON_MAP) {
            view.setMapAddressReadyAction {
                setMode(previousMode)
                applyMode()
            }
        } else {
            setMode(previousMode)
            applyMode()
        }
    }

    /**
     * refresh and dismiss both send the same "on_favorites_open" event with an empty bundle.
     */
    override fun refresh() {
        analyticsProvider.trackCustomEvent("on_favorites_open", Bundle())
    }

    override fun dismiss() {
        analyticsProvider.trackCustomEvent("on_favorites_open", Bundle())
    }

    /**
     * Despite its name, this wires every view callback and then starts the address-change stream.
     * It must run after attachView. Each call adds another address-change subscription.
     */
    override fun onBackPressed() {
        view.setBackClickHandler(object : Callback {
            override fun invoke() {
                listener?.call()
            }
        })
        // Places the map pin at 40% of the screen height, minus the pin's height. For example, a
        // 2000 px screen with a 100 px pin gives 700.
        view.setPinInitial((ScreenUtils.getScreenHeight() * 0.4f - context.resources.getDimension(R.dimen.pin_approximate_height)).toInt())
        view.setActionButtonClickHandler(createActionButtonHandler())
        view.setFavoriteListeners(createFavoriteItemListener(), createRecentClickListener())
        view.setRecentItemListener(createRecentItemListener())
        view.setMapTouchListener(createMapTouchListener())
        view.setOpenSearchClickHandler(createOpenSearchHandler())
        view.setHideSearchClickHandler(createHideSearchHandler())
        view.setSearchFieldsTouchHandler(createTouchListener())
        view.setScrollEventHandler(createScrollHandler())
        view.setAddressChangeListener(createAddressEditListener())
        view.setShowMapClickHandler(createShowMapAction())
        view.setMapListeners(createMapListener(), createAddressChangeListener())
        view.setAddressFieldHandlers(
            createNameListener(),
            createEntranceHandler(),
            createApartmentHandler(),
            createCommentHandler()
        )

        setupAddressChangeStream()
    }

    /**
     * Error path for loading recent addresses. It empties the recent cache and the visible
     * results, then shows a generic error.
     */
    private fun onReset(e: Throwable) {
        recentList.clear()
        view.setListProgressVisible(false)
        view.showSearchResults(emptyList())

        loggingProvider.logException(e)
        val errorMessage = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        view.showError(errorMessage, null, null)
    }

    /**
     * The meaning of the main button depends on the mode. In the list it starts a new address with
     * an empty name. In the edit and manual forms it saves. On the map it returns to the previous
     * mode once the map address is ready. Any other mode does nothing.
     */
    private fun createActionButtonHandler(): () -> Unit {
        return {
            when (mode) {
                FavoriteAddressMode.ADDRESSES_LIST -> {
                    addressInput.clearName()
                    setMode(FavoriteAddressMode.SEARCH_MANUAL)
                    applyMode()
                    sendAddEvent()
                }

                FavoriteAddressMode.EDIT_ADDRESS, FavoriteAddressMode.SEARCH_MANUAL -> {
                    saveFavoriteAddress()
                }

                FavoriteAddressMode.SEARCH_ON_MAP -> {
                    view.setMapAddressReadyAction {
                        setMode(previousMode)
                        applyMode()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * A save needs a pending address that is non-empty and has coordinates; otherwise the
     * empty-address dialog is shown. It also needs a typed name; otherwise the name dialog is
     * shown. The typed name and the combined entrance text are copied onto the address, and the
     * edited favorite's id is kept when there is one.
     */
    private fun saveFavoriteAddress() {
        val address = savedAddressProvider.getPendingHistoryAddress()
        if (address != null && !address.isEmpty && address.withCoordinates()) {
            if (addressInput.name.isNullOrEmpty()) {
                showNameEmptyError()
                return
            }

            address.name = addressInput.name
            address.entranceNumber = buildEntranceText()
            address.id = editedAddress?.id ?: address.id

            // Only an edited address with a real id is updated. Everything else, including a
            // recent entry without an id, is inserted as a new favorite.
            if (editedAddress != null && editedAddress!!.id != null) {
                updateFavoriteAddress(address)
            } else {
                insertFavoriteAddress(address)
            }
            return
        }
        showEmptyError()
    }

    /**
     * Shows the loading state and hands the address, along with editedAddressId, to
     * updateAddressOrder. Success goes to onLoadSuccess, and failure shows the message chosen by
     * errorMessageFor.
     */
    private fun updateFavoriteAddress(address: HistoryAddress) {
        view.setLoading(true)
        disposables.add(
            savedAddressProvider.updateAddressOrder(address, editedAddressId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLoadSuccess() }, { onLoadErrorInternal(it) })
        )
    }

    /**
     * applyMode with ADDRESSES_LIST runs resetAndShowList, which sets finished to false, so
     * finished is set afterwards for isEditing to report the save. Unlike onLoadSuccess, this also
     * records the favorite-added analytics event.
     */
    private fun onSaveSuccess() {
        editedAddress = null
        loadAddressList()
        view.setLoading(false)
        setMode(FavoriteAddressMode.ADDRESSES_LIST)
        applyMode()
        finished = true
        listener?.onFavoritesChanged()
        analyticsProvider.trackFavoriteAdded()
    }

    /**
     * Inserts a new favorite in the background and handles the result on the main thread.
     */
    private fun insertFavoriteAddress(address: HistoryAddress) {
        view.setLoading(true)
        disposables.add(
            savedAddressProvider.insertAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSaveSuccess() }, { onSaveError(it) })
        )
    }

    /**
     * Removes the favorite; a failure returns to the list through onFavoriteError.
     */
    private fun removeFavoriteAddress(address: HistoryAddress) {
        view.setLoading(true)
        disposables.add(
            savedAddressProvider.removeAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onRemoveSuccess() }, { onFavoriteError(it) })
        )
    }

    /**
     * Returns to the list after a removal, which reloads the visible favorites through
     * observeFavorites. The favorites-changed listener is not called here.
     */
    private fun onRemoveSuccess() {
        view.setLoading(false)
        loadAddressList()
        setMode(FavoriteAddressMode.ADDRESSES_LIST)
        sendRemoveEvent()
        applyMode()
    }

    /**
     * Pushes the local favorites to the server: it loads them, converts them, sends them through
     * updateClientInfo, and reloads them. The final result is discarded; the visible list is
     * refreshed by observeFavorites instead. A failure reaches onSyncError through doOnError and
     * then stops at the empty error consumer.
     */
    private fun loadAddressList() {
        disposables.add(
            savedAddressProvider.loadFavoriteAddresses()
                .subscribeOn(Schedulers.io())
                .flatMap { syncFavoritesWithServer(convertAddresses(it)) }
                .doOnError { onSyncError(it) }
                .subscribeOn(Schedulers.io())
                .flatMap { savedAddressProvider.loadFavoriteAddresses() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
        )
    }

    /**
     * Without client info, it fails straight away so that loadAddressList's error path handles the
     * case. Otherwise it sends only the address list, leaving the other five arguments null.
     */
    private fun syncFavoritesWithServer(addresses: List<*>): Single<*> {
        if (ClientInfoManager.getInstance().getClientInfo() == null) {
            return Single.error<Any>(IllegalArgumentException())
        }
        return ClientInfoManager.getInstance().updateClientInfo(null, null, null, null, null, addresses)
    }

    private fun convertAddresses(addresses: List<HistoryAddress>): List<*> {
        return ClientInfoManager.getInstance().convertAddresses(addresses)
    }

    /**
     * Save failure: it clears the loading state, logs the error and shows the mapped message.
     */
    private fun onSaveError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(e)
        view.showError(errorMessageFor(e), null, null)
    }

    /**
     * Matches the exception message exactly. The limit and duplicate-name messages get their own
     * texts; any other message, or a null one, gets the generic text.
     */
    private fun errorMessageFor(e: Throwable?): String {
        return when (e?.message) {
            "Favorites list limit reached" -> context.getString(R.string.favorite_addr_activity_limit_reached_error_msg)
            "Item with the same name exists" -> context.getString(R.string.favorite_addr_activity_name_exists_error_msg)
            else -> context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    /**
     * A tap is ignored unless its position is inside the cached favorites. Clearing only the name
     * lets showEditMode fill it from the favorite, while entrance, apartment and comment are
     * parsed again from its entranceNumber.
     */
    private fun createFavoriteItemListener(): (Int) -> Unit {
        return { position ->
            if (favoritesList.isNotEmpty() && position >= 0 && position < favoritesList.size) {
                val address = favoritesList[position]
                savedAddressProvider.setPendingFromHistory(address)
                addressInput.clearName()
                setMode(FavoriteAddressMode.EDIT_ADDRESS)
                applyMode()
                editedAddress = HistoryAddress(address)
            }
        }
    }

    /**
     * Submitting non-empty text makes it the pending address's title, creating an empty
     * HistoryAddress when none is pending. The panel closes either way.
     */
    private fun confirmAddressText() {
        if (view.getAddressText().isNotEmpty()) {
            val address = savedAddressProvider.getPendingHistoryAddress() ?: HistoryAddress()
            address.title = view.getAddressText()
            savedAddressProvider.setPendingFromHistory(address)
        }
        createHideSearchHandler().invoke()
    }

    /**
     * Clears the pending address's title, subtitle and coordinates (set to 0.0), then shows recent
     * addresses again and drops any place-id query.
     */
    private fun clearSearchAddress() {
        savedAddressProvider.getPendingHistoryAddress()?.let { address ->
            address.title = null
            address.subtitle = null
            address.lat = 0.0
            address.lon = 0.0
            savedAddressProvider.setPendingFromHistory(address)
        }
        view.setLoading(false)
        view.setListProgressVisible(false)
        loadRecentAddresses()
        searchQuery = null
    }

    /**
     * With a pending address, the map moves to it after 300 ms. If a title exists it geocodes the
     * center, and after another 300 ms it moves there again, at about 600 ms in total. With no
     * pending address, it moves to the stored map position after 300 ms. The timers run off the
     * main thread, so each view call comes after observeOn(mainThread).
     */
    private fun moveMapToPendingAddress() {
        val creating = savedAddressProvider.getPendingAddress()
        val disposable: Disposable
        if (creating != null) {
            val position = MapGeoPosition(creating.latitude, creating.longitude)
            val unit = TimeUnit.MILLISECONDS
            disposable = Completable.timer(300L, unit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    view.moveMapTo(position, true)
                    if (savedAddressProvider.getPendingAddress() != null && !creating.isEmptyTitle) {
                        view.geocodeMapCenter { view.setLoading(false) }
                    }
                }
                .delay(300L, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.moveMapTo(position, true) }, { loggingProvider.logException(it) })
        } else {
            val initial = MapSettings.getInstance().getPosition()
            disposable = Completable.timer(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.moveMapTo(initial, true) }, { loggingProvider.logException(it) })
        }
        disposables.add(disposable)
    }

    private fun hideTopBar() {
        view.getTopBar().visibility = View.GONE
    }

    /**
     * Does nothing if context is not an AppCompatActivity. The OK button moves focus to the name
     * field and opens the keyboard.
     */
    private fun showNameEmptyError() {
        val activity = context as? AppCompatActivity ?: return
        val dialog = ConfirmDialog.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.favorite_address_name_empty_error)
            .setPositiveButton(R.string.app_error_dialog_btn) { onNameConfirmed() }
            .setCancelable(false)
            .build(ConfirmDialog.AlertDialogBuilder.defaultStyle())
        listener?.showDialog(dialog, dialog.dialogTag)
    }

    /**
     * The comment field is always supported. The entrance and apartment fields depend on
     * orderProvider settings.
     */
    private fun isApartmentSupported() = orderProvider.isApartmentFieldEnabled()
    private fun isCommentSupported(): Boolean = true
    private fun isEntranceSupported() = orderProvider.isEntranceFieldTypeTwoEnabled()
    /**
     * Reports whether the search panel is open, not whether the map mode is active.
     */
    override fun isMapVisible(): Boolean = mapSearchActive

    /**
     * These four helpers each send a fixed analytics event with an empty bundle.
     */
    private fun sendAddEvent() {
        analyticsProvider.trackCustomEvent("on_favorite_add", Bundle())
    }

    private fun sendEditOpenEvent() {
        analyticsProvider.trackCustomEvent("on_favorite_open", Bundle())
    }

    private fun sendMapTabEvent() {
        analyticsProvider.trackCustomEvent("on_favorite_tab_map", Bundle())
    }

    private fun sendRemoveEvent() {
        analyticsProvider.trackCustomEvent("on_favorite_remove", Bundle())
    }

    /**
     * Error sink for both search streams. It clears the street selection and the place-id query,
     * so the next query starts as a plain search.
     */
    private fun onSearchError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(e)
        selectedSuggestion = null
        searchQuery = null
    }

    /**
     * Success path for updates. Its order matches onSaveSuccess: finished is set after applyMode
     * has reset it, and then listeners are told the favorites changed.
     */
    private fun onLoadSuccess() {
        editedAddress = null
        loadAddressList()
        view.setLoading(false)
        setMode(FavoriteAddressMode.ADDRESSES_LIST)
        applyMode()
        finished = true
        listener?.onFavoritesChanged()
    }

    private fun onLoadErrorInternal(e: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(e)
        view.showError(errorMessageFor(e), null, null)
    }

    /**
     * A failed removal still returns to the list and calls onFavoritesChanged, after showing the
     * generic error.
     */
    private fun onFavoriteError(e: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(e)
        val errorMessage = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        view.showError(errorMessage, null, null)
        setMode(FavoriteAddressMode.ADDRESSES_LIST)
        applyMode()
        listener?.onFavoritesChanged()
    }

    /**
     * Failure to load favorites empties the cached favorites, hides the list progress and shows
     * the generic error. The view's list is not redrawn here.
     */
    private fun onClearError(e: Throwable) {
        favoritesList.clear()
        view.setListProgressVisible(false)
        loggingProvider.logException(e)
        val errorMessage = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        view.showError(errorMessage, null, null)
    }

    /**
     * Builds the stream for the current search session, first removing the previous one. Every
     * value updates the empty-query state. Values are then debounced for 500 ms, repeats and texts
     * below the minimum length are dropped, and switchMapSingle cancels an in-flight search when
     * newer text arrives. For example, "Mai" followed within 500 ms by "Main" searches only
     * "Main".
     */
    private fun setupSearchStream() {
        val session = searchSession
        if (session != null) {
            searchStreamDisposable?.let { disposables.remove(it) }
            disposables.add(
                session.onBackpressureLatest()
                    .map { it.toString() }
                    .doOnNext { updateSearchTextState(it!!) }
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter { address -> address.length >= geocodingProvider.getMinQueryLength() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { filterAndSearch(it) }
                    .switchMapSingle { titleString -> loadSuggestionsFor(titleString) }
                    .onErrorReturn { arrayListOf<SuggestedAddress>() }
                    .doOnNext { filterSuggestions(it) }
                    .doOnNext { view.setLoading(false) }
                    .subscribe({ if (session === searchSession) showSuggestions(it) }, { onSearchError(it) })
                    .also { searchStreamDisposable = it }
            )
        }
    }

    /**
     * Calls the listener's call(), if a listener is set.
     */
    private fun callListener() {
        listener?.call()
    }

    /**
     * An empty text marks the query as empty and resets the provider's search. Any other text only
     * clears the empty flag.
     */
    private fun updateSearchTextState(text: String) {
        if (TextUtils.isEmpty(text)) {
            geocodingProvider.setEmptyQuery(true)
            geocodingProvider.resetSearch()
        } else {
            geocodingProvider.setEmptyQuery(false)
        }
    }

    /**
     * Runs on the main thread just before a search. It marks that no suggestion is selected and
     * shows the loading state; the text argument is not read.
     */
    private fun filterAndSearch(text: String) {
        geocodingProvider.setItemSelected(false)
        view.setLoading(true)
    }

    /**
     * Chooses between a house-only search and a plain text search. Both pass the place-id query,
     * both run on io and deliver on the main thread, and errors become an empty list so that
     * switchMapSingle keeps going.
     */
    private fun loadSuggestionsFor(titleString: String): Single<ArrayList<SuggestedAddress>> {
        val title = TextNormalizer.normalizeTitle(titleString)
        // When a house search exists, typing away from its street abandons it. For example, with
        // the street "Main", the text "Oak" does not start with "Main", so the house search and
        // the pending flag are cleared and a plain search runs.
        if (houseSearch != null) {
            val originalStreetName = houseSearch!!.originalStreetName
            if (!title.startsWith(originalStreetName)) {
                houseSearchPending = false
                houseSearch = null
            }
        }

        // A house search is built only while a street is selected and the pending flag is set. The
        // city comes from the suggestion, or from its subtitle when the city is empty. The street
        // is the suggestion's title, and a house number is added when extractHouse finds one in
        // the raw text.
        val suggestions = if (selectedSuggestion != null && houseSearchPending) {
            var city = selectedSuggestion!!.city
            if (TextUtils.isEmpty(city)) {
                city = TextNormalizer.extractCity(selectedSuggestion!!.subtitle)
            }
            houseSearch = AddressForOnlyHousesSearch()
            houseSearch!!.setCityName(city)
            houseSearch!!.setOriginalStreetName(selectedSuggestion!!.title)
            val house = TextNormalizer.extractHouse(titleString)
            if (house != null && house.isNotEmpty()) {
                houseSearch!!.setHouseNameIfHas(house)
            }
            geocodingProvider.searchAddresses(null, houseSearch, AddressFocus.DEPARTURE, getSearchTextOrNull())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            geocodingProvider.searchAddresses(titleString, null, AddressFocus.DEPARTURE, getSearchTextOrNull())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
        // Both branches are cast to the list type the stream expects.
        @Suppress("UNCHECKED_CAST")
        return (suggestions as Single<ArrayList<SuggestedAddress>>).onErrorReturn { arrayListOf() }
    }

    // When every result is a house of the chosen street (or the street itself), the street entry is dropped.
    private fun filterSuggestions(results: ArrayList<SuggestedAddress>?) {
        // Runs only when a result list exists and the provider has not disabled duplicate
        // filtering. An empty list keeps allHouses true but finds no match, so nothing is removed.
        // For example, after picking "Main", the results [Main street, Main 1 house, Main 2 house]
        // lose the "Main" entry. A null type, a pending flag that is off, or any other title keeps
        // the whole list.
        if (results != null && !geocodingProvider.isDuplicateFilterDisabled()) {
            var allHouses = true
            for (item in results) {
                if (item.addressType != null && houseSearchPending) {
                    if (item.addressType == SuggestedAddress.AddressType.HOUSE || selectedSuggestion == null) {
                        continue
                    }
                    if (item.title == selectedSuggestion!!.title) {
                        continue
                    }
                }
                allHouses = false
                break
            }

            if (allHouses) {
                var match: SuggestedAddress? = null
                // The last entry whose title equals the selected street is the one removed. The
                // list is changed in place before showSuggestions receives it.
                for (s in results) {
                    if (selectedSuggestion != null && s.title == selectedSuggestion!!.title) {
                        match = s
                    }
                }
                match?.let { results.remove(it) }
            }
        }
    }

    /**
     * Handling waits 200 ms on the main looper. The position is fixed at tap time, and
     * handleRecentItem catches errors if the lists change in between.
     */
    private fun createRecentItemListener(): (Int) -> Unit {
        return { position ->
            Handler(Looper.getMainLooper()).postDelayed({
                handleRecentItem(position)
            }, 200L)
        }
    }

    /**
     * Suggestions take priority: if suggestionsList is non-empty and covers the position, the tap
     * refers to a suggestion; otherwise it indexes recentList. Any exception, such as a position
     * outside recentList, is logged and the rest of the handling is skipped.
     */
    private fun handleRecentItem(position: Int) {
        try {
            searchSource = "search"
            houseSearchPending = false

            if (suggestionsList.isNotEmpty() && position < suggestionsList.size) {
                val address: SuggestedAddress? = try {
                    suggestionsList[position]
                } catch (e: IndexOutOfBoundsException) {
                    null
                }
                if (address != null) {
                    if (geocodingProvider.usesPlaceId()) {
                        // With place-id geocoding, taps alternate between setting the tapped place
                        // id and clearing it.
                        searchQuery = if (searchQuery == null) address.placeId else null
                    }
                    // A street from one of these four geocoding types starts a house search. The
                    // street name plus a space is put in the search field and emitted to the
                    // address-change stream, and the panel stays open. A street from any other
                    // type leaves the pending address unchanged, and the panel then closes.
                    if (address.addressType != null && address.addressType == SuggestedAddress.AddressType.STREET) {
                        if (address.geocodingType == AddressSourceType.GeocodingType.TAXI_MASTER ||
                            address.geocodingType == AddressSourceType.GeocodingType.LOCAL ||
                            address.geocodingType == AddressSourceType.GeocodingType.GOOGLE ||
                            address.geocodingType == AddressSourceType.GeocodingType.DOUBLE_GIS) {
                            selectedSuggestion = address
                            houseSearchPending = true
                            address.setNeedToSearchHouses(true)
                            geocodingProvider.setSelectedCity(address.city)
                            view.setSearchText(address.street + " ", address.city)
                            view.getAddressChangeObservable().emit(address.street + " ")
                        }
                    } else if (hasSearchQuery()) {
                        geocodingProvider.setSelectedCity(address.city)
                        searchSession?.onNext(view.getAddressText())
                    } else {
                        // Any other suggestion becomes the pending address, carrying the current
                        // entrance, apartment and comment text.
                        val historyAddress = HistoryAddress(address)
                        historyAddress.entranceNumber = buildEntranceText()
                        savedAddressProvider.setPendingFromHistory(historyAddress)
                    }
                }
            } else {
                // The entranceNumber is replaced with the text built from the current input before
                // parsing, so the three parse calls read that rebuilt text, not the value stored
                // on the recent entry.
                val historyAddress = recentList[position]
                historyAddress.entranceNumber = buildEntranceText()
                editedAddressId = savedAddressProvider.getPendingHistoryAddress()?.id
                savedAddressProvider.setPendingFromHistory(historyAddress)
                addressInput.entrance = if (entranceEnabled) AddressBeforeCreating.parseEntrance(historyAddress.entranceNumber) else null
                addressInput.apartment = if (apartmentEnabled) AddressBeforeCreating.parseApartment(historyAddress.entranceNumber) else null
                addressInput.comment = if (commentEnabled) AddressBeforeCreating.parseComment(historyAddress.entranceNumber) else null
                editedAddress = HistoryAddress(historyAddress)
            }

            // The panel closes unless a house search or a place-id query still needs further
            // input.
            if (!houseSearchPending && !hasSearchQuery()) {
                createHideSearchHandler().invoke()
            }
        } catch (e: Exception) {
            loggingProvider.logException(e)
        }
    }

    private fun hasSearchQuery(): Boolean = !searchQuery.isNullOrEmpty()
    private fun getSearchTextOrNull(): String? = if (searchQuery.isNullOrEmpty()) null else searchQuery

    /**
     * When the drag closes the panel, the edit form is shown whatever the mode, and
     * mapSearchActive is cleared. When it springs back, the drag state is reset. When a drag
     * starts, the panel is prepared and the keyboard is hidden. These casts require the screen to
     * be a View.
     */
    private fun createDragListener(): DragListener {
        return object : DragListener {
            override fun onDragClosed() {
                showEditMode()
                view.setDragInAction(false)
                mapSearchActive = false
                listener?.onHideKeyboard(view as View)
            }
            override fun onDragReturned() {
                view.resetDragState()
                view.setDragInAction(false)
            }
            override fun onDragStarted() {
                view.setDragInAction(true)
                view.prepareSearchPanel()
                listener?.onHideKeyboard(view as View)
            }
        }
    }

    /**
     * searchSession is cleared before the animation, so late results fail the checks in both
     * search streams and the panel stays closed. When the animation ends, the search views are
     * reset; EDIT_ADDRESS shows the edit form and every other mode shows the add form.
     */
    private fun createHideSearchHandler(): () -> Unit {
        return {
            val backgroundView = view.getBackgroundView()
            val searchFields = view.getSearchFields()
            searchSession = null
            ViewTransitionUtils.slideDownWithFade(backgroundView, searchFields, {
                listener?.onHideKeyboard(view as View)
            }, {
                view.setSearchViewsVisible(false)
                view.setActionButtonVisible(true)
                view.clearSearchField()
                view.setSearchText(null, null)
                if (mode == FavoriteAddressMode.EDIT_ADDRESS) {
                    showEditMode()
                } else {
                    showAddMode()
                }
                mapSearchActive = false
            })
        }
    }

    /**
     * Only a few callbacks act. A touch in edit or manual mode records "map" as the source, and
     * the end or idle of a camera move in map mode geocodes the map center, turning loading off in
     * the callback.
     */
    private fun createMapListener(): MapViewBase.MapViewListener {
        return object : MapViewBase.MapViewListener {

            override fun onMapTouched() {
                if (mode == FavoriteAddressMode.EDIT_ADDRESS || mode == FavoriteAddressMode.SEARCH_MANUAL) {
                    searchSource = "map"
                }
            }

            override fun onMarkerClick(marker: MapMarkerDescriptor?) {}
            override fun onCameraMoveEnded() {
                if (mode == FavoriteAddressMode.SEARCH_ON_MAP) view.geocodeMapCenter { view.setLoading(false) }
            }
            override fun onZoomChanged() {}
            override fun onMapLoaded() {}
            override fun onCameraIdle() {
                if (mode == FavoriteAddressMode.SEARCH_ON_MAP) view.geocodeMapCenter { view.setLoading(false) }
            }
            override fun onCameraMove(cameraPosition: MapGeoPosition?) {}
            override fun onCityChanged(cityInfo: CityInfo?) {}
            override fun onMyLocationClick() {}
        }
    }

    /**
     * Wraps each history entry for display. A null or empty input gives an empty list.
     */
    private fun convertHistoryAddresses(addresses: List<HistoryAddress>?): List<DisplayingAddress> {
        if (addresses.isNullOrEmpty()) return emptyList()
        val result = ArrayList<DisplayingAddress>()
        for (address in addresses) {
            result.add(DisplayingAddress(address))
        }
        return result
    }

    /**
     * With no name, the format string is returned unchanged; otherwise the name is substituted
     * into it.
     */
    private fun getRemoveTitle(name: String?): String {
        if (name.isNullOrEmpty()) {
            return context.getString(R.string.favorite_address_remove_format)
        }
        val format = context.getString(R.string.favorite_address_remove_format)
        return String.format(format, name)
    }

    /**
     * The error dialog appears only while sync is enabled through setLoading, and its retry action
     * runs loadAddressList again. The error is logged in every case.
     */
    private fun onSyncError(e: Throwable) {
        if (favoriteSyncEnabled) {
            val message = context.getString(R.string.favorite_address_sync_failure)
            view.showError(message, context.getString(R.string.favorite_address_sync_repeat)) {
                loadAddressList()
            }
        }
        loggingProvider.logException(e)
    }

    /**
     * Confirming with Yes removes the favorite; No only closes the dialog. Nothing is shown if
     * context is not an AppCompatActivity.
     */
    private fun showDeleteDialog(address: HistoryAddress) {
        (context as? AppCompatActivity)?.let { activity ->
            val dialog = ConfirmDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessageText(getRemoveTitle(address.name))
                .setPositiveButton(R.string.app_yes) { removeFavoriteAddress(address) }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(false)
                .build(ConfirmDialog.AlertDialogBuilder.defaultStyle())
            listener?.showDialog(dialog, dialog.dialogTag)
        }
    }

    /**
     * A new session and its stream are created before the animation, replacing the old stream.
     * When the animation ends, recents are loaded, the field is prefilled from the pending
     * address's title and subtitle, the panel is marked open, and focus and the keyboard move to
     * the search field.
     */
    private fun createOpenSearchHandler(): () -> Unit {
        return {
            searchSession = PublishProcessor.create<String>()
            setupSearchStream()
            val backgroundView = view.getBackgroundView()
            val searchFields = view.getSearchFields()
            ViewTransitionUtils.fadeInWithMarginSlide(backgroundView, searchFields, {
                view.setActionButtonVisible(false)
            }, {
                loadRecentAddresses()
                view.setSearchViewsVisible(true)
                view.prepareSearchPanel()
                view.showSearchList()
                val address = savedAddressProvider.getPendingHistoryAddress()
                view.setSearchText(address?.title, address?.subtitle)
                mapSearchActive = true
                listener?.onShowKeyboard(view.getSearchEditView())
                view.getSearchEditView().requestFocus()
            })
        }
    }

    /**
     * The cached list is updated before the view, so click positions match what is drawn. A null
     * or empty input shows the empty state.
     */
    private fun showFavorites(addresses: List<HistoryAddress>?) {
        favoritesList.clear()
        if (!addresses.isNullOrEmpty()) favoritesList.addAll(addresses)
        view.setListProgressVisible(false)
        if (addresses.isNullOrEmpty()) {
            view.showEmptyFavorites()
        } else {
            view.showFavorites(addresses)
        }
    }

    /**
     * A null list is ignored. The list is cached in every mode but displayed only in edit or
     * manual mode, and the panel is opened first if it is not already open. Clearing the selection
     * and place id afterwards means a place-id query is used for one search only.
     */
    private fun showSuggestions(addresses: ArrayList<SuggestedAddress>?) {
        if (addresses == null) {
            return
        }
        suggestionsList = addresses
        val items = ArrayList<DisplayingAddress>()
        for (address in addresses) {
            items.add(DisplayingAddress(address))
        }
        if (mode == FavoriteAddressMode.EDIT_ADDRESS || mode == FavoriteAddressMode.SEARCH_MANUAL) {
            if (!mapSearchActive) {
                createOpenSearchHandler().invoke()
            }
            view.showSearchResults(items)
        }
        selectedSuggestion = null
        searchQuery = null
    }

    /**
     * Clearing suggestionsList makes later taps index recentList in handleRecentItem.
     */
    private fun showRecent(recent: List<HistoryAddress>?) {
        recentList.clear()
        suggestionsList.clear()
        if (!recent.isNullOrEmpty()) recentList.addAll(recent)
        view.setListProgressVisible(false)
        view.showSearchResults(convertHistoryAddresses(recent))
    }

    /**
     * Loads favorites once and hands them to showFavorites; a failure goes to onClearError.
     */
    private fun observeFavorites() {
        disposables.add(
            savedAddressProvider.loadFavoriteAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showFavorites(it) }, { onClearError(it) })
        )
    }

    /**
     * Loads the history addresses; success goes to showRecent and failure to onReset.
     */
    private fun loadRecentAddresses() {
        disposables.add(
            savedAddressProvider.loadHistoryAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showRecent(it) }, { onReset(it) })
        )
    }

    /**
     * Records the mode being left. Setting the same mode twice makes previousMode equal to mode.
     * The view is not changed until applyMode runs.
     */
    override fun setMode(mode: FavoriteAddressMode) {
        previousMode = this.mode
        this.mode = mode
    }

    /**
     * Rebuilds the view for the current mode and sends the matching analytics event for the edit
     * and map modes. Other values do nothing.
     */
    override fun applyMode() {
        when (mode) {
            FavoriteAddressMode.ADDRESSES_LIST -> resetAndShowList()
            FavoriteAddressMode.EDIT_ADDRESS -> {
                showEditMode()
                sendEditOpenEvent()
            }
            FavoriteAddressMode.SEARCH_ON_MAP -> {
                showMapMode()
                sendMapTabEvent()
            }
            FavoriteAddressMode.SEARCH_MANUAL -> showAddMode()
            else -> {}
        }
    }

    /**
     * Returns to a fresh list: edit, discard, save and search state are cleared, the pending
     * address is set to null, the keyboard is hidden, and favorites are loaded again.
     */
    private fun resetAndShowList() {
        editedAddress = null
        discardConfirmed = false
        finished = false
        searchSource = null
        suggestionsList.clear()
        view.showTopBar()
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add))
        view.setActionButtonVisible(true)
        view.resetViews()
        view.setAddressFormVisible(false)
        view.setListProgressVisible(false)
        view.setTopBarTitle(context.getString(R.string.menu_item_favorite_addresses))
        listener?.onHideKeyboard(view as View)
        savedAddressProvider.setPendingFromHistory(null)
        observeFavorites()
        searchQuery = null
        searchSession = null
    }

    /**
     * Unless coming back from the map, the fields are refilled from the pending address. A typed
     * name is kept over the stored one, and disabled fields become null. With no pending address,
     * the fields keep their current values and the form gets a null title and subtitle.
     */
    private fun showEditMode() {
        suggestionsList.clear()
        view.showTopBar()
        view.resetViews()
        view.setAddressFormVisible(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_edit_favorite))
        val address = savedAddressProvider.getPendingHistoryAddress()
        if (previousMode != FavoriteAddressMode.SEARCH_ON_MAP && address != null) {
            addressInput.name = addressInput.name ?: address.name
            addressInput.entrance = if (entranceEnabled) AddressBeforeCreating.parseEntrance(address.entranceNumber) else null
            addressInput.apartment = if (apartmentEnabled) AddressBeforeCreating.parseApartment(address.entranceNumber) else null
            addressInput.comment = if (commentEnabled) AddressBeforeCreating.parseComment(address.entranceNumber) else null
        }
        view.showAddressForm(
            address?.title, address?.subtitle, addressInput.name, addressInput.entrance,
            addressInput.apartment, addressInput.comment, entranceEnabled, apartmentEnabled, commentEnabled
        )
    }

    /**
     * The top bar fades out only if it is visible. Any pending map-ready action is cleared before
     * the map moves to the pending address.
     */
    private fun showMapMode() {
        suggestionsList.clear()
        if (view.getTopBar().visibility == View.VISIBLE) {
            ViewTransitionUtils.fadeOutView(view.getTopBar()) { hideTopBar() }
        }
        view.setMapAddressReadyAction(null)
        view.resetViews()
        view.setAddressFormVisible(false)
        view.setActionButtonText(context.getString(R.string.fragment_referral_code_checked_button))
        view.hideAddressLists()
        view.showMapLayout()
        moveMapToPendingAddress()
    }

    /**
     * Same refill rule as showEditMode, but it runs even with no pending address, passing a null
     * entranceNumber to the parse calls.
     */
    private fun showAddMode() {
        suggestionsList.clear()
        val address = savedAddressProvider.getPendingHistoryAddress()
        if (previousMode != FavoriteAddressMode.SEARCH_ON_MAP) {
            addressInput.name = addressInput.name ?: address?.name
            addressInput.entrance = if (entranceEnabled) AddressBeforeCreating.parseEntrance(address?.entranceNumber) else null
            addressInput.apartment = if (apartmentEnabled) AddressBeforeCreating.parseApartment(address?.entranceNumber) else null
            addressInput.comment = if (commentEnabled) AddressBeforeCreating.parseComment(address?.entranceNumber) else null
        }
        view.showTopBar()
        view.resetViews()
        view.setAddressFormVisible(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_add_favorite))
        view.showAddressForm(
            address?.title, address?.subtitle, addressInput.name, addressInput.entrance,
            addressInput.apartment, addressInput.comment, entranceEnabled, apartmentEnabled, commentEnabled
        )
    }

    /**
     * Builds a copy of the pending address with the typed name and entrance text merged in. In
     * manual mode, any pending address or any typed value counts as unsaved. In edit mode, a
     * change counts only when an original exists, differs from the merged copy, and some input is
     * present. Other modes, or an accepted discard, return false.
     */
    override fun hasUnsavedChanges(): Boolean {
        val address = if (savedAddressProvider.getPendingHistoryAddress() != null) {
            HistoryAddress(savedAddressProvider.getPendingHistoryAddress())
        } else {
            null
        }
        if (address != null) {
            address.name = if (!addressInput.name.isNullOrEmpty()) addressInput.name else address.name
        }
        if (address != null) {
            val entranceText = buildEntranceText()
            address.entranceNumber = entranceText ?: address.entranceNumber
        }
        if (!discardConfirmed) {
            if (mode == FavoriteAddressMode.SEARCH_MANUAL) {
                if (address != null || !addressInput.isEmpty) {
                    return true
                }
            } else if (mode == FavoriteAddressMode.EDIT_ADDRESS) {
                val original = editedAddress
                if (original != null && !original.isTheSameAddress(address) && !addressInput.isEmpty) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The OK button opens the search panel so an address can be picked.
     */
    private fun showEmptyError() {
        val activity = context as? AppCompatActivity ?: return
        val dialog = ConfirmDialog.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.favorite_address_empty_error)
            .setPositiveButton(R.string.app_error_dialog_btn) { createOpenSearchHandler().invoke() }
            .setCancelable(false)
            .build(ConfirmDialog.AlertDialogBuilder.defaultStyle())
        listener?.showDialog(dialog, dialog.dialogTag)
    }

    /**
     * True only in the edit and manual forms; it gates the panel drag.
     */
    private fun isEditingMode(): Boolean = mode == FavoriteAddressMode.EDIT_ADDRESS || mode == FavoriteAddressMode.SEARCH_MANUAL

    private fun onNameConfirmed() {
        view.focusNameField()
        listener?.onShowKeyboard(view.getNameEditView())
    }

    /**
     * Joins entrance, apartment and comment, each format followed by a space, then trims the
     * result. For example, entrance "2" and comment "gate" give the entrance format filled with
     * "2", a space, then "gate". If only the name is set, the builder stays empty and null is
     * returned.
     */
    private fun buildEntranceText(): String? {
        if (addressInput.isEmpty) return null
        val sb = StringBuilder()
        if (!addressInput.entrance.isNullOrEmpty()) {
            sb.append(String.format(context.getString(R.string.entrance_internal_format), addressInput.entrance))
            sb.append(" ")
        }
        if (!addressInput.apartment.isNullOrEmpty()) {
            sb.append(String.format(context.getString(R.string.apartment_internal_format), addressInput.apartment))
            sb.append(" ")
        }
        if (!addressInput.comment.isNullOrEmpty()) sb.append(addressInput.comment)
        val result = sb.toString()
        return if (result.isNotEmpty()) result.trim() else null
    }

    /**
     * Returns null when the field is unsupported, so the view receives no handler for it.
     */
    private fun createEntranceHandler(): ((String) -> Unit)? {
        return if (isEntranceSupported()) { { entrance: String -> addressInput.entrance = entrance } } else null
    }
    private fun createApartmentHandler(): ((String) -> Unit)? {
        return if (isApartmentSupported()) { { apartment: String -> addressInput.apartment = apartment } } else null
    }
    private fun createCommentHandler(): ((String) -> Unit)? {
        return if (isCommentSupported()) { { comment: String -> addressInput.comment = comment } } else null
    }

    /**
     * The same pipeline as setupSearchStream, but fed by the view's address-change observable for
     * the presenter's whole life. It shows results only while some search session exists. An error
     * that reaches onErrorReturn emits one empty list, and the stream then ends.
     */
    private fun setupAddressChangeStream() {
        disposables.add(
            view.getAddressChangeObservable().onBackpressureLatest()
                .map { it.toString() }
                .doOnNext { updateSearchTextState(it!!) }
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter { address -> address.length >= geocodingProvider.getMinQueryLength() }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { filterAndSearch(it) }
                .switchMapSingle { titleString -> loadSuggestionsFor(titleString) }
                .onErrorReturn { arrayListOf<SuggestedAddress>() }
                .doOnNext { filterSuggestions(it) }
                .doOnNext { view.setLoading(false) }
                .subscribe({ if (searchSession != null) showSuggestions(it) }, { onSearchError(it) })
        )
    }

    /**
     * When geocoding finishes, progress is hidden and the geocoded address is shown; the argument
     * is not read.
     */
    private fun createAddressChangeListener(): AddressCreatedListener {
        return object : AddressCreatedListener {
            override fun onAddressCreated(creating: AddressBeforeCreating?) {
                view.setGeocodingProgressVisible(false)
                view.showGeocodedAddress()
            }
        }
    }

    /**
     * Each scroll event is passed to the drag animator.
     */
    private fun createScrollHandler(): () -> Unit {
        return { dragHelper.onScroll() }
    }

    /**
     * The panel follows the finger only while it is open, in an edit or manual form, with its top
     * margin inside the allowed range.
     */
    private fun createTouchListener(): (MotionEvent) -> Unit {
        return { motionEvent: MotionEvent ->
            if (mapSearchActive && isEditingMode() && isMarginValid()) {
                val margin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
                val content = view.getSearchFields()
                val header = view.getBackgroundView()
                val actions = dragHelper.calculateOffset(margin, motionEvent, content, header)
                dragHelper.applyOffset(actions)
            }
        }
    }

    /**
     * Closes the panel, then switches to map mode once the animation ends. setMode records the
     * form mode as previous, so the map later returns to it.
     */
    private fun createShowMapAction(): () -> Unit {
        return {
            val backgroundView = view.getBackgroundView()
            val searchFields = view.getSearchFields()
            ViewTransitionUtils.slideDownWithFade(backgroundView, searchFields, {
                listener?.onHideKeyboard(view as View)
            }, {
                view.setSearchViewsVisible(false)
                view.setActionButtonVisible(true)
                view.clearSearchField()
                view.setSearchText(null, null)
                setMode(FavoriteAddressMode.SEARCH_ON_MAP)
                applyMode()
                mapSearchActive = false
            })
        }
    }

    /**
     * Requires the search fields' layoutParams to be MarginLayoutParams. The range is inclusive:
     * with a 48 px minimum margin and a 2000 px screen, a top margin of 0 returns false and 48
     * returns true.
     */
    private fun isMarginValid(): Boolean {
        val minMargin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
        val maxMargin = ScreenUtils.getScreenHeight()
        val currentMargin = (view.getSearchFields().layoutParams as ViewGroup.MarginLayoutParams).topMargin
        return currentMargin in minMargin..maxMargin
    }

    /**
     * Acts only in map mode. ACTION_DOWN cancels any pending ready action and enables geocoding
     * from the map position. ACTION_UP geocodes the center when map settings are enabled and a
     * pending address exists. Every event in map mode is forwarded to the view.
     */
    private fun createMapTouchListener(): MapViewTouchableLayer.TouchListener {
        return object : MapViewTouchableLayer.TouchListener {
            override fun onTouchIntercepted(e: MotionEvent?) {}
            override fun onMapTouch(e: MotionEvent?) {
                val action = e?.action
                if (mode == FavoriteAddressMode.SEARCH_ON_MAP && action != null) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        view.setMapAddressReadyAction(null)
                        view.onMapTouchStarted()
                        view.setCanGeocodeFromMapPosition(true)
                    } else if (action == MotionEvent.ACTION_UP &&
                        MapSettings.getInstance().isEnabled() &&
                        savedAddressProvider.getPendingAddress() != null
                    ) {
                        view.geocodeMapCenter { view.setLoading(false) }
                    }
                    view.onMapTouchEvent(e)
                }
            }
            override fun onTouchFinished(e: MotionEvent?) {}
        }
    }

    /**
     * Submitting the field saves its text as the pending title, and clearing it wipes the pending
     * address; touches are ignored.
     */
    private fun createAddressEditListener(): FavoriteAddressEditTextView.AddressEditListener {
        return object : FavoriteAddressEditTextView.AddressEditListener {
            override fun onSearchSubmitted() { confirmAddressText() }
            override fun onClearClicked() { clearSearchAddress() }
            override fun onSearchFieldTouched() {}
        }
    }

    /**
     * The position indexes favoritesList without a bounds check and opens the delete dialog for
     * that favorite.
     */
    private fun createRecentClickListener(): (Int) -> Unit {
        return { position ->
            val address = favoritesList[position]
            showDeleteDialog(address)
        }
    }

    /**
     * Stores each name change as it happens; it takes effect only when saved.
     */
    private fun createNameListener(): (String) -> Unit {
        return { name: String ->
            addressInput.name = name
        }
    }

    /**
     * Called from init; a second call injects the fields again.
     */
    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectFavoriteAddressPresenter(this)
    }

    /**
     * The form's typed values. isEmpty is true only when all four are null or empty, so a name
     * alone makes it non-empty.
     */
    private class AddressInputState(
        var name: String? = null,
        var entrance: String? = null,
        var apartment: String? = null,
        var comment: String? = null
    ) {
        val isEmpty: Boolean
            get() = name.isNullOrEmpty() && entrance.isNullOrEmpty() && apartment.isNullOrEmpty() && comment.isNullOrEmpty()

        /**
         * Clears only the name, so entrance, apartment and comment keep their values.
         */
        fun clearName() { name = null }
    }

    override fun getCurrentMode(): FavoriteAddressMode = mode

    /**
     * Must be called before any other method that touches the view.
     */
    override fun attachView(view: FavoriteAddressScreen) {
        this.view = view
    }
    override fun setViewListener(listener: FavoriteView.FavoriteViewListener) {
        this.listener = listener
    }
    /**
     * Releases the view and detaches the provider callback. Once disposed, the CompositeDisposable
     * cancels every later subscription immediately, so the presenter cannot be reused after this.
     */
    override fun onDetach() {
        view.release()
        savedAddressProvider.setCallback(null)
        if (!disposables.isDisposed) disposables.dispose()
    }

    /**
     * Reports whether a save has succeeded since the list was last reset.
     */
    override fun isEditing() = finished
    override fun getAnalytics(): AnalyticsManager = analyticsProvider
    /**
     * Stores the flag that enables the sync error dialog; it does not change the view's loading
     * state.
     */
    override fun setLoading(b: Boolean) {
        favoriteSyncEnabled = b
    }

    companion object
}
