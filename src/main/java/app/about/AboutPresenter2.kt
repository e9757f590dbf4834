/*
 * Drives the About screen: it fills its injected fields from the application component during
 * construction, then pushes state and click callbacks into the attached view. Call attachView
 * before render, because view is a lateinit field and reading it unset throws. render sends flags,
 * text and an icon straight away. The callbacks run later, on user action, and open activities,
 * send email, open a browser intent or query the app update manager. The listener, when one is
 * set, receives the errors that come back from the email and terms actions.
 */
package app.about

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsManager
import app.format.EmailHelper
import app.funds.model.Callback
import app.location.MapSettings
import app.logging.Logger2
import com.bumptech.glide.Glide
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import logging.AppLogger
import guides.GuidesProvider
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.ui.guides.GuidesActivity
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity
import bradadex.cache.BradaDexProvider
import tellato.VtmSelector

class AboutPresenter2(private val context: Context) : AboutPresenter {

    @Inject
    lateinit var garlaVexProvider: VtmSelector

    @Inject
    lateinit var bradaDexProvider: BradaDexProvider

    @Inject
    lateinit var guidesProvider: GuidesProvider

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var connectivityProvider: AppLogger

    private var listener: AboutPresenter.Listener? = null

    private lateinit var view: AboutContract

