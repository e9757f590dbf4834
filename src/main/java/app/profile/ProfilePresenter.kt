/*
 * Drives a profile screen. When a token exists, it loads client info off the main thread and then
 * fills the view with the picture, rating, name, trip, bonus, invite and referral figures, and the
 * links. setView must be called before start, bindTopBar or any callback, because view is lateinit
 * and those paths read it. Logout and account deletion are confirmed through dialogs, and only
 * when the context is an AppCompatActivity. Logout unregisters push and clears saved addresses,
 * then wipes stored identity and returns to the initial screen. Every subscription goes into one
 * CompositeDisposable, which clearDisposables ends.
 */
package app.profile

import analytics.AnalyticsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import auth.AuthManager
import app.base.Action
import clientinfo.ClientInfoManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import dialogs.ConfirmDialog
import app.format.HtmlUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import javax.inject.Inject
import app.language2.LanguageManager
import app.logging.Logger2
import app.orders2.PaymentController
import app.promotion.PromotionFacade
import push.PushProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity
import ru.zenrenix.taxophone.ui.auth.AuthActivity
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import startup.InitialDataLoader
import tellato.VtmSelector
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ProfilePresenter(private val context: Context) : ProfileContract {

    /**
     * RxJava disposes anything added to an already disposed CompositeDisposable right away, so
     * after clearDisposables no later load or logout can complete.
     */
    private val disposables = CompositeDisposable()

    private lateinit var view: ProfileView

    private var listener: ProfileContract.Listener? = null

    /**
     * Read once at construction; createUnregisterObservable uses it to decide whether a push
     * unregister call is made at all.
     */
    private var pushToken: String? = null

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var pushProvider: PushProvider

    @Inject
    lateinit var garlaVexProvider: VtmSelector

    @Inject
    lateinit var applicationProvider: InitialDataLoader

    @Inject
    lateinit var paymentProvider: PaymentController

    @Inject
    lateinit var promotionProvider: PromotionFacade

    init {
        // Injection must come first because loadPushToken reads authProvider, and a lateinit read
        // before assignment throws.
        injectDependencies()
        loadPushToken()
    }

    override fun getAuthManager(): AuthManager {
        return authProvider
    }

    override fun setView(view: ProfileView) {
        this.view = view
    }

    override fun start() {
        loadUserData()
    }

    override fun bindTopBar(topBarView: TopBarView, action: Action?) {
        view.configureTopBar(topBarView, action, createTopBarCallback())
    }

    override fun clearDisposables() {
        // The guard makes repeated calls harmless.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    override fun setListener(listener: ProfileContract.Listener) {
        this.listener = listener
    }

    fun getListener(): ProfileContract.Listener? {
        return listener
    }

    override fun getAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    override fun onDestroy() {
    }

    override fun onLogoutClicked() {
        val activity = context
        // With any other kind of context no dialog appears, so logout never starts.
        if (activity is AppCompatActivity) {
            ConfirmDialog.AlertDialogBuilder(activity)
                .title(R.string.dialog_alert_title)
                .message(R.string.profile_log_out_msg)
                .positiveButton(R.string.app_yes) { logoutAction() }
                .negativeButton(android.R.string.cancel, null)
                .cancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.defaultDialog())
        }
    }

    private fun updateProfileView() {
        val hasBonusAccount = hasBonusAccountHistory()
        val isPromoLink = isPromoLinkAvailable()

        // The actions are built fresh on each bind and passed to the view as lambdas.
        view.bindLinks(
            hasBonusAccount,
            isPromoLink,
            createBalanceDetailAction(),
            createOpenLinkAction()
        )
    }

    private fun createTopBarCallback(): TopBarView.ActionListener {
        return TopBarView.ActionListener {
            onBackPressed()
        }
    }

    private fun onBackPressed() {
        // Without a token the top bar back action does nothing, so the listener is never asked to
        // close.
        if (authProvider.hasToken()) {
            listener?.onClose()
        }
    }

    private fun logout() {
        // The Boolean that reaches onUnregisterPushSuccess comes from clearAllAddresses, because
        // flatMap replaces the unregister result. doOnSuccess runs on the main thread just before
        // the subscriber. Any error in the chain skips all clearing and goes to
        // onUnregisterPushFailure.
        disposables.add(
            createUnregisterObservable()
                .flatMap { savedAddressesProvider.clearAllAddresses() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { pushProvider.markUnregistered() }
                .subscribe(this::onUnregisterPushSuccess, this::onUnregisterPushFailure)
        )
    }

    private fun loadPushToken() {
        pushToken = authProvider.accessToken
    }

    private fun logoutAction() {
        logout()
    }

    private fun loadUserData() {
        // Without a token nothing loads, and the progress indicators are left as they are.
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.showLoading(true)

            disposables.add(
                clientProvider.loadClientInfo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onUserDataLoadSuccess, this::onUserDataLoadFailure)
            )
        }
    }

    private fun onUserDataLoadSuccess(data: List<ClientInfo>?) {
        view.setCommonLoadProgress(false)
        view.showLoading(false)

        // A null or empty list still hides the progress, but leaves every section unbound.
        if (!data.isNullOrEmpty()) {
            updateProfileView()
            loadProfileImage()
            showOrders()
            showBonus()
            showInvites()
            showFriendsBonus()
        }
    }

    /**
     * Progress is hidden on failure too, so the screen never stays stuck loading.
     */
    private fun onUserDataLoadFailure(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.showLoading(false)

        loggingProvider.logException(throwable)
        view.showError(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    private fun loadProfileImage() {
        // getDimension returns pixels as a float, and toInt truncates it.
        val sizePx = context.resources.getDimension(R.dimen.profile_image_size).toInt()

        val imageFile = File(context.filesDir, "profile.jpg")
        if (imageFile.exists()) {
            Glide.with(context)
                .asBitmap()
                .load(imageFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(sizePx, sizePx)
                .circleCrop()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                    ) {
                        showProfileInfo(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            // With no stored file the profile is still bound, with a null bitmap.
            showProfileInfo(null)
        }
    }

    private fun showProfileInfo(bitmap: Bitmap?) {
        val clientInfo = clientProvider.currentClientInfo
        // With no current client info nothing is bound, including the login action.
        if (clientInfo != null) {
            val rating = clientInfo.rating
            // A negative rating is clamped to 0.0. The text is filled only above 0.01: a rating of
            // -1 becomes 0.0 and leaves the text empty, while 4.5 is formatted with the rating
            // template in the current app locale.
            val rate = 0.0.coerceAtLeast(rating)
            val ratingTemplate = HtmlUtils.getRatingFormat(rate)
            val locale = LanguageManager.getInstance().currentLocale
            var ratingText: String = ""

            if (rate > 0.01f) {
                ratingText = String.format(locale, ratingTemplate, rate)
            }

            val userName =
                if (authProvider.isNotAuthorized) authProvider.storedSecret else context.getString(
                    R.string.activity_auth_title_after
                )
            // The login action opens auth, and on return refreshProfile rebinds every section.
            view.bindProfile(bitmap, userName, ratingText, createLoginAction())
        }
    }

    private fun onUnregisterPushSuccess(success: Boolean?) {
        // A null or false result shows an error and clears nothing.
        if (success == null || !success) {
            listener?.onError(R.string.dialog_about_unable_to_cancel_order_title)
            return
        }

        // The push, token, prefs, secret, name and analytics data are all cleared before
        // exitToInitialScreen, so the initial screen starts with no stored identity.
        pushProvider.clearPush()
        authProvider.clearToken()
        authProvider.clearPrefs()
        authProvider.clearSecret()
        authProvider.clearUserData()
        analyticsProvider.clearUserData()

        clientProvider.clearClientInfo()
        applicationProvider.clearPaymentGateOwner()

        deleteProfileImage()
        // finish does not stop this method, so the payment caches below are still cleared after
        // the initial screen is launched.
        exitToInitialScreen()

        paymentProvider.clearCache()
        paymentProvider.clearCashCache()

        // After the caches are cleared, existing payment options are switched to cash; with none,
        // the call is skipped.
        paymentProvider.getPaymentOptions()?.setUseCash()
    }

    private fun onUnregisterPushFailure(throwable: Throwable?) {
        // On failure the stored token, prefs and profile image all remain, so the user stays
        // logged in.
        loggingProvider.logException(throwable)
        listener?.onError(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun exitToInitialScreen() {
        val activity = context
        if (activity is AppCompatActivity) {
            // This runs only for an activity context, before the initial screen is started and the
            // current activity finished.
            garlaVexProvider.markUserChoseCity()

            InitialActivity.startFrom(context)
            activity.finish()
        }
    }

    private fun showOrders() {
        // isReferralAvailable already requires bonus, so the trips row is visible exactly when
        // bonus is enabled.
        val canOrder = hasBonusOrReferral()
        val title = context.getString(R.string.orders_list_orders_title).lowercase()
        val drawable = BitmapUtils.getDrawable(R.drawable.ic_trips)!!
        val value = getTripsCountText()

        view.showTrips(canOrder, title, drawable, value)
    }

    private fun showBonus() {
        val showBonus = hasBonusEnabled()
        val bonusTitle =
            context.getString(R.string.select_payment_options_bonus).lowercase(Locale.ROOT)
        val bonusDrawable = BitmapUtils.getDrawable(R.drawable.ic_bonus)!!
        val bonusCount = getBonusText()

        view.showBonuses(showBonus, bonusTitle, bonusDrawable, bonusCount)
    }

    private fun showInvites() {
        val showInvites = isReferralAvailable()
        val invitesTitle = context.getString(R.string.profile_invites_title).lowercase()
        val invitesDrawable = BitmapUtils.getDrawable(R.drawable.ic_users_invited)!!
        val invitesCount = getInvitedCountText()

        view.showInvite(showInvites, invitesTitle, invitesDrawable, invitesCount)
    }

    private fun showFriendsBonus() {
        val showFriends = canUseReferralBonus()
        val friendsTitle = context.getString(R.string.profile_friends_bonus_title).lowercase()
        val friendsDrawable = BitmapUtils.getDrawable(R.drawable.ic_bonus_friends)!!
        val friendsBonus = getReferrerBonusSum()
        // The referral total goes through the same formatting as the bonus balance.
        val friendsBonusCount = formatBonusValue(friendsBonus)

        view.showFriendsBonuses(showFriends, friendsTitle, friendsDrawable, friendsBonusCount)
    }

    /**
     * A null current client gives false even when the list has entries. Otherwise one entry with
     * either history flag is enough.
     */
    private fun hasBonusAccountHistory(): Boolean {
        if (clientProvider.currentClientInfo == null) {
            return false
        }

        val list = clientProvider.clientInfoList
        for (e in list) {
            if (e != null && (e.isUseBonusAccountHistory || e.isUseCashlessAccountHistory)) {
                return true
            }
        }
        return false
    }

    private fun isPromoLinkAvailable(): Boolean {
        val hasBonus = hasBonusClient()
        val link = promotionProvider.bonusTitle ?: ""
        val valid = link.isNotEmpty() && (link.startsWith("http://") || link.startsWith("https://"))
        return hasBonus && valid
    }

    private fun createActivityCallback(): BaseActivity.ActionCallback {
        // The callback fires after auth returns. It rebinds from already loaded client info
        // without a new network load.
        return BaseActivity.ActionCallback { refreshProfile() }
    }

    private fun refreshProfile() {
        // Same order as onUserDataLoadSuccess, but nothing is reloaded and there is no empty-list
        // check.
        updateProfileView()
        loadProfileImage()
        showOrders()
        showBonus()
        showInvites()
        showFriendsBonus()
    }

    private fun logBonusDetailOpen() {
        // The event is sent with an empty bundle, through the static instance rather than
        // analyticsProvider.
        AnalyticsManager.getInstance().trackCustomEvent("on_bonus_detail_open", Bundle())
    }

    private fun createBalanceDetailAction(): () -> Unit {
        return { BalanceDetailActivity.start(this.context) }
    }

    private fun createLoginAction(): () -> Unit {
        return { AuthActivity.startInternal(this.context, false, true, createActivityCallback()) }
    }

    private fun createOpenLinkAction(): () -> Unit {
        return {
            // bonusTitle is read when clicked, not when bound. Here only emptiness is checked, not
            // the scheme.
            val link = promotionProvider.bonusTitle ?: ""
            if (link.isNotEmpty()) {
                val intent = Intent("android.intent.action.VIEW")
                val uri: Uri? = parseUri(link)

                if (uri != null) {
                    intent.data = uri

                    // Any exception from startActivity, such as no app handling the VIEW intent,
                    // is reported through the listener. In that case the analytics event is not
                    // logged.
                    try {
                        context.startActivity(intent)
                        logBonusDetailOpen()
                    } catch (e: Exception) {
                        listener?.onError(R.string.dialog_about_unable_to_cancel_order_title)
                    }
                }
            }
        }
    }

    private fun parseUri(url: String): Uri? {
        try {
            // Null is returned only after a ParseException has been logged; the caller then does
            // nothing.
            return Uri.parse(url)
        } catch (e: ParseException) {
            loggingProvider.logException(e)
        }
        return null
    }

    private fun hasBonusClient(): Boolean {
        if (clientProvider.currentClientInfo == null) {
            return false
        }

        val list = clientProvider.clientInfoList
        for (e in list) {
            if (e != null && e.useBonus()) {
                return true
            }
        }
        return false
    }

    private fun getTripsCountText(): String {
        // Each count helper falls back to the text "0" when no client info is loaded.
        val clientInfo = clientProvider.currentClientInfo ?: return "0"
        return clientInfo.tripsCount.toString()
    }

    private fun canUseReferralBonus(): Boolean {
        // hasBonusEnabled is also checked inside isReferralAvailable, so this equals
        // isReferralAvailable alone.
        return hasBonusEnabled() && isReferralAvailable()
    }

    private fun hasBonusOrReferral(): Boolean {
        return hasBonusEnabled() || isReferralAvailable()
    }

    private fun getBonusText(): String {
        val clientInfo = clientProvider.currentClientInfo
        // The balance reads "0" both with no client info and with bonus disabled, and is formatted
        // only when bonus is on.
        if (clientInfo == null || !clientInfo.useBonus()) {
            return "0"
        }
        return formatBonusValue(clientInfo.bonusValue)
    }

    private fun hasBonusEnabled(): Boolean {
        val clientInfo = clientProvider.currentClientInfo ?: return false
        return clientInfo.useBonus()
    }

    private fun getInvitedCountText(): String {
        val clientInfo = clientProvider.currentClientInfo ?: return "0"
        return clientInfo.invitedClientsCount.toString()
    }

    private fun getReferrerBonusSum(): Double {
        val clientInfo = clientProvider.currentClientInfo ?: return 0.0
        return clientInfo.referrerBonusTotalSum
    }

    private fun isReferralAvailable(): Boolean {
        val clientInfo = clientProvider.currentClientInfo ?: return false
        // Both the referral code flag and bonus must be set; either alone gives false.
        return clientInfo.isCanUseReferralCodes && hasBonusEnabled()
    }

    private fun formatBonusValue(value: Double): String {
        // paymentProvider.gatewayKey is used as the format pattern with the default locale, so it
        // must hold a conversion that accepts a Double.
        return String.format(paymentProvider.gatewayKey, value)
    }

    private fun deleteProfileImage() {
        // This is the same path loadProfileImage reads, so the next profile shows no picture. The
        // result of delete is ignored.
        val imageFile = File(context.filesDir, "profile.jpg")
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    override fun deleteAccount() {
        val activity = context
        // As with logout, the confirmation is shown only for an AppCompatActivity context.
        if (activity is AppCompatActivity) {
            ConfirmDialog.AlertDialogBuilder(activity)
                .title(R.string.dialog_alert_title)
                .message(R.string.account_delete_dialog_msg)
                .positiveButton(R.string.app_yes) { openAccountDelete() }
                .negativeButton(R.string.app_no, null)
                .cancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.defaultDialog())
        }
    }

    private fun openAccountDelete() {
        AccountDeleteActivity.launch(context)
    }

    // Without a stored push token there is nothing to unregister
    private fun createUnregisterObservable(): Single<Boolean> {
        if (pushToken.isNullOrEmpty()) {
            return Single.just(true)
        }

        // The unregister result feeds the flatMap in logout.
        return pushProvider.unregisterPush(pushToken, true)
    }

    fun injectDependencies() {
        // This is public and called from init. It fills every @Inject field through the
        // application component.
        TaxophoneApplication.instance.appComponent.injectProfilePresenter(this)
    }
}
