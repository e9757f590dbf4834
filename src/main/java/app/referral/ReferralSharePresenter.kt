/*
 * Drives a referral-sharing screen. After inject, setView, setCallback and setStartMode have run,
 * share fills the view with the client's code and promotion figures, then wires three click
 * callbacks. The copy callback puts the code on the clipboard and passes a formatted message to
 * the listener. The share callback records a timestamp, opens a system chooser with the code as
 * plain text, and logs analytics. The link callback opens the promotion's bonusTitle as a URI.
 */
package app.referral

import android.content.Context
import android.content.Intent
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import analytics.AnalyticsManager
import app.format.HtmlUtils
import app.format.UrlOpener
import app.funds.model.Callback
import app.logging.Logger2
import app.orders2.PaymentController
import app.promotion.PromotionFacade
import clientinfo.ClientInfoManager
import java.util.Date
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.ui.sharing.SharingActivity

class ReferralSharePresenter(private val context: Context) : SharingPresenter {

    lateinit var promotion: PromotionFacade
    lateinit var payment: PaymentController
    lateinit var logging: Logger2
    lateinit var analytics: AnalyticsManager
    /**
     * This is lateinit, so calling share or any of its callbacks before setView throws.
     */
    private lateinit var view: SharingView
    var listener: SharingPresenter.Listener? = null
        private set
    private val instagramPackage = "com.instagram.android"

    private var source = SharingActivity.StartMode.UNKNOWN
    private var closeAction = "referral_close"

    /**
     * Injection runs in the constructor, so the lateinit collaborators are filled before any
     * override can read them.
     */
    init {
        inject()
    }

    override fun getAnalyticsManager(): AnalyticsManager {
        return analytics
    }

    override fun onStart() {
        val params = Bundle()
        // The fallback keeps the action parameter non-empty even if closeAction were blank.
        params.putString("action", if (closeAction.isNotEmpty()) closeAction else "referral_close")
        // MENU gives on_referral_from_menu_show; every other mode, UNKNOWN included, gives
        // on_referral_show.
        val event =
            if (source == SharingActivity.StartMode.MENU) "on_referral_from_menu_show" else "on_referral_show"
        analytics.trackCustomEvent(event, params)
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun setCallback(listener: SharingPresenter.Listener?) {
        this.listener = listener
    }

    override fun setStartMode(source: SharingActivity.StartMode) {
        this.source = source
    }

    override fun setView(view: SharingView) {
        this.view = view
    }

    override fun share() {
        val code = getReferralCode()
        // The copy callback reads the referral code again on each click instead of using the code
        // read here.
        view.showShareDialog(code, copyCodeAction())

        val shareValue = promotion.bonusTitle ?: ""
        val shareEnabled =
            shareValue.isNotEmpty()
                    && (shareValue.startsWith("http://") || shareValue.startsWith("https://"))
        view.setShareEnabled(shareEnabled, openLinkAction())
        view.setShareClickHandler(shareAction())
        updateValueLines()
    }

    private fun shareAction() = Callback {
        val currentTime = Date().time
        // Stores epoch milliseconds before the chooser opens.
        promotion.bonusTimestamp = currentTime

        analytics.trackCouponEntered("share_clicked")
        context.startActivity(createChooserIntent())
        logShareEvent()
        analytics.clearOrderState()
    }

    private fun logShareEvent() {
        val extra = Bundle()
        analytics.trackCustomEvent("on_referral_code_share", extra)
    }

    private fun createShareIntent(): Intent? {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, getReferralCode())
        shareIntent.type = "text/plain"
        return shareIntent
    }

