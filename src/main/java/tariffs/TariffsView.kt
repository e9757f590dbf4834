/*
 * Android view that shows tariff content either in a WebView or as text with tappable https links,
 * switching visibility between the two widgets. The layout is inflated and both widgets are bound
 * during construction, so the lateinit fields are ready before the presenter calls loadHtml or
 * showText. configureTopBar sets up a white, titled bar whose click runs the supplied back action.
 */
package tariffs

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.base.Action
import app.format.HtmlUtils
import app.map.model.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseView

class TariffsView(context: Context) : BaseView(context), TariffsViewContract {
    lateinit var tariffsTextView: TextView
    lateinit var tariffsWebView: WebView

    init {
        initView()
    }

    override fun onInitContent() {
    }

    private fun buildLinkedText(text: String?, worker: BaseActivity.ActionCallback): SpannableString {
        if (text.isNullOrEmpty()) return SpannableString("")

        val result = SpannableString(text)

        val linkSubstrings = text.split(" ".toRegex()).toTypedArray()
        for (linkSubstring in linkSubstrings) {
            if (linkSubstring.startsWith("https://")) {
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // Opens the link with the application context. The trailing lambda runs
                        // the worker, which the presenter uses to report that the link could not
                        // be opened.
                        HtmlUtils.openLink(this@TariffsView.context.applicationContext, linkSubstring) { worker.run() }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        if (this@TariffsView.context != null) {
                            // The super call applies the default link styling, and then the color
                            // is replaced with the hyperlink_color resource.
                            super.updateDrawState(ds)
                            ds.color = ContextCompat.getColor(this@TariffsView.context, R.color.hyperlink_color)
                        }
                    }
                }

                // The span starts where the token appears in the original text. Its length uses
                // the trimmed token, so trailing whitespace such as a newline is not part of the
                // link.
                val startIndex = text.indexOf(linkSubstring)
                result.setSpan(clickableSpan, startIndex, startIndex + linkSubstring.trim().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return result
    }

    private fun initView() {
        // attachToRoot is false, so the inflated root is added as a child exactly once, by
        // addView.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_tariffs_view, this, false))
        bindViews()
    }

    private fun onTopBarClick(backAction: Action?, topBarView: View) {
        // Any click on the top bar runs the back action. A null action makes the click do nothing.
        backAction?.call()
    }

    private fun bindViews() {
        tariffsTextView = findViewById(R.id.tariffs_content)
        tariffsWebView = findViewById(R.id.tariffs_web_view)
    }

    override fun configureTopBar(topBarView: TopBarView, backAction: Action?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitleSingleLine()

        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)

        topBarView.setClickListener { topBar -> onTopBarClick(backAction, topBar) }
        topBarView.setTitle(topBarView.context.getString(R.string.menu_item_tariffs))
        topBarView.updateViews()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun loadHtml(html: String, chrome: WebChromeClient, webViewClient: WebViewClient) {
        // Lets the page run scripts and use DOM storage. Pinch zoom is on while the on-screen zoom
        // buttons stay hidden, and useWideViewPort lets the page's viewport meta tag decide the
        // layout width.
        tariffsWebView.settings.javaScriptEnabled = true
        tariffsWebView.settings.domStorageEnabled = true
        tariffsWebView.settings.builtInZoomControls = true
        tariffsWebView.settings.displayZoomControls = false
        tariffsWebView.settings.useWideViewPort = true
        // Resources the page requests are fetched from the network rather than the cache.
        tariffsWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // safeBrowsingEnabled exists only from API 26, so the setter is guarded by the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tariffsWebView.settings.safeBrowsingEnabled = false
        }

        // A scale of 0 leaves the initial zoom to the WebView's default behavior.
        tariffsWebView.setInitialScale(0)

        tariffsWebView.webChromeClient = chrome
        tariffsWebView.webViewClient = webViewClient

        // Both the base URL and the history URL are null. The markup goes through
        // HtmlUtils.prepareHtml before loading and is decoded as UTF-8.
        tariffsWebView.loadDataWithBaseURL(null, HtmlUtils.prepareHtml(html), "text/html", "utf-8", null)

        // Shows the web view and hides the text view, so only the page is visible.
        tariffsWebView.visibility = View.VISIBLE
        tariffsTextView.visibility = View.GONE
    }

    override fun showText(data: String?, worker: BaseActivity.ActionCallback) {
        // highlightColor tints a link while it is pressed. LinkMovementMethod is what lets
        // ClickableSpan receive taps.
        val linkColor = ContextCompat.getColor(context, R.color.hyperlink_highlight_color)

        tariffsTextView.highlightColor = linkColor
        tariffsTextView.setText(buildLinkedText(data, worker), TextView.BufferType.SPANNABLE)
        tariffsTextView.movementMethod = LinkMovementMethod.getInstance()

        // Hides the web view. The text view's visibility is not changed here.
        tariffsWebView.visibility = View.GONE
    }

}
