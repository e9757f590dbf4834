/*
 * Shows either a remote page or a block of HTML text in a WebView, and reports load success or
 * failure back to a WebCallback. The type of the callback passed to configureSource picks which of
 * the two is shown. configureSource must run before onCreateView, which reads url and htmlContent
 * to choose the mode. In HTML mode WebClient takes over every link the page follows and sends it
 * to another app or a phone call, or drops it. In url mode only sberpay: links are taken over, and
 * the rest load in place.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.net.URISyntaxException;

import app.format.PhoneUtils;

import app.logging.Logger2;

import app.orders2.PaymentController;

import company.TaxiCompanyProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.BradaDexActivity;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

public class WebFragment extends BaseFragment {

    private WebView webView;
    private String htmlContent;
    private String url;

    private WebCallback callback;

    @Keep
    public WebFragment() { }

    /**
     * Later checks overwrite earlier ones. A callback that matches none of the listed types leaves
     * both sources as they were.
     */
    public void configureSource(WebCallback callback) {
        this.callback = callback;

        if (callback instanceof AgreementActivity) {
            htmlContent = PaymentController.getInstance().getLastCardId();
        }

        if ((callback instanceof BradaDexActivity) || (callback instanceof AuthView)) {
            htmlContent = TaxiCompanyProvider.getInstance().getHtmlDescription();
        }

        if (callback instanceof PaymentAuthActivity) {
            url = PaymentController.getInstance().getPaymentReference();
        }
    }

    /**
     * Any non-null text, even an empty string, puts link handling in HTML mode.
     */
    private boolean hasHtmlContent() {
        return htmlContent != null;
    }

    private boolean hasUrl() {
        return url != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getContext() != null) {
                // Asks Google Play services to update the security provider used for network
                // connections. Both kinds of failure are ignored and the fragment goes on.
                ProviderInstaller.installIfNeeded(getContext());
            }
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        // The root of the inflated layout is the WebView itself.
        webView = (WebView) view;
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebClient());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // A url wins over HTML: when both are set, the page is loaded and the text is not shown.
        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setInitialScale(0);
            webView.loadUrl(url);
        } else {
            // The text is wrapped in a font tag that sets its colour. It is loaded with no base
            // URL, so relative links have nothing to resolve against.
            htmlContent = "<font color='#3e4446'>" + htmlContent + "</font>";
            // An alpha of 1 out of 255 leaves the background almost fully transparent.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Passing true also removes cached files on disk, not just the memory cache.
            webView.clearCache(true);
        }

        super.onDestroy();
    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Both overloads go to handleUrl; the String one serves older platform versions.
            // Returning true stops the WebView from loading the link itself, and false lets it
            // load the link.
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String calledUrl) {
            return handleUrl(calledUrl);
        }

        private boolean handleUrl(String calledUrl) {
            if (hasHtmlContent()) {
                Intent intentCalledUrl;

                if (calledUrl.startsWith("http")) {
                    intentCalledUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(calledUrl));
                } else if (calledUrl.startsWith("mailto")) {
                    MailTo mailTo = MailTo.parse(calledUrl);
                    intentCalledUrl = new Intent(Intent.ACTION_SEND);
                    intentCalledUrl.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                    intentCalledUrl.setType("message/rfc822");
                } else if (calledUrl.startsWith("tel:")) {
                    // Drops the scheme, so tel:123 gives 123 after trim. An empty number places no
                    // call, but the link is still consumed.
                    String phone = calledUrl.substring(calledUrl.indexOf("tel:") + 4).trim();
                    if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                        PhoneUtils.callPhone(((AppCompatActivity) getContext()), phone);
                    }
                    return true;
                } else if (calledUrl.startsWith("intent") || calledUrl.startsWith("market") || calledUrl.startsWith("callto:") || calledUrl.startsWith("sberpay:")) {
                    try {
                        Intent intent = parseBrowsableIntent(calledUrl);
                        // Stays false when the intent cannot be parsed to a target, when no
                        // activity resolves it, or when the context is not an AppCompatActivity.
                        // In those cases a phone fallback is tried.
                        boolean started = false;

                        if ((intent != null) && (getContext() != null) && (getContext().getApplicationContext() != null)) {
                            if ((getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) &&
                                    (getContext() instanceof AppCompatActivity)) {
                                getContext().startActivity(intent);
                                started = true;
                            }
                        }
                        if (!started) {
                            String phoneUrl = calledUrl.replace("callto:", "tel:");
                            if (phoneUrl != null && !phoneUrl.isEmpty() && phoneUrl.startsWith("tel:")) {
                                // The index is taken in calledUrl, not phoneUrl. For callto:123,
                                // calledUrl has no tel:, so -1 + 5 = 4 and phoneUrl tel:123 yields
                                // 123. intent, market and sberpay links never start with tel:
                                // here, so they stop without a call.
                                String phone = phoneUrl.substring(calledUrl.indexOf("tel:") + 5).trim();
                                if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                    PhoneUtils.callPhone(((AppCompatActivity) getContext()), phone);
                                }
                            }
                        }
                    } catch (URISyntaxException exc) {
                        Logger2.getInstance().logException(exc);
                    }

                    return true;
                } else {
                    // A link with any other scheme is consumed and nothing opens.
                    return true;
                }

                try {
                    // Calls the fragment's startActivity; when no app handles the link, the
                    // exception is only logged.
                    startActivity(intentCalledUrl);
                } catch (ActivityNotFoundException e) {
                    Logger2.getInstance().logException(e);
                }
                return true;
            } else if (calledUrl.startsWith("sberpay:")) {
                try {
                    Intent intent = parseBrowsableIntent(calledUrl);

                    if ((intent != null) && (getContext() != null) && (getContext().getApplicationContext() != null) &&
                            (getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) &&
                            (getContext() instanceof AppCompatActivity)) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException exc) {
                    Logger2.getInstance().logException(exc);
                    return false;
                }

                return true;
            } else {
                return false;
            }
        }

        private Intent parseBrowsableIntent(String calledUrl) throws URISyntaxException {
            // Also parses intent-scheme links. BROWSABLE is added and the explicit component and
            // selector are removed, so the intent resolves only by implicit matching to activities
            // that accept browser links.
            Intent intent = Intent.parseUri(calledUrl, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            return intent;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Called for each page that finishes, including the inline HTML.
            if (callback != null) {
                callback.onPageLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // This overload is also called when a subresource fails, so onPageError can arrive for
            // a page whose main document did load.
            if (callback != null) {
                callback.onPageError();
            }
        }
    }

    public interface WebCallback {
        void onPageLoaded();
        void onPageError();
    }
}