    private fun createChooserIntent(): Intent? {
        val sendIntent = createShareIntent()
        if (sendIntent != null) {
            val instagramAppIntent = context.packageManager.getLaunchIntentForPackage(instagramPackage)
            val title = context.getString(R.string.activity_referral_sharing_text_title)
            // The send intent is wrapped in a chooser whose title comes from string resources.
            val intent = Intent.createChooser(sendIntent, title)
            // Offer the Instagram app as an extra target when it is installed
            if (instagramAppIntent != null && intent != null) {
                intent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(
                        instagramAppIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    )
                )
            }
            return intent
        }
        return null
    }

    private fun copyCodeAction() = Callback {
        val code = getReferralCode()
        // An empty code, as when no client info is loaded, makes the click do nothing.
        if (code.isNotEmpty()) {
            HtmlUtils.copyToClipboard(context, code)
            listener?.onShared(formatCopyText(code))
        }
    }

    private fun formatCopyText(code: String): String {
        val text = context.resources.getString(R.string.code_sharing_copy_btn_text)
        // The resource string is a format pattern, and its placeholder receives the code.
        return String.format(text, code)
    }

    private fun openLinkAction() = Callback {
        val data = promotion.bonusTitle ?: ""
        if (data.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = parseUri(data)
            if (uri != null) {
                intent.data = uri
                val packageManager = context.packageManager
                // If an installed app handles the URI, it opens directly. Otherwise only text
                // starting with "http" goes to UrlOpener as the raw string, and anything else is
                // dropped.
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    if (uri.toString().startsWith("http")) {
                        UrlOpener.openUrl(context, data, logging)
                    }
                }
            }
        }
    }

    /**
     * A ParseException is logged and yields null, so the link click is ignored.
     */
    private fun parseUri(data: String) = try {
        Uri.parse(data)
    } catch (e: ParseException) {
        logging.logException(e)
        null
    }

    private fun updateValueLines() {
        // The code is read from the PromotionFacade singleton rather than from the injected
        // promotion field.
        val code = PromotionFacade.getInstance().bonusCode
        if (code.isNotEmpty()) {
            view.setFirstLineValue(code)
        } else {
            view.setFirstLineValue("")
        }

        // Each line shows the absolute value if set, otherwise the percentage
        val limitMax = promotion.bonusMaximum
        val limitMin = promotion.bonusMinimum
        // The maximum wins. With max 500 and min 100, only 500 is shown. With max 0 and min 100,
        // 100 is shown with a percent sign. With both zero or below, the line is cleared.
        // payment.gatewayKey serves as the format pattern for every figure here.
        if (limitMax > 0) {
            val text = String.format(payment.gatewayKey, limitMax)
            view.setSecondLineValue(text)
        } else if (limitMin > 0) {
            val text = String.format(payment.gatewayKey, limitMin)
            view.setSecondLineValue("$text%")
        } else {
            view.setSecondLineValue("")
        }

        val bonusAmountValue = promotion.bonusAmount
        val bonusPercentValue = promotion.bonusPercent
        // The same rule applies: a positive amount is shown plain, otherwise a positive percent is
        // shown with "%", otherwise the line is empty.
        if (bonusAmountValue > 0) {
            view.setThirdLineValue(String.format(payment.gatewayKey, bonusAmountValue))
        } else if (bonusPercentValue > 0) {
            view.setThirdLineValue("${String.format(payment.gatewayKey, bonusPercentValue)}%")
        } else {
            view.setThirdLineValue("")
        }

        val thresholdAmountValue = promotion.bonusThreshold
        val thresholdPercentValue = promotion.bonusLimit
        // The threshold amount takes priority over bonusLimit, which is shown with a percent sign.
        if (thresholdAmountValue > 0) {
            view.setFourLineValue(String.format(payment.gatewayKey, thresholdAmountValue))
        } else if (thresholdPercentValue > 0) {
            view.setFourLineValue("${String.format(payment.gatewayKey, thresholdPercentValue)}%")
        } else {
            view.setFourLineValue("")
        }
    }

    /** The client's own code to share (the order's selected promo code is another thing). */
    private fun getReferralCode(): String {
        // Missing client info or a null code yields "", which turns the copy click into a no-op.
        return ClientInfoManager.getInstance().clientInfo?.refCodeForSharing ?: ""
    }

    override fun inject() {
        // Passes this presenter to the application's component, which fills the lateinit fields.
        TaxophoneApplication.instance.appComponent.injectReferralSharePresenter(this)
    }
}
