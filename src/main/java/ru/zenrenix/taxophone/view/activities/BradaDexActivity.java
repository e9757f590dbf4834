/*
 * Displays a taxi company's details (name, phones, website, email, icon and description) for the
 * VtmInfo picked from VtmSelector, and lets the user choose that company. One of two static
 * starters launches the activity; each first sets the static isNoDeparture flag and the selector's
 * city-list-loaded flag. onCreate binds the views and reads cityInfo and vtmInfo in
 * setupSelectButton. loadBradaDex then takes the company from cache or loads it through Rx, and
 * showBradaDex fills the views. A description that HtmlUtils treats as HTML goes into a WebView;
 * other text goes into a TextView with clickable https links. The select button stores the choice
 * in VtmSelector, resets the InitialDataLoader session, and then either restarts with the
 * departure JSON or returns to InitialActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.AnalyticsManager;

import city.CityResolver;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import company.TaxiCompanyProvider;

import app.format.HtmlUtils;
import app.format.PhoneUtils;
import app.format.UrlOpener;

import app.logging.Logger2;

import app.order.OrderProvider;

import screens.ScreenIds;

import startup.InitialDataLoader;

import app.map.model.ThemeColor;

import app.tracking.CrewTypesCache;

import app.transport.special.JaldaToService;

import tellato.VtmSelector;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDex;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class BradaDexActivity extends ConnectivityActivity implements WebFragment.WebCallback {

	/**
	 * Static, so the value outlives any single instance; onDestroy sets it back to true.
	 */
	private static boolean shouldResetState = true;
	/**
	 * Static and shared by all instances. The starters write it before sending their intent, and
	 * isAllowed reads it when the select button is set up, so the last starter called decides
	 * whether the button can show.
	 */
	private static boolean isNoDeparture = false;

	private EllipsizedTextView nameView;
	private TextView phoneView;
	private TextView websiteView;
	private TextView emailView;
	private TextView infoView;
	private ImageView iconView;
	private Button selectButton;
	private ProgressBar progressBar;
	private WebView webView;

	/**
	 * Parsed from the "DEPARTURE_STRING" extra and null without one. Only onSelectButtonClick
	 * reads it, so reading it after setupContent does not change whether the button is shown.
	 */
	private AddressBeforeCreating departureAddress;

	/**
	 * Computed once, when the class loads, from the application resources. Glide uses this pixel
	 * value as both the width and the height of the icon.
	 */
	private static final int companyIconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);

	private Disposable disposable;
	/**
	 * Holds a single %s in the body, which wrapHtml fills through String.format.
	 */
	private final String htmlTemplate;
	private BradaDex bradaDex;

	/**
	 * Holds the network load subscription. onDestroy clears it, which disposes the subscription,
	 * so setCompany is not called into a destroyed activity.
	 */
	private final CompositeDisposable compositeDisposable = new CompositeDisposable();

	/**
	 * Set only when the selector's city is locked; otherwise it stays null, and finishToInitial
	 * skips the city step.
	 */
	private CityInfo cityInfo;
	private VtmInfo vtmInfo;


	/**
	 * Builds the template at construction time, before onCreate; getHtmlTemplate touches no views
	 * or resources, so it can run this early.
	 */
	public BradaDexActivity() {
		htmlTemplate = getHtmlTemplate();
	}

	@Override
	public void onBackPressed() {
		VtmSelector vtmSelector = VtmSelector.getInstance();
		// startWithDeparture sets this flag to true and startWithoutDeparture sets it to false.
		// Back therefore opens SelectVtmActivity only after the first starter, and
		// super.onBackPressed runs in both cases.
		if (vtmSelector.isCityListLoaded()) {
			SelectVtmActivity.startSelectVtmDefault(this);
			finish();
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_taxi_company);
		// rootLayout is inherited. showNoBrowser in linkifyHttpsLinks passes it to showMessageView
		// as the message host.
		rootLayout = findViewById(R.id.screen_root);

		setupTopBar();
		bindViews();
		// Must run after bindViews. setupContent fills vtmInfo before loading, and loadBradaDex
		// does nothing while vtmInfo is null.
		setupContent();

		departureAddress = readDepartureAddress();
	}

	@Override
	protected void onDestroy() {
		compositeDisposable.clear();
		shouldResetState = true;
		if (disposable != null) {
			disposable.dispose();
			disposable = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logScreenView();
	}

	private void logScreenView() {
		AnalyticsManager.getInstance().setCurrentScreen(this, ScreenIds.TAXI_COMPANY, getClass(), new Bundle());
	}

	private void setupTopBar() {
		TopBarView topBarView = findViewById(R.id.top_bar_view);
		topBarView.setBackButtonFlags(true, false);
		topBarView.setBackgroundType(ThemeColor.WHITE);
		topBarView.setBackBackgroundType(ThemeColor.WHITE);
		topBarView.setShouldShowTitle(true);
		topBarView.setTitleSingleLine();
		topBarView.setTitle(getString(R.string.nav_item_about_company));


		// Routes the top bar's back arrow through onBackPressed, so the same VtmSelector check
		// applies.
		topBarView.setClickListener(this::onBackClick);
		topBarView.updateViews();
	}

	private void onBackClick(View view) {
		onBackPressed();
	}

	private void setupContent() {
		// setupSelectButton assigns vtmInfo, and loadBradaDex reads it, so the two calls cannot
		// swap places.
		setupSelectButton();
		loadBradaDex();
	}

	private String getHtmlTemplate() {
		StringBuilder htmlTemplate = new StringBuilder();
		htmlTemplate.append("<!DOCTYPE html>")
				.append("<head>")
				.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">")
				.append("</head>")
				.append("<body>%s</body>")
				.append("</html>");
		return htmlTemplate.toString();
	}

	private AddressBeforeCreating readDepartureAddress() {
		Intent intent = getIntent();
		if (intent == null) {
			return null;
		}

		// startWithDeparture writes this extra. Gson turns it into an AddressBeforeCreating here,
		// and onSelectButtonClick turns it back into JSON; a missing or empty extra yields null.
		String departureString = intent.getStringExtra("DEPARTURE_STRING");
		if (!TextUtils.isEmpty(departureString)) {
			Gson gson = new Gson();
			return gson.fromJson(departureString, AddressBeforeCreating.class);
		}

		return null;
	}

	private void updateDescription() {
		// Leaves at most one of infoView and webView visible. When the description is empty, both
		// are hidden.
		if (TextUtils.isEmpty(bradaDex.getDescription())) {
			infoView.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
		} else {
			String description = bradaDex.getDescription();
			if (HtmlUtils.isHtml(description)) {
				loadWebDescription(description);
				webView.setVisibility(View.VISIBLE);
				infoView.setVisibility(View.GONE);
			} else {
				showTextDescription(description);
				infoView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads back the text that showBradaDex put into phoneView, so it must run after that text is
	 * set. Each phone gets its own span that dials exactly that number through PhoneUtils.dial.
	 */
	private void linkifyPhones() {
		String phoneText = phoneView.getText().toString();
		if (TextUtils.isEmpty(phoneText)) {
			return;
		}
		Spannable spanString = new SpannableString(phoneText);

		// Must match the separator showBradaDex uses to join the phones, or the split finds
		// only one entry.
		String separator = System.getProperty("line.separator");
		if (separator != null) {
			String[] phones = phoneText.split(separator);
			for (String phone : phones) {
				ClickableSpan spannableString = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						PhoneUtils.dial(BradaDexActivity.this, phone);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(ContextCompat.getColor(BradaDexActivity.this, R.color.vtm_ino_links_color));
					}
				};
				// Example: for the text "111\n222" the split gives "111" and "222", which get
				// spans 0..3 and 4..7. A phone that indexOf cannot find makes the whole text dial
				// it.
				int start = phoneText.indexOf(phone);
				if (start < 0) {
					spanString.setSpan(spannableString, 0, phoneText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spanString.setSpan(spannableString, start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// Without LinkMovementMethod the ClickableSpans receive no taps.
			phoneView.setMovementMethod(LinkMovementMethod.getInstance());
			phoneView.setText(spanString, TextView.BufferType.SPANNABLE);
		}
	}

	private void bindViews() {
		nameView = findViewById(R.id.taxi_company_name);
		phoneView = findViewById(R.id.taxi_company_phone);
		websiteView = findViewById(R.id.taxi_company_website);
		emailView = findViewById(R.id.taxi_company_email);
		infoView = findViewById(R.id.taxi_company_info);
		iconView = findViewById(R.id.taxi_company_icon);
		selectButton = findViewById(R.id.taxi_company_select_button);
		progressBar = findViewById(R.id.vtm_icon_load_wait_bar);
		webView = findViewById(R.id.taxi_company_view);
	}

	private void setupSelectButton() {
		VtmSelector vtmSelector = VtmSelector.getInstance();
		boolean isCityLocked = vtmSelector.isCityLocked();

		// A locked city supplies both the city and the VTM. Unlocking right away means the lock
		// applies to this one opening only; the unlocked path leaves cityInfo null.
		if (isCityLocked) {
			cityInfo = vtmSelector.getSelectedCity();
			vtmInfo = vtmSelector.getSelectedVtm();
			vtmSelector.setCityLocked(false);
		} else {
			vtmInfo = vtmSelector.getSelectedVtmInGroup();
		}

		boolean allowed = isAllowed();
		boolean citySelected = cityInfo != null;
		boolean vtmSelected = vtmInfo != null;
		// Example: after startWithoutDeparture, allowed is false and the button is hidden whatever
		// is selected. With allowed true and both infos null, it is hidden as well.
		boolean showButton = allowed && (citySelected || vtmSelected);
		selectButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
		selectButton.setOnClickListener(view -> onSelectButtonClick(vtmSelector, view));

		resetSelectButtonText();
	}

	private void onSelectButtonClick(VtmSelector vtmSelector, View view) {
		// For a delivery or bus crew type, the crew-type cache is switched on before the company
		// changes.
		CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
		CrewType crewType = crewTypesCache.getSelectedCrewType();
		if (crewType != null) {
			if (crewType.isDeliveryType() || crewType.isBusType()) {
				CrewTypesCache.getInstance().setCacheEnabled(true);
			}
		}

		// With a departure that has coordinates, the code selects the city and VTM, resets the
		// session and restarts, handing the departure JSON on. The return skips the
		// finishToInitial path below.
		if (departureAddress != null && departureAddress.withCoordinates()) {
			Gson gson = new Gson();
			String departureString = gson.toJson(departureAddress);
			if (cityInfo != null) {
				VtmSelector.getInstance().selectCityInVtm(cityInfo);
			}
			if (vtmInfo != null) {
				VtmSelector.getInstance().selectVtmAndTrack(vtmInfo);
			}

			InitialDataLoader.getInstance().resetSession();
			restartWithMessage(departureString);
			return;
		}

		VtmInfo selectedVtm = vtmSelector.getSelectedVtmInGroup();
		// Confirms through a dialog when the group's selected VTM differs from this one and orders
		// exist; finishToInitial then runs only from the dialog callback. The CityResolver update
		// and clear run only on the direct path.
		if (selectedVtm != null && !selectedVtm.equals(vtmInfo) && OrderProvider.getInstance().getOrdersCount() > 0) {
			showChangeVtmDialog(() -> finishToInitial());
		} else {
			finishToInitial();
			CityResolver.getInstance().update();
			CityResolver.getInstance().clear();
		}
	}

	private boolean isAllowed() {
		// True only after startWithDeparture, because startWithoutDeparture sets isNoDeparture.
		return !isNoDeparture;
	}

	private void resetSelectButtonText() {
		if (selectButton != null) {
			selectButton.setText(R.string.activity_taxi_company_select_button);
		}
	}

	private void finishToInitial() {
		// The city is applied before the VTM, and both are skipped when null. After the session
		// reset, JaldaToService is enabled again unless the city is auto-selected, and then
		// InitialActivity replaces this screen.
		if (cityInfo != null) {
			VtmSelector.getInstance().selectCityInAllVtms(cityInfo);
		}
		if (vtmInfo != null) {
			VtmSelector.getInstance().selectVtm(vtmInfo);
		}
		InitialDataLoader.getInstance().resetSession();
		if (!VtmSelector.getInstance().shouldAutoSelectCity()) {
			JaldaToService.getInstance().setDisabled(false);
		}
		InitialActivity.startFrom(this);
		finish();
	}

	private void loadBradaDex() {
		// Without a VTM nothing is loaded, and the views keep their layout defaults.
		if (vtmInfo == null) {
			return;
		}
		TaxiCompanyProvider bradaDexProvider = TaxiCompanyProvider.getInstance();
		// shouldUpdate judges the cached entry against this VTM. On a refresh, the load by key
		// runs on the io scheduler and delivers on the main thread; an error is only logged and
		// leaves the views unfilled.
		BradaDexTimestamped timestampedBradaDex = bradaDexProvider.getCachedCompany(vtmInfo);
		boolean shouldUpdate = TaxiCompanyProvider.shouldUpdate(timestampedBradaDex, vtmInfo);
		if (shouldUpdate) {
			Logger2.getInstance().debug(BradaDexActivity.class, "shouldUpdateBradaDex");
			compositeDisposable.add(
					bradaDexProvider.loadCompany(vtmInfo.getKey())
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.map(BradaDexTimestamped::getBradaDex)
							.subscribe(this::setCompany,
									BradaDexActivity::logError));
		} else {
			// Marks the cache as checked and shows the cached company. timestampedBradaDex is
			// dereferenced here, so this branch needs a non-null cached entry.
			bradaDexProvider.updateCacheType(CacheableData.CacheType.CACHE_CHECKED, vtmInfo);
			BradaDex company = timestampedBradaDex.getBradaDex();
			if (company != null) {
				this.bradaDex = company;
				showBradaDex();
			}
		}
	}

	/**
	 * A null company is ignored, so the screen keeps whatever it showed before.
	 */
	private void setCompany(BradaDex company) {
		if (company != null) {
			bradaDex = company;
			showBradaDex();
		}
	}

	private void loadWebDescription(String description) {
		// JavaScript, DOM storage and zoom gestures are enabled without the zoom buttons, and
		// caching is off. A wide viewport works with the viewport meta tag in the template, and
		// scale 0 leaves the initial zoom to the WebView.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setInitialScale(0);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(createWebViewClient());
		description = wrapHtml(description);
		// A null base URL means relative links in the description have no site to resolve against.
		webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
	}

	private void showTextDescription(String description) {
		int linkHighlightColor = ContextCompat.getColor(BradaDexActivity.this, R.color.hyperlink_highlight_color);
		// Sets the colour shown while a link is pressed; the movement method below lets the spans
		// receive taps.
		infoView.setHighlightColor(linkHighlightColor);
		Spannable spannable = linkifyHttpsLinks(description);
		infoView.setText(spannable, TextView.BufferType.SPANNABLE);
		infoView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private Spannable linkifyHttpsLinks(String description) {
		if (description == null || description.isEmpty()) {
			return new SpannableString("");
		}
		SpannableString spannable = new SpannableString(description);
		String[] split = description.split("\\s");
		for (final String part : split) {
			if (part.trim().startsWith("https:")) {
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// Uses the application context; when no browser opens the link,
						// showNoBrowser shows a message in rootLayout.
						HtmlUtils.openLink(getApplicationContext(), part.trim(), this::showNoBrowser);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(ContextCompat.getColor(BradaDexActivity.this, R.color.hyperlink_color));
					}

					private void showNoBrowser() {
						showMessageView(BradaDexActivity.this.rootLayout, R.string.activity_taxi_company_no_browser, false);
					}
				};
				int startIndex = description.indexOf(part.trim());
				int endIndex = startIndex + part.trim().length();
				int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
				spannable.setSpan(clickableSpan, startIndex, endIndex, flags);
			}
		}
		return spannable;
	}

	// A fragment without its own <body> is wrapped into the page template
	private String wrapHtml(String html) {
		if (!TextUtils.isEmpty(html)) {
			StringBuilder newHtml = new StringBuilder();
			// Both branches prepend the same image style. The check looks for the exact text
			// "<body>", so a body tag with attributes takes the template path. Example:
			// "<p>Hi</p>" becomes the style plus the template with "<p>Hi</p>" inside its body.
			if (html.contains("<body>")) {
				newHtml.append("<style>img{display: inline;height: auto;max-width: 100%;}</style>");
				newHtml.append(html);
			} else {
				newHtml.append("<style>img{display: inline;height: auto;max-width: 100%;}</style>");
				newHtml.append(String.format(htmlTemplate, html));
			}
			return newHtml.toString();
		} else {
			return "";
		}
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && !url.isEmpty()) {
					// Any non-empty URL is kept out of the WebView, even one no handler opens
					Logger2 logger = Logger2.getInstance();
					// "mailto" is matched without its colon, and "http" also covers https.
					// Returning true stops the WebView from loading the URL; an empty or null URL
					// returns false, and the WebView loads it itself.
					if (url.startsWith("tel:")) {
						UrlOpener.dialPhone(BradaDexActivity.this, url);
					} else if (url.startsWith("mailto")) {
						UrlOpener.sendEmail(BradaDexActivity.this, url);
					} else if (url.startsWith("callto:")) {
						UrlOpener.openCallto(BradaDexActivity.this, url, logger);
					} else if (url.startsWith("intent") || url.startsWith("market")) {
						UrlOpener.openIntentUri(BradaDexActivity.this, url, logger);
					} else if (url.startsWith("http")) {
						UrlOpener.openUrl(BradaDexActivity.this, url, logger);
					}
					return true;
				}

				return false;
			}
		};
	}

	private void showBradaDex() {
		// The name comes from vtmInfo, not from the loaded company, so it is not set when vtmInfo
		// is null.
		if (vtmInfo != null) {
			nameView.setMaxLines(3);
			nameView.setText(vtmInfo.getCompanyName());
		}
		String url = bradaDex.getUrl();
		String email = bradaDex.getEmail();
		String iconPath = bradaDex.getIconPath();

		String separator = System.getProperty("line.separator");
		if (separator != null) {
			// PhoneUtils splits the raw phone string, and the parts are joined with the line
			// separator that linkifyPhones later splits on; an empty result hides the view.
			String phones = TextUtils.join(separator, PhoneUtils.splitPhones(bradaDex.getPhone()));
			phoneView.setText(phones);
			phoneView.setVisibility(TextUtils.isEmpty(phones) ? View.GONE : View.VISIBLE);
		}

		websiteView.setText(url);
		websiteView.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
		// The underline flag is OR'ed into the existing paint flags, so the other flags stay set.
		websiteView.setPaintFlags(websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		emailView.setText(email);
		emailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
		emailView.setPaintFlags(emailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// linkifyPhones must follow setText on phoneView, because it reads that text back.
		loadIcon(iconPath);
		linkifyPhones();
		setupWebsiteClick();
		setupEmailClick();
		updateDescription();
	}

	private void setupEmailClick() {
		emailView.setOnClickListener(this::onEmailClick);
	}

	private void setupWebsiteClick() {
		websiteView.setOnClickListener(this::onWebsiteClick);
	}

	private void onWebsiteClick(View view) {
		String url = bradaDex.getUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));

		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			showErrorMessage(R.string.activity_taxi_company_no_browser);
		}
	}

	private void onEmailClick(View view) {
		// ACTION_SEND with the message/rfc822 type targets mail apps. The recipient is added only
		// when an email exists, and a missing client shows an error message.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(bradaDex.getEmail())) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{bradaDex.getEmail()});
		}
		emailIntent.setType("message/rfc822");
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			showErrorMessage(R.string.activity_taxi_company_no_email_client);
		}
	}

	/**
	 * Static, so it can serve as the Rx error callback without capturing the activity.
	 */
	private static void logError(Throwable e) {
		Logger2.getInstance().logException(e);
	}

	private void loadIcon(String iconPath) {
		if (!TextUtils.isEmpty(iconPath)) {
			// The icon is INVISIBLE rather than GONE, so it keeps its space while the progress bar
			// shows. Disk caching is off, so the icon is not kept on disk, and failures fall back
			// to ic_launcher. An empty path sets ic_launcher directly and leaves the progress bar
			// alone.
			iconView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			Glide.with(this).load(iconPath)
					.override(companyIconSize, companyIconSize)
					.listener((RequestListener<Drawable>) createImageListener())
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.dontTransform().transition(DrawableTransitionOptions.withCrossFade(250))
					.error(R.drawable.ic_launcher)
					.into(iconView);
		} else {
			iconView.setImageResource(R.drawable.ic_launcher);
		}
	}

	private RequestListener createImageListener() {
		return new RequestListener() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
				// Hides the progress bar and shows the launcher icon. Returning false lets Glide
				// also apply its error drawable.
				progressBar.setVisibility(View.GONE);
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageDrawable(ContextCompat.getDrawable(BradaDexActivity.this, R.drawable.ic_launcher));
				return false;
			}

			@Override
			public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
							 boolean isFirstResource) {
				return showResource((Drawable) resource, model, target, dataSource, isFirstResource);
			}

			public boolean showResource(Drawable resource, Object model, Target target, DataSource dataSource,
										boolean isFirstResource) {
				// Returning false lets Glide put the drawable into iconView with the cross-fade.
				progressBar.setVisibility(View.GONE);
				iconView.setVisibility(View.VISIBLE);
				return false;
			}
		};
	}

	/**
	 * Both WebFragment.WebCallback methods do nothing here.
	 */
	@Override
	public void onPageLoaded() {

	}

	@Override
	public void onPageError() {

	}

	public static void startWithDeparture(Context context, String departureString) {
		// Clears isNoDeparture and marks the city list as loaded, so the select button can show
		// and back opens SelectVtmActivity. A null or empty departure adds no extra, and
		// readDepartureAddress then yields null.
		isNoDeparture = false;
		VtmSelector.getInstance().setCityListLoaded(true);

		Intent intent = new Intent(context, BradaDexActivity.class);

		if (!(departureString == null || departureString.isEmpty())) {
			Bundle bundle = new Bundle();
			bundle.putString("DEPARTURE_STRING", departureString);
			intent.putExtras(bundle);
		}

		context.startActivity(intent);
	}

	public static void startWithoutDeparture(Context context) {
		// Sets isNoDeparture, so the select button stays hidden, and marks the city list as not
		// loaded, so back just closes the screen.
		isNoDeparture = true;
		VtmSelector.getInstance().setCityListLoaded(false);
		Intent intent = new Intent(context, BradaDexActivity.class);
		context.startActivity(intent);
	}
}
