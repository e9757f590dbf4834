/*
 * Presenter for a screen that tops up a cashless balance. It loads client info and saved cards,
 * lists payment options, reads the amount, starts a transaction and reacts to the transaction's
 * status. A screen must be attached through showData or attachView before anything touches view,
 * and load sets up the amount field and action button. A click on the action button leads to
 * startPayment, and a token leads to payWithCard. Both send their first response to
 * handleTransactionUpdate, which finishes, asks for confirmation, fails, or starts
 * pollTransaction, whose results go to handleTransactionStatus. Every Rx subscription is collected
 * in disposables so that hideLoading can cancel them together.
 */
package app.funds.filling

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsManager
import clientinfo.ClientInfoManager
import app.format.LocaleUtils
import app.format.NumberUtils
import app.format.UrlOpener
import app.installcheck.SberbankInstallChecker
import app.logging.Logger2
import app.order.OrderProvider
import app.orders2.PaymentController
import dialogs.CardAgreementDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity

class PaymentPresenter(context: Context) : PaymentFundsView {
    /**
     * Reading view before showData or attachView throws UninitializedPropertyAccessException, so
     * every view-touching method depends on that call coming first.
     */
    internal lateinit var view: FundsFillingScreen
    /**
     * Assigned in setupAmountInput, so it is only initialized after load has run.
     */
    internal lateinit var textWatcher: TextWatcher
    /**
     * Read by startPayment and payWithToken as the sum to pay; nothing in this class assigns it.
     */
    internal var amount = 0.0
    private var listener: PaymentFundsView.FundsFillingListener? = null
    private var paymentToken: String? = null
    /**
     * Passed as-is to refillSberPay; it stays null unless bindGpayCard was called with a value.
     */
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    /**
     * Holds only the latest poll; disposed on a terminal status so that no more results arrive
     * after success or failure.
     */
    private var transactionSubscription: Disposable? = null
    private var cardsSubscription: Disposable? = null
    /**
     * Set once a payment succeeds; it turns the next action-button click into listener.onFinish.
     */
    private var finished = false
    /**
     * Decides after success whether the action button stays visible. It is shown only for null or
     * UNCREATED_ORDER.
     */
    private var orderState: PaymentFundsView.OrderState? = null
    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var clientInfoProvider: ClientInfoManager
    @Inject
    lateinit var loggingProvider: Logger2
    @Inject
    lateinit var paymentProvider: PaymentController
    @Inject
    lateinit var orderProvider: OrderProvider
    /**
     * Limits opening the payment auth screen to once per payment attempt; startPayment and
     * payWithCard reset it.
     */
    private var authStarted = false
    private val context: Context
    /**
     * Once disposed in hideLoading, RxJava disposes anything added later at the moment it is
     * added.
     */
    private val disposables = CompositeDisposable()
    private val currencyRegexLazy = lazy { Regex("[^\\d.,]") }
    private val digitsRegexLazy = lazy { Regex("\\d+") }
    /**
     * The lazy prefix and greedy group capture the first run of digits; for "x12y3", group 1 is
     * "12".
     */
    private val spacedRegexLazy = lazy { Regex(".*?(\\d+).*") }
    /**
     * Computed on first access and cached, so later changes to the gateway code are not picked up.
     */
    private val maxAmountLazy = lazy { parseCurrencyDigits() }
    /**
     * With matches this accepts exactly sixteen digits and nothing else.
     */
    private val cardNumberRegexLazy = lazy { Regex("\\d{16}") }
    /**
     * Used with matches in onActionButtonClick: "12345" passes, while "add_card" or "" does not.
     */
    private val amountRegexLazy = lazy { Regex("\\d+") }
    internal val decimalSeparator = NumberUtils.decimalSeparator()
    /**
     * Delay in milliseconds before the list is rebuilt after a plain item selection.
     */
    private val timeoutMillis: Long = 100

    init {
        this.context = context
        injectDependencies()
    }

