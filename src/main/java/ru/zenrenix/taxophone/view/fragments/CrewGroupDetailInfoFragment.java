/*
 * Displays the details of one crew type: its name, an image loaded with Glide and a minimum "from"
 * price. It also shows the current price with an optional struck-through pre-discount price, a
 * cars line, a plain or HTML tariff description, a button that opens the tariffs screen, and a
 * block for auction, prize, increased or reduced tariffs. The crew type comes only from
 * newInstance, while prices, order state and flags are read from shared singletons such as
 * OrderProvider, PaymentController and JaldaToService. onViewCreated finds the views, then
 * bindData runs the update methods in a fixed order. While resumed, the fragment reports to a
 * CrewGroupListener whether its description can scroll.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import company.TaxiCompanyProvider;

import app.orders2.PaymentController;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

import auth.AuthManager;

import widgets.BaseCrewTypesPager.CrewGroupListener;

import app.tracking.CrewTypesCache;

import app.format.ScreenUtils;

import app.format.UrlOpener;

import app.format.HtmlUtils;

public class CrewGroupDetailInfoFragment extends BaseFragment {
    private final boolean enabled = false;


/**
 * View references are assigned in initViews and stay null until onViewCreated runs, so the update
 * methods must not be called before then.
 */
private ConstraintLayout rootLayout;
private TextView crewGroupNameView;
private TextView currentPriceView;
private TextView priceWithDiscountView;
private TextView minPriceView;
private ImageView crewTypeImage;
private TextView tariffCarsView;
private TextView tariffDescView;
private WebView tariffHtmlDescView;
private TextView tariffIncMsgView;
private TextView tariffIncCommentView;
private ImageView incImageView;
private Group tariffIncGroup;
private ImageButton infoImageButton;

private ProgressBar imageLoadWaitBar;
private NestedScrollView tariffDescScroll;

/**
 * Set only by newInstance. A fragment recreated through the no-argument constructor keeps it null,
 * and bindData then leaves every view at its layout defaults.
 */
private CrewType crewType;
private View tariffIncSeparator;
/**
 * True between onResume and onPause. Scroll events outside that window are not forwarded to the
 * listener.
 */
private boolean resumed;
private CrewGroupListener scrollListener;
private ProgressBar pageLoadBar;

@Keep
public CrewGroupDetailInfoFragment() {
}

/**
 * True for the NORMAL and SUPER_GROUP group properties, false for any other value and for null.
 */
private boolean isGroupCrew(CrewType crewType) {
    if (crewType == null) return false;

    return crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL || crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
}

/**
 * Checks the tariff comment of the VTM currently selected in its group, and counts an empty or
 * null comment as absent. It is used only to decide whether the info button appears.
 */
private boolean hasVtmTariffComment() {
    VtmInfo info = VtmSelector.getInstance().getSelectedVtmInGroup();

    return !TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getTariffComment(info));
}

/**
 * Ties the bottom of the image to the top of the cars text, which undoes a layout that
 * applyNoImageConstraints left on an earlier bind.
 */
private void applyCrewImageConstraints() {
    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(rootLayout);
    constraintSet.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);
    constraintSet.applyTo(rootLayout);

    rootLayout.requestLayout();
}

private void notifyScrollState() {
    // A positive direction asks whether the view can scroll down, a negative one whether it can
    // scroll up.
    boolean hasDown = tariffDescScroll.canScrollVertically(1);
    boolean hasUp = tariffDescScroll.canScrollVertically(-1);

    if (scrollListener != null) {
        // When the text fits and neither direction scrolls, down is still reported as true. So
        // text with no scroll gives (true, false), the top of long text gives (true, false) and
        // its bottom gives (false, true).
        scrollListener.onScrollStateChanged(hasDown || hasUp ? hasDown : true, hasUp);
    }
}

/**
 * The cars text is shown for every non-JaldaTo crew type, and for a JaldaTo type only while
 * JaldaTo destinations are enabled.
 */
private void updateCarsText() {
    final boolean showCars;
    if (crewType == null) {
        showCars = false;
    } else if (!crewType.isJaldaTo()) {
        showCars = true;
    } else {
        showCars = JaldaToService.getInstance().areDestinationsEnabled();
    }

    // With a null crew type showCars is false, so getCars is never reached and the text is
    // cleared.
    tariffCarsView.setText(showCars ? crewType.getCars() : null);
}

