/*
 * Binds a list of crew types into RecyclerView rows, each showing a name, a plain or HTML tariff
 * description, an image loaded with Glide, a tariff icon and one or two cost labels. The cost
 * text, the icon and the row opacity come from singletons (OrderProvider, PaymentController,
 * CrewTypesCache, JaldaToService) that are read at bind time, so a row reflects their state only
 * when it is rebound, for example after setCrews calls notifyDataSetChanged. The adapter-wide
 * selectedPosition is written by whichever bound row equals the cache's selected crew type.
 * Holders compare it with the position stored in their WebView tag to decide whether HTML touches
 * and link taps act on the description or select the row. The listener hears of a selection only
 * when the selected row's HTML page finishes loading.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.format.HtmlUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;
import app.format.UrlOpener;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.tracking.CrewTypesCache;
import app.transport.special.JaldaToService;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * onBindViewHolder casts every holder to CrewGroupViewHolder, so rows must come from this
 * adapter's own onCreateViewHolder.
 */
public class CrewGroupAdapter extends BaseRecyclerAdapter {
    private final Context context;
    private List<CrewType> crews;
    /**
     * The size is computed once, when the class loads: 40% of the screen width, with the height
     * half of that. For example, a 1080 px wide screen gives 432 × 216. Glide receives it through
     * override, so decoded images are sized to it.
     */
    private static final int imageWidth = (int) (ScreenUtils.getScreenWidth() * 0.4);
    private static final int imageHeight = (int) (imageWidth * 0.5);
    private OnCrewSelectedListener listener;
    /**
     * This field is shared by all holders. It stays NO_POSITION until some bound row matches the
     * selected crew type. It is only ever overwritten with a matching row's position and never
     * cleared, so it keeps the last match until another row matches.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final boolean allowSelection = true;
    private final boolean allowDeselection = false;

    public CrewGroupAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the base cost: the server's preliminary cost for the crew group when preliminary
     * cost is enabled, otherwise the crew's own minimum cost. It returns 0 for a null crew or when
     * no preliminary info has arrived yet, and clamps the result so it never goes below zero.
     */
    private double getCrewCost(CrewType crew) {
        if (crew == null) {
            return 0;
        }

        double cost;
        if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                return 0;
            }
            OrderPreliminaryInfo.Cost crewGroupCost = orderPreliminaryInfo.getCostForCrewGroup(crew);
            cost = crewGroupCost.getCost();
        } else {
            cost = crew.getMinCost();
        }

        // A negative cost is clamped to zero.
        return Math.max(cost, 0);
    }

    /**
     * Passes the base cost through OrderProvider.getCrewCost when any one of four conditions
     * holds. These are: auction mode with this crew being the cache's selected crew type id, an
     * editable cost, auction enabled for the crew, or an allowed crew type. Otherwise the base
     * cost is shown unchanged. Both cost paths call this method to get the number they display.
     */
    private double getDisplayedCost(CrewType crewType) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        CrewTypesCache cache = CrewTypesCache.getInstance();
        int selectedDefaultCrewTypeId = cache.getSelectedCrewTypeId();

        if ((orderProvider.isAuctionMode() && crewType.getCrewTypeId() == selectedDefaultCrewTypeId)
                || orderProvider.isCostEditable(crewType)
                || orderProvider.isAuctionEnabledFor(crewType)
                || orderProvider.isCrewTypeAllowed(crewType)) {
            return orderProvider.getCrewCost(getCrewCost(crewType), crewType);
        } else {
            return getCrewCost(crewType);
        }
    }

    /**
     * This flag decides whether a row uses the WebView or the plain TextView. It also picks which
     * of the two views the image constraints attach to, and whether the HTML touch handler and
     * position tag are set.
     */
    private boolean hasHtmlTariffInfo(CrewType crewType) {
        return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
    }

    @Override
    public CrewGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is inflated against the parent so it gets the parent's layout params. It is not
        // attached to the parent, because RecyclerView attaches it itself.
        View v = inflater.inflate(R.layout.list_item_crew, parent, false);
        return new CrewGroupViewHolder(v);
    }

    /**
     * The given list itself is kept, so later changes to it show up on the next bind. Every
     * visible row is rebound, which also recomputes selectedPosition from the cache.
     */
    public void setCrews(List<CrewType> crews) {
        this.crews = crews;
        notifyDataSetChanged();
    }

    public void setOnCrewSelectedListener(OnCrewSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 before setCrews is called or after a null list is set.
     */
    @Override
    public int getItemCount() {
        if (crews != null) {
            return crews.size();
        }

        return 0;
    }

    /**
     * Assumes crews is non-null and that position is within its range. A null element is
     * tolerated, because bindCrew returns early without touching the row.
     */
    public void bindCrewItem(CrewGroupViewHolder holder, int position) {
        holder.bindCrew(crews.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindCrewItem((CrewGroupViewHolder) holder, position);
    }

    /**
     * Looks up each child view once, in the constructor. The bind methods then rewrite text,
     * visibility, alpha and paint flags on every bind, because a recycled holder keeps whatever
     * the previous crew left.
     */
    public class CrewGroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView costView;
        private final TextView finalCostView;
        private final ImageView imageView;
        private final TextView descView;
        private final WebView htmlDescView;
        private final ProgressBar loadingBar;
        private final ImageView tariffIconView;
        private final View rootView;

        public CrewGroupViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            nameView = itemView.findViewById(R.id.crew_group_name);
            costView = itemView.findViewById(R.id.crew_group_cost);
            finalCostView = itemView.findViewById(R.id.crew_group_final_cost);
            loadingBar = itemView.findViewById(R.id.image_load_wait_bar);
            imageView = itemView.findViewById(R.id.crew_group_image);
            descView = itemView.findViewById(R.id.crew_group_desc);
            htmlDescView = itemView.findViewById(R.id.crew_group_html_desc);
            tariffIconView = itemView.findViewById(R.id.inc_image_view);
        }

        /**
         * The line count is only known after layout, so the check runs in the next global layout
         * pass. The listener removes itself first, so each bind triggers it once. Text longer than
         * 200 lines is cut, given "...", and the view is fixed at 200 lines. Shorter text fixes
         * the view's height at its current line count.
         */
        private void limitDescriptionLines() {
            descView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            descView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int currentLinesCount = descView.getLineCount();
                            int maxLinesCount = 200;
                            if (currentLinesCount > maxLinesCount) {
                                int lineEndIndex = descView.getLayout().getLineEnd(maxLinesCount - 1);
                                String reduced = descView.getText().subSequence(0, lineEndIndex - maxLinesCount)  + "...";
                                descView.setText(reduced);
                                descView.setLines(maxLinesCount);
                            } else {
                                descView.setLines(descView.getLineCount());
                            }
                        }
                    }
            );
        }

        /**
         * Full opacity is used only when the cache's selected crew type matches this crew by both
         * id and name. Otherwise, or when either value is null, every view in the row is drawn at
         * 0.5. This runs before bindCostViews, so the plain estimate branch can copy nameView's
         * alpha.
         */
        private void updateAlpha(CrewType crewType) {
            CrewType selected = CrewTypesCache.getInstance().getSelectedCrewType();
            float alpha = 1.0f;

            if ((selected == null) || (crewType == null)) {
                alpha = 0.5f;
            } else if (!selected.getCrewTypeId().equals(crewType.getCrewTypeId())
                    || !selected.getName().equals(crewType.getName())) {
                alpha = 0.5f;
            }

            nameView.setAlpha(alpha);
            finalCostView.setAlpha(alpha);
            imageView.setAlpha(alpha);
            descView.setAlpha(alpha);
            costView.setAlpha(alpha);
            tariffIconView.setAlpha(alpha);
        }

        /**
         * Clones the layout's current constraints, changes one connection and applies them back.
         * It does nothing when the row root is not a ConstraintLayout. Callers use it to place the
         * description under the image when the image is shown, or under the tariff icon when it is
         * gone.
         */
        private void setImageConstraint(int topViewId, int bottomViewId) {
            if (rootView instanceof ConstraintLayout) {
                ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);

                // Attach the top side of bottomViewId to the bottom side of topViewId.
                constraintSet.connect(bottomViewId, ConstraintSet.TOP, topViewId, ConstraintSet.BOTTOM);
                constraintSet.applyTo(constraintLayout);
            }
        }

        /**
         * The touch handler is set only on rows with HTML tariff info. Those are the only rows
         * whose WebView is visible.
         */
        private void setupHtmlTouch(CrewType crewType) {
            if (hasHtmlTariffInfo(crewType)) {
                htmlDescView.setOnTouchListener((view, motionEvent) -> onHtmlTouch(view, motionEvent));
            }
        }

        /**
         * An estimate is shown only when all of these hold: preliminary cost is enabled,
         * JaldaToService destinations are off, and the departure has a title. The destination must
         * also have a title, but only if PaymentController requires a destination. The crew must
         * not be a bus type, and no order is available. For example, with a destination required
         * and an empty destination title, isEmptyTo is true and the method returns false. Without
         * that requirement, a missing destination does not block the estimate.
         */
        private boolean isEstimateShown(CrewType crew) {
            OrderProvider OP = OrderProvider.getInstance();
            UncreatedOrder order = OP.getUncreatedOrder();

            AddressBeforeCreating departureAddress = OP.getDepartureAddress();
            AddressBeforeCreating destinationAddress = order.getDestinationAddress();

            boolean isServerCanShowEstimateCost = PaymentController.getInstance().isDestinationRequired();

            boolean isEmptyFrom = (departureAddress == null || departureAddress.isEmptyTitle());
            boolean isEmptyTo = isServerCanShowEstimateCost
                    && (destinationAddress == null || destinationAddress.isEmptyTitle());
            boolean isJaldaTo = JaldaToService.getInstance().areDestinationsEnabled();
            boolean isIntercityCity = crew != null && crew.isBusType();

            return OrderProvider.getInstance().isPreliminaryCostEnabled()
                    && !isJaldaTo
                    && !isEmptyFrom
                    && !isEmptyTo
                    && !isIntercityCity
                    && !OrderProvider.getInstance().isOrderAvailable();
        }

        /**
         * A new client is created on every bind. Its callbacks read the holder's current tag and
         * the shared selectedPosition when they fire, not when they were created.
         */
        private WebViewClient createWebViewClient() {
            return new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The page loads asynchronously, so the listener is notified
                    // once the page of the selected item has finished loading.
                    if (listener != null) {
                        // Only the row whose tag matches the selected position notifies the
                        // listener. Pages of other rows finish loading silently.
                        boolean isBindingCompleted = getBoundPosition() == selectedPosition;

                        if (isBindingCompleted) {
                            listener.onCrewSelected(selectedPosition);
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // When this row is not the selected one, or it has no position tag, a link tap
                    // becomes a click on the row and the navigation is swallowed. In the selected
                    // row, the URL is routed by its prefix, tested in order, so "http" also
                    // matches "https". An empty URL returns false so the WebView handles it. Every
                    // other URL returns true, so the WebView never navigates away, even for a
                    // prefix that matches none of these.
                    int bindingPosition = getBoundPosition();
                    if (bindingPosition == RecyclerView.NO_POSITION || bindingPosition != selectedPosition) {
                        rootView.performClick();
                        return true;
                    }

                    if (url == null || url.isEmpty()) {
                        return false;
                    }

                    Logger2 logger = Logger2.getInstance();
                    if (url.startsWith("tel:")) {
                        UrlOpener.dialPhone(context, url);
                    } else if (url.startsWith("mailto")) {
                        UrlOpener.sendEmail(context, url);
                    } else if (url.startsWith("callto:")) {
                        UrlOpener.openCallto(context, url, logger);
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        UrlOpener.openIntentUri(context, url, logger);
                    } else if (url.startsWith("http")) {
                        UrlOpener.openUrl(context, url, logger);
                    }

                    return true;
                }
            };
        }

        /**
         * The settings and client are reapplied on each bind because the holder may be recycled.
         * The HTML is loaded from a string with no base URL after HtmlUtils wraps it. A null crew
         * loads a wrapped empty string.
         */
        private void setupWebView(CrewType crewType) {
            htmlDescView.getSettings().setJavaScriptEnabled(true);
            htmlDescView.getSettings().setDomStorageEnabled(true);
            htmlDescView.getSettings().setBuiltInZoomControls(true);
            htmlDescView.getSettings().setDisplayZoomControls(false);
            htmlDescView.getSettings().setUseWideViewPort(true);
            htmlDescView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // A scale of 0 leaves the initial zoom to the WebView's default. Together with the
            // wide viewport, this lets the page fit its content.
            htmlDescView.setInitialScale(0);
            htmlDescView.setWebChromeClient(new WebChromeClient());
            htmlDescView.setWebViewClient(createWebViewClient());
            htmlDescView.loadDataWithBaseURL(null,
                    HtmlUtils.wrapHtml(crewType != null ? crewType.getHtmlTariffInfo() : ""),
                    "text/html", "utf-8", null);
            // A long press is consumed and long clicks and haptic feedback are disabled, so
            // pressing and holding the description does nothing visible.
            htmlDescView.setOnLongClickListener(view -> onHtmlLongClick(view));
            htmlDescView.setLongClickable(false);
            htmlDescView.setHapticFeedbackEnabled(false);
        }

        /**
         * Reads back the position that highlightSelection stored as the tag and parses its string
         * form. It returns NO_POSITION when no tag is set.
         */
        private int getBoundPosition() {
            Object tag = htmlDescView.getTag();

            if (tag != null) {
                return NumberUtils.parseInt(tag.toString());
            }

            return RecyclerView.NO_POSITION;
        }

        /**
         * When the row is not selected, the touch is also fed to the row's own onTouchEvent, so
         * the row can show a press and receive the click that selects it. Returning false lets the
         * WebView handle the same event for scrolling and links.
         */
        private boolean onHtmlTouch(View v, MotionEvent motionEvent) {
            if (getBoundPosition() != selectedPosition) {
                rootView.onTouchEvent(motionEvent);
            }

            return false;
        }

        // Consumes long clicks on the tariff description.
        private static boolean onHtmlLongClick(View v) {
            return true;
        }

        /**
         * A null crew leaves the image as it was. With an empty path, the image and loading bar
         * are hidden and the description is attached under the tariff icon. Otherwise the image
         * goes INVISIBLE, so it keeps its space, while the bar spins. The Glide callbacks then
         * swap the two and re-anchor the description. Both callbacks return false, so Glide still
         * performs its default handling of the result.
         */
        private void loadImage(CrewType type) {
            if (type == null) {
                return;
            }
            if (type.getImgPath().isEmpty()) {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);

                setImageConstraint(R.id.inc_image_view,
                        hasHtmlTariffInfo(type) ? R.id.crew_group_html_desc : R.id.crew_group_desc);
            } else {
                imageView.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);

                Glide
                    .with(context)
                    .load(type.getImgPath())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .override(imageWidth, imageHeight)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model,
                                          Target<Drawable> target, boolean isFirstResource) {
                            loadingBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);

                            setImageConstraint(R.id.inc_image_view,
                                    hasHtmlTariffInfo(type) ? R.id.crew_group_html_desc : R.id.crew_group_desc);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                          Target<Drawable> target, DataSource dataSource,
                                          boolean isFirstResource) {
                            loadingBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);

                            setImageConstraint(R.id.crew_group_image,
                                    hasHtmlTariffInfo(type) ? R.id.crew_group_html_desc : R.id.crew_group_desc);

                            return false;
                        }
                    })
                    .into(imageView);
            }
        }

        /**
         * This is the cost path for rows that show an estimate. The label is hidden for a crew
         * flagged as JaldaTo, and only the text is cleared when there is no preliminary info or no
         * destination requirement. Otherwise, the crew's preliminary cost is formatted in one of
         * three modes: formatted price, discount, or plain total.
         */
        private void bindEstimateCost(CrewType crew) {
            OrderProvider OP = OrderProvider.getInstance();
            PaymentController paymentController = PaymentController.getInstance();
            OrderPreliminaryInfo orderPreliminaryInfo;
            boolean isJaldaTo = JaldaToService.getInstance().areDestinationsEnabled();

            if ((isJaldaTo || crew.isJaldaTo()) && isEstimateShown(crew)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else if (isJaldaTo && isEstimateShown(crew)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            } else if (((orderPreliminaryInfo = OP.getPreliminaryInfo()) == null || !isEstimateShown(crew)) || !PaymentController.getInstance().isDestinationRequired()) {
                finalCostView.setText(null);
            } else {
                // A FakeCrewType takes its estimate-final flag from AppSettings before the prefix
                // is chosen.
                if (crew instanceof FakeCrewType) {
                    crew.setEstimateIsFinal(app.orders.AppSettings.isEstimateFinal());
                }

                String prefix;
                OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crew);
                // The "~" prefix marks an approximate price. It is dropped when the estimate is
                // final, the crew type is allowed, the crew is in an auction order, or the cost is
                // not positive. For example, a non-final cost of 350 for an ordinary crew is shown
                // with "~", while a cost of 0 is not.
                if (crew.isEstimateIsFinal()
                        || OP.isCrewTypeAllowed(crew)
                        || (OP.isAuctionEnabledFor(crew) && paymentController.isAuctionOrder())
                        || cost.getCost() <= 0) {
                    prefix = "";
                } else {
                    prefix = "~";
                }

                if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                    String formattedCost = PaymentController.getInstance().formatPrice(cost.getCost());

                    if (crew.needToShowEstimate()) {
                        finalCostView.setText(String.format("%1$s%2$s", prefix, formattedCost));
                        finalCostView.setVisibility(View.VISIBLE);
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }
                } else if (PaymentController.getInstance().getFinalPrice(cost.getCost()) != cost.getCost()
                        && PaymentController.getInstance().canShowDiscount()) {
                    double costWithCoefficient = cost.getCost();
                    // For auction crews the raw cost is first adjusted through getCrewCost. Both
                    // the struck-through and the discounted figures then start from that adjusted
                    // value.
                    if (OP.isAuctionEnabledFor(crew)) {
                        costWithCoefficient = OP.getCrewCost(costWithCoefficient, crew);
                    }

                    String finalCrewCost = paymentController
                            .formatTotal(paymentController.getFinalPriceForCrew(costWithCoefficient, costWithCoefficient));

                    String costToDisplay = PaymentController.getInstance().formatTotal(costWithCoefficient);

                    if (crew.needToShowEstimate()) {
                        finalCostView.setText(String.format("%1$s%2$s", prefix, costToDisplay));
                        finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        finalCostView.setAlpha(0.5f);
                        finalCostView.setVisibility(View.VISIBLE);
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }

                    if (crew.needToShowEstimate()) {
                        costView.setText(String.format("%1$s%2$s", prefix, finalCrewCost));
                        costView.setVisibility(View.VISIBLE);
                    } else {
                        costView.setText(null);
                        costView.setVisibility(View.GONE);
                    }
                } else {
                    // In plain mode the number comes from getDisplayedCost, not from the
                    // preliminary cost object. Only finalCostView is used, and costView is hidden.
                    double costToDisplay = getDisplayedCost(crew);
                    String localCurrencyCost = PaymentController.getInstance().formatTotal(costToDisplay);
                    if (crew.needToShowEstimate()) {
                        finalCostView.setText(String.format("%1$s%2$s", prefix, localCurrencyCost));
                        finalCostView.setVisibility(View.VISIBLE);
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }
                    costView.setText(null);
                    costView.setVisibility(View.GONE);
                    // Resets the strike-through and fade that the discount branch may have left on
                    // a recycled view, matching the row's selection opacity.
                    finalCostView.setAlpha(nameView.getAlpha());
                    finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // Increased or reduced tariffs turn costView's text to the accent color. costView
                // is visible only in the discount mode.
                boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                costView.setTextColor(ContextCompat.getColor(
                        TaxophoneApplication.instance(),
                        isIncreased || isDecreased
                                ? R.color.accent
                                : R.color.primary_text_color));
            }
        }

        /**
         * HTML rows reload their page on every bind through setupWebView. Plain rows show the
         * crew's minimum cost per km format. bindCrew never passes null here.
         */
        private void bindNameAndDescription(CrewType crewType) {
            if (hasHtmlTariffInfo(crewType)) {
                setupWebView(crewType);
                nameView.setText(crewType.getName());
                htmlDescView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
            } else {
                nameView.setText(crewType.getName());
                descView.setText(crewType.getMinCostForKmFormat());
                htmlDescView.setVisibility(View.GONE);
                descView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Icons are chosen in priority order: auction, then prize, then increased, then decreased.
         * For example, a crew that has auction enabled and an increased tariff gets the auction
         * icon. The prize, increased and decreased icons are withheld from the BUSES, DELIVERY,
         * PARTNER and FRAME_PARTNER groups, but the auction icon is not. Bus types, missing
         * preliminary info and crews matching no case hide the icon.
         */
        private void bindTariffIcon(CrewType crew) {
            OrderProvider orderProvider = OrderProvider.getInstance();

            if (crew != null && crew.isBusType()) {
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();
            if (preliminaryInfo == null) {
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo.Cost crewCost =
                    preliminaryInfo.getCostForCrewGroup(crew);
            boolean isAuctionOrderForThisCrew = orderProvider.isAuctionEnabledFor(crew);

            boolean isPrizeOrder = crew != null && preliminaryInfo.isPrize()
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;

            boolean isCostIncreased = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED
                    && crew != null
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;

            boolean isCostDecreased = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED
                    && crew != null
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;

            int iconId;
            if (isAuctionOrderForThisCrew) {
                iconId = R.drawable.ic_auction;
            } else if (isPrizeOrder) {
                iconId = R.drawable.ic_tariff_prize;
            } else if (isCostIncreased) {
                iconId = R.drawable.icon_tariff_increased;
            } else if (isCostDecreased) {
                iconId = R.drawable.icon_tariff_decreased;
            } else {
                tariffIconView.setImageDrawable(null);
                tariffIconView.setVisibility(View.GONE);
                return;
            }

            Drawable icon = BitmapUtils.getDrawable(iconId);
            tariffIconView.setImageDrawable(icon);
            tariffIconView.setVisibility(View.VISIBLE);
        }

        /**
         * Selection is decided with equals against the cache's selected crew type, a test separate
         * from updateAlpha's id-and-name comparison. A matching row records its position in the
         * shared selectedPosition. The position is stored as the WebView tag only for HTML rows.
         * That happens after setupWebView starts loading, which is early enough, because
         * onPageFinished fires later on the main thread.
         */
        private void highlightSelection(CrewType type, int position) {
            CrewType selectedType = CrewTypesCache.getInstance().getSelectedCrewType();
            boolean isSelected = type.equals(selectedType);
            if (isSelected) {
                rootView.setBackgroundResource(R.drawable.super_group_background_selected);
                selectedPosition = position;
            } else {
                rootView.setBackgroundResource(R.drawable.super_group_background);
            }

            if (hasHtmlTariffInfo(type)) {
                htmlDescView.setTag(position);
            }
        }

        /**
         * This is the cost path for rows without an estimate, and for partner and delivery rows.
         * It first clears costView and the strike-through that the discount mode may have left.
         * JaldaTo and partner crews only have their text cleared, and their visibility is
         * unchanged. If there is an updated order with a positive preliminary cost and preliminary
         * cost is enabled, the label is hidden.
         */
        private void bindFinalCost(CrewType crew) {
            if (crew != null && crew.isBusType()) {
                costView.setText(null);
                finalCostView.setText(null);
                costView.setVisibility(View.GONE);
                finalCostView.setVisibility(View.GONE);
            } else {
                costView.setText(null);
                costView.setVisibility(View.GONE);
                finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                OrderProvider orderProvider = OrderProvider.getInstance();

                if (crew != null && crew.isJaldaTo()) {
                    finalCostView.setText(null);
                    return;
                }

                if (crew != null && crew.isPartnerType()) {
                    finalCostView.setText(null);
                    return;
                }

                UpdatedOrder order = orderProvider.getUpdatedOrder();
                OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();
                if (order != null
                        && preliminaryInfo != null
                        && preliminaryInfo.getCostForCrewGroup(crew).getCost() > 0
                        && orderProvider.isPreliminaryCostEnabled()) {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                    return;
                }

                UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
                AddressBeforeCreating to = uncreatedOrder.getDestinationAddress();

                boolean isWithoutTo = to == null;
                boolean isJaldaTo = JaldaToService.getInstance().areDestinationsEnabled();

                // Partner types returned above, so isEstimateShown can be true here only for
                // delivery types. Such a row gets no cost label when a destination is set.
                if ((isJaldaTo || !isWithoutTo) && isEstimateShown(crew)) {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                } else {
                    PaymentController paymentController = PaymentController.getInstance();
                    // Formatted-price mode shows the crew's minimum cost through the "from" string
                    // resource. Otherwise getDisplayedCost is used: shown as an exact total for
                    // allowed or editable crew types, and through the "from" format for all
                    // others.
                    if (PaymentController.getInstance().isFormattedPriceEnabled()) {
                        if (crew != null) {
                            String text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                    PaymentController.getInstance().formatPrice(crew.getMinCost()));
                            if (crew.needToShowEstimate()) {
                                finalCostView.setText(text);
                                finalCostView.setVisibility(View.VISIBLE);
                            } else {
                                finalCostView.setText(null);
                            }
                        }
                    } else if (crew != null) {
                        double adjustedPrice = getDisplayedCost(crew);

                        String text =
                                orderProvider.isCrewTypeAllowed(crew) || orderProvider.isCostEditable(crew) ?
                                        paymentController.formatTotal(adjustedPrice) :
                                        String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                                paymentController.formatTotal(adjustedPrice));
                        if (crew.needToShowEstimate()) {
                            finalCostView.setText(text);
                            finalCostView.setVisibility(View.VISIBLE);
                        } else {
                            finalCostView.setText(null);
                            finalCostView.setVisibility(View.GONE);
                        }
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }

                    // finalCostView turns accent-colored for increased or reduced tariffs. The
                    // same happens when the preliminary info is a prize and the crew group is not
                    // NORMAL, which is what isAuction holds. The color is only touched when
                    // preliminary info exists.
                    if (preliminaryInfo != null) {
                        OrderPreliminaryInfo.Cost crewCost =
                                preliminaryInfo.getCostForCrewGroup(crew);

                        boolean isIncreased = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                        boolean isDecreased = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                        boolean isAuction = crew != null && preliminaryInfo.isPrize()
                                && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL;

                        if (isIncreased || isDecreased || isAuction) {
                            finalCostView.setTextColor(
                                    ContextCompat.getColor(TaxophoneApplication.instance(),
                                            R.color.accent));
                        } else {
                            finalCostView.setTextColor(
                                    ContextCompat.getColor(context,
                                            R.color.primary_text_color));
                        }
                    }
                }
            }
        }

        /**
         * Non-partner, non-delivery rows with a shown estimate go to bindEstimateCost. All others
         * go to bindFinalCost.
         */
        private void bindCostViews(CrewType type) {
            boolean isEstimateShown = isEstimateShown(type);
            boolean isDeliveryType = type.isDeliveryType();

            if (isEstimateShown && !type.isPartnerType() && !isDeliveryType) {
                bindEstimateCost(type);
            } else {
                bindFinalCost(type);
            }
        }

        /**
         * The order of these calls matters. The description is set up first, which starts the page
         * load. highlightSelection then updates selectedPosition and the tag that the later touch
         * and page callbacks read. updateAlpha runs before bindCostViews so the plain estimate
         * branch can copy the row's opacity. A null crew leaves the row showing its previous
         * content.
         */
        void bindCrew(CrewType crew, int position) {
            if (crew == null) {
                return;
            }

            bindNameAndDescription(crew);
            highlightSelection(crew, position);
            loadImage(crew);
            bindItemView(rootView, position);
            limitDescriptionLines();
            updateAlpha(crew);
            bindCostViews(crew);
            bindTariffIcon(crew);
            setupHtmlTouch(crew);
        }
    }

    /**
     * Receives the adapter position of the selected row. It is called from the WebView client when
     * that row's HTML page finishes loading.
     */
    public interface OnCrewSelectedListener {
        void onCrewSelected(int position);
    }
}
