/*
 * Runs the family payments screen. It loads client info and saved cards through the injected
 * managers, turns them into FamilyView calls, and sends family-account and member changes back
 * through the same managers. User actions reach the presenter as Callback and ArgCallback
 * handlers, which it builds and hands to the view. Each handler starts an RxJava chain that works
 * on the io scheduler and returns to the main thread to update the view. The view's displayMode
 * (MAIN, INVITE, EDIT, REQUEST) is the shared state that decides what the send button and back
 * press do. Every Rx subscription is kept in disposables and cancelled in onStop.
 */
package family.payments

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import dialogs.ConfirmDialog
import analytics.AnalyticsManager
import androidx.appcompat.app.AppCompatActivity
import startup.InitialDataLoader
import auth.AuthManager
import clientinfo.ClientInfoManager
import dialogs.CardAgreementDialog
import app.installcheck.SberbankInstallChecker
import java.util.Locale
import javax.inject.Inject
import app.logging.Logger2
import app.model.FamilyMember
import app.model.ItemId
import app.funds.model.ArgCallback
import app.funds.model.Callback
import app.order.OrderProvider
import app.orders2.PaymentController
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The context supplies every string shown. When it is an AppCompatActivity it also hosts the card
 * agreement dialog, and when it is a DialogsActivity it hosts the remove-member confirmation; with
 * any other context those dialogs are not shown.
 */
class FamilyPaymentsPresenter(private val context: Context) : FamilyPaymentsContract {

    companion object {
        /**
         * Delay in milliseconds before a payment item selection, other than the two add-card
         * items, refreshes the view and sends the account change.
         */
        private const val DIALOG_TIMEOUT = 100L

        /**
         * These ids are compared with ItemId.itemId: "bonus" and "cash_less" are the fixed
         * selectable items (see isFixedItemId), while "add_card" and "add_sber" start adding a
         * card in createItemSelectedListener.
         */
        const val ITEM_ID_BONUS = "bonus"
        const val ITEM_ID_CASHLESS = "cash_less"
        const val ITEM_ID_TAXI = "add_card"
        const val ITEM_ID_SBERBANK = "add_sber"
    }

    /**
     * Used with matches(), so the whole id must be word characters. "4f2a" matches and "card-1"
     * does not. "cash_less" and "add_card" also match, because underscore is a word character,
     * which is why isFixedItemId is checked alongside it.
     */
    private val cardIdRegex by lazy {
        Regex("[\\w]+")
    }

    /**
     * Removes every character except digits and '+', so "+1 (555) 010-2030" becomes
     * "+15550102030".
     */
    private val phoneRegex by lazy {
        Regex("[^\\d+]")
    }

    // region Dependencies

    @Inject
    lateinit var authProvider: AuthManager
    @Inject
    lateinit var applicationProvider: InitialDataLoader
    @Inject
    lateinit var clientInfoProvider: ClientInfoManager
    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var loggingProvider: Logger2
    @Inject
    lateinit var orderProvider: OrderProvider
    @Inject
    lateinit var paymentProvider: PaymentController

    // endregion Dependencies

    private lateinit var view: FamilyView

    /**
     * Holds all Rx subscriptions started here so onStop can cancel them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * The live subscription to the card list subject, kept apart so the first refresh or error can
     * end it without touching other work.
     */
    private var loadDisposable: Disposable? = null

    /**
     * Stays null until setListener is called, and every use goes through ?., so card and payment
     * events are dropped until then.
     */
    private var listener: FamilyPaymentsContract.Listener? = null
    /**
     * Set when an existing employee is opened for editing, with the phone prefix already removed.
     * createMemberSelectedHandler and isSameMember read it to decide whether the edit form has a
     * real change.
     */
    private var selectedMember: FamilyMember? = null

    /**
     * Injection runs during construction, so the lateinit managers are ready before attachView or
     * setupView is called.
     */
    init {
        injectDependencies()
    }

    override fun setListener(listener: FamilyPaymentsContract.Listener) {
        this.listener = listener
    }

    /**
     * Returns false only in MAIN, leaving the back press to the caller. In the form modes and in
     * REQUEST it clears the member form, returns to the main layout and title, sets MAIN and
     * reloads payment data, then reports the press as handled.
     */
    override fun onBackPressed(): Boolean {
        return when (view.displayMode) {
            FamilyView.DisplayMode.MAIN -> false
            FamilyView.DisplayMode.INVITE,
            FamilyView.DisplayMode.EDIT,
            FamilyView.DisplayMode.REQUEST -> {
                view.setPaymentSubtitle(paymentSubtitle)
                view.showMainLayout()
                view.hideKeyboard()
                view.clearMemberForm()
                view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
                view.displayMode = FamilyView.DisplayMode.MAIN

                // Reloads client info so the main layout shows current data. It does nothing when
                // there is no auth token.
                loadPaymentData()

                true
            }
        }
    }

