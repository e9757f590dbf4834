/*
 * Drives a settings menu screen by reading city, language, location permission, push and client
 * profile state from injected providers and pushing it to a MainMenuView, together with the
 * lambdas the view calls when the user acts. The constructor runs initInjection, so the providers
 * are filled before any other call. setView must come before stop or any toggle lambda runs,
 * because view is lateinit. The SMS, calls and mail toggles all go through saveProfile, which
 * updates the profile, reloads client data off the main thread and then redraws the mail row and
 * re-enables the toggled row. All running saves share one CompositeDisposable, which hideLoading
 * clears.
 */
package app.menu

import analytics.AnalyticsManager
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.language2.LanguageManager
import app.order.OrderProvider
import app.orders.AppSettings
import auth.AuthManager
import clientinfo.ClientInfoManager
import company.TaxiCompanyProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import app.logging.Logger2
import push.PushProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity
import ru.zenrenix.taxophone.view.activities.SelectCityActivity
import tellato.VtmSelector

class SettingsPresenter(private val context: Context) : MainMenuPresenter {
    /**
     * These providers are set by initInjection during construction, and reading one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var garlaVexProvider: VtmSelector
    lateinit var localeProvider: LanguageManager
    lateinit var loggingProvider: Logger2
    lateinit var contactProvider: TaxiCompanyProvider
    lateinit var authProvider: AuthManager
    lateinit var clientProvider: ClientInfoManager
    lateinit var pushProvider: PushProvider
    lateinit var analyticsProvider: AnalyticsManager
    lateinit var orderProvider: OrderProvider

    private lateinit var view: MainMenuView
    /**
     * Stays null until setCallback is called, and while it is null the error messages sent through
     * it are skipped.
     */
    private var listener: MainMenuPresenter.MainMenuCallback? = null
    private val disposables = CompositeDisposable()

    init {
        initInjection()
    }

    private fun hasEmail(): Boolean {
        // True only when client info is loaded and its email is neither null nor empty, so missing
        // client info gives false.
        return clientProvider.clientInfo?.run { !email.isNullOrEmpty() } ?: false
    }

    private fun getCityName(): String {
        // A selected city whose name is null or empty, or no selected city at all, falls back to
        // currentVtmKey.
        garlaVexProvider.selectedCity?.run {
            if (!name.isNullOrEmpty()) return name ?: garlaVexProvider.currentVtmKey
        }

        return garlaVexProvider.currentVtmKey
    }

