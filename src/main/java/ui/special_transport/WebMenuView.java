/*
 * Shows web content in a WebView placed under a top bar, choosing the page from a crew type or a
 * work mode. The constructor inflates the layout and may take a partner crew type from
 * CrewTypesCache. The caller then sets the mode, crew type and close listener. Each attach to the
 * window runs loadContent, which builds a fresh WebView and loads either partner HTML, a partner
 * frame link, a promotion link or an agreement offer URL. Link clicks are routed to phone, mail or
 * other apps, and back presses either step back in page history or close through the listener and
 * detach the WebView.
 */
package ui.special_transport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import base.BaseView;
import app.format.HtmlUtils;
import app.format.PhoneUtils;
import app.logging.Logger2;
import app.map.model.ThemeColor;
import app.promotion.PromotionFacade;
import app.tracking.CrewTypesCache;

import java.net.URISyntaxException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class WebMenuView extends BaseView {

    private TopBarView topBar;
    /**
     * Defaults to PARTNER_CREW_TYPE. A non-null crewType takes precedence over this mode in
     * loadContent, handleBackPress and onTopBarBack.
     */
    private WorkMode workMode;

    /**
     * Replaced on every setupWebView call and null until the first load, so the back handlers rely
     * on a load having happened first.
     */
    private WebView webView;
    /**
     * Filled at construction from the cached selection (partner kinds only) or by setCrewType.
     * When non-null it selects the page and the back behaviour.
     */
    private CrewType crewType;
    private ConstraintLayout rootLayout;
    private ProgressBar progressBar;

    /**
     * While null, both back handlers do nothing, and handleBackPress returns false.
     */
    private CloseListener listener;

    public WebMenuView(Context context) {
        super(context);
        workMode = WorkMode.PARTNER_CREW_TYPE;
        initViews();
    }

    public interface CloseListener {
        void onClose();
    }


    public enum WorkMode {
        PARTNER_CREW_TYPE,
        BECOME_DRIVER,
        OFFER_SITE
    }

    /**
     * Only detaches the view, which makes isOpened false. The detached instance is destroyed by
     * the next createWebView through the webView field.
     */
    private void removeWebView() {
        rootLayout.removeView(webView);
    }

    /** Open while the page's WebView stands in the layout. */
    private boolean isOpened() {
        return webView != null && webView.getParent() == rootLayout;
    }

    /**
     * Destroys the previous WebView before inserting the new one, so only one page lives in the
     * layout at a time. The caller stores the returned view in webView.
     */
    private WebView createWebView() {
        WebView view = new WebView(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        if (webView != null) {
            rootLayout.removeView(webView);
            webView.destroy();
        }
        // Also removes any other WebView children that might still be in the root layout.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof WebView) {
                rootLayout.removeView(child);
            }
        }

        view.setId(R.id.web_view);
        // Inserted at child index 1, right after the first child in drawing order. The constraint
        // set is cloned after insertion so it includes the new id.
        rootLayout.addView(view, 1);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // Pins the page below the top bar and stretches it to the start, end and bottom of the
        // root, filling the area under the bar.
        constraintSet.connect(R.id.web_view, ConstraintSet.TOP, R.id.top_bar_view, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(R.id.web_view, ConstraintSet.START, rootLayout.getId(), ConstraintSet.START, 0);
        constraintSet.connect(R.id.web_view, ConstraintSet.END, rootLayout.getId(), ConstraintSet.END, 0);
        constraintSet.connect(R.id.web_view, ConstraintSet.BOTTOM, rootLayout.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);
        return view;
    }

    /**
     * The inflated layout is attached to this view, so the later findViewById lookups find its
     * children. selectPartnerCrewType runs while workMode still holds its constructor default.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_taxophone_web_view, this, true);
        setupTopBar();
        rootLayout = findViewById(R.id.root);
        progressBar = findViewById(R.id.page_load_bar);
        selectPartnerCrewType();
    }

    /**
     * Only fills an empty crewType, and only in PARTNER_CREW_TYPE mode. A cached selection that is
     * not PARTNER or FRAME_PARTNER leaves crewType null.
     */
    private void selectPartnerCrewType() {
        if (crewType != null) return;
        if (workMode != WorkMode.PARTNER_CREW_TYPE) return;
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selectedCrewType == null) return;
        if (selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER ||
                selectedCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            crewType = selectedCrewType;
        }
    }

    /**
     * All bar setup is skipped when the layout has no top bar, but loadContent later calls the bar
     * without this check.
     */
    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);

        if (topBar != null) {
            topBar.setClickListener(this::onTopBarBack);
            topBar.setBackButtonFlags(true, false);
            topBar.setShouldShowTitle(true);
            topBar.setTitleSingleLine();
            topBar.setBackgroundType(ThemeColor.WHITE);
            topBar.setBackBackgroundType(ThemeColor.WHITE);
            topBar.updateViews();
        }
    }

    /**
     * Builds a new WebView each time. The progress bar shows from page start until page finish.
     */
    private void setupWebView() {
        webView = createWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        WebChromeClient wvcc = new WebChromeClient();
        webView.setWebChromeClient(wvcc);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(VISIBLE);
            }

            // Returning true stops the WebView from loading the URL itself. A null crewType counts
            // as PARTNER, so become-driver and offer-site pages follow partner rules. Any URL that
            // matches no branch returns false and loads inside the page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CrewType.CrewGroupProperties crewGroupProperties;
                if (crewType != null) {
                    crewGroupProperties = crewType.getCrewGroupProperties();
                } else {
                    crewGroupProperties = CrewType.CrewGroupProperties.PARTNER;
                }

                if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER
                        || crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (url == null || url.isEmpty()) {
                        return false;
                    }

                    if (url.startsWith("tel:")) {
                        // The URL starts with "tel:", so indexOf gives 0 and the number starts at
                        // 4. For example "tel: 8800 " yields "8800". An empty number is swallowed
                        // without dialing.
                        String phone = url.substring(url.indexOf("tel:") + 4).trim();
                        if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                            PhoneUtils.callPhone((AppCompatActivity) getContext(), phone);
                        }
                        return true;
                    } else if (url.startsWith("mailto")) {
                        // Only the recipient is passed to the send intent. The send is started
                        // only from an AppCompatActivity context, and a missing mail app is just
                        // logged.
                        MailTo mt = MailTo.parse(url);
                        Intent emailSite = new Intent(Intent.ACTION_SEND);
                        emailSite.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        emailSite.setType("message/rfc822");
                        if (getContext() instanceof AppCompatActivity) {
                            try {
                                getContext().startActivity(emailSite);
                            } catch (ActivityNotFoundException e) {
                                Logger2.getInstance().logException(e);
                            }
                        }
                        return true;
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                restrictToBrowsable(intent);
                            }
                            if (intent != null && getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                if (getContext() instanceof AppCompatActivity) {
                                    getContext().startActivity(intent);
                                }
                            }
                        } catch (URISyntaxException e) {
                            Logger2.getInstance().logException(e);
                        }
                        return true;
                    } else if (url.startsWith("callto:")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                restrictToBrowsable(intent);
                                if (getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    if (getContext() instanceof AppCompatActivity) {
                                        getContext().startActivity(intent);
                                    }
                                } else {
                                    // No app handles callto:, so dial the number directly
                                    String fixUrl = url.replace("callto:", "tel:");
                                    if (fixUrl.startsWith("tel:")) {
                                        // The substring index comes from url, not fixUrl.
                                        // "callto:123" has no "tel:", so indexOf gives -1, plus 5
                                        // gives 4, the length of "tel:", and for example "tel:123"
                                        // yields "123".
                                        String phone = fixUrl.substring(url.indexOf("tel:") + 5).trim();
                                        if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                            PhoneUtils.callPhone((AppCompatActivity) getContext(), phone);
                                        }
                                    }
                                }
                            }
                        } catch (URISyntaxException e) {
                            Logger2.getInstance().logException(e);
                        }
                        return true;
                    } else if (url.startsWith("http") && crewGroupProperties == CrewType.CrewGroupProperties.PARTNER && workMode != WorkMode.OFFER_SITE) {
                        try {
                            Uri uri = Uri.parse(url);
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                if (intent.resolveActivity(getContext().getApplicationContext().getPackageManager()) != null) {
                                    getContext().startActivity(intent);
                                    return true;
                                } else {
                                    // After the error the method falls through to return false, so
                                    // the WebView then loads the link itself.
                                    showNoBrowserError();
                                }
                            }
                        } catch (Exception e) {
                            Logger2.getInstance().logException(e);
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Adds the browsable category and clears any explicit component and selector, so resolution
     * can only reach activities that accept browsable links, not a component named in the URL.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * Handles the top bar back button. A crew type whose group is null, or is neither partner
     * kind, ignores the click.
     */
    private void onTopBarBack(View v) {
        if (listener == null) return;
        if (crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties == null) return;
            switch (crewGroupProperties) {
                // FRAME_PARTNER goes back in page history while it can, and otherwise falls
                // through into the PARTNER case and closes.
                case FRAME_PARTNER:
                    if (webView.canGoBack()) {
                        webView.goBack();
                        break;
                    }
                    // no page history left: close like a partner page

                case PARTNER:
                    listener.onClose();
                    removeWebView();
                    break;
            }
        } else if (workMode == WorkMode.OFFER_SITE) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
            listener.onClose();
            removeWebView();
        } else {
            listener.onClose();
            removeWebView();
        }
    }

    /**
     * Formats the string with an empty argument to blank out its placeholder, then trim removes
     * the spacing left around it. It uses the activity's own message display when the context is a
     * PermissionsActivity, and a Toast otherwise.
     */
    private void showNoBrowserError() {
        String message = String.format(getContext().getString(R.string.activity_taxi_company_no_browser), "").trim();
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showMessage(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for it. It is called with the trimmed
     * partner link from openPartnerSite.
     */
    private void openExternalLink(String link) {
        Intent aboutTaxopark = new Intent(Intent.ACTION_VIEW);
        aboutTaxopark.setData(Uri.parse(link));
        getContext().startActivity(aboutTaxopark);
    }

    /**
     * Order of choice: a crew type first, then BECOME_DRIVER, then OFFER_SITE. PARTNER_CREW_TYPE
     * mode with no crew type creates no WebView and loads nothing. Each early return leaves a
     * blank but configured WebView.
     */
    @Override
    protected void loadContent() {
        if (crewType != null) {
            setupWebView();
            if (crewType != null && crewType.getName() != null) {
                topBar.setTitle(crewType.getName());
                topBar.updateViews(); // the bar shows the title it holds only as it updates
            }

            if (crewType != null && crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                // A scale of 0 leaves the initial zoom to the WebView default, which works with
                // the wide viewport set just before it.
                webView.setInitialScale(0);

                if (crewType.getLinkToPartnerFrame() == null) return;
                webView.loadUrl(crewType.getLinkToPartnerFrame());
            } else if (crewType != null && crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Alpha 1 of 255 makes the page background almost fully transparent, so the layout
                // behind the HTML shows through.
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255));

                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");
                if (crewType.getPartnerInfo() == null) return;
                String partnerData = crewType.getPartnerInfo();
                // The partner HTML fragment is wrapped into a full document and loaded with no
                // base URL, so relative links in it have nothing to resolve against.
                String data = HtmlUtils.wrapHtml(partnerData);
                webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
        } else if (workMode == WorkMode.BECOME_DRIVER) {
            setupWebView();
            topBar.setTitle(getContext().getString(R.string.nav_item_become_driver));
            topBar.updateViews(); // the bar shows the title it holds only as it updates
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);
            // The selected promotion code string is loaded as a URL. When it is empty the page
            // stays blank.
            if (PromotionFacade.getInstance().getSelectedCode().isEmpty()) return;
            webView.loadUrl(PromotionFacade.getInstance().getSelectedCode());
        } else if (workMode == WorkMode.OFFER_SITE) {
            setupWebView();
            topBar.setTitle(getContext().getString(R.string.offer_site_title));
            topBar.updateViews(); // the bar shows the title it holds only as it updates
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);
            CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
            // The offer page loads only when the cached crew type uses a client agreement and has
            // a non-empty offer URL.
            if (selectedCrewType == null || !selectedCrewType.isUseClientAgreement()) return;
            String offerSite = selectedCrewType.getAgreementOfferUrl();
            if (offerSite != null && !offerSite.isEmpty()) {
                webView.loadUrl(offerSite);
            }
        }
    }

    /**
     * Returns true when the press was consumed, and false when no listener is set or the page is
     * not in the layout. Become-driver pages close at once without history steps. Offer and
     * frame-partner pages step back first, and partner pages close at once.
     */
    public boolean handleBackPress() {
        if (listener == null || !isOpened()) return false;

        if (workMode == WorkMode.BECOME_DRIVER && crewType == null) {
            listener.onClose();
            removeWebView();
            return true;
        } else if (workMode == WorkMode.OFFER_SITE && crewType == null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            listener.onClose();
            removeWebView();
            return true;
        } else if (crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                listener.onClose();
                removeWebView();
                return true;
            } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }

                listener.onClose();
                removeWebView();
                return true;
            }
        }

        // Reached for a crew type whose group is null or neither partner kind; the press is left
        // to the caller.
        return false;
    }

    /**
     * PARTNER opens the partner site link and FRAME_PARTNER opens the frame link, each in an
     * external app. A null or empty link, a null crew type, or another group does nothing.
     */
    public void openPartnerSite() {
        if (crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties == null) return;
            String linkToClient;
            if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                if (crewType.getLinkToPartnerSite() == null || crewType.getLinkToPartnerSite().isEmpty()) {
                    return;
                }
                linkToClient = crewType.getLinkToPartnerSite();
            } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (crewType.getLinkToPartnerFrame() == null || crewType.getLinkToPartnerFrame().isEmpty()) {
                    return;
                }
                linkToClient = crewType.getLinkToPartnerFrame();
            } else return;

            openExternalLink(linkToClient.trim());
        }
    }

    /** The page loads each time the panel puts the view on screen, in the mode and crew type set before. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        // clearCache(true) also deletes the WebView's disk cache files, so nothing cached remains
        // between attaches.
        if (webView != null) {
            webView.clearCache(true);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Takes effect at the next attach, when loadContent runs again.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Like setCrewType, this is read at the next load and by the back and link handlers. A crew
     * type that is set still overrides the mode.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }
}
