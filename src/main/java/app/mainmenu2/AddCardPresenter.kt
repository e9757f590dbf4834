/*
 * Runs an add-card screen in one of two flows chosen from the payment controller's mode. In the
 * in-app flow, the user types card details and the presenter submits them. In the web flow, the
 * presenter shows a web form at an authorization path. showMenu resolves the flow into state and
 * routes to the matching UI. In the app flow, input callbacks fill cardParams, and submitCard
 * sends a CardForGate to createCommonCard; the result closes the screen, opens web authorization
 * or navigates back. The card auth dialog listener finishes creation through createCardAsync with
 * the current gate. setView must come before any call that touches view, and every subscription
 * goes into one CompositeDisposable that hideLoading clears.
 */
package app.mainmenu2

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsManager
import app.base.Action
import app.cardweb.AddCardWebView
import app.cardweb.CardInputSource
import app.orders2.PaymentController
import dialogs.CardAuthDialog
import app.logging.Logger2
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenIds
import javax.inject.Inject

class AddCardPresenter(private val context: Context) : MainScreenView {
    private lateinit var view: ActionButtonView
    private var listener: MainScreenView.NavigationListener? = null
    /**
     * Last card sent or returned; a CardForGate from a successful response replaces it, so
     * isMenuOpen and createCardAsync see the server's version.
     */
    private var gate: CardForGate? = null
    /**
     * Set only through showMessage; a non-empty value lets the web flow show the form without
     * first requesting a path.
     */
    private var authorizationPath: String? = null
    /**
     * Stays NONE until showMenu; only TYPE_APP allows submission and makes isVisible return true.
     */
    private var state: MainScreenView.ContentType = MainScreenView.ContentType.NONE
    /**
     * Holds the trimmed field values from the input callbacks; nothing in this class clears it.
     */
    private var cardParams = AddCardParamsKeeper()
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var paymentProvider: PaymentController

    @Inject
    lateinit var loggingProvider: Logger2

    //DI
    init{
        // Runs in init so the injected fields exist before any other method uses them; touching
        // paymentProvider earlier would throw an uninitialized-property exception.
        injectDependencies()
    }