    /**
     * Created from the constructor's context; launchUpdateFlow later casts that same context to
     * AppCompatActivity.
     */
    private var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)

    /**
     * Matches the leading run of digits and dots, so "3.12.1-beta" yields "3.12.1"; the pattern is
     * compiled on the first call to buildVersionText.
     */
    private val versionPattern: Regex by lazy { "^[\\d.]+".toRegex() }

    init {
        // Runs at construction so every @Inject field is set before any override reads it; reading
        // an unset lateinit field throws.
        inject()
    }

    override val analytics: AnalyticsManager
        get() = analyticsProvider

    override fun attachView(view: AboutContract) {
        this.view = view
    }

    override fun clearImageCache() {
        Glide.get(context).clearMemory()
    }

    override fun logAboutOpen() {
        analyticsProvider.trackCustomEvent("on_about_open", Bundle())
    }

    override fun render() {
        // Arguments are positional and alternate a callback with its visibility flag, except the
        // last pair, where the flag comes from the map provider setting; the order must match
        // showState's parameters.
        view.showState(
                createPrivacyPolicyAction(),
                hasCompanyPhone(),
                createPersonalDataAction(),
                hasCompanyMail(),
                createGuidesAction(),
                hasGuides(),
                createTermsAction(),
                isYandexProvider()
        )
        view.setTaxophoneVersion(buildVersionText())
        // The warning text is sent only when limited mode is on and the device is offline;
        // otherwise null is passed.
        view.setLimitedMode(
                if (api.ApiClient.getInstance().isLimitedModeEnabled() && !connectivityProvider.isOnline()) {
                    context.getString(R.string.about_view_limit_mode_msg)
                } else {
                    null
                }
        )
        view.setAppName(context.getString(R.string.app_name))
        view.setIcon(loadAppIcon())
        view.setUpdateHandler(createUpdateHandler())
    }

    override fun setListener(listener: AboutPresenter.Listener) {
        this.listener = listener
    }

    override fun onDestroy() {
        // Nothing to do
    }

    private fun loadAppIcon(): Bitmap {
        return BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)
    }

    private fun buildVersionText(): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName = packageInfo.versionName
        // API 28 and newer expose the long version code; older releases fall back to the int
        // field.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode
        }
        val versionMatch = versionPattern.find(versionName)

        // With versionName "3.12.1-beta" and code 312, the format receives "3.12.1" and 312; a
        // name that does not start with a digit or dot gives no match and an empty string.
        return if (versionMatch != null) {
            String.format(
                    context.getText(R.string.about_view_version_fmt).toString(),
                    versionMatch.value,
                    versionCode
            )
        } else {
            ""
        }
    }

    private fun hasGuides() = guidesProvider.hasGuides()

    /**
     * True only when companyKey is non-null and non-empty.
     */
    private fun hasCompanyPhone() = bradaDexProvider.companyKey?.let {
        !bradaDexProvider.companyKey.isNullOrEmpty()
    } ?: false

    private fun hasCompanyMail(): Boolean {
        // Without a selected item the answer is false; otherwise the mail must be both non-null
        // and non-empty.
        val selectedGroupVtm = garlaVexProvider.selectedVtmInGroup ?: return false

        return bradaDexProvider.getBradaDexMail(selectedGroupVtm) != null &&
                bradaDexProvider.getBradaDexMail(selectedGroupVtm).isNotEmpty()
    }

    private fun isYandexProvider() =
            MapSettings.MapProvider.YANDEX == MapSettings.getInstance().provider

    /**
     * Each invocation starts an asynchronous query. Success with availability 2 and an allowed
     * type 1 launches the update flow; any other success, and any failure, shows the same
     * no-update snackbar without a retry handler.
     */
    private fun createUpdateHandler() = Callback {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            // 2: an update is available, 1: immediate update type
            if (appUpdateInfo.updateAvailability() == 2 &&
                    appUpdateInfo.isUpdateTypeAllowed(1)
            ) {
                launchUpdateFlow(appUpdateInfo)
            } else {
                view.showSnackbar(
                        message = context.getString(R.string.about_no_update_text),
                        actionLabel = context.getString(R.string.app_error_dialog_btn),
                        retryHandler = null
                )
            }
        }

        appUpdateInfoTask.addOnFailureListener {
            view.showSnackbar(
                    message = context.getString(R.string.about_no_update_text),
                    actionLabel = context.getString(R.string.app_error_dialog_btn),
                    retryHandler = null
            )
        }

        // Logged when the check starts, before either listener has run.
        analyticsProvider.trackCustomEvent("on_check_app_update", Bundle())
    }

    private fun createGuidesAction() = Callback {
        analyticsProvider.trackRideStart()
        GuidesActivity.start(context, false)
    }

    private fun createPrivacyPolicyAction() = Callback {
        // The policy screen opens only when the context is an activity; otherwise the click does
        // nothing.
        if (context is AppCompatActivity) {
            PrivacyPolicyActivity.start(context, 0)
        }

        Unit
    }

    private fun createPersonalDataAction() = Callback {
        // Mail is sent only when an item is selected and its address is non-empty; send errors go
        // to the listener if one is set, and the analytics event below is logged in every case.
        garlaVexProvider.selectedVtmInGroup?.let { selectedGroupVtm ->
            val companyEmail = bradaDexProvider.getBradaDexMail(selectedGroupVtm)

            companyEmail
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { email ->
                        EmailHelper.sendEmail(context, email) { listener?.showError(it) }
                    }
        }

        analyticsProvider.trackCustomEvent("on_personal_data_request", Bundle())
    }

    private fun createTermsAction() = Callback {
        try {
            val langTermsUri = Uri.parse("https://yandex.ru/legal/maps_termsofuse/")
            val intent = Intent(Intent.ACTION_VIEW, langTermsUri)
            val packageManager = context.packageManager

            // The view intent starts only when some activity can handle it; any exception is
            // logged and reported to the listener.
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
            }
        } catch (exception: Exception) {
            loggingProvider.logException(exception)
            listener?.showError(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun launchUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        try {
            // Uses type 1 with UPDATE_REQUEST_CODE, so the activity receives the result under that
            // code; only SendIntentException is caught here.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    1,
                    context as AppCompatActivity,
                    UPDATE_REQUEST_CODE
            )
        } catch (error: IntentSender.SendIntentException) {
            loggingProvider.logException(error)
        }
    }

    fun inject() {
        // Requires TaxophoneApplication.instance to exist before this presenter is built.
        TaxophoneApplication.instance.appComponent.injectAboutPresenter(this)
    }

    companion object {

        private const val UPDATE_REQUEST_CODE = 895
    }
}