private void loadCrewImage() {
    // Constraints are reset to the with-image layout first. The empty-path branch and the
    // load-failure callback switch back to the no-image layout.
    applyCrewImageConstraints();
    imageLoadWaitBar.setVisibility(View.VISIBLE);
    if (crewType.getImgPath().isEmpty()) {
        crewTypeImage.setVisibility(View.GONE);
        imageLoadWaitBar.setVisibility(View.GONE);
        applyNoImageConstraints();
    } else {
        // The image is requested at half the screen width with a 4:3 shape; for example a 1080 px
        // screen gives 540 by 405.
        int width = (ScreenUtils.getScreenWidth() / 2);
        int height = (int) (0.75 * width);
        Glide.with(TaxophoneApplication.instance())
                .load(crewType.getImgPath())
                .override(width, height)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        imageLoadWaitBar.setVisibility(View.GONE);
                        applyNoImageConstraints();

                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // The raw Object is cast to Drawable, which is the resource type Glide
                        // delivers for this default load into an ImageView.
                        return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
                    }

                    public boolean handleResource(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        imageLoadWaitBar.setVisibility(View.GONE);

                        // Returning false lets Glide put the drawable into crewTypeImage itself;
                        // only the wait bar is hidden here.
                        return false;
                    }
                })
                .into(crewTypeImage);

    }
}

private void updateCrewName() {
    if (crewType != null) {
        crewGroupNameView.setText(crewType.getName());
    }
}

/**
 * Fills the current price and its color, and can hide the minimum price. Each early return leaves
 * the views it does not touch as earlier code set them. bindData ensures crewType is non-null
 * before this runs.
 */
private void updateCostViews() {
    // With JaldaTo destinations enabled or a JaldaTo crew type, and complete order details, the
    // minimum price is hidden and the current price is left unchanged.
    if ((JaldaToService.getInstance().areDestinationsEnabled() || crewType.isJaldaTo()) && isOrderDetailsComplete()) {
        minPriceView.setText(null);
        minPriceView.setVisibility(View.GONE);

        return;
    }

    if (crewType != null && crewType.isBusType()) {
        minPriceView.setText(null);
        minPriceView.setVisibility(View.GONE);

        return;
    }

    if (crewType != null && !crewType.needToShowEstimate()) {
        minPriceView.setText(null);
        minPriceView.setVisibility(View.GONE);

        return;
    }

    if (JaldaToService.getInstance().areDestinationsEnabled() && isOrderDetailsComplete()) {
        minPriceView.setText(null);
        minPriceView.setVisibility(View.GONE);

        return;
    }

    PaymentController paymentController = PaymentController.getInstance();

    OrderProvider orderProvider = OrderProvider.getInstance();
    OrderPreliminaryInfo info = orderProvider.getPreliminaryInfo();
    // A current price needs preliminary cost info, complete order details and a required
    // destination; otherwise it is cleared.
    if (info == null || !isOrderDetailsComplete() || !PaymentController.getInstance().isDestinationRequired()) {
        currentPriceView.setText(null);

        return;
    }

    // Without an auth token no current price is shown.
    if (!AuthManager.getInstance().hasToken()) {
        currentPriceView.setText(null);

        return;
    }

    // A FakeCrewType takes its final-estimate flag from the app settings before the prefix check
    // below reads it.
    if (crewType instanceof FakeCrewType) {
        crewType.setEstimateIsFinal(app.orders.AppSettings.isEstimateFinal());
    }

    OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
    double costValue;
    // For auction-enabled crew types the preliminary cost is passed through getCrewCost; otherwise
    // the raw preliminary cost is used.
    if (orderProvider.isAuctionEnabledFor(crewType)) {
        costValue = orderProvider.getCrewCost(cost.getCost(), crewType);
    } else {
        costValue = cost.getCost();
    }

    String costPrefix = "";

    // The "~" prefix is used only when none of these conditions hold. For example, a non-final
    // estimate of 350 for a crew type that is neither allowed nor in an auction order gets "~",
    // while a cost of 0 or less never does.
    if (crewType.isEstimateIsFinal() ||
            orderProvider.isCrewTypeAllowed(crewType) ||
            (orderProvider.isAuctionEnabledFor(crewType) && paymentController.isAuctionOrder()) ||
            costValue <= 0) {

        // показываем без префикса
    } else {
        costPrefix = "~";
    }

    // In formatted-price mode only the current price is written, and the strike-through view is
    // left as it was.
    if (PaymentController.getInstance().isFormattedPriceEnabled()) {
        currentPriceView.setText(String.format("%1$s%2$s", costPrefix, paymentController.formatPrice(costValue)));
    } else {
        // The same value is passed twice. A discount is shown only if the final price differs from
        // it and the controller allows discounts.
        double finalCost = paymentController.getFinalPriceForCrew(costValue, costValue);

        if (finalCost != costValue && paymentController.canShowDiscount()) {
            String oldPrice = paymentController.formatTotal(costValue);
            if (crewType.needToShowEstimate()) {
                // initViews gave this view the strike-through paint flag, so it shows the
                // pre-discount price crossed out, and only for crew types that show estimates.
                priceWithDiscountView.setText(String.format("%1$s%2$s", costPrefix, oldPrice));
            } else {
                priceWithDiscountView.setText(null);
            }

            String newPrice = paymentController.formatTotal(finalCost);
            currentPriceView.setText(String.format("%1$s%2$s", costPrefix, newPrice));
        } else {
            String newPrice = paymentController.formatTotal(costValue);
            currentPriceView.setText(String.format("%1$s%2$s", costPrefix, newPrice));
            priceWithDiscountView.setText(null);
            priceWithDiscountView.setVisibility(View.GONE);
        }
    }

    // The tariff kind of this group's cost decides both the prize flag and the text color below.
    boolean hasIncreaseType = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
    boolean hasDecreaseType = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
    // A prize counts only for group crew types whose tariff is neither increased nor reduced.
    boolean isPrize = info.isPrize() && isGroupCrew(crewType) && !hasIncreaseType && !hasDecreaseType;

    Context context = TaxophoneApplication.instance();
    // Allowed crew types and plain tariffs use the normal text color. A prize, increased or
    // reduced tariff on a crew type that is not allowed switches to the accent color.
    if (orderProvider.isCrewTypeAllowed(crewType) || (!isPrize && !hasIncreaseType && !hasDecreaseType)) {
        currentPriceView.setTextColor(ContextCompat.getColor(context, R.color.vtm_info_text_color));
    } else {
        currentPriceView.setTextColor(ContextCompat.getColor(context, R.color.accent));
    }
}