    // Follows the state of an already created transaction until it is settled
    private fun pollTransaction(transaction: CashlessTransaction) {
        // Errors go to onPaymentFailed, and emitted transactions go to handleTransactionStatus,
        // not to handleTransactionUpdate, so a poll never starts another poll.
        transactionSubscription = paymentProvider.loadBonusCardFuture(transaction.paymentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleTransactionStatus(it) }, { onPaymentFailed(it) })
        // Added to disposables so that hideLoading also stops polling.
        transactionSubscription?.let { disposables.add(it) }
    }

    /**
     * Does nothing when context is not an AppCompatActivity, because the dialog needs its
     * supportFragmentManager. The dialog cannot be cancelled, so it ends through the listener
     * callbacks, which re-enable input.
     */
    private fun showAgreementDialog(authorizationPath: String?) {
        val context = context
        if (context !is AppCompatActivity) {
            return
        }
        val callback = createAgreementCallback()
        val cardAgreementDialog = CardAgreementDialog().apply {
            setAuthorizationPath(authorizationPath)
            isCancelable = false
            setListener(callback)
        }
        cardAgreementDialog.show(context.supportFragmentManager, null);
    }

    /**
     * After success the button means finish. "google_pay" hands off to listener.onRetry. An id
     * made only of digits starts a payment of amount, and any other id, such as "add_card" or "",
     * does nothing.
     */
    private fun onActionButtonClick() {
        if (finished) {
            listener?.onFinish()
        } else {
            val selectedId = view.getSelectedPaymentItem().id
            if ("google_pay" == selectedId) {
                listener?.onRetry()
            } else {
                val itemId = view.getSelectedPaymentItem().id
                if (getAmountRegex().matches(itemId)) {
                    startPayment(itemId, amount)
                }
            }
        }
    }

    /**
     * The action button and the retry action in onPaymentFailed both go through
     * onActionButtonClick, so they follow the same selection rules.
     */
    private fun createActionClickListener(): (android.view.View) -> Unit = {
        onActionButtonClick()
    }

    /**
     * Returns null when there is no client info or the client may not view the balance. When
     * online the value is formatted with formatPrice, otherwise with formatTotal.
     */
    private fun getBalanceText(): String? {
        val clientInfo = this.clientInfoProvider.clientInfo
        if (clientInfo == null || !clientInfo.isTaxophoneCanViewBalance) {
            return null
        }
        return if (paymentProvider.isOnline()) {
            paymentProvider.formatPrice(clientInfo.cashlessValue)
        } else paymentProvider.formatTotal(clientInfo.cashlessValue)

    }

    /**
     * Both onAgreed and onDismiss undo the input and card-field locking done in loadCards. The
     * agreed value is not used.
     */
    private fun createAgreementCallback(): CardAgreementDialog.Listener {
        return object : CardAgreementDialog.Listener {
            override fun onAgreed(value: String?) {
                view.setInputEnabled(true);
                view.setCardFieldEnabled(true);
            }

            override fun onError(msg: String?) {
                listener?.onErrorMessage(msg);
            }

            override fun onMessage(status: Int) {
                listener?.onMessage(status);
            }

            override fun onDismiss() {
                view.setInputEnabled(true);
                view.setCardFieldEnabled(true);
            }
        }
    }

    private fun getCardList(): List<CardForStorage>? = this.paymentProvider.cardsStorage

    private fun createRetryAction(): () -> Unit = {
        onActionButtonClick()
    }

    override fun setListener(listener: PaymentFundsView.FundsFillingListener) {
        this.listener = listener
    }

    override fun showOrderCreated() {
        listener?.onMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    /**
     * Passed as the last argument of every showFundsData call that shows a real list.
     */
    private fun getPaymentHint() = paymentProvider.getGatewayToken()

    private fun getAmountRegex() = amountRegexLazy.value

    internal fun getCardNumberRegex() = cardNumberRegexLazy.value

    override fun setOrderState(state: PaymentFundsView.OrderState?) {
        this.orderState = state
    }

    // Number of fraction digits taken from the currency format, 0 when it cannot be read
    private fun parseCurrencyDigits(): Int {
        val code = paymentProvider.getGatewayCode()
        if (code.isNotEmpty()) {
            val regexFromCurrency = getDigitsRegexFromCurrency()
            val find = regexFromCurrency.find(code)
            val value = find?.groupValues
            // The pattern starts and ends with .*, so any code that contains a digit and no line
            // break matches; "x12y3" yields 12, while "abc" or "" yields 0.
            if (regexFromCurrency.matches(code)) {
                try {
                    val digits = value?.get(1)
                    if (digits != null) {
                        // A digit run too large for Int throws NumberFormatException, which is
                        // logged, and the method falls through to 0.
                        return digits.toInt()
                    }
                } catch (e: Throwable) {
                    loggingProvider.logException(e)
                }
            }
        }
        return 0
    }

    internal fun getMaxAmount() = maxAmountLazy.value

    private fun getDigitsRegexFromCurrency() = spacedRegexLazy.value

    internal fun getCurrencyRegex() = currencyRegexLazy.value

    /**
     * Disposing the composite is final, so payments or loads started afterwards through
     * disposables are cancelled at once. The form is reset in any case.
     */
    override fun hideLoading() {
         if (!disposables.isDisposed) disposables.dispose();
         val subscription = cardsSubscription
         if (subscription != null && !subscription.isDisposed) {
            subscription.dispose();
         }
        view.resetForm();
    }

    /**
     * "add_card" sets gpay pending to false and "add_sber" sets it to true, and both then call
     * loadCards. Any other id only rebuilds the list after timeoutMillis with a new handler. That
     * delayed post is not in disposables, so hideLoading does not cancel it.
     */
    private fun createPaymentItemClickHandler(): (app.funds.filling.PaymentItem) -> Unit = handler@{
        var selectedOption: Boolean
        val selectedOptionId = it.id
        if (selectedOptionId == "add_card") {
            selectedOption = false
        } else {
            if (selectedOptionId != "add_sber") {
                // Rebuild the list shortly after the selection
                Handler(Looper.getMainLooper()).postDelayed({
                    view.showFundsData(
                        createPaymentItemClickHandler(),
                        true,
                        hasCardsAvailable(),
                        isPaymentAvailable(),
                        isAmountWithinLimit(),
                        canShowAddCard(),
                        getCardList(),
                        getPaymentHint()
                    ) { listener?.onMessage(R.string.activity_add_card_limit) }
                }, timeoutMillis)
                return@handler
            }
            selectedOption = true
        }
        paymentProvider.setGpayPending(selectedOption)
        loadCards()
    }

    /**
     * Throws if data is null or not a FundsFillingScreen.
     */
    override fun showData(data: Any?) {
         attachView(data as FundsFillingScreen)
    }

    internal fun getDigitsRegex() = digitsRegexLazy.value

    /**
     * The watcher receives the presenter itself along with the field it watches.
     */
    private fun createAmountWatcher(editText: EditText): TextWatcher = AmountWatcher(editText, this)

    fun injectDependencies() {
         TaxophoneApplication.instance.appComponent.injectPaymentPresenter(this)
    }

    /**
     * False when client info is missing.
     */
    private fun isFamilyAccount(): Boolean {
        val clientInfo = this.clientInfoProvider.clientInfo
        return clientInfo != null && clientInfo.isFamilyAccountForSimpleUser
    }

    /**
     * Client info is requested on the io scheduler and handled on the main thread. Success goes to
     * showCardList and failure to onLoadFailed.
     */
    private fun subscribeClientInfo() {
        view.setLoadingVisible(false);
        disposables.add(this.clientInfoProvider.requestClientInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ showCardList(it) }, { onLoadFailed(it) }));
    }

    override fun getAnalytics(): AnalyticsManager {
        return this.analyticsProvider
    }

    /**
     * Without client info this reduces to the same test as isPaymentAvailable. With it, one of
     * three account kinds is also required.
     */
    private fun isPersonalOrEntity(): Boolean {
        val clientInfo = this.clientInfoProvider.clientInfo
        if (clientInfo == null) {
            return this.paymentProvider.isBalanceEnabled() && !this.paymentProvider.isCashDeniedForOrder()

        } else
            return (this.paymentProvider.isBalanceEnabled() && !this.paymentProvider.isCashDeniedForOrder() && (clientInfo.isFamilyAccountForSuperUser || clientInfo.isPersonalAccount || clientInfo.isEntityClientType))
    }

    /**
     * Only records an analytics event; nothing on screen changes.
     */
    override fun dismiss() {
        this.analyticsProvider.trackCustomEvent("on_replenish_enter", Bundle())
    }

    /**
     * Handles a failure of the cards stream: it stops observing cards, redraws the list with an
     * error message, shows the reload-failure message and logs the exception.
     */
    private fun onTransactionError(e: Throwable) {
        cardsSubscription?.dispose()
        this.showLoadError(e)
        this.listener?.onMessage(
            R.string.cards_reload_failure_msg
        )
        this.loggingProvider.logException(e)
    }

    /**
     * False emissions are ignored and the subscription stays open; the first true emission
     * disposes it and shows the stored cards.
     */
    private fun onCardsLoaded(loaded: Boolean) {
        if (loaded) {
            cardsSubscription?.dispose()
            showCardsLoaded(
                this.paymentProvider.cardsStorage
            )
            view.refreshBalance()
        }
    }

    /**
     * Runs for polled results. Statuses not listed are ignored, and a transaction that is not a
     * CashlessTransaction causes a ClassCastException on SUCCESS or WAITING_CONFIRM.
     */
    private fun handleTransactionStatus(baseTransaction: BaseTransaction?) {
        when (baseTransaction!!.status) {
            BaseTransaction.Status.SUCCESS -> this.onPaymentSuccess(
                baseTransaction as CashlessTransaction
            )
            BaseTransaction.Status.WAITING_CONFIRM -> this.onConfirmationRequired(
                baseTransaction as CashlessTransaction
            )
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN -> {
                this.transactionSubscription?.dispose()
                this.onPaymentFailed(
                    null
                )
            }
            else -> {
            }
        }
    }

    /**
     * An empty token is stored but starts no payment.
     */
    override fun payWithToken(token: String) {
        this.paymentToken = token
        if (token.isNotEmpty()) {
            this.payWithCard(token, this.amount)
        }
    }

    /**
     * Undoes the locking done by startPayment and payWithCard and offers retry. A null error, used
     * for status-based failures, logs nothing.
     */
    private fun onPaymentFailed(error: Throwable?) {
        this.view.setHintVisible(false)
        this.view.setActionButtonEnabled(true)
        this.view.setEditTextEnabled(true)
        this.view.setListElementClickable(true)
        this.view.showPaymentMethod(createRetryAction())
        if (error != null) {
            this.loggingProvider.logException(error)
        }
    }

    /**
     * The status is checked again here because the method is reached from both the first response
     * and polling.
     */
    private fun onPaymentSuccess(cashlessTransaction: CashlessTransaction) {
        when (cashlessTransaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                (this.context as AppCompatActivity).finishActivity(351)
                // From now on onActionButtonClick calls listener.onFinish instead of paying.
                this.finished = true
                this.transactionSubscription?.dispose()
                this.view.setHintVisible(false)
                this.view.hideKeyboard()
                this.view.clearAmount()
                this.view.setActionButtonEnabled(true)
                this.view.setEditTextEnabled(true)
                this.view.setListElementClickable(true)
                // Example: orderState null or UNCREATED_ORDER keeps the button visible with the
                // confirmed text, while any other state hides it.
                if (this.orderState != null && this.orderState != PaymentFundsView.OrderState.UNCREATED_ORDER) {
                    this.view.setActionButtonVisible(false)
                } else {
                    this.view.setActionButtonVisible(true)
                    this.view.setActionButtonText(this.context.getString(R.string.transfer_confirmed_bnt_text))
                }
                sendReplenishEvent()
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN -> {
                this.transactionSubscription?.dispose()
                this.onPaymentFailed(null)
            }
            else -> {
            }
        }
    }

    /**
     * Needs a non-empty confirmationPath, an AppCompatActivity context and no auth screen already
     * opened in this attempt. The path is stored on PaymentController.getInstance() before the
     * auth activity starts.
     */
    private fun onConfirmationRequired(cashlessTransaction: CashlessTransaction) {
        if ((cashlessTransaction.confirmationPath != null) &&
            cashlessTransaction.confirmationPath.isNotEmpty() &&
            this.context is AppCompatActivity && !this.authStarted
        ) {
            this.authStarted = true
            PaymentController.getInstance()
                .setPaymentReference(cashlessTransaction.confirmationPath)
            PaymentAuthActivity.startPaymentAuthForReturn(context as Activity)
        }
    }

    /**
     * Handles the first response of a payment. A status outside the listed ones starts
     * pollTransaction.
     */
    private fun handleTransactionUpdate(baseTransaction: BaseTransaction?) {
        when (baseTransaction!!.status) {
            BaseTransaction.Status.SUCCESS -> this.onPaymentSuccess(baseTransaction as CashlessTransaction)
            BaseTransaction.Status.WAITING_CONFIRM -> this.onConfirmationRequired(baseTransaction as CashlessTransaction)
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN -> this.onPaymentFailed(
                null
            )
            else -> this.pollTransaction(baseTransaction as CashlessTransaction)
        }
    }

    /**
     * Draws the list with every availability flag false and no cards or hint, but canShowAddCard
     * is still evaluated.
     */
    private fun onLoadFailed(e: Throwable) {
        view.setSubmitVisible(false)
        view.setLoadingVisible(false)
        view.showFundsData(
            createPaymentItemClickHandler(),
            false,
            false,
            false,
            false,
            canShowAddCard(),
            null,
            null
        ) {
            listener?.onMessage(
                R.string.activity_add_card_limit
            )
        }
        loggingProvider.logException(e);
        listener?.onMessage(
            R.string.dialog_about_unable_to_cancel_order_title
        );
    }

    /**
     * Only a non-empty list fills the screen. For null or empty, the loading and submit visibility
     * changes are all that happen.
     */
    private fun showCardList(list: List<*>?) {
        view.setLoadingVisible(true)
        view.setSubmitVisible(false)
        if (!list.isNullOrEmpty()) {
            val clientInfo = this.clientInfoProvider.clientInfo
            if (clientInfo != null) view.setClientInfo(clientInfo)
            view.setAmount(this.getBalanceText())
            view.showFundsData(
                createPaymentItemClickHandler(),
                true,
                this.hasCardsAvailable(),
                this.isPaymentAvailable(),
                this.isAmountWithinLimit(),
                this.canShowAddCard(),
                this.getCardList(),
                this.getPaymentHint()
            ) { this.listener?.onMessage(R.string.activity_add_card_limit) }
        }
    }

    /**
     * The empty id that is selected here matches neither "google_pay" nor the digit pattern, so
     * the action button does nothing until the user picks an item again.
     */
    private fun showLoadError(error: Throwable) {
        this.view.setSelectedPaymentItem(PaymentItem(""))
        this.view.showFundsData(
            createPaymentItemClickHandler(),
            true,
            this.hasCardsAvailable(),
            this.isPaymentAvailable(),
            this.isAmountWithinLimit(),
            this.canShowAddCard(),
            this.getCardList(),
            this.getPaymentHint()
        ) { this.listener?.onMessage(R.string.activity_add_card_limit) }
        this.listener?.onMessage(R.string.activity_add_card_error)
        this.loggingProvider.logException(error)
        this.view.setInputEnabled(true)
        this.view.setCardFieldEnabled(true)
    }

    /**
     * Same reset of the selection as in showLoadError, but with the freshly loaded list, a success
     * message and analytics.
     */
    private fun showCardsLoaded(list: List<CardForStorage>?) {
        this.view.setSelectedPaymentItem(PaymentItem(""))
        this.view.showFundsData(
            createPaymentItemClickHandler(),
            true,
            this.hasCardsAvailable(),
            this.isPaymentAvailable(),
            this.isAmountWithinLimit(),
            this.canShowAddCard(),
            list,
            this.getPaymentHint()
        ) { this.listener?.onMessage(R.string.activity_add_card_limit) }
        this.view.setInputEnabled(true)
        this.view.setCardFieldEnabled(true)
        this.listener?.onMessage(R.string.activity_add_card_success)
        sendCardAddedEvent()
    }

    private fun sendCardAddedEvent() {
        this.analyticsProvider.trackCustomEvent("on_card_add", Bundle())
        this.analyticsProvider.trackThemeChanged()
    }

    private fun sendReplenishEvent() {
        this.analyticsProvider.trackCustomEvent("on_replenish_success", Bundle())
    }

    /**
     * startCardLoad runs before the subscription to cardsSubject, and the results are handled on
     * the main thread by onCardsLoaded and onTransactionError.
     */
    private fun observeCards() {
        view.showKeyboard()
        paymentProvider.startCardLoad()
        cardsSubscription =
            paymentProvider.cardsSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { onCardsLoaded(it) }, { onTransactionError(it) }
                )
        cardsSubscription?.let { disposables.add(it) }
    }

    /**
     * Locks input, then asks for a common card built from empty fields. A CardForGate leads to the
     * agreement dialog when payments are blocked and needToOpenSBOL() is false. With
     * needToOpenSBOL() true and a path, it opens that URI. In every other case it goes to
     * listener.onCardSelected. Within this class, only the dialog callbacks, showLoadError and
     * showCardsLoaded re-enable input.
     */
    private fun loadCards() {
         view.setInputEnabled(false);
         view.setCardFieldEnabled(false);
         disposables.add(paymentProvider.createCommonCard(CardForGate("", "", "", ""))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<CommonCard> { commonCard ->
                if ((commonCard is CardForGate)) {
                    if (paymentProvider.isPaymentBlocked() && !commonCard.needToOpenSBOL()) {
                        showAgreementDialog(commonCard.authorizationPath)
                        return@Consumer
                    } else if (commonCard.needToOpenSBOL() && !commonCard.authorizationPath.isNullOrEmpty()) {
                        UrlOpener.openIntentUriIfResolvable(context, commonCard.authorizationPath!!, loggingProvider)
                        paymentProvider.setSberPayPending(true)
                        return@Consumer
                    } else {
                        listener?.onCardSelected(commonCard)
                        return@Consumer
                    }
                } else {
                    // A CardForStorage result opens the dialog without a path, and only when
                    // payments are blocked; otherwise nothing happens.
                    if ((commonCard is CardForStorage) && paymentProvider.isPaymentBlocked()) {
                        showAgreementDialog(null)
                    }
                    return@Consumer
                   }
                },
            Consumer<Throwable> { th ->
                if (paymentProvider.isPaymentBlocked()) {
                    showAgreementDialog(null)
                } else if (listener != null) {
                    listener?.onErrorMessage("")
                }
                Logger2.getInstance().logException(th)
            }
        ))
    }

    /**
     * Locks the form, then loads device info and only after that requests the transaction, whose
     * result goes to handleTransactionUpdate. The device info value itself is discarded by
     * flatMap. A failure in either step goes to onPaymentFailed.
     */
    private fun startPayment(itemId: String, value: Double) {
        view.setHintVisible(true);
        view.setActionButtonEnabled(false);
        view.setEditTextEnabled(false);
        view.setListElementClickable(false);
        authStarted = false;
        disposables.add(paymentProvider.loadDeviceInfoSingle(paymentProvider.getPaymentTitle(context)).flatMap {
            paymentProvider.loadCashlesTransactionSingle(itemId, value)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ handleTransactionUpdate(it) },
        { onPaymentFailed(it) }));
    }

    private fun setupAmountInput() {
        val editText = view.getCurrentValueEditText();
        // Only digits plus one separator can be typed. With a decimal-point locale this is
        // decimalSeparator, and otherwise it is ','.
        editText.setKeyListener(DigitsKeyListener.getInstance(
            if (LocaleUtils.isDecimalPointLocale())
            "0123456789" + decimalSeparator
            else "0123456789,"))
        // Kept in textWatcher as well as attached to the field.
        val createAmountWatcher = createAmountWatcher(editText);
        textWatcher = createAmountWatcher;
        editText.addTextChangedListener(createAmountWatcher);
        }

    /**
     * Example: with paymentRetries 3, two cards give true and three give false. A paymentRetries
     * of 0 skips the card-count comparison.
     */
    private fun isAmountWithinLimit() =
        this.isPaymentAvailable() &&
                (this.paymentProvider.paymentRetries == 0 ||
                        this.paymentProvider.cardsCount < this.paymentProvider.paymentRetries)

    /**
     * All five conditions must hold, including the installed-app check by a new
     * SberbankInstallChecker on each call.
     */
    private fun canShowAddCard(): Boolean {
        return (this.paymentProvider.isOrderFlagSet &&
                !this.isFamilyAccount() &&
                (!this.paymentProvider.isAuctionOrder) &&
                this.isPersonalOrEntity() &&
                SberbankInstallChecker().isSberbankInstalled(
                    this.context
                ))
    }

    /**
     * Locks the form exactly like startPayment, then sends gpayCardInfo, which may be null, along
     * with the token and the value.
     */
    private fun payWithCard(token: String, value: Double) {
        this.view.setHintVisible(true)
        this.view.setActionButtonEnabled(false)
        this.view.setEditTextEnabled(false)
        this.view.setListElementClickable(false)
        this.authStarted = false
        disposables.add(
            paymentProvider.refillSberPay(gpayCardInfo, token, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleTransactionUpdate(it) }, { onPaymentFailed(it) }))

    }

    private fun isPaymentAvailable() =
        this.paymentProvider.isBalanceEnabled() && !this.paymentProvider.isCashDeniedForOrder()

    private fun hasCardsAvailable() =
        this.paymentProvider.isCardPaymentAllowed()

    /**
     * Shows the submit state and starts the client info request.
     */
    override fun showLoading() {
        this.view.setSubmitVisible(true)
        this.subscribeClientInfo()
    }

    /**
     * Starts observing the card list.
     */
    override fun clearInput() {
        observeCards()
    }

    override fun getLogger(): Logger2 {
        return this.loggingProvider
    }

    override fun getPaymentController(): PaymentController {
        return this.paymentProvider
    }

    fun attachView(view: FundsFillingScreen) {
        this.view = view
    }

    /**
     * Must run after a view is attached. The action button stays disabled here until a later state
     * change enables it.
     */
    override fun load() {
        setupAmountInput()
        this.view.setActionButtonText(this.context.getString(R.string.add_funds_bnt_title))
        this.view.showOrderInfo(this.createActionClickListener())
        this.view.setActionButtonEnabled(false)
    }

    override fun bindGpayCard(cardInfo: PaymentOptions.GpayCardInfo?) {
         this.gpayCardInfo = cardInfo
    }


    /**
     * Redraws the list with the current flags, cards and hint, keeping the current selection.
     */
    override fun finishScreen() {
         view.showFundsData(
                createPaymentItemClickHandler(),
                true,
                hasCardsAvailable(),
                isPaymentAvailable(),
                isAmountWithinLimit(),
                canShowAddCard(),
                getCardList(),
                getPaymentHint()
            ) {listener?.onMessage(R.string.activity_add_card_limit)
         }
    }
}
