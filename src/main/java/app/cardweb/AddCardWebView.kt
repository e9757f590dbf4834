/*
 * Hosts a WebView that either loads the page at urlString or renders the HTML in dataString, with
 * the choice made when configureWebView runs. The owner sets those fields and listener, then calls
 * configureWebView. From then on CardWebViewClient sends link clicks through handleUrl and passes
 * page-finished and load-error events to the listener. On an SSL error it checks the server
 * certificate against a trust manager built from a PEM certificate embedded in the class, and the
 * load goes on only if that check passes. Construction first asks ProviderInstaller to update the
 * security provider and then inflates the layout; detaching clears the WebView cache.
 */
package app.cardweb

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import base.BaseView
import app.format.PhoneUtils
import app.logging.Logger2

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import ru.zenrenix.taxophone.R

/**
 * Compound view. Every WebView access looks the view up again by id, so the inflated layout must
 * contain add_card_web_view.
 */
class AddCardWebView(context: Context) : BaseView(context) {

    companion object

    /**
     * CardWebViewClient forwards these callbacks: onPageFinished after each finished page load,
     * and onLoadError whenever the WebView reports a resource error, which can come from
     * subresources as well as the main page.
     */
    interface Listener {
        fun onPageFinished()
        fun onLoadError()
    }

    /**
     * Runs at construction, so the layout and WebView exist before any caller can reach
     * configureWebView.
     */
    init {
        setupView()
    }

    /**
     * configureWebView and handleUrl read these mode fields. A non-null urlString wins and loads a
     * remote page; otherwise dataString is rendered as HTML. handleUrl checks only dataString, so
     * setting both loads the URL but applies the link rules meant for HTML data.
     */
    var urlString: String? = null
    var dataString: String? = null

    var listener: Listener? = null

    /**
     * Asks Google Play services to update the platform security provider, which blocks the calling
     * thread. The two Play services failures are only logged, so the view still builds with the
     * existing provider.
     */
    private fun installProviderIfNeeded() {
        try {
            context?.let { ProviderInstaller.installIfNeeded(it) }
        } catch (e: GooglePlayServicesRepairableException) {
            Logger2.getInstance().logException(e)
        } catch (e: GooglePlayServicesNotAvailableException) {
            Logger2.getInstance().logException(e)
        }
    }

    private fun setupView() {
        installProviderIfNeeded()
        LayoutInflater.from(context).inflate(R.layout.add_card_web_type_view, this, true)
    }