/**
 * Fills the badge block with an auction, prize, increased or reduced message, an optional comment
 * and an icon, or hides the block entirely.
 */
private void updateTariffIncreaseViews() {
    OrderProvider orderProvider = OrderProvider.getInstance();
    OrderPreliminaryInfo info = orderProvider.getPreliminaryInfo();
    // Without preliminary info, and below for bus or non-normal crew types, the group, the comment
    // and the separator are all hidden.
    if (info == null) {
        tariffIncGroup.setVisibility(View.GONE);
        tariffIncCommentView.setVisibility(View.GONE);
        tariffIncSeparator.setVisibility(View.GONE);

        return;
    }

    if (crewType.isBusType() || !crewType.isNormalType()) {
        tariffIncGroup.setVisibility(View.GONE);
        tariffIncCommentView.setVisibility(View.GONE);
        tariffIncSeparator.setVisibility(View.GONE);

        return;
    }

    OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
    boolean isSupported = orderProvider.isAuctionEnabledFor(crewType);

    boolean isPrize;

    if (isGroupCrew(crewType)) {
        // Inside SelectCrewActivity the prize flag comes from the order provider; anywhere else it
        // comes from the preliminary info. In both cases only group crew types can be prizes.
        if (getContext() instanceof SelectCrewActivity) {
            isPrize = orderProvider.isPrize();
        } else {
            isPrize = isGroupCrew(crewType) && info.isPrize();
        }
    } else {
        isPrize = false;
    }

    boolean hasIncreaseType = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
    boolean hasDecreaseType = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
    // The block and its separator are visible if any of these holds: an increased or reduced
    // tariff, a prize, or an auction.
    boolean needToShow = (hasIncreaseType || hasDecreaseType || isPrize || isSupported);
    tariffIncGroup.setVisibility(needToShow ? View.VISIBLE : View.GONE);
    tariffIncSeparator.setVisibility(needToShow ? View.VISIBLE : View.GONE);

    String comment = cost.getTariffComment();
    // Auction takes precedence over every other message and always shows the auction comment.
    if (isSupported) {
        tariffIncMsgView.setText(R.string.auction_tariff_msg);
        tariffIncCommentView.setText(R.string.crew_type_detail_auction_info);
        tariffIncCommentView.setVisibility(View.VISIBLE);
    } else if (info.isPrize()) {
        if (isPrize) {
            tariffIncMsgView.setText(R.string.prize_trip_title);
            tariffIncCommentView.setText(null);
            tariffIncCommentView.setVisibility(View.GONE);
        } else if (hasIncreaseType) {
            tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
        } else if (hasDecreaseType) {
            tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
        } else if (!TextUtils.isEmpty(comment) && needToShow) {
            tariffIncCommentView.setText(comment);
            tariffIncCommentView.setVisibility(View.VISIBLE);
        } else {
            tariffIncCommentView.setText(null);
            tariffIncCommentView.setVisibility(View.GONE);
        }
    } else {
        // When the info has no prize, the comment and the increased or reduced message are set
        // independently of each other.
        if (!TextUtils.isEmpty(comment) && needToShow) {
            tariffIncCommentView.setText(comment);
            tariffIncCommentView.setVisibility(View.VISIBLE);
        } else {
            tariffIncCommentView.setText(null);
            tariffIncCommentView.setVisibility(View.GONE);
        }

        if (hasIncreaseType) {
            tariffIncMsgView.setText(R.string.tariff_increased_dialog_title);
        } else if (hasDecreaseType) {
            tariffIncMsgView.setText(R.string.tariff_decreased_dialog_title);
        }
    }

    // The icon follows the order auction, prize, increased, reduced. A value of 0 means no icon,
    // and the image is cleared.
    int drawableId = 0;
    if (orderProvider.isAuctionEnabledFor(crewType)) {
        drawableId = R.drawable.ic_auction;
    } else if (isPrize) {
        drawableId = R.drawable.ic_tariff_prize;
    } else if (hasIncreaseType) {
        drawableId = R.drawable.icon_tariff_increased;
    } else if (hasDecreaseType) {
        drawableId = R.drawable.icon_tariff_decreased;
    }

    if (drawableId != 0) {
        incImageView.setImageDrawable(BitmapUtils.getDrawable(drawableId));
    } else {
        incImageView.setImageBitmap(null);
    }
}