    /**
     * Locks input and the action button while the request runs; onAddAppCardFailure unlocks them,
     * and success leaves the screen or hands over to the web view.
     */
    private fun submitCard() {
        view.setVisible(true)
        view.setInputEnabled(false)
        view.setActionButtonState(false)
        gate = CardForGate(
            cardParams.cardNumber, cardParams.owner,
            cardParams.expiration, cardParams.cvv,
        )

        // Work runs on the io scheduler and results come back on the main thread, so the
        // handlers can update the view.
        val disposable = paymentProvider.createCommonCard(gate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAddAppCardSuccess(it) }, { onAddAppCardFailure(it) })
        // Tracking the subscription lets hideLoading cancel it, so its handlers do not run against
        // a view the user has left.
        disposables.add(disposable)
    }

    /**
     * Each change callback trims its value and keeps null as null, so an untouched field fails
     * isFormValid.
     */
    private fun createCardInputListener(): CardInputSource.CardInputListener {
        return object : CardInputSource.CardInputListener {
            override fun onSubmit() {
                // Same rule as createAddCardAction: in web or NONE mode, even a complete form only
                // gets the fill-in warning.
                if (isFormValid() && state == MainScreenView.ContentType.TYPE_APP) {
                    submitCard()
                } else {
                    view.showAlert(
                        context.getString(R.string.activity_add_card_need_to_fill_warning),
                        context.getString(R.string.app_error_dialog_btn),
                        null,
                    )
                }
            }

            override fun onExpirationChanged(expiration: String?) {
                cardParams.expiration = expiration?.trim()
            }

            override fun onCvvChanged(cvv: String?) {
                cardParams.cvv = cvv?.trim()
            }

            override fun onOwnerChanged(owner: String?) {
                cardParams.owner = owner?.trim()
            }

            override fun onCardNumberChanged(cardNumber: String?) {
                cardParams.cardNumber = cardNumber?.trim()
            }
        }
    }

    /**
     * On page load the native controls are hidden; a load error offers a retry through
     * resetCardForm, which asks for a fresh authorization path.
     */
    private fun createWebAuthListener(): AddCardWebView.Listener {
        return object : AddCardWebView.Listener {
            override fun onPageFinished() {
                view.hideKeyboard()
                view.refreshButtons()
                view.setVisible(false)
            }

            override fun onLoadError() {
                view.showAlert(
                    context.getString(R.string.activity_add_card_error),
                    context.getString(R.string.chat_msg_send_error_repeat),
                    { resetCardForm() }
                )
            }
        }
    }

    /**
     * Action for the dialog's button; it applies the same validity and mode check as onSubmit.
     */
    private fun createAddCardAction(): () -> Unit {
        return {
            if (isFormValid() && state == MainScreenView.ContentType.TYPE_APP) {
                submitCard()
            } else {
                view.showAlert(
                    context.getString(R.string.activity_add_card_need_to_fill_warning),
                    context.getString(R.string.app_error_dialog_btn),
                    null,
                )
            }
        }
    }

    private fun resolveCardFlowType(): MainScreenView.ContentType {
        return when {
            // Webform is checked first, so if both modes report true the web flow wins; neither
            // leads to showCannotCancelDialog.
            paymentProvider.isWebformMode() -> MainScreenView.ContentType.TYPE_WEB
            paymentProvider.isApplicationMode() -> MainScreenView.ContentType.TYPE_APP
            else -> MainScreenView.ContentType.NONE
        }
    }

    /**
     * Owner is only checked for null, not emptiness. For example, owner "  " trims to "" and
     * passes, while a card number of "  " becomes "" and fails.
     */
    private fun isFormValid(): Boolean {
        return cardParams.cardNumber != null &&
                cardParams.owner != null &&
                cardParams.expiration != null &&
                cardParams.cvv != null &&
                cardParams.cardNumber!!.isNotEmpty() &&
                cardParams.expiration!!.isNotEmpty() &&
                cardParams.cvv!!.isNotEmpty()
    }

    /**
     * Sends an empty gate to createCommonCard to obtain a CardForGate carrying an authorization
     * path; the results go to the web-info handlers, not the app-card ones.
     */
    private fun resetCardForm() {
        view.hideKeyboard()
        view.refreshButtons()
        view.setVisible(true)
        view.setLoading(false)
        gate = CardForGate.getEmpty()

        val disposable = paymentProvider.createCommonCard(gate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLoadWebAuthInfoSuccess(it) }, { onLoadWebAuthInfoFailure(it) })
        disposables.add(disposable)
    }

    /**
     * Restores input and the button, then offers a retry that re-checks the form and mode before
     * resubmitting.
     */
    private fun onAddAppCardFailure(error: Throwable) {
        view.setVisible(false)
        view.setInputEnabled(true)
        view.setActionButtonState(true)
        view.showAlert(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.chat_msg_send_error_repeat),
            {
                if (isFormValid() && state == MainScreenView.ContentType.TYPE_APP) {
                    submitCard()
                } else {
                    view.showAlert(
                        context.getString(R.string.activity_add_card_need_to_fill_warning),
                        context.getString(R.string.app_error_dialog_btn),
                        null,
                    )
                }
            }
        )
        loggingProvider.logException(error)
    }

    /**
     * CardForStorage means the card is stored, so the screen closes. A CardForGate needs web or
     * in-app authorization, and if it needs neither, nothing happens.
     */
    private fun onAddAppCardSuccess(commonCard: CommonCard?) {
        if (commonCard == null) return
        when (commonCard) {
            is CardForStorage -> {
                listener?.onClose()
            }
            is CardForGate -> {
                gate = commonCard
                if (commonCard.requiresWebAuthorization()) {
                    // The authorization path is also stored as the controller's paymentToken
                    // before the web view opens on that same path.
                    paymentProvider.paymentToken = commonCard.authorizationPath
                    view.hideKeyboard()
                    view.refreshButtons()
                    view.setVisible(false)
                    view.setLoading(false)
                    view.showOptions(commonCard.authorizationPath, createWebAuthListener())
                } else if (gate!!.requiresAppAuthorization()) {
                    listener?.onBack()
                }
            }
        }
    }

    override fun showLoading() {

    }

    /**
     * clear cancels pending subscriptions but, unlike dispose, keeps the composite usable for
     * later adds.
     */
    override fun hideLoading() {
        view.hideKeyboard()
        disposables.clear()
    }

    /**
     * Must run before any other method that touches view, since view is lateinit.
     */
    override fun setView(view: ActionButtonView) {
        this.view = view
    }

    override fun setNavigationListener(listener: MainScreenView.NavigationListener) {
        this.listener = listener
    }

    override fun setTopBar(topBarView: TopBarView, action: Action?) {
        view.setTitleBar(
            topBarView,
            action,
            context.getString(R.string.select_payment_options_add_card)
        )
    }

    override fun showMenu() {
        // State is re-resolved on each call, so a mode change in the controller takes effect the
        // next time the menu is shown.
        state = resolveCardFlowType()
        routeByCardFlowType()
    }

    override fun showMessage(message: String?) {
        // The message is kept as the web authorization path used by routeByCardFlowType.
        authorizationPath = message
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        // Reports the add-card screen id to analytics with an empty bundle.
        analyticsProvider.setCurrentScreen(activity, ScreenIds.ADD_CARD, clazz, Bundle())
    }

    override fun isMenuOpen(): Boolean {
        // True in webform mode, or when the last gate reported a need for web authorization.
        return paymentProvider.isWebformMode() ||
                gate?.requiresWebAuthorization() == true
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectAddCardPresenter(this)
    }

    override fun getSlideState(): CardAuthDialog.CardAuthDialogListener {
        return object : CardAuthDialog.CardAuthDialogListener {
            override fun onCardAuthConfirmed(authorizationValue: String?) {
                // A null or empty value does nothing; otherwise the current gate and the value go
                // to createCardAsync.
                if (!authorizationValue.isNullOrEmpty()) {
                    view.setVisible(true)
                    view.setInputEnabled(false)
                    view.setActionButtonState(false)

                    val disposable = paymentProvider.createCardAsync(gate, authorizationValue)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ onAuthorizeCardSuccess(it) }, { onAuthorizeCardFailure(it) })
                    disposables.add(disposable)
                }
            }
            /**
             * Cancelling leaves the screen as it is.
             */
            override fun onCardAuthCancelled() {
            }
        }
    }

    /**
     * Unlike the other failures, the alert has no retry action, so the user must act again through
     * the dialog.
     */
    private fun onAuthorizeCardFailure(error: Throwable) {
        view.setVisible(false)
        view.setInputEnabled(true)
        view.setActionButtonState(true)
        view.showAlert(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.app_error_dialog_btn),
            null,
        )
        loggingProvider.logException(error)
    }

    private fun onAuthorizeCardSuccess(storageCard: CardForStorage) {
        // The returned card is not used; success only closes the screen.
        listener?.onClose()
    }

    private fun onLoadWebAuthInfoFailure(error: Throwable) {
        view.setVisible(false)
        view.setInputEnabled(true)
        view.setActionButtonState(true)
        // After input is re-enabled, loading is switched back on, and retrying calls
        // resetCardForm.
        view.setLoading(true)
        view.showAlert(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.chat_msg_send_error_repeat),
            { resetCardForm() }
        )
        loggingProvider.logException(error)
    }

    private fun onLoadWebAuthInfoSuccess(commonCard: CommonCard) {
        // Any other card type is treated as a failed load and offers the same retry as
        // onLoadWebAuthInfoFailure.
        if (commonCard is CardForGate) {
            view.setLoading(false)
            view.showOptions(commonCard.authorizationPath, createWebAuthListener())
        } else {
            view.showAlert(
                context.getString(R.string.activity_add_card_error),
                context.getString(R.string.chat_msg_send_error_repeat),
                { resetCardForm() }
            )
        }
    }

    private fun routeByCardFlowType() {
        when (state) {
            MainScreenView.ContentType.TYPE_APP -> {
                showAppCardForm()
            }
            MainScreenView.ContentType.TYPE_WEB -> {
                // A path from showMessage is shown directly; without one, resetCardForm requests
                // it from the server.
                if (!authorizationPath.isNullOrEmpty()) {
                    view.setLoading(false)
                    view.showOptions(authorizationPath, createWebAuthListener())
                } else {
                    resetCardForm()
                }
            }
            else -> {
                // Reached when neither payment mode is active.
                showCannotCancelDialog()
            }
        }
    }

    private fun showAppCardForm() {
        view.setLoading(false)
        // The input listener is attached before the dialog and its action, and input is enabled
        // last.
        view.showResult(createCardInputListener())
        view.showDialog(
            context.getString(R.string.select_payment_options_add_card),
            true,
            createAddCardAction()
        )
        view.setInputEnabled(true)
    }

    override fun isVisible(): Boolean {
        // Only the in-app flow counts as visible; the web and NONE states return false.
        return state == MainScreenView.ContentType.TYPE_APP
    }

    override fun refreshScreen() {
        // Pushes false into the controller's balance subject; what subscribers do with it is
        // outside this class.
        paymentProvider.balanceSubject.onNext(false)
    }

    private fun showCannotCancelDialog() {
        view.setLoading(true)
        // Confirming the alert calls the listener's onFinish to leave the screen.
        view.showAlert(
            context.getString(R.string.dialog_about_unable_to_cancel_order_title),
            context.getString(R.string.app_error_dialog_btn),
            { listener?.onFinish() })
        view.refreshButtons()
    }

    /**
     * Mutable holder for the four form fields; all fields start null until the matching callback
     * fires.
     */
    private data class AddCardParamsKeeper(
        var cardNumber: String? = null,
        var owner: String? = null,
        var expiration: String? = null,
        var cvv: String? = null,
    )
}