    /**
     * loadDisposable is also held by disposables, so disposing it again has no extra effect. Once
     * a CompositeDisposable is disposed, it disposes anything added to it later straight away, so
     * loads started on this instance after onStop are cancelled as soon as they are added.
     */
    override fun onStop() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }

        loadDisposable?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
    }

    /**
     * Must run after attachView, because every step goes through the lateinit view. The send
     * button starts disabled; the member-form handler turns it on only once the form input passes
     * validation.
     */
    override fun setupView() {
        view.setSelectedItems(createFamilyAccountSelectedItems())

        view.setupPaymentItems()

        view.showInvite(context.getString(R.string.family_payments_invite_button), canInviteMembers(), createInviteAction())
        view.setInviteMemberSendHandler(createInviteSendAction())

        view.setPaymentSubtitle(paymentSubtitle)

        view.setupMemberForm(createMemberSelectedHandler(), authProvider.deviceId ?: "")
        view.setInviteMemberSendState(false)
    }

    override fun reloadCards() {
        loadFamilyAccount()
    }

    override fun reloadPaymentData() {
        loadPaymentData()
    }

    /**
     * Only turns the button on. When canAddCard is false the button keeps whatever state loadCards
     * or the dialog callbacks left it in.
     */
    override fun updateAddCardButton() {
        if (canAddCard()) {
            view.setAddCardEnabled(true)
        }
    }

    override fun payments() = paymentProvider

    override fun analytics() = analyticsProvider

    override fun logger() = loggingProvider


    /**
     * Switches the form to invite mode. The delete button is hidden because there is no existing
     * member to remove yet.
     */
    private fun createInviteAction() = Callback {
        view.setDeleteVisible(false)

        view.setTopBarTitle(context.getString(R.string.family_members_invite_title))
        view.setSendInviteButtonText(context.getString(R.string.family_members_invite_btn))

        view.displayMode = FamilyView.DisplayMode.INVITE
    }

    /**
     * The same send button serves both modes. INVITE builds a create request from the form, EDIT
     * builds an edit request for the member shown, and in MAIN or REQUEST a tap does nothing.
     */
    private fun createInviteSendAction() = Callback {
        if (view.displayMode == FamilyView.DisplayMode.INVITE) {
            val request = buildEmployeeCreateRequest()
            if (request != null) {
                sendEmployeeChange(request)
            } else {
                view.showMessage(context.getString(R.string.family_members_creation_error))
            }
        } else if (view.displayMode == FamilyView.DisplayMode.EDIT) {
            // The member id comes from the view's current form member. An id of 0 or less makes
            // buildEmployeeEditRequest return null, and the creation error message is shown.
            val member = view.familyMember
            val request = buildEmployeeEditRequest(member.memberId)
            if (request != null) {
                sendEmployeeChange(request)
            } else {
                view.showMessage(context.getString(R.string.family_members_creation_error))
            }
        }
    }

    /**
     * Opens the tapped employee in EDIT mode. Nothing happens when the id is not in the loaded
     * client info.
     */
    private fun createEmployeeSelectedHandler() = ArgCallback<Int> { id: Int ->
        (findEmployee(id))?.let { employee ->
            val name = employee.name
            // Removes every occurrence of the auth phone prefix, so the form and selectedMember
            // hold the phone without it.
            val phone = employee.phone?.replace(authProvider.phonePrefix, "")
            val memberId = employee.id
            selectedMember = FamilyMember(name, phone, memberId)

            view.familyMember = FamilyMember(name, phone, memberId)
            view.setDeleteVisible(true)

            view.setSendInviteButtonText(context.getString(R.string.special_transport_set_new_time_btn))
            view.setTopBarTitle(context.getString(R.string.family_members_edit_title))

            view.displayMode = FamilyView.DisplayMode.EDIT
        }
    }

    /**
     * Runs as the form changes to enable or disable the send button. In INVITE mode it needs a
     * non-empty name and an allowed phone. In EDIT mode it also needs isSameMember to report a
     * change, unless no member was selected, in which case the button is always enabled.
     */
    private fun createMemberSelectedHandler() = ArgCallback<FamilyMember> { member: FamilyMember ->
        val validName = hasName(member)
        val validPhone = isPhoneValid(member)
        if (view.displayMode == FamilyView.DisplayMode.INVITE) {
            view.setInviteMemberSendState(validName && validPhone)
        } else if (view.displayMode == FamilyView.DisplayMode.EDIT) {
            if (selectedMember == null) {
                view.setInviteMemberSendState(true)
            } else {
                view.setInviteMemberSendState(validName && validPhone && isSameMember(member))
            }
        }
    }

    /**
     * The request is built before the dialog opens, but it is sent only after the user confirms. A
     * null request, from an id of 0 or less or missing client info, shows an error message on
     * confirm.
     */
    private fun createEmployeeRemoveHandler() = ArgCallback<Int> { id: Int ->
        val request = buildEmployeeDeleteRequest(id)

        // Without a DialogsActivity host, no dialog appears and nothing is sent.
        val appCompatActivity = (context as? DialogsActivity)
        if (appCompatActivity != null) {
            ConfirmDialog.AlertDialogBuilder(appCompatActivity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(buildRemoveMemberMessage((findEmployee(id))?.name.orEmpty()))
                .setPositiveButton(R.string.app_yes) {
                    if (request != null) {
                        sendEmployeeChange(request)
                    } else {
                        view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                    }
                }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultTag())
        }
    }

    /**
     * The Boolean argument is ignored. buildFamilyAccountRequest reads both notify checkboxes from
     * the view, so the whole account setting is re-sent on each toggle.
     */
    private fun createCreateOrderNotifyHandler() = ArgCallback<Boolean> {
        updateFamilyAccount(buildFamilyAccountRequest(null))
    }

    /**
     * When the funds filling screen reports back, payment data is reloaded so the balance shown is
     * current.
     */
    private fun createFundsFillingAction() = Callback {
        FundsFillingActivity.start(context) { loadPaymentData() }
    }

    /**
     * "add_sber" and "add_taxi" set the provider's SberPay mode before loadCards, and loadCards
     * reads that mode to choose its outcome. Any other item, such as a card or a fixed item being
     * toggled, refreshes the list and saves the account.
     */
    private fun createItemSelectedListener(): ArgCallback<ItemId> = ArgCallback<ItemId> { item: ItemId ->
        when {
            item.itemId == ITEM_ID_SBERBANK -> {
                paymentProvider.setSberPayMode(true)
                loadCards()
            }
            item.itemId == ITEM_ID_TAXI -> {
                paymentProvider.setSberPayMode(false)
                loadCards()
            }
            else -> {
                // The refresh and save run on the main looper 100 ms later, not inside the
                // selection callback.
                Handler(Looper.getMainLooper()).postDelayed({
                    var cardId: String? = null
                    // A card id such as "4f2a" becomes cardId. "cash_less" and "bonus" also pass
                    // the regex, so they are sent as cardId too, but updateCardAvailability skips
                    // them through isFixedItemId.
                    if (item.itemId.matches(cardIdRegex)) {
                        cardId = item.itemId
                    }

                    view.showPayments(
                        createItemSelectedListener(),
                        createFundsFillingAction(),
                        isCashlessAccount(),
                        clientName,
                        balanceSummary,
                        balanceText,
                        isCashlessAvailable(),
                        showCashlessNotice(),
                        canAddCard(),
                        storageCards,
                        isBonusUsed(),
                        bonusText,
                        paymentMethod
                    )

                    // Inviting members is allowed only while at least one payment item is
                    // selected.
                    view.setInviteMemberButtonState(!view.selectedItems.isEmpty())

                    // Saves the whole selection state, with cardId naming the item just toggled,
                    // or null when it is not card-like.
                    updateFamilyAccount(buildFamilyAccountRequest(cardId))
                }, DIALOG_TIMEOUT)
            }
        }
    }

    private fun createFinishOrderNotifyHandler() = ArgCallback<Boolean> {
        updateFamilyAccount(buildFamilyAccountRequest(null))
    }

    /**
     * Both cancel and dismiss re-enable the add-card button that loadCards disabled. Agreement and
     * errors are passed to the listener, when one is set.
     */
    private fun createDialogCallback() = object : CardAgreementDialog.Listener {
        override fun onCancel() {
            view.setAddCardEnabled(true)
        }

        override fun onError(message: String) {
            listener?.onPaymentError(message)
        }

        override fun onAgreed(value: String?) {
            listener?.onAuthorizationReceived(value)
        }

        override fun onMessage(message: Int) {
            view.showMessage(context.getString(message))
        }

        override fun onDismiss() {
            view.setAddCardEnabled(true)
        }

    }

    /**
     * The add-card button is disabled first. It comes back through the dialog callbacks,
     * onAddCardError or updateAddCardButton.
     */
    private fun loadCards() {
        view.setAddCardEnabled(false)

        val fakeCard = CardForGate("", "", "", "")
        // The outcome depends on the card type returned and on SberPay mode. A CardForGate opens
        // the agreement dialog with its authorization path in SberPay mode, and otherwise goes to
        // listener.onCardChosen. A CardForStorage opens the dialog without a path, and only in
        // SberPay mode. On an error, SberPay mode also opens the dialog; otherwise
        // listener.onPaymentError is called.
        val disposable = paymentProvider.createCommonCard(fakeCard)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadedCard: CommonCard ->
                if (loadedCard is CardForGate) {
                    if (paymentProvider.isSberPayMode()) {
                        showInfoDialog(loadedCard.authorizationPath)
                    } else {
                        listener?.onCardChosen(loadedCard)
                    }
                } else if (loadedCard is CardForStorage) {
                    if (paymentProvider.isSberPayMode()) {
                        showInfoDialog(null)
                    }
                }
            }, { error: Throwable ->
                if (paymentProvider.isSberPayMode()) {
                    showInfoDialog(null)
                } else {
                    listener?.onPaymentError("")
                }

                Logger2.getInstance().logError(error)
            }
        )

        disposables.add(disposable)
    }

    /**
     * The cache is cleared and a new load started before subscribing. The subject then reports
     * progress as Boolean refresh flags.
     */
    private fun loadFamilyAccount() {
        view.showCardsLoading()

        paymentProvider.clearCache()

        paymentProvider.startCardLoad()
        loadDisposable = paymentProvider.cardsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ refresh: Boolean ->
                onCardsUpdated(refresh)
            }, { error: Throwable ->
                onCardsReloadError(error)
            })

        // Also added to disposables so onStop cancels it. onCardsUpdated and onCardsReloadError
        // dispose it earlier, after the first refresh or error.
        loadDisposable?.let { disposables.add(it) }
    }

    /**
     * Without a token there is no request and no progress indicator. With one, interaction stays
     * blocked until showMainContent or onPaymentsLoadError clears it.
     */
    private fun loadPaymentData() {
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.setInteractionBlocked(true)

            val disposable = clientInfoProvider.loadClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ members -> showMainContent(members) }, { error: Throwable -> onPaymentsLoadError(error) })

            disposables.add(disposable)
        }
    }

    /**
     * A null request, meaning client info is not loaded, does nothing. Otherwise the steps run in
     * order: card availability, account change, client info reload, payment gate update. Each
     * flatMap drops the previous value, so only buildPaymentUpdate's Boolean reaches
     * onFamilyAccountChanged. An error at any step skips the rest and goes to
     * onFamilyAccountError.
     */
    private fun updateFamilyAccount(request: ChangeFamilyAccountRequest?) {
        if (request != null) {
            view.setInteractionBlocked(true)
            view.setCommonLoadProgress(true)
            view.clearFocus()

            // buildPaymentUpdate is called inside the flatMap, so it runs only after
            // loadClientInfo emits and reads clientInfo as it is at that point.
            val disposable = updateCardAvailability(request)
                .flatMap { clientInfoProvider.changeFamilyAccount(request) }
                .flatMap { clientInfoProvider.loadClientInfo() }
                .flatMap { buildPaymentUpdate(request) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changed: Boolean ->
                    onFamilyAccountChanged(changed)
                }, { error: Throwable ->
                    onFamilyAccountError(error)
                })

            disposables.add(disposable)
        }
    }

    /**
     * The phone check runs before any UI change. An invite to the signed-in user's own login only
     * shows a message and leaves the form open.
     */
    private fun sendEmployeeChange(request: ChangeEmployeeRequest?) {
        if (request != null) {
            val authPhone = isSelfPhone(request)
            if (authPhone) {
                view.hideKeyboard()
                view.showMessage(context.getString(R.string.employee_self_invite_error_msg))
                return
            }

            view.hideKeyboard()
            view.setInteractionBlocked(true)
            view.setCommonLoadProgress(true)
            // REQUEST marks a request in flight. Back press in this mode still returns to MAIN and
            // reloads.
            view.displayMode = FamilyView.DisplayMode.REQUEST

            val disposable = clientInfoProvider.changeEmployee(request).subscribeOn(Schedulers.io())
                .flatMap { clientInfoProvider.loadClientInfo() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ members ->
                    view.setPaymentSubtitle(paymentSubtitle)

                    // The checks run in a fixed order: delete, edit, add, then a fallback. Edit
                    // and add only report success and leave displayMode as REQUEST. Only the
                    // fallback redraws the main content from the loaded members.
                    if (request.isDeleteAction) {
                        loadPaymentData()
                        view.showMessage(context.getString(R.string.family_member_remove_success))
                    } else if (request.isEditAction) {
                        onMemberEdited()
                    } else if (request.isAddAction) {
                        onMemberAdded()
                    } else {
                        showMainContent(members)
                    }
                }, { error: Throwable ->
                    onMembersLoadError(error)
                })

            disposables.add(disposable)
        }
    }

    /**
     * Clears the blocking and progress state set by sendEmployeeChange, and shows a failed save.
     */
    private fun onMembersLoadError(error: Throwable) {
        view.setInteractionBlocked(false)
        view.setCommonLoadProgress(false)
        view.showMemberSaveResult(false)

        loggingProvider.logError(error)
    }

    private fun onPaymentsLoadError(error: Throwable) {
        view.setCommonLoadProgress(false)
        view.setInteractionBlocked(false)

        loggingProvider.logError(error)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    /**
     * Ends the card subscription before redrawing, so one failed load reports once.
     */
    private fun onCardsReloadError(error: Throwable) {
        loadDisposable?.dispose()

        onAddCardError(error)
        view.showMessage(context.getString(R.string.cards_reload_failure_msg))

        loggingProvider.logError(error)
    }

    /**
     * A false flag is ignored, and the subscription stays open until a true flag or an error
     * arrives.
     */
    private fun onCardsUpdated(refresh: Boolean) {
        if (refresh) {
            loadDisposable?.dispose()

            // Unlike the other showPayments calls, this passes the provider's full card list,
            // including SberPay cards, not the filtered storageCards.
            view.showPayments(
                createItemSelectedListener(),
                createFundsFillingAction(),
                isCashlessAccount(),
                clientName,
                balanceSummary,
                balanceText,
                isCashlessAvailable(),
                showCashlessNotice(),
                canAddCard(),
                paymentProvider.cardsStorage,
                isBonusUsed(),
                bonusText,
                paymentMethod
            )
        }
    }

    /**
     * The flag is buildPaymentUpdate's result. It is false only when client info was missing at
     * that step, or when updateClientInfo emitted false. That case shows the same error text as a
     * failed chain, but the list is redrawn either way.
     */
    private fun onFamilyAccountChanged(requestNeeded: Boolean) {
        view.setInteractionBlocked(false)
        view.setCommonLoadProgress(false)

        view.showPayments(
            createItemSelectedListener(),
            createFundsFillingAction(),
            isCashlessAccount(),
            clientName,
            balanceSummary,
            balanceText,
            isCashlessAvailable(),
            showCashlessNotice(),
            canAddCard(),
            storageCards,
            isBonusUsed(),
            bonusText,
            paymentMethod
        )

        if (requestNeeded) {
            view.showMessage(context.getString(R.string.family_account_change_success))
        } else {
            view.showMessage(context.getString(R.string.family_account_change_error))
        }
    }

    private fun onMemberEdited() {
        view.setInteractionBlocked(false)
        view.setCommonLoadProgress(false)
        view.showMemberSaveResult(true)
    }

    private fun onMemberAdded() {
        view.setInteractionBlocked(false)
        view.setCommonLoadProgress(false)
        view.showMemberSaveResult(true)
    }

    /**
     * The layout is reset to MAIN in every case. The payment items, notify switches and employee
     * list are drawn only when the member list is non-null and not empty.
     */
    private fun showMainContent(members: List<*>?) {
        view.setCommonLoadProgress(false)
        view.setInteractionBlocked(false)
        view.showMainLayout()
        view.hideKeyboard()

        view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
        view.displayMode = FamilyView.DisplayMode.MAIN

        if (members.orEmpty().isNotEmpty()) {
            view.showPayments(
                createItemSelectedListener(),
                createFundsFillingAction(),
                isCashlessAccount(),
                clientName,
                balanceSummary,
                balanceText,
                isCashlessAvailable(),
                showCashlessNotice(),
                canAddCard(),
                storageCards,
                isBonusUsed(),
                bonusText,
                paymentMethod
            )

            view.setInviteMemberButtonState(!view.selectedItems.isEmpty())

            view.setNotifyCreateOrder(createCreateOrderNotifyHandler(), isNotifyCreateOrderEnabled())
            view.setNotifyFinishOrder(createFinishOrderNotifyHandler(), isNotifyFinishOrderEnabled())
            view.showEmployees(clientInfoProvider.clientInfo?.employees, createEmployeeSelectedHandler(), createEmployeeRemoveHandler())
        }
    }

    /**
     * Redraws the payment list with the current data before re-enabling the add-card button.
     */
    private fun onAddCardError(error: Throwable) {
        view.showPayments(
            createItemSelectedListener(),
            createFundsFillingAction(),
            isCashlessAccount(),
            clientName,
            balanceSummary,
            balanceText,
            isCashlessAvailable(),
            showCashlessNotice(),
            canAddCard(),
            storageCards,
            isBonusUsed(),
            bonusText,
            paymentMethod
        )

        view.showMessage(context.getString(R.string.activity_add_card_error))

        loggingProvider.logError(error)
        view.setAddCardEnabled(true)
    }

    private fun onFamilyAccountError(error: Throwable) {
        view.setInteractionBlocked(false)
        view.setCommonLoadProgress(false)

        view.showPayments(
            createItemSelectedListener(),
            createFundsFillingAction(),
            isCashlessAccount(),
            clientName,
            balanceSummary,
            balanceText,
            isCashlessAvailable(),
            showCashlessNotice(),
            canAddCard(),
            storageCards,
            isBonusUsed(),
            bonusText,
            paymentMethod
        )

        view.showMessage(context.getString(R.string.family_account_change_error))

        loggingProvider.logError(error)
    }

    /**
     * The dialog is not cancelable, so it ends only through its listener callbacks, which
     * re-enable the add-card button on cancel or dismiss.
     */
    private fun showInfoDialog(authorizationPath: String?) {
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.setAuthorizationPath(authorizationPath)
            dialog.setCancelable(false)
            dialog.setListener(createDialogCallback())
            dialog.show((context as AppCompatActivity).supportFragmentManager, null)
        }
    }

    /**
     * A maxCardsCount of 0 means no limit. With a max of 3, a count of 2 allows adding and a count
     * of 3 does not.
     */
    private fun canAddCard(): Boolean {
        return isCashlessAvailable() &&
            (paymentProvider.maxCardsCount == 0 || paymentProvider.cardsCount < paymentProvider.maxCardsCount)
    }

    private fun isCashlessAvailable(): Boolean {
        return paymentProvider.isPaymentEnabled() && !paymentProvider.isPaymentBlocked()
    }

    private fun showCashlessNotice(): Boolean {
        val visible = paymentProvider.isSberPayReady()
        if (visible && !isFamilySimpleUser() && !paymentProvider.hasSberPayCard() && canEditFamilyAccount()) {
            // The check runs, but its result does not change the notice: it always stays hidden.
            SberbankInstallChecker().isSberbankInstalled(context)
        }

        return false
    }

    /**
     * This first step of the account update returns Single<Boolean>, and its value is dropped by
     * the next flatMap.
     */
    private fun updateCardAvailability(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        // Only a card id that matches cardIdRegex and is not a fixed item triggers the
        // availability call. Any other request skips this step with a result of true, so the
        // chain can go on.
        if (request != null && request.cardId != null && request.cardId!!.matches(cardIdRegex) &&
            !isFixedItemId(request.cardId!!)
        ) {
            return paymentProvider.updateCardFamilyAsync(request.cardId!!, request.isFamilyAvailable)
        }

        return Single.just(true)
    }

    /**
     * Rebuilds the view's selection from client info. It is empty when client info is not loaded.
     * For example, cashless on, bonus on and bank card off gives ["cash_less", "bonus"]. Bonus on
     * with neither cashless nor bank card adds nothing.
     */
    private fun createFamilyAccountSelectedItems(): List<ItemId> {
        val list: ArrayList<ItemId> = ArrayList()

        val clientInfo = clientInfoProvider.clientInfo ?: return list

        if (clientInfo.isFamilyAccountUseCashless) {
            list.add(ItemId(ITEM_ID_CASHLESS))
        }

        if (clientInfo.isFamilyAccountUseBonus &&
            (clientInfo.isFamilyAccountUseCashless || clientInfo.isFamilyAccountUseBankCard)
        ) {
            list.add(ItemId(ITEM_ID_BONUS))
        }

        // Only cards marked family-available become selected items, and SberPay cards are already
        // excluded by storageCards.
        if (clientInfo.isFamilyAccountUseBankCard) {
            if (storageCards.isNotEmpty()) {
                for (storageCard in storageCards) {
                    if (storageCard.isFamilyAvailable) {
                        list.add(ItemId(storageCard.cardId))
                    }
                }
            }
        }
        return list
    }

    /**
     * Returns null when client info is not loaded, which makes updateFamilyAccount a no-op. Every
     * flag is read from the view's current selection and checkboxes, so one request carries the
     * full account state.
     */
    private fun buildFamilyAccountRequest(cardId: String?): ChangeFamilyAccountRequest? {
        val clientInfo = clientInfoProvider.clientInfo ?: return null

        val employeeId = clientInfo.id
        val cashLess = containsSelectedItem(view.selectedItems, ItemId(ITEM_ID_CASHLESS))
        val bonus = containsSelectedItem(view.selectedItems, ItemId(ITEM_ID_BONUS))
        val bankCard = hasSelectedBankCard(view.selectedItems)
        val notifyCreateOrder = view.isNotifyCreateOrderChecked()
        val notifyFinishOrder = view.isNotifyFinishOrderChecked()
        // Tells whether the toggled card is now among the selected items. The check ignores case,
        // and it is false when cardId is null.
        val selectedCard = isItemSelectedByName(view.selectedItems, cardId)

        return ChangeFamilyAccountRequest(
            employeeId,
            cashLess,
            bonus,
            bankCard,
            notifyCreateOrder,
            notifyFinishOrder,
            cardId,
            selectedCard
        )
    }

    /**
     * Only when a bank card is in use and the client's payment gate owner is empty or differs from
     * the stored one does it send updateClientInfo. That call passes the stored owner and returns
     * the current email, birthday and informing flag unchanged. Otherwise it emits true without a
     * call, and it emits false when client info is missing.
     */
    private fun buildPaymentUpdate(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        val clientInfo = clientInfoProvider.clientInfo ?: return Single.just(false)

        if (request != null && request.isUseBankCard) {
            if (clientInfo.paymentGateOwnerId.isNullOrEmpty() ||
                clientInfo.paymentGateOwnerId != applicationProvider.storedPaymentGateOwner
            ) {
                return clientInfoProvider.updateClientInfo(
                    authProvider.userName,
                    clientInfo.email,
                    clientInfo.birthday,
                    clientInfo.isUseEmailInforming,
                    applicationProvider.storedPaymentGateOwner,
                    null
                )
            }
        }
        return Single.just(true)
    }

    /**
     * Returns null, which shows the creation error, when client info is missing or the name is
     * empty. It also returns null when the phone is empty after stripping, so input such as "()-"
     * counts as empty.
     */
    private fun buildEmployeeCreateRequest(): ChangeEmployeeRequest? {
        val clientInfo = clientInfoProvider.clientInfo ?: return null

        val employeeName = view.getFamilyMemberName()
        if (employeeName.isEmpty()) {
            return null
        }

        val employeePhone = view.getFamilyMemberPhone().replace(phoneRegex, "")
        if (employeePhone.isEmpty()) {
            return null
        }

        return ChangeEmployeeRequest.getForEmployeeCreate(
            clientInfo.id,
            employeeName,
            employeePhone
        )
    }

    /**
     * Ids of 0 or less and employees not in the loaded list give null. Unchanged fields come
     * through as null from buildEmployeeData.
     */
    private fun buildEmployeeEditRequest(id: Int): ChangeEmployeeRequest? {
        if (id <= 0) {
            return null
        }

        val clientInfo = clientInfoProvider.clientInfo ?: return null
        val employee = findEmployee(id) ?: return null

        val edited = buildEmployeeData(employee)

        return ChangeEmployeeRequest.getForEmployeeEdit(
            clientInfo.id,
            id,
            edited.name,
            edited.phone
        )
    }

    private fun buildEmployeeDeleteRequest(id: Int): ChangeEmployeeRequest? {
        if (id <= 0) {
            return null
        }

        val clientInfo = clientInfoProvider.clientInfo ?: return null

        return ChangeEmployeeRequest.getForEmployeeDelete(clientInfo.id, id)
    }

    /**
     * Compares the form with the employee's stored values as they are. For example, stored name
     * "Ann" with form name "Ann" gives a null name, while a changed phone gives the stripped new
     * phone.
     */
    private fun buildEmployeeData(employee: ClientInfo.Employee): EmployeeEditorData {
        val name = view.getFamilyMemberName()
        val phone = view.getFamilyMemberPhone().replace(phoneRegex, "")

        val nameChanged = employee.name != name
        val newName = if (nameChanged) name else null

        val phoneChanged = employee.phone != phone
        val newPhone = if (phoneChanged) phone else null

        return EmployeeEditorData(newName, newPhone)
    }

    /**
     * A linear search that returns the first employee with that id. It returns null when client
     * info or its employee list is missing, or when no id matches.
     */
    private fun findEmployee(id: Int): ClientInfo.Employee? {
        val clientInfo = clientInfoProvider.clientInfo

        val employees = clientInfo?.employees ?: return null

        for (employee in employees) {
            if (employee.id == id) {
                return employee
            }
        }

        return null
    }

    private fun isBonusUsed(): Boolean {
        val clientInfo = clientInfoProvider.clientInfo ?: return false
        return clientInfo.useBonus()
    }

    /**
     * Only card-like items are compared, ignoring case under Locale.US, so "AB12" and "ab12" count
     * as the same card.
     */
    private fun isItemSelectedByName(items: ArrayList<ItemId>, cardId: String?): Boolean {
        if (cardId != null) {
            for (item in items) {
                if (item.itemId.matches(cardIdRegex) &&
                    cardId.lowercase(Locale.US) == item.itemId.lowercase(Locale.US)
                ) {
                    return true
                }
            }
        }
        return false
    }

    private fun containsSelectedItem(list: ArrayList<ItemId>, itemToFind: ItemId): Boolean {
        return list.contains(itemToFind)
    }

    /**
     * These two are the only ids that pass cardIdRegex but are not treated as bank cards.
     */
    private fun isFixedItemId(id: String): Boolean {
        return id == ITEM_ID_BONUS || id == ITEM_ID_CASHLESS
    }

    /**
     * This is true when any selected item looks like a card id, excluding the fixed items
     * "bonus" and "cash_less".
     */
    private fun hasSelectedBankCard(items: ArrayList<ItemId>): Boolean {
        if (items.isNotEmpty()) {
            for (item in items) {
                if (item.itemId.matches(cardIdRegex) && !isFixedItemId(item.itemId)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Builds a new list on each read, without SberPay cards. It is empty when the provider has no
     * cards.
     */
    private val storageCards: List<CardForStorage>
        get() {
            val storageCards = paymentProvider.cardsStorage

            val list: MutableList<CardForStorage> = ArrayList()

            if (!storageCards.isNullOrEmpty()) {
                for (storageCard in storageCards) {
                    if (!storageCard.isSberPayCard) {
                        list.add(storageCard)
                    }
                }
            }

            return list
        }

    /**
     * Both notify switches are enabled only for a super-user family account, and only when the
     * client info asks for that notification.
     */
    private fun isNotifyCreateOrderEnabled(): Boolean {
        val clientInfo = clientInfoProvider.clientInfo ?: return false
        return clientInfo.isFamilyAccountForSuperUser && clientInfo.needToNotifyCreateOrder()
    }

    private fun isNotifyFinishOrderEnabled(): Boolean {
        val clientInfo = clientInfoProvider.clientInfo ?: return false
        return clientInfo.isFamilyAccountForSuperUser && clientInfo.needToNotifyFinishOrder()
    }

    private fun canInviteMembers() = true

    /**
     * An exact string comparison, so the stored login and the request phone must be in the same
     * format to match.
     */
    private fun isSelfPhone(request: ChangeEmployeeRequest): Boolean {
        val ownPhone = authProvider.storedLogin
        val newEmployeePhone = request.phone
        return ownPhone == newEmployeePhone
    }

    /**
     * A null phone is invalid. Otherwise the phone is passed through getStoredString, and the
     * result, or an empty string when that is null, is checked with isAllowed.
     */
    private fun isPhoneValid(member: FamilyMember): Boolean {
        return if (member.phone != null) {
            authProvider.isAllowed(authProvider.getStoredString(member.phone!!).orEmpty())
        } else false
    }

    /**
     * Despite the name, true means there is something to save. It returns true when no member was
     * selected, or when the ids match and the name or stripped phone differs. For example, with
     * stored (7, "Ann", "+15550102030"), the form (7, "Anna", same phone) gives true, and the form
     * (7, "Ann", "+1 555 010-2030") gives false.
     */
    private fun isSameMember(member: FamilyMember): Boolean {
        if (selectedMember == null) {
            return true
        }

        if (member.memberId == selectedMember!!.memberId) {
            if (member.name != selectedMember!!.name) {
                return true
            }

            // Strips the phone the same way as phoneRegex, so formatting alone does not count as a
            // change.
            val phone = member.phone?.replace(Regex("[^\\d+]"), "")
            if (phone != selectedMember!!.phone) {
                return true
            }
        }

        return false
    }

    private fun hasName(member: FamilyMember): Boolean {
        return member.name != null && member.name!!.isNotEmpty()
    }

    /**
     * Uses PaymentController's gatewayKey as the format pattern for the bonus value. It is empty
     * when client info is missing.
     */
    private val bonusText: String
        get() {
            val clientInfo = clientInfoProvider.clientInfo ?: return ""
            return String.format(PaymentController.getInstance().gatewayKey, clientInfo.bonusValue)
        }

    /**
     * Builds up to two lines. The first is the available cashless amount, shown when its text is
     * set and the min-limit flag is on. The second is the min limit, shown when the cashless-left
     * flag is on and the formatted text is not empty.
     */
    private val balanceSummary: String
        get() {
            val clientInfo = clientInfoProvider.clientInfo ?: return ""
            val summary = StringBuilder()

            val paymentController = PaymentController.getInstance()

            val commentCashlessAvailable = paymentController.cashlessAvailableText
            if (!TextUtils.isEmpty(commentCashlessAvailable) && clientInfo.useCashlessMinLimit()) {
                val commentText: String
                commentText = if (paymentController.isFormattedPriceEnabled()) {
                    val summAtBudgetRates = paymentController.formatPrice(paymentController.cashlessAvailable)
                    context.getString(R.string.activity_balance_cashless_available, summAtBudgetRates)
                } else {
                    context.getString(R.string.activity_balance_cashless_available, commentCashlessAvailable)
                }
                summary.append(commentText)
            }

            if (clientInfo.useCashlessLeft()) {
                val commentCashlessLeft = String.format(paymentController.cashlessLeftFormat, clientInfo.cashlessLeft)
                if (!TextUtils.isEmpty(commentCashlessLeft)) {
                    // The line break is added even when the first line was skipped, so the summary
                    // can begin with it.
                    summary.append("\n")

                    val commentText: String
                    if (paymentController.isFormattedPriceEnabled()) {
                        // With formatted prices on, this line shows PaymentController's
                        // cashlessMinLimit instead of the formatted cashlessLeft text.
                        val summAtBudgetRates = PaymentController.getInstance().formatPrice(PaymentController.getInstance().cashlessMinLimit)
                        commentText = context.getString(R.string.activity_balance_cashless_min_limit, summAtBudgetRates)
                    } else {
                        commentText = context.getString(R.string.activity_balance_cashless_min_limit, commentCashlessLeft)
                    }

                    summary.append(commentText)
                }
            }
            return summary.toString()
        }

    /**
     * Null hides the balance. That happens when client info is missing or the client may not view
     * the balance.
     */
    private val balanceText: String?
        get() {
            val clientInfo = clientInfoProvider.clientInfo ?: return null

            if (clientInfo.isTaxophoneCanViewBalance) {
                if (paymentProvider.isFormattedPriceEnabled()) {
                    return paymentProvider.formatPrice(clientInfo.cashlessValue)
                } else {
                    return String.format(
                        context.getString(R.string.funds_filling_screen_amount_title),
                        paymentProvider.formatTotal(clientInfo.cashlessValue)
                    )
                }
            }
            return null
        }

    private val clientName: String?
        get() {
            val clientInfo = clientInfoProvider.clientInfo ?: return null
            return clientInfo.name
        }

    /**
     * The hint text appears only when client info is loaded and the client has no employees.
     * Otherwise it is empty.
     */
    private val paymentSubtitle: String
        get() {
            val clientInfo = clientInfoProvider.clientInfo ?: return ""
            return if (clientInfo.hasEmployees()) "" else context.getString(R.string.family_members_subtitle)
        }

    private fun isCashlessAccount(): Boolean {
        val clientInfo = clientInfoProvider.clientInfo ?: return false
        return clientInfo.isUseCashlessAccount
    }

    private fun isFamilySimpleUser(): Boolean {
        val clientInfo = clientInfoProvider.clientInfo
        return clientInfo?.isFamilyAccountForSimpleUser ?: false
    }

    private val paymentMethod: String
        get() = context.getString(R.string.order_detail_payments_title)

    /**
     * Used only by showCashlessNotice. Without client info, only the payment enabled and
     * not-blocked checks apply.
     */
    private fun canEditFamilyAccount(): Boolean {
        val clientInfo = clientInfoProvider.clientInfo ?: return (paymentProvider.isPaymentEnabled()
            && !paymentProvider.isPaymentBlocked())

        return (paymentProvider.isPaymentEnabled()
            && !paymentProvider.isPaymentBlocked()
            && (clientInfo.isFamilyAccountForSuperUser || clientInfo.isPersonalAccount || clientInfo.isEntityClientType))
    }

    /**
     * The resource text is a format pattern that takes the member's name. The name is empty when
     * the employee was not found.
     */
    private fun buildRemoveMemberMessage(name: String): String {
        val text = context.getString(R.string.family_member_remove_dialog_msg)
        return String.format(text, name)
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectFamilyPaymentsPresenter(this)
    }

    /**
     * Must be called before setupView and before any handler or load runs, because view is
     * lateinit and every callback uses it.
     */
    override fun attachView(view: FamilyView) {
        this.view = view
    }

    /**
     * A null field means that value was not changed in the edit form.
     */
    private data class EmployeeEditorData(
        val name: String?,
        val phone: String?
    )

}