/**
 * With preliminary cost enabled, the minimum is this group's preliminary cost, or 0 if no info
 * exists yet. Otherwise it is the crew type's own minimum cost. Negative values are clamped, so
 * -50 becomes 0, and a null crew type gives 0.
 */
private double getMinimalCost() {
    if (crewType != null) {
        double minimalCost = 0;
        if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
            OrderPreliminaryInfo preliminaryOrderInfo = OrderProvider.getInstance().getPreliminaryInfo();

            if (preliminaryOrderInfo == null) {
                return 0;
            }

            minimalCost = preliminaryOrderInfo.getCostForCrewGroup(crewType).getCost();
        } else {
            minimalCost = crewType.getMinCost();
        }

        return Math.max(minimalCost, 0);
    } else {
        return 0;
    }
}

/**
 * Fills the "from" minimum price. JaldaTo, bus and no-estimate crew types get an empty text
 * instead.
 */
private void updateMinPrice() {
    if (crewType != null && (crewType.isJaldaTo() || crewType.isBusType())) {
        minPriceView.setText(null);

        return;
    }

    if (crewType != null && !crewType.needToShowEstimate()) {
        minPriceView.setText(null);

        return;
    }

    OrderProvider orderProvider = OrderProvider.getInstance();
    // When an updated order exists, its preliminary cost for this group is positive and
    // preliminary cost is enabled, the minimum price is hidden.
    if (orderProvider.getUpdatedOrder() != null) {
        OrderPreliminaryInfo preliminaryInfo = orderProvider.getPreliminaryInfo();
        if (preliminaryInfo != null && preliminaryInfo.getCostForCrewGroup(crewType).getCost() > 0 && orderProvider.isPreliminaryCostEnabled()) {
            minPriceView.setText(null);
            minPriceView.setVisibility(View.GONE);

            return;
        }
    }

    UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
    // getUncreatedOrder is dereferenced without a check, so it must return an order here.
    AddressBeforeCreating addressDestination = uncreatedOrder.getDestinationAddress();

    // The minimum price is shown only when the destination is missing while JaldaTo destinations
    // are disabled, or when the order details are incomplete; otherwise it is hidden.
    if ((!JaldaToService.getInstance().areDestinationsEnabled() && addressDestination == null)
            || !isOrderDetailsComplete()) {
        PaymentController paymentController = PaymentController.getInstance();
        double costValue;
        int selectedCrewId = CrewTypesCache.getInstance().getSelectedCrewTypeId();

        // The minimum is passed through getCrewCost in any of these cases: auction mode for the
        // selected crew type, an editable cost, or an auction order for an auction-enabled or
        // allowed crew type.
        if ((orderProvider.isAuctionMode() && crewType.getCrewTypeId() == selectedCrewId)
                || orderProvider.isCostEditable(crewType)
                || (orderProvider.isAuctionEnabledFor(crewType) && paymentController.isAuctionOrder())
                || (orderProvider.isCrewTypeAllowed(crewType) && paymentController.isAuctionOrder())) {
            costValue = orderProvider.getCrewCost(getMinimalCost(), crewType);
        } else {
            costValue = getMinimalCost();
        }

        // These values feed only the fallback branch that runs when costValue is not positive.
        boolean preliminaryCostUsed = OrderProvider.getInstance().isPreliminaryCostEnabled();
        boolean allowAuctionCosts = crewType.canUseAuctionOrders();
        double preliminaryCost = 0;
        OrderPreliminaryInfo orderPreliminaryInfo = orderProvider.getPreliminaryInfo();

        if (orderPreliminaryInfo != null) {
            preliminaryCost = orderPreliminaryInfo.getCostForCrewGroup(crewType).getCost();
        }
        double auctionCost = paymentController.getAuctionCostForCrew(crewType);

        // Formatted-price mode always uses the "from" format, whatever the cost value.
        if (PaymentController.getInstance().isFormattedPriceEnabled()) {
            String priceText = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                    PaymentController.getInstance().formatPrice(costValue));
            minPriceView.setText(priceText);
        } else {
            if (costValue > 0) {
                // Allowed or cost-editable crew types show the bare amount, auction crew types
                // show the auction cost, and all others use the "from" format.
                if (orderProvider.isCrewTypeAllowed(crewType) || orderProvider.isCostEditable(crewType)) {
                    minPriceView.setText(paymentController.formatTotal(costValue));
                } else if (paymentController.isAuctionForCrew(crewType) || paymentController.isAuctionForCrew(crewType)) {
                    minPriceView.setText(paymentController.formatTotal(auctionCost));
                } else {
                    String priceText = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                            paymentController.formatTotal(costValue));
                    minPriceView.setText(priceText);
                }

                minPriceView.setVisibility(View.VISIBLE);
            } else if ((isAuctionAllowed() && preliminaryCost > 0) || preliminaryCostUsed || (allowAuctionCosts && auctionCost > 0)) {
                String priceText = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                        paymentController.formatTotal(preliminaryCost));
                minPriceView.setText(priceText);
            } else {
                minPriceView.setText(null);
                minPriceView.setVisibility(View.GONE);
            }
        }
    } else {
        minPriceView.setText(null);
        minPriceView.setVisibility(View.GONE);
    }
}