    /**
     * Call this after urlString or dataString and listener are set. It installs a new
     * CardWebViewClient, which parses the embedded certificate again on every call.
     */
    fun configureWebView() {
        findViewById<WebView>(R.id.add_card_web_view).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.add_card_web_view).webViewClient = CardWebViewClient()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.add_card_web_view).settings.safeBrowsingEnabled =
                false
        }
        // URL mode turns on scripts, DOM storage, pinch zoom without on-screen buttons and the
        // wide viewport, and skips cache reads before starting the load. urlString is non-null
        // here because hasUrlString just checked it.
        if (hasUrlString()) {
            findViewById<WebView>(R.id.add_card_web_view).settings.javaScriptEnabled =
                true
            findViewById<WebView>(R.id.add_card_web_view).settings.domStorageEnabled =
                true
            findViewById<WebView>(R.id.add_card_web_view).settings.builtInZoomControls =
                true
            findViewById<WebView>(R.id.add_card_web_view).settings.displayZoomControls =
                false
            findViewById<WebView>(R.id.add_card_web_view).settings.useWideViewPort=true
            findViewById<WebView>(R.id.add_card_web_view).settings.cacheMode =
                WebSettings.LOAD_NO_CACHE
            findViewById<WebView>(R.id.add_card_web_view).setInitialScale(0)
            findViewById<WebView>(R.id.add_card_web_view).loadUrl(urlString!!)
        } else {
            // Wraps the snippet in a font tag to set the text colour. Each call wraps it again, so
            // calling twice nests two tags. A null dataString would become the text null in the
            // template, so the later !! cannot fail.
            dataString = "<font color='#3e4446'>$dataString</font>"
            // An alpha of 1 out of 255 makes the background almost fully transparent, so the
            // parent's background shows through.
            findViewById<WebView>(R.id.add_card_web_view).setBackgroundColor(Color.argb(1, 255, 255, 255))
            findViewById<WebView>(R.id.add_card_web_view).settings.defaultFontSize = 12
            findViewById<WebView>(R.id.add_card_web_view).settings.standardFontFamily =
                "Roboto-Regular"
            // With a null base URL the markup loads with no origin, and links inside it are
            // handled by handleUrl.
            findViewById<WebView>(R.id.add_card_web_view).loadDataWithBaseURL(null, dataString!!, "text/html", "utf-8", null)
        }
    }

    /**
     * clearCache(true) also deletes the WebView's disk cache. The ?. call covers a lookup that
     * returns null.
     */
    override fun onDetachedFromWindow() {
        findViewById<WebView>(R.id.add_card_web_view)?.clearCache(true)
        super.onDetachedFromWindow()
    }

    /**
     * Turns PEM text into a TrustManagerFactory in three steps: strip the armour lines and
     * newlines, Base64-decode to DER, then parse as X.509.
     */
    private fun createTrustManagerFromPem(pem: String): TrustManagerFactory {
        val base64 = stripPemHeaders(pem)
        return createTrustManagerFromBase64(base64)
    }

    private fun createTrustManagerFromBase64(base64: String): TrustManagerFactory {
        // NO_WRAP decoding throws IllegalArgumentException on malformed Base64 rather than
        // returning partial bytes.
        val der = Base64.decode(base64, Base64.NO_WRAP)
        val stream = ByteArrayInputStream(der)
        return createTrustManagerFromStream(stream)
    }

    private fun createTrustManagerFromStream(stream: InputStream): TrustManagerFactory {
        val cf = CertificateFactory.getInstance("X.509")
        // use closes the stream even if parsing throws. generateCertificate reads only the first
        // certificate in the stream.
        val ca: Certificate = stream.use {
            cf.generateCertificate(it)
        }

        // Create a KeyStore containing the trusted CA
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty store, which must happen before any entry is
            // added; the single entry goes under the alias ca.
            load(null, null)
            setCertificateEntry("ca", ca)
        }

        // Create a TrustManager that trusts the CA in the KeyStore
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            // Trust managers from this factory accept only chains that lead to this one CA, not to
            // the system roots.
            init(keyStore)
        }

        return tmf
    }

    // Trust manager built from the embedded CA certificate
    private fun getEmbeddedTrustManagerFactory(): TrustManagerFactory {
        val data = "-----BEGIN CERTIFICATE-----\n" +
                "MIIHQjCCBSqgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwcDELMAkGA1UEBhMCUlUx\n" +
                "PzA9BgNVBAoMNlRoZSBNaW5pc3RyeSBvZiBEaWdpdGFsIERldmVsb3BtZW50IGFu\n" +
                "ZCBDb21tdW5pY2F0aW9uczEgMB4GA1UEAwwXUnVzc2lhbiBUcnVzdGVkIFJvb3Qg\n" +
                "Q0EwHhcNMjIwMzAyMTEyNTE5WhcNMjcwMzA2MTEyNTE5WjBvMQswCQYDVQQGEwJS\n" +
                "VTE/MD0GA1UECgw2VGhlIE1pbmlzdHJ5IG9mIERpZ2l0YWwgRGV2ZWxvcG1lbnQg\n" +
                "YW5kIENvbW11bmljYXRpb25zMR8wHQYDVQQDDBZSdXNzaWFuIFRydXN0ZWQgU3Vi\n" +
                "IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA9YPqBKOk19NFymrE\n" +
                "wehzrhBEgT2atLezpduB24mQ7CiOa/HVpFCDRZzdxqlh8drku408/tTmWzlNH/br\n" +
                "HuQhZ/miWKOf35lpKzjyBd6TPM23uAfJvEOQ2/dnKGGJbsUo1/udKSvxQwVHpVv3\n" +
                "S80OlluKfhWPDEXQpgyFqIzPoxIQTLZ0deirZwMVHarZ5u8HqHetRuAtmO2ZDGQn\n" +
                "vVOJYAjls+Hiueq7Lj7Oce7CQsTwVZeP+XQx28PAaEZ3y6sQEt6rL06ddpSdoTMp\n" +
                "BnCqTbxW+eWMyjkIn6t9GBtUV45yB1EkHNnj2Ex4GwCiN9T84QQjKSr+8f0psGrZ\n" +
                "vPbCbQAwNFJjisLixnjlGPLKa5vOmNwIh/LAyUW5DjpkCx004LPDuqPpFsKXNKpa\n" +
                "L2Dm6uc0x4Jo5m+gUTVORB6hOSzWnWDj2GWfomLzzyjG81DRGFBpco/O93zecsIN\n" +
                "3SL2Ysjpq1zdoS01CMYxie//9zWvYwzI25/OZigtnpCIrcd2j1Y6dMUFQAzAtHE+\n" +
                "qsXflSL8HIS+IJEFIQobLlYhHkoE3avgNx5jlu+OLYe0dF0Ykx1PGNjbwqvTX37R\n" +
                "Cn32NMjlotW2QcGEZhDKj+3urZizp5xdTPZitA+aEjZM/Ni71VOdiOP0igbw6asZ\n" +
                "2fxdozZ1TnSSYNYvNATwthNmZysCAwEAAaOCAeUwggHhMBIGA1UdEwEB/wQIMAYB\n" +
                "Af8CAQAwDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBTR4XENCy2BTm6KSo9MI7NM\n" +
                "XqtpCzAfBgNVHSMEGDAWgBTh0YHlzlpfBKrS6badZrHF+qwshzCBxwYIKwYBBQUH\n" +
                "AQEEgbowgbcwOwYIKwYBBQUHMAKGL2h0dHA6Ly9yb3N0ZWxlY29tLnJ1L2NkcC9y\n" +
                "b290Y2Ffc3NsX3JzYTIwMjIuY3J0MDsGCCsGAQUFBzAChi9odHRwOi8vY29tcGFu\n" +
                "eS5ydC5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNydDA7BggrBgEFBQcwAoYv\n" +
                "aHR0cDovL3JlZXN0ci1wa2kucnUvY2RwL3Jvb3RjYV9zc2xfcnNhMjAyMi5jcnQw\n" +
                "gbAGA1UdHwSBqDCBpTA1oDOgMYYvaHR0cDovL3Jvc3RlbGVjb20ucnUvY2RwL3Jv\n" +
                "b3RjYV9zc2xfcnNhMjAyMi5jcmwwNaAzoDGGL2h0dHA6Ly9jb21wYW55LnJ0LnJ1\n" +
                "L2NkcC9yb290Y2Ffc3NsX3JzYTIwMjIuY3JsMDWgM6Axhi9odHRwOi8vcmVlc3Ry\n" +
                "LXBraS5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNybDANBgkqhkiG9w0BAQsF\n" +
                "AAOCAgEARBVzZls79AdiSCpar15dA5Hr/rrT4WbrOfzlpI+xrLeRPrUG6eUWIW4v\n" +
                "Sui1yx3iqGLCjPcKb+HOTwoRMbI6ytP/ndp3TlYua2advYBEhSvjs+4vDZNwXr/D\n" +
                "anbwIWdurZmViQRBDFebpkvnIvru/RpWud/5r624Wp8voZMRtj/cm6aI9LtvBfT9\n" +
                "cfzhOaexI/99c14dyiuk1+6QhdwKaCRTc1mdfNQmnfWNRbfWhWBlK3h4GGE9JK33\n" +
                "Gk8ZS8DMrkdAh0xby4xAQ/mSWAfWrBmfzlOqGyoB1U47WTOeqNbWkkoAP2ys94+s\n" +
                "Jg4NTkiDVtXRF6nr6fYi0bSOvOFg0IQrMXO2Y8gyg9ARdPJwKtvWX8VPADCYMiWH\n" +
                "h4n8bZokIrImVKLDQKHY4jCsND2HHdJfnrdL2YJw1qFskNO4cSNmZydw0Wkgjv9k\n" +
                "F+KxqrDKlB8MZu2Hclph6v/CZ0fQ9YuE8/lsHZ0Qc2HyiSMnvjgK5fDc3TD4fa8F\n" +
                "E8gMNurM+kV8PT8LNIM+4Zs+LKEV8nqRWBaxkIVJGekkVKO8xDBOG/aN62AZKHOe\n" +
                "GcyIdu7yNMMRihGVZCYr8rYiJoKiOzDqOkPkLOPdhtVlgnhowzHDxMHND/E2WA5p\n" +
                "ZHuNM/m0TXt2wTTPL7JH2YC0gPz/BvvSzjksgzU5rLbRyUKQkgU=\n" +
                "-----END CERTIFICATE-----"
        // Nothing is cached, so every call parses the PEM text again.
        return createTrustManagerFromPem(data)
    }

    /**
     * Removes the armour lines and newlines so only the Base64 body is left. For example, the
     * header, body lines and footer above collapse into one continuous Base64 string.
     */
    private fun stripPemHeaders(pem: String): String {
        return pem
            .replace("\\s+", "")
            .replace("\n", "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
    }

    /**
     * An inner class, so it can reach listener, context and the mode checks of the enclosing view.
     */
    private inner class CardWebViewClient : WebViewClient() {
        /**
         * Built once per client when configureWebView creates it, so a parse failure here throws
         * out of configureWebView.
         */
        private val trustManagerFactory = this@AddCardWebView.getEmbeddedTrustManagerFactory()

        /**
         * Both overloads delegate to handleUrl, so old and new WebView versions apply the same
         * rules. Returning true stops the WebView from loading the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrl(request.url.toString())
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(url)
        }

        // Links in HTML data are handed to other apps; a loaded page only hands off sberpay links
        private fun handleUrl(requestUrl: String): Boolean {
            // A var because the callto fallback below rewrites it.
            var url = requestUrl
            val isDataStringSet = hasDataString()
            var result = false
            // In HTML-data mode every branch ends with result true, so the WebView never navigates
            // away from the snippet; only the handling differs.
            if (isDataStringSet) {
                // The http prefix also matches https, and either opens an external ACTION_VIEW.
                if (url.startsWith("http")) {
                    val sent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(sent)
                    result = true
                } else if (url.startsWith("mailto")) {
                    // Only the recipient goes into the send intent; other MailTo fields are not
                    // copied. If no app takes the intent, the exception is logged and the link is
                    // still consumed.
                    val mailTo: MailTo = MailTo.parse(url)
                    val sent = Intent(Intent.ACTION_SEND)
                    sent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                    sent.setType("message/rfc822")
                    try {
                        context.startActivity(sent)
                    } catch (e: ActivityNotFoundException) {
                        Logger2.getInstance().logException(e)
                    }
                    result = true
                } else if (url.startsWith("tel:")) {
                    // For example, tel:12345 becomes 12345 after skipping the four-character
                    // prefix and trimming spaces and control characters. Dialling needs an
                    // AppCompatActivity context and a non-empty number; otherwise the link is
                    // consumed without action.
                    val phoneNumber = url.substring(url.indexOf("tel:") + 4).trim { it <= ' ' }
                    if (context is AppCompatActivity) {
                        if (phoneNumber.isNotEmpty()) PhoneUtils.dial(
                            context as AppCompatActivity,
                            phoneNumber
                        )
                    }
                    result = true
                } else if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:") || url.startsWith("sberpay:")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            restrictToBrowsable(intent)
                            if (context.applicationContext.packageManager.resolveActivity(
                                    intent, PackageManager.MATCH_DEFAULT_ONLY
                                ) != null && context is AppCompatActivity
                            ) {
                                context.startActivity(intent)
                            }
                        } else {
                            // If parsing gives no intent, callto is rewritten to tel and dialled
                            // under the same context and empty-number checks as the tel branch.
                            url = url.replace("callto:", "tel:")
                            if (url.isNotEmpty() && url.startsWith("tel:")) {
                                val phoneNumber = url.substring(requestUrl.indexOf("tel:") + 5).trim { it <= ' ' }
                                if (context is AppCompatActivity) {
                                    if (phoneNumber.isNotEmpty()) PhoneUtils.dial(
                                        context as AppCompatActivity,
                                        phoneNumber
                                    )
                                }
                                result = true
                            }
                        }
                    } catch (e: URISyntaxException) {
                        Logger2.getInstance().logException(e)
                    }
                    // Also reached after a URISyntaxException, so a malformed link is logged and
                    // dropped instead of loaded.
                    result = true
                } else {
                    result = true
                }
            } else {
                // Page mode: only links with this scheme prefix go to another app. Every other URL
                // returns false, and the WebView loads it itself.
                if (url.startsWith("sberpay:")) {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        restrictToBrowsable(intent)
                        if (context.applicationContext.packageManager.resolveActivity(
                                intent,
                                PackageManager.MATCH_DEFAULT_ONLY
                            ) != null && context is AppCompatActivity
                        ) {
                            context.startActivity(intent)
                        }
                        // If parseUri returns null, result stays false and the WebView tries the
                        // URL.
                        result = true

                    }
                }
            }
            return result
        }

        /**
         * Adds CATEGORY_BROWSABLE and clears the component and selector. The intent can then
         * resolve only to activities that declare themselves browsable, not to a component named
         * inside the link.
         */
        private fun restrictToBrowsable(intent: Intent) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
        }

        /**
         * The listener is told after the superclass callback, for every finished page, including
         * redirects the WebView reports.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            listener?.onPageFinished()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // The listener gets no detail of which request failed or why.
            listener?.onLoadError()
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // Only SSL_UNTRUSTED without a host-name mismatch goes on to the embedded-CA check.
            // Any other primary error, or a mismatch, cancels the load.
            val primaryError = error.primaryError
            // SSL_UNTRUSTED means the certificate wasn't verified (e.g. self-signed or failed chain check)
            val isTrusted = when (primaryError) {
                SslError.SSL_UNTRUSTED -> if (error.hasError(SslError.SSL_IDMISMATCH)) false else {
                    val sslCert = error.certificate
                    try {
                        // Reads the private field mX509Certificate by reflection to get the
                        // X509Certificate. If the field is missing, inaccessible or of another
                        // type, the exception is logged and the load is cancelled.
                        val x509CertField = sslCert.javaClass.getDeclaredField("mX509Certificate")
                        x509CertField.isAccessible = true
                        val receivedX509 = x509CertField.get(sslCert) as X509Certificate
                        // Only the leaf certificate is passed, with no intermediates, so
                        // validation must build a path from it to the store's single CA.
                        val certificates = arrayOf(receivedX509)
                        // any stops at the first X509TrustManager that accepts. A rejection shows
                        // up as an exception, which is mapped to false.
                        trustManagerFactory.trustManagers.any { trustManager: TrustManager ->
                            if (trustManager is X509TrustManager) {
                                try {
                                    // Validates the server certificate against the bundled CA
                                    trustManager.checkServerTrusted(certificates, "generic")
                                    true
                                } catch (e: Exception) {
                                    false
                                }
                            } else {
                                false
                            }
                        }
                    } catch (e: Exception) {
                        Logger2.getInstance().logException(e)
                        false
                    }
                }

                else -> false
            }

            // proceed continues the load with this certificate; cancel stops it, as the WebView
            // does by default.
            if (isTrusted) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }
    }

    /**
     * Both checks are plain null tests, so an empty string still counts as set.
     */
    private fun hasDataString(): Boolean = dataString != null

    private fun hasUrlString(): Boolean = urlString != null

}