    private fun getLanguageName(): String {
        // The first character is title-cased in the default locale, so "english" becomes
        // "English", and a null display name becomes an empty string.
        return getLanguageDisplayName(localeProvider.currentLocale)?.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }.orEmpty()
    }

    private fun getLanguageDisplayName(locale: Locale?): String? {
        // These four language codes get fixed native names. Any other locale uses displayLanguage,
        // which is rendered in the device's default locale, and a null locale gives null.
        when (locale?.language) {
            "ab" -> return "Аҧсуа бызшәа"
            "me" -> return "Crnogorski"
            "tg" -> return "тоҷикӣ"
            "tt" -> return "Татарча"
        }
        return locale?.displayLanguage
    }

    override fun initInjection() {
        TaxophoneApplication.instance.appComponent.injectSettingsPresenter(this)
    }

    override fun setView(view: MainMenuView) {
        this.view = view
    }

    override fun getVtmSelector(): VtmSelector {
        return garlaVexProvider
    }

    override fun getLogger(): Logger2 {
        return loggingProvider
    }

    override fun getAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    override fun start() {
        // The event is sent with an empty Bundle, as are all custom events here.
        analyticsProvider.trackCustomEvent("on_settings_open", Bundle())
    }

    override fun stop() {
        // Fills every row of the screen with a freshly created action lambda and the current
        // state, so calling it again rebuilds the rows from current provider data.
        view.run {
            setMenuSectionState(createCitySelectAction(), isCitySelected())

            setChangeCityTitle(R.string.settings_view_change_city_title)
            setChangeCitySubtitle(getCityName())

            showMenuSection(createLanguageSelectAction())

            setChangeLanguageTitle(R.string.settings_view_change_language_title)
            setChangeLanguageSubtitle(getLanguageName())

            // The app settings row is shown or hidden according to hasLocationPermission.
            showMenuItem(createAppSettingsAction(), hasLocationPermission())

            setMenuItemState(createPushToggle(), isPushEnabled())
            showMenuItemWithFlags(
                createMailInfoToggle(),
                isEmailInformingEnabled(),
                isAuthRequired(),
                hasEmail()
            )
            // The SMS and calls rows also take AppSettings flags as a third argument, next to
            // their current state.
            updateMenuItem(createSmsNotifyToggle(), isSmsEnabled(), AppSettings.isCanDisableSms())
            refreshMenuItem(createCallsNotifyToggle(), isCallbackEnabled(), AppSettings.isCanDisableCallback())
        }
    }

    override fun showLoading() {

    }

    override fun hideLoading() {
        // The screen left: the saves still running are dropped, and the next ones run as before.
        disposables.clear()
    }

    override fun setCallback(callback: MainMenuPresenter.MainMenuCallback) {
        listener = callback
    }

    override fun getListener(): MainMenuPresenter.MainMenuCallback? {
        return listener
    }

    private fun isCallbackEnabled(): Boolean {
        // The stored flag means disabled, so it is inverted: isDisableCallback false gives true.
        // Missing client info or a null flag gives false.
        return clientProvider.clientInfo?.isDisableCallback?.not() ?: false
    }

    private fun isEmailInformingEnabled(): Boolean {
        return clientProvider.clientInfo?.run {
            // Elvis binds tighter than &&, so this reads (non-empty email, with null counting as
            // false) && isUseEmailInforming, and the flag alone gives false without an email.
            email?.isNotEmpty() ?: false && isUseEmailInforming
        } ?: false
    }

    private fun hasLocationPermission(): Boolean {
        val hasFineLocation = ContextCompat.checkSelfPermission(
            this.context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            this.context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Both fine and coarse location must be granted, and either one alone gives false.
        return hasFineLocation && hasCoarseLocation
    }

    private fun isPushEnabled(): Boolean {
        return pushProvider.isEnabled
    }

    private fun isSmsEnabled(): Boolean {
        return clientProvider.clientInfo?.isDisableSMS?.not() ?: false
    }

    private fun isCitySelected(): Boolean {
        // Only selectedCityInGroup decides this, not the selectedCity used for the subtitle.
        return garlaVexProvider.selectedCityInGroup != null
    }

    private fun createCallsNotifyToggle(): (Boolean) -> Unit {
        return { value ->
            val name = authProvider.userName
            val email = clientProvider.email

            // The row is disabled while the save runs, and onDone turns it back on after success
            // or failure.
            view.setCallsNotifyItemState(false)

            val birthday = clientProvider.clientInfo?.birthday
            // Mail informing stays as the client has it.
            val billConfirmationInMail = clientProvider.clientInfo?.isUseEmailInforming ?: false

            // value is the new enabled state, so it is inverted: switching calls on sends
            // isDisableCallback = false.
            saveProfile(name, email, birthday, billConfirmationInMail, null, !value) {
                view.setCallsNotifyItemState(true)
            }
        }
    }

    private fun createCitySelectAction(): () -> Unit {
        return {
            sendCitiesMenuEvent()
            analyticsProvider.trackOrderCreated()

            SelectCityActivity.startSelectCityAtStart(context)
        }
    }

    private fun createLanguageSelectAction(): () -> Unit {
        return {
            sendLanguagesMenuEvent()
            analyticsProvider.trackSignOut()

            SelectLangActivity.start(context)
        }
    }

    private fun createAppSettingsAction(): (Boolean) -> Unit {
        return {
            try {
                // Opens the system app-details page for this package, where the user can change
                // permissions.
                val permissionIntent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", context.packageName, null)
                }

                context.startActivity(permissionIntent)
                analyticsProvider.trackCustomEvent("on_nav_change", Bundle())
                garlaVexProvider.trackCityChanged()
            } catch (exception: Exception) {
                loggingProvider.logException(exception)

                listener?.onValueSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }

    private fun createPushToggle(): (Boolean) -> Unit {
        return { value ->
            pushProvider.isEnabled = value

            analyticsProvider.trackCustomEvent("on_push_change", Bundle())
        }
    }

    private fun createSmsNotifyToggle(): (Boolean) -> Unit {
        return { value ->
            val name = authProvider.userName
            val email = clientProvider.email

            view.setSMSNotifyItemState(false)

            val birthday = clientProvider.clientInfo?.birthday
            val billConfirmationInMail = clientProvider.clientInfo?.isUseEmailInforming ?: false

            // The same inversion applies here: turning SMS off sends isDisableSms = true.
            saveProfile(name, email, birthday, billConfirmationInMail, !value, null) {
                view.setSMSNotifyItemState(true)
            }
        }
    }

    private fun createMailInfoToggle(): (Boolean) -> Unit {
        return { value ->
            val name = authProvider.userName
            val phone = authProvider.storedLogin
            val email = clientProvider.email

            // A save needs a non-empty userName, storedLogin and email. Otherwise nothing is saved
            // and the listener gets the message. value becomes billConfirmationInMail.
            if (name.isNotEmpty() && phone.isNotEmpty() && (!email.isNullOrEmpty())) {
                view.setMailInfoItemState(false)

                val birthday = clientProvider.clientInfo?.birthday

                saveProfile(name, email, birthday, value, null, null) {
                    view.setMailInfoItemState(true)
                }

                // This event is sent right after the save is started, before it finishes and
                // whatever its outcome.
                analyticsProvider.trackCustomEvent("on_mail_change", Bundle())
            } else {
                listener?.onValueSelected(R.string.dialog_about_unable_to_cancel_order_title)
            }
        }
    }

    private fun sendCitiesMenuEvent() {
        analyticsProvider.trackCustomEvent("on_menu_cities_list", Bundle())
    }

    private fun sendLanguagesMenuEvent() {
        analyticsProvider.trackCustomEvent("on_menu_languages_list", Bundle())
    }

    /**
     * Returns at once. The result arrives later on the main thread, and onDone runs last on both
     * paths.
     */
    private fun saveProfile(
        name: String,
        email: String?,
        birthday: String?,
        billConfirmationInMail: Boolean,
        isDisableSms: Boolean?,
        isDisableCallback: Boolean?,
        onDone: () -> Unit
    ) {
        // Each toggle passes only the flag it changes and null for the other; the fourth argument
        // is the mail informing to save (the SMS and calls toggles keep the client's).
        val updateProfileSingle = clientProvider.updateProfile(
            name,
            email,
            birthday,
            billConfirmationInMail,
            null,
            isDisableSms,
            isDisableCallback
        )

        // After the update the client data is loaded again
        disposables.add(updateProfileSingle
            .flatMap { clientProvider.costResult }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The mail row is redrawn from the reloaded data before onDone re-enables the
                // toggled row.
                onProfileLoaded()
                onDone()
            }) {
                // On failure the mail row is redrawn from the unchanged client info, so its switch
                // goes back to the stored state.
                onSaveError(it)
                onDone()
            }
        )
    }

    private fun isAuthRequired(): Boolean {
        // Auth counts as required exactly when authProvider.isSupported is false.
        return authProvider.isSupported.not()
    }

    private fun onProfileLoaded() {
        // If client info is still null after the reload, the mail row keeps its current look.
        if (clientProvider.clientInfo != null) {
            view.showMenuItemWithFlags(
                createMailInfoToggle(),
                isEmailInformingEnabled(),
                isAuthRequired(),
                hasEmail()
            )
        }
    }

    private fun onSaveError(throwable: Throwable?) {
        // A null throwable skips logging and the message but still redraws the row below.
        if (throwable != null) {
            loggingProvider.logException(throwable)
            listener?.onValueSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }

        // Rebuilds the mail row with a new lambda and the state that the current client info
        // gives.
        view.showMenuItemWithFlags(
            createMailInfoToggle(),
            isEmailInformingEnabled(),
            isAuthRequired(),
            hasEmail()
        )
    }
}
