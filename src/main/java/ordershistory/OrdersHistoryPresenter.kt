/*
 * Drives an Android order history screen. It keeps the loaded history list, the chosen filters and
 * which sub-screen is shown, and fills an OrderFeedbackView through callbacks it creates. User
 * taps reach those callbacks, which change displayType and call refresh, whose switch picks what
 * to draw. Background work runs as RxJava streams on the io scheduler, returns to the main thread
 * and is held in one CompositeDisposable that onDestroy clears. Feedback goes in two phases: the
 * rating is sent first, and once it is accepted the selected photos are uploaded one by one, with
 * feedbackPending marking that the second phase is still open.
 */
package ordershistory

import analytics.AnalyticsManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import dialogs.ConfirmDialog
import app.format.UrlOpener
import clientinfo.ClientInfoManager
import app.crews.CrewsManager
import app.tracking.CrewTypesCache
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import orders.history.dialog.FiscalOptionsDialogFragment
import orders.history.dialog.OrderHistoryOptionsDialog
import app.history.util.FinishOrderTextHelper
import app.history.util.OrdersHistoryFilter
import app.history.util.OrdersHistoryHelper
import app.logging.Logger2
import app.map.model.AddressFocus
import app.map.model.MapLayer
import app.map.model.OrderScreen
import photos.PhotoSelector
import app.order.OrderProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi
import app.orders.AppSettings
import app.base.Action
import ordertime.TimeProvider
import app.transport.special.JaldaToService
import java.io.IOException
import javax.inject.Inject

/**
 * The context supplies strings and, where it is cast, acts as an AppCompatActivity for dialogs and
 * for starting the agreement screen; those paths throw ClassCastException if it is any other kind
 * of Context.
 */
