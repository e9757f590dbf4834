/*
 * Fetches the tariff content for the currently selected entry from BradaDexProvider and passes it
 * to the attached TariffsViewContract. HTML content is shown as a page with link handling, and any
 * other content is shown as text. Dependencies are filled by the application component during
 * construction. attachView or setView must run before loadContent. Taps on links in the page are
 * routed by scheme to UrlOpener, and a failed text link is reported through the optional message
 * listener.
 */
package tariffs

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import analytics.AnalyticsManager
import bradadex.cache.BradaDexProvider
import app.format.HtmlUtils
import app.format.UrlOpener
import javax.inject.Inject
import app.logging.Logger2
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import tellato.VtmSelector

class BradaDexPresenter(private val context: Context) : BradaDexContract {

    /**
     * Set by attachView or setView. loadContent reads it, so calling loadContent first throws for
     * an uninitialized lateinit property.
     */
    private lateinit var view: TariffsViewContract

    @Inject
    lateinit var garlaVexProvider: VtmSelector

    @Inject
    lateinit var bradaDexProvider: BradaDexProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: Logger2

    private var messageListener: BradaDexContract.MessageListener? = null

    /**
     * Page used when the content is only a fragment. The viewport meta tag sizes the page to the
     * device width, and %s receives the trimmed content.
     */
    private val htmlTemplate : String =  "<!DOCTYPE html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    " + "</head>\n" +
            " <body>%s</body>\n</html>"

    private val bodyTag = "<body>"

    init {
        injectDependencies()
    }

    override fun attachView(view: Any) {
        // Unchecked cast: an argument that does not implement TariffsViewContract throws
        // ClassCastException here.
        this.view = view as TariffsViewContract
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun getAnalytics() : AnalyticsManager {
        return analyticsProvider
    }

    fun setView(view: TariffsViewContract) {
        this.view = view
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectBradaDexPresenter(this)
    }

    /**
     * Content that already contains a literal "<body>" is only trimmed. Anything else is put into
     * htmlTemplate, so " <p>Hi</p> " becomes a page whose body is "<p>Hi</p>". The check is
     * case-sensitive, so "<BODY>" still gets wrapped.
     */
    private fun wrapInHtml(content: String) : String {
        var result : String
        if (content.contains(bodyTag)) {
            result = content.trim()
        } else {
            result = String.format(htmlTemplate, content.trim())
        }

        return result
    }

    /**
     * The returned string is the tariff content itself, which loadContent shows as HTML or as
     * text. A null result shows nothing.
     */
    private fun getCompanyUrl() : String? {
        return bradaDexProvider.getTariffTab(garlaVexProvider.selectedVtmInGroup)
    }

    private fun createChromeClient() : WebChromeClient {
        return WebChromeClient()
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * A non-empty URL is always consumed by returning true, so the WebView does not
             * navigate itself, and a scheme matching none of the branches opens nothing. A null or
             * empty URL is left to the WebView.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, urlValue: String?): Boolean {
                if (urlValue != null && urlValue.isNotEmpty()) {

                    when {
                        // Prefixes are tested top to bottom, and only the first matching branch
                        // runs.
                        urlValue.startsWith("tel:") -> UrlOpener.dialPhone(context, urlValue)
                        urlValue.startsWith("mailto") -> UrlOpener.sendEmail(context, urlValue) // Email
                        urlValue.startsWith("callto:") -> UrlOpener.openCallto(context, urlValue, loggingProvider) // Calling
                        urlValue.startsWith("intent") ||
                                urlValue.startsWith("market") -> UrlOpener.openIntentUri(context, urlValue, loggingProvider) // Google play or other intents
                        urlValue.startsWith("http") -> UrlOpener.openUrl(context, urlValue, loggingProvider) // Other
                    }

                    return true
                }

                return false
            }
        }
    }

    override fun loadContent() {
        val url = getCompanyUrl()

        // Null or empty content leaves the view as it is.
        if (!url.isNullOrEmpty()) {
            if (HtmlUtils.isHtml(url)) {
                view.loadHtml(wrapInHtml(url), createChromeClient(), createWebViewClient())
            } else {
                // The callback runs when a tapped text link cannot be opened and turns into the
                // no-browser message.
                view.showText(url, BaseActivity.ActionCallback { showNoBrowserError() })
            }
        }
    }

    override fun setMessageListener(listener: BradaDexContract.MessageListener?) {
        this.messageListener = listener
    }

    fun getMessageListener(): BradaDexContract.MessageListener? {
        return messageListener
    }

    private fun showNoBrowserError() {
        // Nothing is shown when no listener has been set.
        getMessageListener()?.onMessage(R.string.activity_taxi_company_no_browser)
    }

}