/**
 * HTML tariff info takes priority, and the two description views are toggled so that exactly one
 * of them is visible.
 */
private void updateTariffDescription() {
    if (hasHtmlTariff()) {
        setupTariffHtml();

        tariffHtmlDescView.setVisibility(View.VISIBLE);
        tariffDescView.setVisibility(View.GONE);
    } else {
        tariffDescView.setVisibility(View.VISIBLE);
        tariffHtmlDescView.setVisibility(View.GONE);

        if (crewType != null) {
            tariffDescView.setText(crewType.getMinCostForKmFormat());
        }
    }
}

private void updateInfoButton() {
    // The button appears only when the crew type has a per-km text or HTML tariff info, the
    // selected VTM has a tariff comment, and JaldaTo destinations are disabled. The click listener
    // is removed whenever the button is hidden.
    if (crewType != null
            && ((!TextUtils.isEmpty(crewType.getMinCostForKmFormat())) || !TextUtils.isEmpty(crewType.getHtmlTariffInfo()))
            && hasVtmTariffComment()
            && !(JaldaToService.getInstance().areDestinationsEnabled())) {

        infoImageButton.setVisibility(View.VISIBLE);
        infoImageButton.setOnClickListener(this::openTariffs);
    } else {
        infoImageButton.setVisibility(View.GONE);
        infoImageButton.setOnClickListener(null);
    }
}