class OrdersHistoryPresenter(
    private val context: Context
) : OrdersHistoryPresenter2 {

    /**
     * Set by setView. Because it is lateinit, any presenter call that reaches view before setView
     * throws UninitializedPropertyAccessException.
     */
    lateinit var view: OrderFeedbackView
        private set
    /**
     * Optional host callbacks. Every use goes through ?., so calls made before setListener are
     * silently skipped.
     */
    private var listener: OrdersHistoryPresenter2.OrdersHistoryView? = null
    /**
     * Chooses what refresh draws and what getTitle returns. It starts on the list and changes only
     * through setDisplayType.
     */
    private var displayType: OrdersHistoryScreen = OrdersHistoryScreen.ORDERS_LIST
    /**
     * Rating tab index from 0 to 2, set by createRatingListener and passed to historyFilter
     * together with the stateFilter flag to pick the shown orders.
     */
    private var filterMode = 0
    /**
     * 0 shows all orders and 1 selects the second state tab; showOrdersList turns this value into
     * the isFilterAll flag.
     */
    private var stateFilter = 0
    /**
     * One-based number sent with each photo upload. It is reset to 1 when a rating is accepted and
     * raised only after a photo send succeeds, so skipped photos take no number.
     */
    private var uploadedPhotoIndex = 1
    /**
     * True from the moment the server accepts the rating until the list is shown again or
     * loadOrders runs. While it is true, submits retry photo uploads instead of sending the rating
     * again.
     */
    private var feedbackPending = false
    /**
     * Paths tried during the current feedback. uploadPhoto adds each one before sending, so after
     * a failure it lists what was attempted, and it is passed to showPhotoUploadError.
     */
    private val photoPaths: ArrayList<String> = ArrayList()
    /**
     * Full history as last loaded. Filters are applied to this list locally, and an empty list
     * makes showOrdersScreen load from the provider again.
     */
    private var selectedOrders: ArrayList<OrdersHistoryItem> = ArrayList()
    /**
     * Holds every stream started here so onDestroy can cancel them all at once.
     */
    private val disposables = CompositeDisposable()
    private val historyFilter: OrdersHistoryFilter = OrdersHistoryFilter()
    private val historyHelper: OrdersHistoryHelper = OrdersHistoryHelper()
    private val finishTextHelper: FinishOrderTextHelper = FinishOrderTextHelper()

    // Simulated photo upload failures, for testing only
    private var uploadFailureCount = 0
    /**
     * With this flag set, uploadPhoto throws on the fourth and later calls since
     * uploadPendingPhotos last reset uploadFailureCount.
     */
    private var simulateUploadErrors = false
    /**
     * Read when the detail screen is built: canBeRated gets it and showOrderDetails gets its
     * negation. Its only writer is setRefreshing.
     */
    private var clientAgreementAccepted = false

    @Inject
    lateinit var timeProvider: TimeProvider

    @Inject
    lateinit var orderProvider: OrderProvider

    @Inject
    lateinit var ordersHistoryProvider: OrdersHistoryMapper

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var mediaContentProvider: PhotoSelector

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var jaldaToProvider: JaldaToService

    @Inject
    lateinit var crewsProvider: CrewsManager

    @Inject
    lateinit var crewTypesProvider: CrewTypesCache

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    init {
        // Injection runs in the constructor, so every @Inject field is set before any other method
        // runs; the application's component must already exist at that point.
        initDependencies()
    }

    override fun initDependencies() {
        TaxophoneApplication.instance.appComponent.injectOrdersHistoryPresenter(this)
    }

    override fun setView(view: OrderFeedbackView) {
        this.view = view
    }

    /**
     * Built only when the current item can be rated. It marks that order as updated in
     * orderProvider and redraws as the feedback screen, and does nothing if the current item has
     * been cleared in the meantime.
     */
    private fun feedbackCallback(): () -> Unit = {
        if (ordersHistoryProvider.currentItem != null) {
            setDisplayType(OrdersHistoryScreen.ORDER_FEEDBACK)
            orderProvider.setUpdatedOrderById(ordersHistoryProvider.currentItem.orderId)
            refresh()
        }
    }

    /**
     * Opens the call chooser with the assigned crew's driver and partner info, anchored to the
     * host's view. It does nothing when there is no current item or no assigned crew.
     */
    private fun createCrewInfoAction(): () -> Unit = {
        if (ordersHistoryProvider.currentItem != null) {
            val assignedCrew = ordersHistoryProvider.currentItem.assignedCrew
            if (assignedCrew != null) {
                val driverPhones = assignedCrew.driverInfo
                val partnerPhones = assignedCrew.partnerInfo
                view.openCallChooser(driverPhones, partnerPhones, listener?.getAnchorView())
            }
        }
    }

    /**
     * An index from 0 to 2 sets filterMode, and any other index leaves it unchanged. In both cases
     * the tab is selected and the list redrawn 100 ms later on the calling thread's Looper, which
     * must exist or the !! throws.
     */
    private fun createRatingListener(): (Int) -> Unit = { filterIndex ->
        if (filterIndex >= 0 && filterIndex <= 2) {
            when (filterIndex) {
                0 -> setRatingMode(0)
                1 -> setRatingMode(1)
                2 -> setRatingMode(2)
            }
        }
        val handler = Handler(Looper.myLooper()!!)
        handler.postDelayed({
            view.selectFilterTab(filterIndex)
            showOrdersList()
        }, 100L)
    }

    private fun setRatingMode(mode: Int) {
        filterMode = mode
    }

    private fun orderCommentCallback(): () -> Unit = {
        setDisplayType(OrdersHistoryScreen.ORDER_COMMENT)
        refresh()
    }

    private fun createCancelAction(): () -> Unit = {
        submitRating()
    }

    /**
     * Before the rating is sent the viewer gets an empty list; afterwards it gets a copy of the
     * selected photos, taken when the callback runs. The add-photo event is logged every time.
     */
    private fun addPhotoCallback(): () -> Unit = {
        val photos = if (feedbackPending) getOrderPhotos() else emptyList()
        listener?.openMediaViewer(null, true) { photos }
        onAddPhoto()
    }

    /**
     * Null or empty paths are ignored. Otherwise the viewer opens on that path, with the photo
     * list chosen by the same rule as addPhotoCallback.
     */
    private fun photoClickCallback(): (String?) -> Unit = { path ->
        if (path != null && path.length > 0) {
            val photos = if (feedbackPending) getOrderPhotos() else emptyList()
            listener?.openMediaViewer(path, true) { photos }
        }
    }

    /**
     * Loads the order text on io, saves it, renders a preview and hands the bitmap to the main
     * thread. With no current item it shows the download error at once.
     */
    private fun agreementCallback(): () -> Unit = {
        if (ordersHistoryProvider.currentItem != null) {
            val stream = orderProvider.loadOrderTextAsync(ordersHistoryProvider.currentItem.orderId)
                .subscribeOn(Schedulers.io())
                .flatMap { agreement -> AgreementActivity.saveAgreement(agreement) }
                .flatMap { agreementFile -> AgreementActivity.loadPreview(agreementFile) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { bitmap -> onAgreementLoaded(bitmap) },
                    { throwable -> onAgreementError(throwable) })
            disposables.add(stream)
        } else {
            view.showMessage(context.getString(R.string.download_agreement_error))
        }
    }

    /**
     * Both handlers close the loading dialog first, so the dialog never stays up after the stream
     * ends.
     */
    fun onAgreementError(throwable: Throwable) {
        view.hideLoadingDialog()
        view.showMessage(context.getString(R.string.download_agreement_error))
        loggingProvider.logError(throwable)
    }

    /**
     * A null preview counts as a failure. A non-null one starts the agreement screen, which
     * requires the context to be an AppCompatActivity.
     */
    fun onAgreementLoaded(bitmap: Bitmap?) {
        view.hideLoadingDialog()
        if (bitmap != null) {
            AgreementActivity.start(context as AppCompatActivity)
        } else {
            view.showMessage(context.getString(R.string.download_agreement_error))
        }
    }

    /**
     * Returns a fresh listener on each call. Every menu action works on
     * ordersHistoryProvider.currentItem rather than on its item argument, except
     * onFiscalOperations, which uses the argument.
     */
    private fun createOrderActionsListener(): OrderHistoryOptionsDialog.MenuActionListener {
        return object : OrderHistoryOptionsDialog.MenuActionListener {
            /**
             * Without a current item it shows a message. Otherwise it hands that item to
             * repeatOrderFlow, which deletes it on the server and drops it from both lists.
             */
            override fun onDeleteOrder(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.currentItem == null) {
                    view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                    return
                }
                val currentOrder = ordersHistoryProvider.currentItem
                repeatOrderFlow(currentOrder)
            }

            /**
             * Needs loaded details and room for another order. hasActiveOrder is read first; then
             * the history arrival address becomes the destination of the uncreated order, with
             * arrival as the address focus. It goes on only if isAddressCoordinatesRequired
             * returns true or the address has coordinates, otherwise it shows a message; a null
             * arrival address returns silently.
             */
            override fun onInsertArrival(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem.isDetailsLoaded) {
                    if (!orderProvider.canCreateOrder()) {
                        view.showMessage(context.getString(R.string.orders_max_limit_warning))
                        return
                    }
                    val fromOrderScreen = hasActiveOrder()
                    val arrivalAddress = ordersHistoryProvider.currentItem!!.arrivalAddress ?: return
                    if (ordersHistoryProvider.isAddressCoordinatesRequired() || arrivalAddress.withCoordinates()) {
                        val overrideAddress = AddressBeforeCreating(arrivalAddress)
                        savedAddressesProvider.setPendingFromHistory(null)
                        orderProvider.getUncreatedOrder().setDestinationAddress(overrideAddress)
                        savedAddressesProvider.setHolder(AddressFocus.ARRIVAL)
                        savedAddressesProvider.setPendingAddress(null)
                        savedAddressesProvider.setCallback(OrderScreen.SELECTING_ARRIVAL_ADDRESS)
                        onOrdersHistoryArrival()
                        showOrderScreen(fromOrderScreen)
                        return
                    }
                    view.showMessage(context.getString(R.string.arrival_address))
                } else {
                    view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }

            /**
             * Switches to the chat screen only once details are loaded, because showChat draws
             * from the current item.
             */
            override fun onViewChat(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem.isDetailsLoaded) {
                    setDisplayType(OrdersHistoryScreen.ORDER_CHAT)
                    refresh()
                    return
                }
                view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
            }

            /**
             * A single operation with a non-empty url opens it directly. A single operation
             * without a url falls through to the multiple check. Several operations open the
             * choice dialog, whose listener opens the picked url.
             */
            override fun onFiscalOperations(item: OrdersHistoryItem?) {
                if (item != null) {
                    val fiscalOps = item.historyItemDetails.fiscalOperations
                    if (fiscalOps != null) {
                        if (item.isOnlySingleFiscalOperationExists) {
                            val url = fiscalOps.first().url
                            if (!(url == null || url.length == 0)) {
                                UrlOpener.openUrl(context, fiscalOps.first().url, loggingProvider)
                                return
                            }
                        }
                        if (item.isMultipleFiscalOperationExists) {
                            listener?.showFiscalOperations(item, createFiscalListener())
                        }
                    }
                }
            }

            /**
             * Fills a new order from the current item through handleHistoryItem with false, sets
             * departure as the focus, starts the time zone lookup and opens the order screen. The
             * reverse event is logged only on this success path; createDepartureCallback does the
             * same with true.
             */
            override fun onRepeatReverse(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem.isDetailsLoaded) {
                    if (orderProvider.canCreateOrder()) {
                        val fromOrderScreen = hasActiveOrder()
                        historyHelper.handleHistoryItem(
                            ordersHistoryProvider.currentItem!!,
                            false,
                            ordersHistoryProvider,
                            jaldaToProvider
                        )
                        savedAddressesProvider.setHolder(AddressFocus.DEPARTURE)
                        subscribeOrderStream()
                        savedAddressesProvider.setCallback(OrderScreen.SELECTING_DEPARTURE_ADDRESS)
                        showOrderScreen(fromOrderScreen)
                        onOrdersHistoryReverse()
                    } else {
                        view.showMessage(context.getString(R.string.orders_max_limit_warning))
                    }
                    return
                }
                view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
            }

            /**
             * Works like onInsertArrival but for departure. The converted address is set on
             * orderProvider through both setters, and the time zone lookup starts before the order
             * screen opens. The same coordinate rule decides between going on and showing the
             * departure message.
             */
            override fun onInsertDeparture(item: OrdersHistoryItem?) {
                if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem.isDetailsLoaded) {
                    if (!orderProvider.canCreateOrder()) {
                        view.showMessage(context.getString(R.string.orders_max_limit_warning))
                        return
                    }
                    val fromOrderScreen = hasActiveOrder()
                    val departureAddress = ordersHistoryProvider.currentItem!!.departureAddress ?: return
                    val overrideDestination = ordersHistoryProvider.toAddressBeforeCreating(departureAddress)
                    if (ordersHistoryProvider.isCoordinatesRequired() || departureAddress.withCoordinates()) {
                        savedAddressesProvider.setPendingFromHistory(null)
                        orderProvider.setDepartureAddress(overrideDestination)
                        orderProvider.setDepartureAddressWithDetails(overrideDestination)
                        savedAddressesProvider.setHolder(AddressFocus.DEPARTURE)
                        savedAddressesProvider.setPendingAddress(null)
                        subscribeOrderStream()
                        savedAddressesProvider.setCallback(OrderScreen.SELECTING_DEPARTURE_ADDRESS)
                        onOrdersHistoryDeparture()
                        showOrderScreen(fromOrderScreen)
                        return
                    }
                    view.showMessage(context.getString(R.string.departure_address))
                } else {
                    view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                }
            }

            /**
             * Acts only when the current item has details. With call requests enabled it sends one
             * for the order id; otherwise it calls the driver unless the details say no phone
             * exists.
             */
            override fun onDriverCall(item: OrdersHistoryItem?) {
                val currentOrder = ordersHistoryProvider.currentItem
                if (currentOrder?.historyItemDetails != null) {
                    if (isCallRequestEnabled()) {
                        repeatOrder(ordersHistoryProvider.currentItem.orderId)
                    } else {
                        val order = ordersHistoryProvider.currentItem
                        var phoneMissing = false
                        if (order != null) {
                            val details = order.historyItemDetails
                            if (details != null && !details.phoneExists()) {
                                phoneMissing = true
                            }
                        }
                        if (!phoneMissing) callDriver()
                    }
                }
            }
        }
    }

    private fun hasActiveOrder(): Boolean {
        return historyHelper.hasActiveOrder()
    }

    /**
     * Repeat action, which passes true to handleHistoryItem. The repeat event is logged whenever
     * details are loaded, including when the order limit blocks the repeat.
     */
    private fun createDepartureCallback(): () -> Unit = {
        if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem.isDetailsLoaded) {
            if (orderProvider.canCreateOrder()) {
                val fromOrderScreen = hasActiveOrder()
                historyHelper.handleHistoryItem(
                    ordersHistoryProvider.currentItem!!,
                    true,
                    ordersHistoryProvider,
                    jaldaToProvider
                )
                savedAddressesProvider.setHolder(AddressFocus.DEPARTURE)
                subscribeOrderStream()
                savedAddressesProvider.setCallback(OrderScreen.SELECTING_DEPARTURE_ADDRESS)
                showOrderScreen(fromOrderScreen)
            } else {
                view.showMessage(context.getString(R.string.orders_max_limit_warning))
            }
            onOrdersHistoryRepeat()
        } else {
            view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
        }
    }

    /**
     * Runs on io for each path. Files below getMaxPhotoSize are decoded as they are and larger
     * ones are scaled. The bitmap is then encoded and recycled, and a non-empty result is sent
     * under uploadedPhotoIndex for the current order. A rejected send throws IOException and fails
     * the whole upload stream, while a null bitmap or empty encoding skips the send. The path is
     * returned unless an exception is thrown.
     */
    private fun uploadPhoto(item: String): String {
        // The counter moves only while the flag is set: calls one to three pass, and the fourth
        // throws.
        if (simulateUploadErrors && ++uploadFailureCount > 3) {
            throw IOException("TEST")
        }
        // The path is recorded before the send, so a failed path still appears in the error view.
        if (!photoPaths.contains(item)) {
            photoPaths.add(item)
        }
        val maxPhotoSize = mediaContentProvider.getMaxPhotoSize()
        val imageBitmap: Bitmap? = if (mediaContentProvider.getPhotoSize(item) < maxPhotoSize) {
            mediaContentProvider.decodeBitmap(item)
        } else {
            mediaContentProvider.decodeScaledBitmap(item)
        }
        val uploadId = if (imageBitmap != null) {
            val result = mediaContentProvider.encodeBitmap(imageBitmap)
            imageBitmap.recycle()
            result
        } else {
            null
        }
        if (uploadId != null && uploadId.length > 0) {
            if (!OrderFeedbackApi.sendOrderPhoto(uploadedPhotoIndex, uploadId, getCurrentOrderId())) {
                throw IOException("feedback_photo_error")
            }
            uploadedPhotoIndex++
        }
        return item
    }

    /**
     * Returns 0 when the view has no edited item, so ratings and photos then go out with order id
     * 0.
     */
    private fun getCurrentOrderId(): Long {
        return if (view.editedHistoryItem != null) {
            view.editedHistoryItem!!.orderId
        } else {
            0L
        }
    }

    /**
     * Always false while favourites are off. Otherwise it is true for a change from usual to
     * favourite or from favourite to usual, and for any black choice. For example, a crew loaded
     * as favourite and still set to favourite gives false.
     */
    private fun isFavoriteChanged(): Boolean {
        if (!crewsProvider.isFavoritesEnabled()) {
            return false
        }
        // The crew's kind as the order was loaded, against the one the user has chosen since.
        val favoriteKey = view.editedHistoryItem?.getAssignedCrew()?.favoriteKind ?: "usual"
        return favoriteKey == "favourite" && view.favoriteKind == "usual"
                || favoriteKey == "usual" && view.favoriteKind == "favourite"
                || view.favoriteKind == "black"
    }

    /**
     * Runs from the feedback screen's second callback and checks, in this order, whether to go on.
     * With nothing to send it returns to the detail screen. A rating from 1 to 3 with an empty
     * comment stops here when the setting requires a comment, so 3 needs one but 4 does not. Once
     * the rating was accepted only photos remain; otherwise a favourite choice is confirmed by a
     * dialog before sending.
     */
    private fun submitRating() {
        if (!hasRatingToSubmit()) {
            setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
            refresh()
            return
        }
        val ratingValue = view.ratingValue
        if (ratingValue > 0 && ratingValue < 4 && AppSettings.isNegativeFeedbackCommentRequired()) {
            if (TextUtils.isEmpty(view.commentValue)) {
                listener?.showCommentRequired()
                return
            }
        }
        // The rating was already accepted, so this branch retries unsent photos, or, when none
        // remain, clears the list and reloads the order detail.
        if (feedbackPending) {
            if (finishTextHelper.hasUnsentPhotos(photoPaths)) {
                uploadPendingPhotos()
                return
            }
            photoPaths.clear()
            listener?.hideProgress()
            openOrderDetail(view.editedHistoryItem)
            setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
            refresh()
            return
        }
        // This runs only when no feedback has been sent yet, so the favourite dialog or a
        // send can follow it.
        val favoriteKey = view.favoriteKind
        if (crewsProvider.isFavoritesEnabled() && favoriteKey == "favourite") {
            // The dialog cannot be cancelled, so the send goes on only through one of its two
            // buttons; both end in submitOrRefresh.
            ConfirmDialog.AlertDialogBuilder(
                context as AppCompatActivity
            )
                .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setPositiveButton(R.string.app_yes) { onKeepFavorite() }
                .setNegativeButton(R.string.app_no) { onDropFavorite() }
                .setCancelable(false)
                .show(null)
        } else {
            submitOrRefresh()
        }
    }

    /**
     * Any one of these conditions makes the feedback worth sending; a null comment counts as
     * empty.
     */
    private fun hasRatingToSubmit(): Boolean {
        val commentValue: CharSequence = view.commentValue ?: ""
        return view.ratingValue > 0
                || commentValue.length > 0
                || isFavoriteChanged()
                || historyHelper.hasSelectedFeedbackRequirement(orderProvider)
    }

    /**
     * Yes keeps the favourite choice.
     */
    private fun onKeepFavorite() {
        view.favoriteKind = "favourite"
        submitOrRefresh()
    }

    /**
     * No turns the choice into usual unless it is black, so a blacklist choice survives the
     * dialog.
     */
    private fun onDropFavorite() {
        if ("black" != view.favoriteKind) {
            view.favoriteKind = "usual"
        }
        submitOrRefresh()
    }

    /**
     * Sends the rating without finish answers, and retries only photos if the rating was already
     * accepted. On acceptance the flag and photo number are reset and every selected photo is
     * uploaded in order. The first failure stops the rest and leaves feedbackPending true, so a
     * later submit retries them; success clears the paths and reloads the detail screen.
     */
    private fun submitNewFeedback() {
        if (feedbackPending) {
            uploadPendingPhotos()
            return
        }
        val commentText = view.commentValue ?: ""
        if (view.favoriteKind == "black") {
            analyticsProvider.onDriverBlacklisted()
            onAddDriverToBlackList()
        }
        if (view.favoriteKind == "favourite") {
            analyticsProvider.onDriverFavorited()
            onAddDriverToFavorite()
        }
        onFeedbackRatingChange()
        onFeedbackPhotosChange()
        onFeedbackCommentChange()
        analyticsProvider.logRating(view.ratingValue.toFloat())
        listener?.showProgress()
        // Only a rating of -1 or below is replaced by 0; any other value, including 0, is sent as
        // it is.
        val requirementsValue = if (view.ratingValue > -1) view.ratingValue else 0
        val comment = finishTextHelper.buildFinishComment(commentText, context)
        val orderId = getCurrentOrderId()
        val sendObservable = orderProvider.sendRatingWithAttributesAsync(
            null,
            requirementsValue,
            comment,
            orderId,
            view.favoriteKind
        )

        // The flatMap runs only after the server replies. A false reply becomes an error, so both
        // kinds of failure reach the same handler.
        disposables.add(sendObservable.flatMap { sendResult: Boolean ->
            if (sendResult) {
                feedbackPending = true
                uploadedPhotoIndex = 1
                view.setFeedbackWasSent(true)
                Flowable.fromIterable(mediaContentProvider.getPhotoPaths())
                    .subscribeOn(Schedulers.io())
                    .map { photoPath: String -> uploadPhoto(photoPath) }
                    .toList()
                    .toFlowable()
            } else {
                Flowable.error<List<String>>(Exception("feedback_error"))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    photoPaths.clear()
                    listener?.hideProgress()
                    openOrderDetail(view.editedHistoryItem)
                    setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
                    refresh()
                },
                { throwable: Throwable ->
                    listener?.hideProgress()
                    loggingProvider.logError(throwable)
                    listener?.showFeedbackError()
                    view.showPhotoUploadError(photoPaths)
                })
        )
    }

    /**
     * Auction-mode variant. It sends orderProvider's finish answers along with the rating and
     * clears photoPaths before sending. It has no feedbackPending check of its own, because
     * submitRating and onStart check that flag before calling it; the rest of the stream matches
     * submitNewFeedback.
     */
    private fun submitFeedback() {
        val comment = view.commentValue ?: ""
        if (view.favoriteKind == "black") {
            analyticsProvider.onDriverBlacklisted()
            onAddDriverToBlackList()
        }
        if (view.favoriteKind == "favourite") {
            analyticsProvider.onDriverFavorited()
            onAddDriverToFavorite()
        }
        onFeedbackRatingChange()
        onFeedbackPhotosChange()
        onFeedbackCommentChange()
        analyticsProvider.logRating(view.ratingValue.toFloat())
        photoPaths.clear()
        listener?.showProgress()
        val answers = orderProvider.getFinishAnswersAttrs(true)
        val requirementsValue = if (view.ratingValue > -1) view.ratingValue else 0
        val orderId = getCurrentOrderId()
        val sendObservable = orderProvider.sendRatingWithAttributesAsync(
            answers,
            requirementsValue,
            comment,
            orderId,
            view.favoriteKind
        )

        disposables.add(sendObservable.flatMap { sendResult: Boolean ->
            if (sendResult) {
                feedbackPending = true
                uploadedPhotoIndex = 1
                view.setFeedbackWasSent(true)
                Flowable.fromIterable(mediaContentProvider.getPhotoPaths())
                    .subscribeOn(Schedulers.io())
                    .map { photoPath: String -> uploadPhoto(photoPath) }
                    .toList()
                    .toFlowable()
            } else {
                Flowable.error<List<String>>(Exception("feedback_error"))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    photoPaths.clear()
                    listener?.hideProgress()
                    openOrderDetail(view.editedHistoryItem)
                    setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
                    refresh()
                },
                { throwable: Throwable ->
                    listener?.hideProgress()
                    loggingProvider.logError(throwable)
                    listener?.showFeedbackError()
                    view.showPhotoUploadError(photoPaths)
                })
        )
    }

    /**
     * Decides where the route comes from. If both routes are empty, or forceReload is set,
     * orderProvider updates the state. A non-empty response route is kept; otherwise a non-empty
     * history track is copied onto the response. Every non-null pair falls into one of these
     * cases, so the empty OrderForStateResponse is returned only for a null argument.
     */
    private fun mergeOrderTrack(
        response: OrderForStateResponse?,
        item: OrdersHistoryItem?,
        forceReload: Boolean
    ): Single<OrderForStateResponse> {
        if (response != null && item != null) {
            val existing = response.route
            val incomingRoute = item.orderTrack
            if ((existing == null || existing.isEmpty())
                && (incomingRoute == null || incomingRoute.isEmpty())
                || forceReload
            ) {
                return orderProvider.updateOrderStateAsync(response)
            }
            if (existing != null && !existing.isEmpty()) {
                return Single.just(response)
            }
            if (incomingRoute != null && !incomingRoute.isEmpty()) {
                response.setOrderTrack(incomingRoute)
                return Single.just(response)
            }
        }
        return Single.just(OrderForStateResponse())
    }

    /**
     * Auction mode sends the rating with finish answers; otherwise it is sent without them.
     */
    private fun submitOrRefresh() {
        if (orderProvider.isAuctionMode()) {
            submitFeedback()
        } else {
            submitNewFeedback()
        }
    }

    /**
     * Clears the current item and the cached list before loading, so a failed load leaves the list
     * empty; the retry in onOrdersListError calls this method again.
     */
    private fun loadOrdersList() {
        view.hideKeyboard()
        view.setLoading(true, true)
        ordersHistoryProvider.setCurrentItem(null)
        selectedOrders.clear()
        val stream = ordersHistoryProvider
            .loadOrdersHistory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { ordersList: List<OrdersHistoryItem>? -> onOrdersListLoaded(ordersList) },
                { throwable: Throwable -> onOrdersListError(throwable) })
        disposables.add(stream)
    }

    /**
     * This method and the two after it each log an event, just before a send, when the rating, the
     * active order's finish answers or the comment is non-empty.
     */
    private fun onFeedbackRatingChange() {
        if (view.ratingValue > 0) {
            analyticsProvider.logEvent("on_rating_change", Bundle())
        }
    }

    private fun onFeedbackPhotosChange() {
        val activeOrder = orderProvider.getActiveOrder() ?: return
        val answers = activeOrder.finishOrderAnswers ?: return
        if (!answers.isEmpty()) {
            analyticsProvider.logEvent("on_feedback_change", Bundle())
        }
    }

    private fun onFeedbackCommentChange() {
        if (view.commentValue != null && view.commentValue!!.length > 0) {
            analyticsProvider.logEvent("on_feedback_comment", Bundle())
        }
    }

    /**
     * A null or empty result shows the empty view; showOrdersList then decides again from the
     * filtered list.
     */
    fun onOrdersListLoaded(ordersHistoryList: List<OrdersHistoryItem>?) {
        view.setLoading(false, false)
        if (ordersHistoryList != null && !ordersHistoryList.isEmpty()) {
            selectedOrders.addAll(ordersHistoryList)
        } else {
            view.showEmptyList()
        }
        showOrdersList()
    }

    fun onOrdersListError(throwable: Throwable) {
        view.setLoading(false, false)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)

        view.showMessage(message, retryText) { loadOrdersList() }
        loggingProvider.logError(throwable)
    }

    /**
     * Reuses the cached list when it has items and loads otherwise. Going back to the list also
     * ends any pending feedback, so photo retries stop.
     */
    private fun showOrdersScreen() {
        if (selectedOrders.isEmpty()) {
            loadOrdersList()
        } else {
            showOrdersList()
        }
        feedbackPending = false
    }

    /**
     * Both the view and the empty check use the list filtered by filterMode and stateFilter. For
     * example, with stateFilter 1 the empty view can appear while selectedOrders still has items.
     */
    private fun showOrdersList() {
        val isFilterAll = stateFilter == 0
        val ordersToDisplay = selectedOrdersFor(isFilterAll)
        view.showOrders(selectedOrdersFor(isFilterAll))
        view.setLoading(false, false)
        if (ordersToDisplay.isEmpty()) {
            view.showEmptyList()
        } else {
            view.hideEmptyList()
        }
    }

    /**
     * Cancels orderProvider's streams first. If details are not yet loaded, loadOrderDetails runs
     * and draws the screen when it finishes; loaded details are drawn at once and the detail event
     * is logged.
     */
    private fun showOrderDetail() {
        if (ordersHistoryProvider.currentItem != null) {
            orderProvider.clearDisposables()
            if (!ordersHistoryProvider.currentItem!!.isDetailsLoaded) {
                loadOrderDetails()
            } else {
                showOrderDetailsReady()
                openOrderDetailLog()
            }
        }
    }

    /**
     * Comment screen: draws the current item's comment and asks the host to show the keyboard for
     * the footer.
     */
    private fun showOrderDetails() {
        val item = ordersHistoryProvider.currentItem
        if (item != null) {
            view.showComment(item)
            listener?.onShowKeyboard(view.footerView)
        }
    }

    /**
     * Feedback screen: passes the comment, submitRating, add-photo and photo-click callbacks to
     * the view and hides the keyboard.
     */
    private fun showFeedback() {
        val item = ordersHistoryProvider.currentItem
        if (item != null) {
            view.showFeedback(item, orderCommentCallback(), createCancelAction(), addPhotoCallback(), photoClickCallback())
            listener?.onHideKeyboard(view.footerView)
        }
    }

    private fun showChat() {
        val item = ordersHistoryProvider.currentItem
        if (item != null) {
            view.showChat(item)
        }
    }

    private fun showChatMap() {
        val item = ordersHistoryProvider.currentItem
        if (item != null) {
            view.showChatMap(item)
        }
    }

    private fun showTrack() {
        val item = ordersHistoryProvider.currentItem
        if (item != null) {
            view.showTrack(item)
        }
    }

    private fun openOrderDetailLog() {
        analyticsProvider.logEvent("on_orders_history_detail", Bundle())
    }

    /**
     * Builds the detail screen. The arguments are positional, so their order must match the view's
     * showOrderDetails; the feedback action is null when the item cannot be rated.
     */
    private fun showOrderDetailsReady() {
        val canAddFeedback = historyHelper.canBeRated(ordersHistoryProvider.currentItem, clientAgreementAccepted)
        val feedbackAction = if (canAddFeedback) feedbackCallback() else null
        val item = ordersHistoryProvider.currentItem
        if (item != null) {
            view.showOrderDetails(
                item,
                trackOrderAction(),
                showLoadFailureCallback(),
                canAddFeedback,
                canRepeatOrder(),
                feedbackAction,
                createStateFilterListener(),
                createDepartureCallback(),
                orderTrackCallback(),
                backActionCallback(),
                !clientAgreementAccepted,
                AppSettings.isShowTripCostOnCompletion(),
                hasClientAgreement(),
                agreementCallback(),
                hasAssignedCrewContacts(),
                createCrewInfoAction()
            )
        }
    }

    /**
     * Requires the history setting, room for another order through the OrderProvider singleton,
     * and at least one usable address. A missing address is replaced by a default
     * AddressAfterCreating before the check.
     */
    private fun canRepeatOrder(): Boolean {
        val repeatEnabled = AppSettings.isOrderHistoryEnabled()
        val canCreateOrder = OrderProvider.getInstance().canCreateOrder()
        val departureAddress = ordersHistoryProvider.currentItem?.departureAddress ?: AddressAfterCreating()
        val arrivalAddress = ordersHistoryProvider.currentItem?.arrivalAddress ?: AddressAfterCreating()
        return repeatEnabled && canCreateOrder && (!isAddressEmpty(departureAddress) || !isAddressEmpty(arrivalAddress))
    }

    /**
     * An address is empty when it is null, or when it has no title and no coordinates; an address
     * with a blank title but with coordinates is not empty.
     */
    private fun isAddressEmpty(address: AddressAfterCreating?): Boolean {
        return address == null || TextUtils.isEmpty(address.title) && !address.withCoordinates()
    }

    private fun onAddDriverToBlackList() {
        analyticsProvider.logEvent("on_add_driver_to_black_list", Bundle())
    }

    private fun onAddDriverToFavorite() {
        analyticsProvider.logEvent("on_add_driver_to_favorite", Bundle())
    }

    private fun onAddPhoto() {
        analyticsProvider.logEvent("on_add_photo", Bundle())
    }

    private fun onOrdersHistoryArrival() {
        analyticsProvider.logEvent("on_orders_history_arrival", Bundle())
    }

    private fun onOrdersHistoryDeparture() {
        analyticsProvider.logEvent("on_orders_history_departure", Bundle())
    }

    private fun onOrdersHistoryMenu() {
        analyticsProvider.logEvent("on_orders_history_menu", Bundle())
    }

    private fun onOrdersHistoryRemove() {
        analyticsProvider.logEvent("on_orders_history_remove", Bundle())
    }

    private fun onOrdersHistoryRepeat() {
        analyticsProvider.logEvent("on_orders_history_repeat", Bundle())
    }

    private fun onOrdersHistoryReverse() {
        analyticsProvider.logEvent("on_orders_history_reverse", Bundle())
    }

    private fun onAbortedOrdersSelected() {
        analyticsProvider.logEvent("on_aborted_orders_selected", Bundle())
    }

    /**
     * The position indexes the filtered list, the same one showOrdersList draws, so it matches the
     * tapped row while the filters are unchanged. Positions out of range are ignored.
     */
    private fun createOrderSelectionListener(): (Int) -> Unit = { position ->
        val isFilterAll = stateFilter == 0
        val allOrders = selectedOrdersFor(isFilterAll)
        if (position >= 0 && position < allOrders.size) {
            ordersHistoryProvider.setCurrentItem(allOrders[position])
            if (ordersHistoryProvider.currentItem != null) {
                setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
                refresh()
            }
        }
    }

    private fun selectedOrdersFor(isFilterAll: Boolean): ArrayList<OrdersHistoryItem> {
        return historyFilter.filterHistory(filterMode, isFilterAll, selectedOrders)
    }

    /**
     * Index 0 and 1 set stateFilter, and 1 also logs the aborted event; any other value changes
     * nothing. The list is redrawn 100 ms later on the current Looper, which must exist.
     */
    private fun createStateTabListener(): (Int) -> Unit = { stateIndex ->
        if (stateIndex >= 0 && stateIndex <= 1) {
            when (stateIndex) {
                0 -> {
                    setStateFilter(0)
                }
                1 -> {
                    setStateFilter(1)
                    onAbortedOrdersSelected()
                }
            }
        }
        val handler = Handler(Looper.myLooper()!!)
        handler.postDelayed({ showOrdersList() }, 100L)
    }

    private fun setStateFilter(stateIndex: Int) {
        stateFilter = stateIndex
    }

    /**
     * Logs through AnalyticsManager.getInstance rather than through the injected
     * analyticsProvider.
     */
    private fun trackOrderAction(): () -> Unit = {
        setDisplayType(OrdersHistoryScreen.ORDER_TRACK)
        refresh()
        AnalyticsManager.getInstance().onTrackViewed()
    }

    /**
     * Only stores the value; callers call refresh afterwards to redraw.
     */
    override fun setDisplayType(displayType: OrdersHistoryScreen) {
        this.displayType = displayType
    }

    /**
     * Crew info is merged and saved only for a state with a non-zero order id; the state is passed
     * on unchanged.
     */
    private fun setOrderId(state: OrderForStateResponse?): Single<OrderForStateResponse> {
        if (state != null && state.orderId != 0L) {
            val driverInfo = ordersHistoryProvider.mergeCrewInfo(CrewInfo(state.crewInfo))
            ordersHistoryProvider.saveCrewInfo(driverInfo)
        }
        return Single.just(state)
    }

    /**
     * First stage of crew loading: when the provider lacks details for the response crew,
     * loadCrewPhoto fetches them. loadCrew then runs loadDriverPhoto under the same check.
     */
    fun loadResponseCrew(response: OrderForStateResponse): Single<CrewInfo> {
        val info = CrewInfo(response.crewInfo)
        return if (!ordersHistoryProvider.hasCrewDetails(info)) {
            crewsProvider.loadCrewPhoto(CrewInfo(response.crewInfo))
        } else {
            Single.just(info)
        }
    }

    private fun loadCrew(info: CrewInfo): Single<CrewInfo> {
        return if (!ordersHistoryProvider.hasCrewDetails(info)) {
            crewsProvider.loadDriverPhoto(info)
        } else {
            Single.just(info)
        }
    }

    /**
     * Runs these stages in order: load the state, save crew info, fetch by id when the response
     * had none, merge the track without forcing, then update and store the item. It then loads
     * crew photos and saves the crew info. Each stage reads currentItem again; if it has been
     * cleared in the meantime, the !! throws and showLoadError receives the error.
     */
    private fun loadOrderDetails() {
        view.setLoading(true, true)
        view.hideKeyboard()

        val stream = ordersHistoryProvider.loadOrderState(ordersHistoryProvider.currentItem)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap { response -> setOrderId(response) }
            .flatMap { order -> loadOrderState(order, ordersHistoryProvider.currentItem!!) }
            .flatMap { order -> mergeOrderTrack(order, ordersHistoryProvider.currentItem!!, false) }
            .flatMap { order -> ordersHistoryProvider.updateItemFromState(order, ordersHistoryProvider.currentItem!!) }
            .doOnSuccess { ordersHistoryProvider.storeDetails(ordersHistoryProvider.currentItem!!) }
            .flatMap { order -> loadResponseCrew(order) }
            .flatMap { info -> loadCrew(info) }
            .doOnSuccess { info -> ordersHistoryProvider.saveCrewInfo(info) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { info: CrewInfo -> onCrewLoaded(info) },
                { throwable: Throwable -> showLoadError(throwable) })
        disposables.add(stream)
    }

    /**
     * A successful stream does not prove the item is ready, so isDetailsLoaded is checked again
     * and a retry message is shown when it is false.
     */
    fun onCrewLoaded(info: CrewInfo?) {
        view.setLoading(false, false)
        if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem!!.isDetailsLoaded) {
            showOrderDetailsReady()
            return
        }
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)
        view.showMessage(message, retryText) { loadOrderDetails() }
    }

    // Resolves the time zone of the order filled from history; the result itself is not needed here
    private fun subscribeOrderStream() {
        // Errors are only logged, and the value is dropped through ignoreElement.
        val stream = timeProvider
            .uncreatedTimezoneSource
            .ignoreElement()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ }, { throwable: Throwable -> loggingProvider.logError(throwable) })

        disposables.add(stream)
    }

    /**
     * On the list it reloads the list; on the detail screen it forces a fresh load of the current
     * item; other screens are left alone.
     */
    private fun backActionCallback(): () -> Unit = {
        if (displayType === OrdersHistoryScreen.ORDERS_LIST) {
            loadOrdersList()
        } else if (displayType === OrdersHistoryScreen.ORDER_DETAIL) {
            openOrderDetail(ordersHistoryProvider.currentItem)
        }
    }

    /**
     * Opens the host's order menu for the current item and logs the menu event.
     */
    private fun orderTrackCallback(): () -> Unit = {
        listener?.showOrderMenu(ordersHistoryProvider.currentItem)
        onOrdersHistoryMenu()
    }

    /**
     * Used by both detail loads; the history item's numeric id is sent as a string.
     */
    private fun loadOrderState(item: OrderForStateResponse, order: OrdersHistoryItem): Single<OrderForStateResponse> {
        return if (item.orderId == 0L) {
            // the response has no order id: load the state by the history item's id
            orderProvider.fetchOrderStateByGuid(order.orderId.toString())
        } else {
            Single.just(item)
        }
    }

    /**
     * True removes the order from both lists and goes to the list screen; false offers a retry
     * that runs the whole delete again.
     */
    private fun handleRemoveResult(otherRemove: Boolean, editedOrder: OrdersHistoryItem) {
        view.setLoading(false, false)
        if (otherRemove) {
            removeFromHistory(editedOrder)
            setDisplayType(OrdersHistoryScreen.ORDERS_LIST)
            refresh()
        } else {
            val message = context.getString(R.string.family_payments_data_load_failure_msg)
            val retryText = context.getString(R.string.chat_msg_send_error_repeat)

            view.showMessage(message, retryText) { repeatOrderFlow(editedOrder) }
        }
    }

    /**
     * Errors from anywhere in the delete chain end up here, with the same retry.
     */
    private fun handleFailure(throwable: Throwable, repeatOrder: OrdersHistoryItem) {
        view.setLoading(false, false)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)

        view.showMessage(message, retryText) { repeatOrderFlow(repeatOrder) }
        loggingProvider.logError(throwable)
    }

    /**
     * Logs the remove event, deletes the order, then resets the cached order and its crew. The
     * Boolean from the crew reset decides the outcome in handleRemoveResult.
     */
    private fun repeatOrderFlow(order: OrdersHistoryItem) {
        view.hideKeyboard()
        view.setLoading(true, true)
        onOrdersHistoryRemove()
        val stream = ordersHistoryProvider.deleteOrder(order)
            .subscribeOn(Schedulers.io())
            .andThen(ordersHistoryProvider.resetCached(order))
            .flatMap { ordersHistoryProvider.resetCached(order.assignedCrew) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success: Boolean -> handleRemoveResult(success, order) },
                { err: Throwable -> handleFailure(err, order) })

        disposables.add(stream)
    }

    /**
     * Forced reload of one order. The caches for the order and its crew are reset first and the
     * track merge is forced; after the update the entries are invalidated and stored again. A null
     * item shows a message with no retry, and the outcome is judged by currentItem rather than by
     * the argument.
     */
    private fun openOrderDetail(details: OrdersHistoryItem?) {
        if (details == null) {
            view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title), "", null)
            return
        }
        view.setLoading(true, true)
        view.hideKeyboard()
        val stream = ordersHistoryProvider.resetCached(details)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap { ordersHistoryProvider.resetCached(details.assignedCrew) }
            .flatMap { ordersHistoryProvider.loadOrderState(details) }
            .flatMap { response -> setOrderId(response) }
            .flatMap { response -> loadOrderState(response!!, details) }
            .flatMap { response -> mergeOrderTrack(response, details, true) }
            .flatMap { response -> ordersHistoryProvider.updateItemFromState(response, details) }
            .doOnSuccess {
                ordersHistoryProvider.invalidate(details.assignedCrew)
                ordersHistoryProvider.invalidate(details)
                ordersHistoryProvider.storeDetails(details)
            }
            .flatMap { response -> loadResponseCrew(response!!) }
            .flatMap { info -> loadCrew(info) }
            .doOnSuccess { info -> ordersHistoryProvider.saveCrewInfo(info) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onOrderDetailRefreshed(details) },
                { err: Throwable -> showLoadErrorWithRetry(err, details) })
        disposables.add(stream)
    }

    private fun onOrderDetailRefreshed(order: OrdersHistoryItem) {
        view.setLoading(false, false)
        if (ordersHistoryProvider.currentItem != null && ordersHistoryProvider.currentItem!!.isDetailsLoaded) {
            showOrderDetailsReady()
            return
        }
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)
        view.showMessage(message, retryText) { openOrderDetail(order) }
    }

    /**
     * The retry reloads the same order that failed.
     */
    private fun showLoadErrorWithRetry(throwable: Throwable, order: OrdersHistoryItem) {
        view.setLoading(false, false)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)
        view.showMessage(message, retryText) { openOrderDetail(order) }
        loggingProvider.logError(throwable)
    }

    /**
     * A null operation or a null url is ignored.
     */
    private fun createFiscalListener(): FiscalOptionsDialogFragment.OptionListener {
        return object : FiscalOptionsDialogFragment.OptionListener {
            override fun onOptionSelected(fiscal: FiscalOperation?) {
                val url = fiscal?.url ?: return
                UrlOpener.openUrl(context, url, loggingProvider)
            }
        }
    }

    /**
     * Error handler for loadOrderDetails; the retry runs it again.
     */
    fun showLoadError(throwable: Throwable) {
        view.setLoading(false, false)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)
        view.showMessage(message, retryText) { loadOrderDetails() }
        loggingProvider.logError(throwable)
    }

    /**
     * The Int is a zero-based photo index that becomes a one-based number for loadOrderPhoto, so
     * index 0 loads photo 1. Out-of-range, null or unavailable photos are ignored.
     */
    private fun createStateFilterListener(): (Int) -> Unit = { photoIndex ->
        val currentOrder = ordersHistoryProvider.currentItem
        if (currentOrder != null) {
            val feedback = currentOrder.feedback
            if (feedback != null) {
                val photos = feedback.photos
                if (photos != null && photoIndex >= 0 && photoIndex < photos.size) {
                    val photo = photos[photoIndex]
                    if (photo != null && photo.isAvailable()) {
                        loadOrderPhoto(currentOrder, photoIndex + 1)
                    }
                }
            }
        }
    }

    /**
     * True when either the partner info or the driver info is non-empty; the value is passed to
     * the detail screen together with the contact action.
     */
    private fun hasAssignedCrewContacts(): Boolean {
        val currentOrder = ordersHistoryProvider.currentItem
        if (currentOrder != null) {
            val assignedCrew = ordersHistoryProvider.currentItem.assignedCrew
            if (assignedCrew != null) {
                val partnerInfo = assignedCrew.partnerInfo
                val driverInfo = assignedCrew.driverInfo
                return (partnerInfo != null && partnerInfo.length > 0)
                        || (driverInfo != null && driverInfo.length > 0)
            }
        }
        return false
    }

    /**
     * True only when the current item's crew group uses a client agreement.
     */
    private fun hasClientAgreement(): Boolean {
        val currentOrder = ordersHistoryProvider.currentItem
        if (currentOrder != null) {
            val currentCrew = ordersHistoryProvider.currentItem.crewGroup
            if (currentCrew != null && currentCrew.isUseClientAgreement()) {
                return true
            }
        }
        return false
    }

    private fun showLoadFailureCallback(): () -> Unit = {
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showMessage(message, "", null)
    }

    private fun showCallRequestSent() {
        val message = context.getString(R.string.select_crew_activity_call_request_send)
        view.showMessage(message)
    }

    /**
     * Redraws whatever screen displayType names.
     */
    override fun onResume() {
        refresh()
    }

    /**
     * An OrderUnavailableException gets its own message and any other error gets the general one;
     * both are logged.
     */
    fun handleCallRequestFailure(throwable: Throwable) {
        val message: String = if (throwable is OrderManager.OrderUnavailableException) {
            context.getString(R.string.call_request_send_expired_eror)
        } else {
            context.getString(R.string.call_request_send_error)
        }
        view.showMessage(message)
        loggingProvider.logError(throwable)
    }

    /**
     * Coordinate taps switch to the chat map, handleError returns false for every error, and the
     * two message hooks show and hide the loader.
     */
    private fun createChatListener(): ChatView.ChatViewListener {
        return object : ChatView.ChatViewListener {

            override fun onCoordinatorAction(coordinates: MapLayer?) {
                setDisplayType(OrdersHistoryScreen.ORDER_CHAT_MAP)
                refresh()
            }

            override fun handleError(throwable: Throwable?): Boolean {
                return false
            }

            override fun onNeedMoreHistory() {
                view.setLoading(true, false)
            }

            override fun onMessagesShown() {
                view.setLoading(false, false)
            }

            override fun onDetach() {
            }

            override fun onRefreshRequested() {
            }

            override fun onAttach() {
            }
        }
    }

    /**
     * This when is used as an expression, so it must list every OrdersHistoryScreen value.
     */
    private fun getTitle(): String {
        return when (displayType) {
            OrdersHistoryScreen.ORDERS_LIST -> context.getString(R.string.activity_orders_history_title_list_view)
            OrdersHistoryScreen.ORDER_DETAIL -> context.getString(R.string.activity_orders_history_title_detail_view)
            OrdersHistoryScreen.ORDER_TRACK -> context.getString(R.string.order_history_view_track)
            OrdersHistoryScreen.ORDER_CHAT -> context.getString(R.string.order_history_view_chat)
            OrdersHistoryScreen.ORDER_CHAT_MAP -> context.getString(R.string.chat_msg_driver_coords_header)
            OrdersHistoryScreen.ORDER_FEEDBACK -> context.getString(R.string.orders_history_add_feedback)
            OrdersHistoryScreen.ORDER_COMMENT -> context.getString(R.string.order_comment_title)
        }
    }

    override fun getScreenState(): OrdersHistoryScreen {
        return this.displayType
    }

    override fun isHistoryListShown(): Boolean {
        return view.isHistoryListShown()
    }

    /**
     * Acts only while feedback is pending: it ends that state and forces a fresh detail load of
     * the current item.
     */
    override fun loadOrders() {
        if (feedbackPending) {
            feedbackPending = false
            val currentOrder = ordersHistoryProvider.currentItem
            if (currentOrder != null) {
                openOrderDetail(currentOrder)
            }
        }
    }

    override fun getOrdersAdapter(): OrderHistoryOptionsDialog.MenuActionListener {
        return createOrderActionsListener()
    }

    override fun setListener(listener: OrdersHistoryPresenter2.OrdersHistoryView) {
        this.listener = listener
    }

    override fun provideAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    /**
     * The title follows displayType at the time of the call.
     */
    override fun setupTopBar(topBarView: TopBarView, topBarListener: Action?) {
        view.setupTopBar(topBarView, topBarListener, getTitle())
    }

    /**
     * Wires the adapter, back action, tab and chat listeners into the view, so setView must have
     * run; whether the extended filter is available comes from client info.
     */
    override fun onViewCreated() {
        val extendedFilterAvailable = clientInfoProvider.isExtendedFilterAvailable()
        view.setupOrdersAdapter(createOrderSelectionListener())
        view.setListView(backActionCallback())
        view.setupStateFilterTabs(createStateTabListener())
        view.setupFilterTabs(extendedFilterAvailable, createRatingListener())
        view.setChatListener(createChatListener())
    }

    /**
     * Each case draws its sub-screen and then sets the title. The detail case adds the order
     * summary as a second text, and the feedback case focuses its input.
     */
    override fun refresh() {
        when (displayType) {
            OrdersHistoryScreen.ORDERS_LIST -> {
                showOrdersScreen()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_DETAIL -> {
                showOrderDetail()
                view.setTitle(getTitle(), getOrderStatusText())
            }
            OrdersHistoryScreen.ORDER_TRACK -> {
                showTrack()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_CHAT -> {
                showChat()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_CHAT_MAP -> {
                showChatMap()
                view.setTitle(getTitle())
            }
            OrdersHistoryScreen.ORDER_FEEDBACK -> {
                showFeedback()
                view.setTitle(getTitle())
                view.focusFeedback()
            }
            OrdersHistoryScreen.ORDER_COMMENT -> {
                showOrderDetails()
                view.setTitle(getTitle())
            }
        }
    }

    /**
     * Stores the argument as clientAgreementAccepted, which is read when the detail screen is
     * built.
     */
    override fun setRefreshing(isRefreshing: Boolean) {
        this.clientAgreementAccepted = isRefreshing
    }

    fun isCallRequestEnabled(): Boolean {
        return orderProvider.isCallDriverEnabled()
    }

    /**
     * Resets the failure counter and uploads the unsent paths from finishTextHelper, adding each
     * returned path to photoPaths. With nothing unsent it ends the feedback as if the uploads had
     * succeeded.
     */
    private fun uploadPendingPhotos() {
        uploadFailureCount = 0
        if (finishTextHelper.getUnsentPhotos(photoPaths).isNotEmpty()) {
            listener?.showProgress()
            val stream = Flowable.fromIterable(finishTextHelper.getUnsentPhotos(photoPaths))
                .subscribeOn(Schedulers.io())
                .map { path: String -> uploadPhoto(path) }
                .doOnNext { uploadedPath: String -> photoPaths.add(uploadedPath) }
                .toList().toFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onPhotoUploadComplete() },
                    { throwable: Throwable -> onPhotoUploadFailed(throwable) })
            disposables.add(stream)
        } else {
            photoPaths.clear()
            listener?.hideProgress()
            openOrderDetail(view.editedHistoryItem)
            setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
            refresh()
        }
    }

    private fun onPhotoUploadComplete() {
        photoPaths.clear()
        listener?.hideProgress()
        openOrderDetail(view.editedHistoryItem)
        setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
        refresh()
    }

    /**
     * feedbackPending stays true, so the next submit or onStart retries the uploads.
     */
    private fun onPhotoUploadFailed(throwable: Throwable) {
        listener?.hideProgress()
        loggingProvider.logError(throwable)
        listener?.showFeedbackError()
        view.showPhotoUploadError(photoPaths)
    }

    /**
     * Removes the order wherever historyHelper finds it, then rebuilds selectedOrders from the
     * provider list in either case. With a null provider list nothing changes.
     */
    private fun removeFromHistory(clone: OrdersHistoryItem) {
        val original = ordersHistoryProvider.getHistoryItems()
        if (original != null) {
            val itemPos = historyHelper.indexOfOrder(clone, original)
            if (itemPos != -1) {
                original.remove(clone)
                selectedOrders.remove(clone)
                ordersHistoryProvider.invalidate(clone)
            } else if (original.isEmpty()) {
                ordersHistoryProvider.setHistoryItems(ArrayList())
            }
            selectedOrders.clear()
            selectedOrders.addAll(original)
        }
    }

    /**
     * Sends a call request for the order id and confirms success or reports the failure on the
     * main thread.
     */
    private fun repeatOrder(uid: Long) {
        val stream = orderProvider.sendCallRequest(uid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showCallRequestSent() },
                { throwable: Throwable -> handleCallRequestFailure(throwable) })
        disposables.add(stream)
    }

    /**
     * Calls the driver unless the details say no phone exists; a null phone is passed as an empty
     * string.
     */
    private fun callDriver() {
        val item = ordersHistoryProvider.currentItem
        var phoneMissing = false
        if (item != null) {
            val details = item.historyItemDetails
            if (details != null && !details.phoneExists()) {
                phoneMissing = true
            }
        }
        if (!phoneMissing) {
            val phone = ordersHistoryProvider.currentItem?.historyItemDetails?.phone
            historyHelper.callPhone(context, phone ?: "")
        }
    }

    /**
     * A selected crew type is reset before leaving for the order screen.
     */
    private fun showOrderScreen(fromOrderScreen: Boolean) {
        if (crewTypesProvider.isCrewTypeSelected()) {
            crewTypesProvider.setCrewTypeSelected(false)
        }
        // Goes back to an order screen that is already open, or opens a new one;
        // hasActiveOrder must be read before the order is filled in.
        if (fromOrderScreen) {
            listener?.returnToOrderScreen()
        } else {
            listener?.openOrderScreen()
        }
    }

    /**
     * A cached file opens at once. Otherwise the photo is fetched, decoded, saved for that order
     * and photo number, and then opened.
     */
    private fun loadOrderPhoto(feedback: OrdersHistoryItem, photoNumber: Int) {
        view.hideKeyboard()
        val cachedPath = ordersHistoryProvider.getCachedPhotoPath(feedback, photoNumber)
        if (cachedPath != null && cachedPath.length > 0) {
            listener?.openMediaViewer(cachedPath)
        } else {
            view.setLoading(true, true)
            val stream = orderProvider.getOrderPhotoAsync(feedback.orderId, photoNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { photoData: String? -> onPhotoLoaded(photoData, feedback, photoNumber) },
                    { throwable: Throwable -> handlePhotoUploadError(throwable, feedback, photoNumber) })
            disposables.add(stream)
        }
    }

    /**
     * An empty reply shows the load error; a failed decode or save does nothing further.
     */
    private fun onPhotoLoaded(photoPath: String?, feedback: OrdersHistoryItem, photoNumber: Int) {
        view.setLoading(false, false)
        if (photoPath != null && photoPath.length > 0) {
            view.hideKeyboard()
            val photo = mediaContentProvider.decodeEncodedBitmap(photoPath)
            if (photo != null) {
                val savedPath = ordersHistoryProvider.savePhoto(photo, feedback, photoNumber)
                if (savedPath != null && savedPath.length > 0) {
                    listener?.openMediaViewer(savedPath)
                }
            }
        } else {
            val message = context.getString(R.string.orders_history_feedback_photo_load_error)
            view.showMessage(message)
        }
    }

    /**
     * The retry fetches the same photo number again.
     */
    private fun handlePhotoUploadError(throwable: Throwable, feedback: OrdersHistoryItem, photoNumber: Int) {
        view.setLoading(false, false)
        loggingProvider.logError(throwable)
        val message = context.getString(R.string.orders_history_feedback_photo_load_error)
        val retryText = context.getString(R.string.chat_msg_send_error_repeat)
        view.showMessage(message, retryText) { loadOrderPhoto(feedback, photoNumber) }
    }

    /**
     * Copies the selection, so later changes do not alter what the viewer received; a null
     * selection gives an empty list.
     */
    private fun getOrderPhotos(): List<String> {
        val selectedPhotos = mediaContentProvider.getPhotoPaths()
        if (selectedPhotos != null) {
            val photos = ArrayList<String>()
            photos.addAll(selectedPhotos)
            return photos
        }
        return emptyList()
    }

    /**
     * Returns an empty string when no summary is available.
     */
    private fun getOrderStatusText(): String {
        return historyHelper.getOrderSummary(ordersHistoryProvider.currentItem) ?: ""
    }

    /**
     * clear disposes every stream but keeps the composite usable; after that, provider streams,
     * caches and selected media are released.
     */
    override fun onDestroy() {
        disposables.clear()
        orderProvider.clearDisposables()
        ordersHistoryProvider.clearCache()
        ordersHistoryProvider.release()
        mediaContentProvider.clear()
    }

    /**
     * Delegates back handling to the view.
     */
    override fun onBackPressed() {
        view.onBackPressed()
    }

    /**
     * On each start, pending feedback resumes its photo uploads; otherwise the view's current
     * feedback goes through submitOrRefresh, which sends it.
     */
    override fun onStart() {
        if (feedbackPending) uploadPendingPhotos() else submitOrRefresh()
    }
}
