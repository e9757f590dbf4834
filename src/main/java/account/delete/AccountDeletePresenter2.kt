/*
 * Drives the account-deletion screen. It shows a masked hint of the stored login and lets the user
 * retype the phone. The delete action is enabled only while the typed value matches that login.
 * Pressing delete runs fetchStoredUser and then clearAllAddresses on the io scheduler, and
 * delivers the boolean result on the main thread. A true result unregisters push and shows a
 * dialog whose button wipes local data and schedules an app restart. Errors are logged and shown
 * in an error dialog. attachView must be called before any method that touches view, because view
 * is lateinit.
 */
package account.delete

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.base.Action
import app.logging.Logger2
import app.orders2.PaymentController
import app.promotion.PromotionFacade
import analytics.AnalyticsManager
import auth.AuthManager
import startup.InitialDataLoader
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.io.File
import java.util.Locale
import push.PushProvider
import dialogs.ConfirmDialog
import clientinfo.ClientInfoManager
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Dependencies are injected from init through the application component, so every lateinit
 * provider below is set by the time the constructor returns.
 */
class AccountDeletePresenter2(
    private val context: Context
) : AccountDeletePresenter {

    lateinit var analyticsProvider: AnalyticsManager

    lateinit var authProvider: AuthManager

    lateinit var loggingProvider: Logger2

    lateinit var clientProvider: ClientInfoManager

    lateinit var applicationProvider: InitialDataLoader

    lateinit var paymentProvider: PaymentController

    lateinit var promotionProvider: PromotionFacade

    lateinit var savedAddressesProvider: SavedAddressesProvider

    lateinit var pushProvider: PushProvider

    private lateinit var view: AccountDeleteView
    private var listener: AccountDeletePresenter.Listener? = null
    /**
     * Written only by the phone text listener and read by the click handler when the button is
     * pressed.
     */
    private var phoneVerified: Boolean = false
    /**
     * Holds the deletion chain. onDestroy disposes it, which cancels a deletion still in flight
     * and drops its result.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * -1 means no client id was captured. deleteAccount sets it, and clearLocalData uses it and
     * then resets it.
     */
    private var accountId: Int = -1

    init {
        injectDependencies()
    }

    override fun onStart() = Unit

    override fun attachView(view: AccountDeleteView) {
        this.view = view
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    override fun analytics(): AnalyticsManager = analyticsProvider

    override fun showPhoneScreen() {
        view.setPhoneHint(buildPhoneHint())
        // The !! requires getDeviceId to be non-null; otherwise this call throws.
        view.setPhoneData(
            number = authProvider.getDeviceId()!!,
            phone = authProvider.phonePrefix,
            errorMessage = getPhoneErrorMessage(authProvider.phonePrefix),
            textListener = createPhoneTextListener(),
            deleteClickHandler = createButtonClickHandler()
        )
        // The button starts disabled and is enabled only by the text listener once the input
        // matches.
        view.setDeleteButtonState(false)
        // Each handler from createButtonClickHandler checks phoneVerified when clicked, not when
        // created, so both handlers passed here behave the same way.
        view.setButtonClickHandler(createButtonClickHandler())
        listener?.onShowKeyboard(view.getEditView())
    }

    override fun setTopBar(topBarView: TopBarView, action: Action?) {
        view.setTopBar(topBarView, action)
    }

    override fun setViewListener(listener: AccountDeletePresenter.Listener) {
        this.listener = listener
    }

    override fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectAccountDeletePresenter(this)
    }

    private fun clearCacheDir() {
        context.cacheDir.deleteRecursively()
    }

    private fun clearLocalData() {
        authProvider.clearToken()
        authProvider.clearPrefs()
        authProvider.clearSecret()
        analyticsProvider.clearUserData()
        clientProvider.clearCache()
        applicationProvider.clearPaymentGateOwner()
        // Per-client payment data is cleared only when deleteAccount captured an id.
        if (accountId != -1) {
            paymentProvider.clearCardForClient(accountId)
            paymentProvider.clearCashForClient(accountId)
            accountId = -1
        }
        paymentProvider.clearCache()
        paymentProvider.clearCashCache()
        paymentProvider.getPaymentOptions()?.setUseCash()
        promotionProvider.resetBonus()
        clearCacheDir()
        deleteProfilePhoto()
        TaxophoneApplication.instance.clearAll()
        // Give the dialog time to close before the app restarts
        Handler(Looper.getMainLooper()).postDelayed({ listener?.onAppRestart() }, 750L)
    }

    private fun deleteAccount() {
        // The id is captured here, before the deletion starts. clearLocalData later runs
        // clientProvider.clearCache before it uses accountId.
        accountId = clientProvider.getClientInfo()?.id ?: -1
        // flatMap waits for clearAllAddresses, then passes the first boolean on unchanged. An
        // error from either step goes to onAccountDeletedFailure.
        val disposable = authProvider.fetchStoredUser()
            .flatMap { deleted -> savedAddressesProvider.clearAllAddresses().map { deleted } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onAccountDeletedSuccess(it) },
                { onAccountDeletedFailure(it) }
            )
        disposables.add(disposable)
    }

    /**
     * Clicks are ignored until the typed phone matches. A matching click shows loading, hides the
     * keyboard and starts the deletion.
     */
    private fun createButtonClickHandler(): () -> Unit = {
        if (phoneVerified) {
            listener?.setLoading(true, true)
            listener?.onHideKeyboard(view.getEditView())
            deleteAccount()
        }
    }

    /**
     * The message appears only when the input is valid but differs from the stored login.
     * Incomplete input and a match both give null, so no error shows while the user is still
     * typing.
     */
    private fun getPhoneErrorMessage(s: String): String? = when {
        !authProvider.isValidFor(s) -> null
        matchesUserPhone(s) -> null
        else -> context.getString(R.string.account_delete_incorrect_phone)
    }

    /**
     * Example: a stored login "79991234567" (11 characters) gives tail "4567" and 7 asterisks, so
     * "*******4567" is placed into hintMsg. A login of four characters or fewer is shown with no
     * mask.
     */
    private fun buildPhoneHint(): String {
        val hintMsg = context.getString(R.string.account_delete_hint_msg)
        val number = authProvider.getStoredLogin()
        // Only the last four digits stay visible, the rest is masked
        val tail = if (number.length > 4) number.substring(number.length - 4) else number
        val mask = "*".repeat(number.length - tail.length)
        return String.format(hintMsg, mask + tail)
    }

    /**
     * phoneVerified is updated first so that the button state and the click handler agree on the
     * same match result.
     */
    private fun createPhoneTextListener(): (String) -> Unit =
        { phone: String ->
            phoneVerified = matchesUserPhone(phone)
            view.setDeleteButtonState(phoneVerified)
            view.setHelperText(getPhoneErrorMessage(phone))
        }

    private fun onAccountDeletedFailure(error: Throwable) {
        loggingProvider.logException(error)
        listener?.setLoading(false, false)
        showDeleteError(error)
    }

    /**
     * Only the true branch shows a dialog that carries clearLocalData, so local data is wiped only
     * after a successful result.
     */
    private fun onAccountDeletedSuccess(success: Boolean) {
        if (success) {
            pushProvider.unregister()
            // Loading is turned off here, while the failure path turns it off in
            // onAccountDeletedFailure. A false result turns it off in the else branch.
            listener?.setLoading(false, true)
            showDeleteResultDialog(true)
        } else {
            listener?.setLoading(false, false)
            showDeleteResultDialog(false)
        }
    }

    private fun deleteProfilePhoto() {
        // The file is a fixed name in filesDir, and nothing happens if it does not exist.
        val profileFile = File(context.filesDir, "profile.jpg")
        if (profileFile.exists()) {
            profileFile.delete()
        }
    }

    private fun showDeleteError(error: Throwable) {
        // Dialogs appear only when the context is an AppCompatActivity. Otherwise the user sees
        // nothing beyond loading being turned off.
        if (context is AppCompatActivity) {
            val title = context.getString(R.string.dialog_about_unable_to_cancel_order_title)
            // Only the two AuthCodeTimer exception types map to specific messages; any other error
            // gets an empty message under the title.
            val message = when (error) {
                is AuthCodeTimer.AuthCode159Exception -> context.getString(R.string.account_delete_no_permission_error_msg)
                is AuthCodeTimer.AuthCode160Exception -> context.getString(R.string.account_delete_active_order_error_msg)
                else -> ""
            }

            ConfirmDialog.AlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.defaultStyle())
        }
    }

    private fun showDeleteResultDialog(success: Boolean) {
        if (context is AppCompatActivity) {
            val title =
                context.getString(if (success) R.string.dialog_alert_title else R.string.dialog_about_unable_to_cancel_order_title)
            val message =
                context.getString(if (success) R.string.account_delete_success_dialog_msg else R.string.family_payments_data_load_failure_msg)
            // Only the success dialog gets a button action. The dialog is not cancelable, so
            // pressing the button is the only way to reach clearLocalData.
            val action = if (success) ({ clearLocalData() }) else null

            ConfirmDialog.AlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.app_error_dialog_btn, action)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultStyle())
        }
    }

    /**
     * The typed phone is trimmed and transformed. It must pass isValidFor, and it must equal the
     * stored login when both are lowercased with Locale.ROOT.
     */
    private fun matchesUserPhone(phone: String): Boolean {
        val userPhone = authProvider.getStoredLogin()
        val key = authProvider.transformKey(phone.trim()) ?: ""
        return authProvider.isValidFor(key)
                && userPhone.lowercase(Locale.ROOT) == key.lowercase(Locale.ROOT)
    }

    companion object
}