/**
 * Returns early on a null crew type, so every update method below can assume one exists.
 */
private void bindData() {

    if (crewType == null) {
        return;
    }

    updateCrewName();
    loadCrewImage();
    updateMinPrice();
    // updateCostViews runs after updateMinPrice because its first checks can hide the minimum
    // price again.
    updateCostViews();
    updateCarsText();
    updateTariffDescription();
    updateInfoButton();

    updateTariffIncreaseViews();
}

private void setupScrollListener() {
    // The cast selects NestedScrollView's own listener type for the method reference.
    tariffDescScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
}

/**
 * Decides whether the order is ready for an exact preliminary price.
 */
private boolean isOrderDetailsComplete() {
    OrderProvider orderProvider = OrderProvider.getInstance();
    UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

    // When an updated order exists and isNewNowOrder and canOpenOrderDetail both hold, the result
    // is simply whether preliminary cost is enabled.
    if (orderProvider.getUpdatedOrder() != null && orderProvider.isNewNowOrder() && orderProvider.canOpenOrderDetail()) {
        return orderProvider.isPreliminaryCostEnabled();
    }

    AddressBeforeCreating addressDeparture = orderProvider.getDepartureAddress();
    AddressBeforeCreating addressDestination = uncreatedOrder.getDestinationAddress();
    boolean isDestinationRequired = PaymentController.getInstance().isDestinationRequired();

    boolean isEmptyDeparture = addressDeparture == null || addressDeparture.isEmptyTitle();
    // A missing or untitled destination blocks completion only when PaymentController requires a
    // destination.
    boolean isEmptyDestination = isDestinationRequired &&
            (addressDestination == null || addressDestination.isEmptyTitle());
    boolean isOrderPassedForJaldaTo = JaldaToService.getInstance().areDestinationsEnabled();
    boolean isBusTariffSelected = CrewTypesCache.getInstance().isBusesSelected();

    // Otherwise all of these must hold: preliminary cost enabled, JaldaTo destinations off, a
    // titled departure, no bus tariff selected and no order available.
    return orderProvider.isPreliminaryCostEnabled()
            && !isOrderPassedForJaldaTo
            && !isEmptyDeparture && !isEmptyDestination
            && !isBusTariffSelected
            && !orderProvider.isOrderAvailable();
}

/**
 * Auction pricing needs a token, preliminary cost, a required destination, a crew type that is
 * neither partner nor delivery, a titled destination and no available order. The first failing
 * check returns false, and crewType must be non-null.
 */
private boolean isAuctionAllowed() {
    if (!AuthManager.getInstance().hasToken()) {
        return false;
    }

    OrderProvider orderProvider = OrderProvider.getInstance();
    if (!orderProvider.isPreliminaryCostEnabled()) {
        return false;
    }

    if (!PaymentController.getInstance().isDestinationRequired()) {
        return false;
    }

    if (crewType.isPartnerType() || crewType.isDeliveryType()) {
        return false;
    }

    boolean isGettingOrderAvailable = orderProvider.isOrderAvailable();
    UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
    AddressBeforeCreating addressToAddress = uncreatedOrder.getDestinationAddress();

    return (addressToAddress != null && !addressToAddress.isEmptyTitle() && !isGettingOrderAvailable);
}

private void applyNoImageConstraints() {
    // The change is animated only while the fragment is visible; otherwise the constraints switch
    // instantly.
    if (isVisible()) {
        TransitionManager.beginDelayedTransition(rootLayout);
    }

    final Context context = TaxophoneApplication.instance();

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(rootLayout);
    // Clearing the image's bottom and pinning the cars text under the top guideline, with a medium
    // margin, moves the text up into the space the image used.
    constraintSet.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);
    constraintSet.connect(R.id.tariff_cars, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM,
            (int) context.getResources().getDimension(R.dimen.medium_margin));
    constraintSet.applyTo(rootLayout);

    rootLayout.requestLayout();
}


/**
 * The crew type is stored in a field rather than in the arguments bundle, so it does not survive
 * recreation by the system.
 */
public static CrewGroupDetailInfoFragment newInstance(CrewType crewType) {
    CrewGroupDetailInfoFragment fragment = new CrewGroupDetailInfoFragment();
    fragment.crewType = crewType;

    return fragment;
}

private void initViews(View view) {
    rootLayout = view.findViewById(R.id.root);
    crewGroupNameView = view.findViewById(R.id.crew_group_name);
    currentPriceView = view.findViewById(R.id.current_price);
    priceWithDiscountView = view.findViewById(R.id.price_with_discount);
    minPriceView = view.findViewById(R.id.min_price);
    crewTypeImage = view.findViewById(R.id.crew_type_image);
    tariffCarsView = view.findViewById(R.id.tariff_cars);

    tariffDescView = view.findViewById(R.id.tariff_desc);
    tariffHtmlDescView = view.findViewById(R.id.tariff_html_desc);

    tariffIncMsgView = view.findViewById(R.id.tariff_inc_msg);
    tariffIncCommentView = view.findViewById(R.id.tariff_inc_comment);
    incImageView = view.findViewById(R.id.inc_image_view);
    tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
    infoImageButton = view.findViewById(R.id.info_image_view);

    imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
    tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);
    tariffIncSeparator = view.findViewById(R.id.tariff_inc_separator);
    pageLoadBar = view.findViewById(R.id.page_load_bar);

    // These steps need the views found above and run once for each view creation.
    strikeThroughPrice();
    setupScrollListener();
    configureOverScroll(tariffDescScroll);
}

/**
 * Configures the WebView on every bind and loads the HTML with no base URL. JavaScript and DOM
 * storage are enabled, zoom works by gesture without on-screen controls, and the cache is
 * bypassed.
 */
private void setupTariffHtml() {
    tariffHtmlDescView.getSettings().setJavaScriptEnabled(true);
    tariffHtmlDescView.getSettings().setDomStorageEnabled(true);
    tariffHtmlDescView.getSettings().setBuiltInZoomControls(true);
    tariffHtmlDescView.getSettings().setDisplayZoomControls(false);
    tariffHtmlDescView.getSettings().setUseWideViewPort(true);
    tariffHtmlDescView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // A scale of 0 leaves the initial zoom to the WebView's default.
    tariffHtmlDescView.setInitialScale(0);
    tariffHtmlDescView.setWebChromeClient(new WebChromeClient());
    // Page loads go through the client from UrlOpener, which is given the page load bar.
    tariffHtmlDescView.setWebViewClient(UrlOpener.createWebViewClient(pageLoadBar, getContext()));
    tariffHtmlDescView.loadDataWithBaseURL(null, HtmlUtils.prepareHtml(crewType != null ? crewType.getHtmlTariffInfo() : ""), "text/html", "utf-8", null);
    // Long clicks are consumed and disabled, with no haptic feedback, so pressing and holding the
    // text does nothing.
    tariffHtmlDescView.setOnLongClickListener(CrewGroupDetailInfoFragment::consumeLongClick);
    tariffHtmlDescView.setLongClickable(false);
    tariffHtmlDescView.setHapticFeedbackEnabled(false);
}

private void strikeThroughPrice() {
    priceWithDiscountView.setPaintFlags(
            priceWithDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
}

/**
 * Scroll positions are ignored; only the current scrollability is reported, and only while the
 * fragment is resumed.
 */
private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    if (resumed) {
        notifyScrollState();
    }
}

/**
 * Returning true marks the long click as handled.
 */
private static boolean consumeLongClick(View view) {
    return true;
}

private void openTariffs(View v) {
    TariffsActivity.start(getContext());
}

private boolean hasHtmlTariff() {
    return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
}

public CrewType getCrewType() {
    return crewType;
}

@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
}

@Override
public void onPause() {
    // The flag is cleared first so that scroll callbacks during the pause are dropped; the
    // listener is then sent true for both flags.
    resumed = false;
    if (scrollListener != null) {
        scrollListener.onScrollStateChanged(true, true);
    }
    super.onPause();
}

@Override
public void onResume() {
    super.onResume();
    // The flag is set before notifying, so later scroll events are forwarded too, and the current
    // state is reported at once.
    resumed = true;
    notifyScrollState();
}

@Override
public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // initViews must run before bindData, which writes to the views that initViews finds.
    initViews(view);
    bindData();
}

/**
 * Can be set before or after the view exists; while the listener is null, scroll state is not
 * reported.
 */
public void setScrollListener(CrewGroupListener scrollListener) {
    this.scrollListener = scrollListener;
}
}
