/*
 * Shows a main-menu strip of up to three tabs (payment method, ride requirements and pre-order
 * time) and passes tab taps to a Listener. Each refresh through updateViews reads three singleton
 * flags: payment not blocked, at least one requirement, and pre-order enabled. From these it
 * places two layout guidelines, shows or hides each tab group, and fills each tab's icon, label
 * and subtitle. setSelectedTab chooses which tab looks active, falling back to another tab when
 * the requested one is off, and hands applyTabSelection a TabViewHolder ordered as selected,
 * other, other. Call setHeight and setListener before a refresh, or adjustHeight and onInitialized
 * have nothing to act on.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoManager;
import app.tracking.CrewTypesCache;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import requirements.RequirementsRepository;
import app.transport.special.JaldaToService;

import java.util.Date;
import java.util.List;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

/**
 * The view is its own click listener, so all three tab views share onClick and are told apart by
 * view id.
 */
public class PaymentMenuView extends BaseMainMenuButtonView implements View.OnClickListener {
    private ConstraintLayout rootLayout;
    /**
     * Minimum height in pixels, set through setHeight. Zero, the default, turns off adjustHeight,
     * and that method only ever grows the view.
     */
    private int expectedHeight;

    private Listener listener;

    /**
     * Each tab has a full-colour icon and an "Unselected" tinted copy stacked together.
     * applyTabSelection cross-fades them through their alpha values.
     */
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    private View paymentTypeTab;
    /**
     * Toggles every payment-tab view at once. updateGuidelines sets it first, then
     * updatePaymentType may override it later in the same refresh.
     */
    private Group paymentGroup;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private View requirementsTab;
    private Group requirementsGroup;

    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private TextView preOrderLabel;
    private TextView dateTime;
    private TextView flightNumber;
    private View preOrderTimeTab;
    private Group preOrderTimeGroup;

    /**
     * The layout is inflated and bound here, so the view fields are assigned before any other
     * method runs.
     */
    public PaymentMenuView(Context context) {
        super(context);
        inflateLayout();
    }

    @Override
    protected void updateViews() {
        // Nothing refreshes unless this view and all its ancestors are visible. A refresh while
        // hidden is simply dropped, so call it again after showing the view.
        if (isShown()) {
            if (listener != null) {
                // Fires on every visible refresh, not just the first.
                listener.onInitialized();
            }

            // The guidelines must be set before the three tab updates, because those updates can
            // overwrite the group visibilities chosen here. For example, with one module enabled,
            // updateGuidelines sets paymentGroup to GONE and updatePaymentType then sets it to
            // INVISIBLE.
            updateGuidelines();
            // Runs after the guidelines because it only changes the outer layout params, not the
            // inner constraint set.
            adjustHeight();

            updatePaymentType();
            updateRequirements();
            updatePreOrderTime();
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab id maps to one listener callback. A tap with no listener set, or from any other
        // view, does nothing.
        final int viewId = v.getId();
        if (viewId == R.id.payment_type_tab_view) {
            if (listener != null) {
                listener.onPaymentTypeClicked();
            }
        } else if (viewId == R.id.requirements_tab_view) {
            if (listener != null) {
                listener.onRequirementsClicked();
            }
        } else if (viewId == R.id.pre_order_time_tab_view) {
            if (listener != null) {
                listener.onPreOrderTimeClicked();
            }
        }
    }

    /**
     * Only stores the value. It takes effect on the next visible updateViews, through
     * adjustHeight.
     */
    public void setHeight(int height) {
        this.expectedHeight = height;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Tab index 0 means requirements, 1 means payment and 2 means pre-order time, matching
     * createTabHolder. Requesting 1 with payment blocked selects 2 even if pre-order is also off.
     * Requesting 0 falls back to payment when no requirement exists, and selects nothing if
     * payment is also blocked. Requesting 2 works only when pre-order is enabled. Any other index
     * changes nothing. The change is always animated.
     */
    public void setSelectedTab(int selectedTab) {
        // The flags are read fresh on every call, so they reflect the singletons' state right now.
        boolean isPaymentEnabled = PaymentController.getInstance().isNotPaymentBlocked();
        boolean isRequirementsEnabled = RequirementsRepository.getInstance().hasAnyRequirement();
        boolean isPreOrderTimeEnabled = OrderProvider.getInstance().isPreOrderEnabled();

        TabViewHolder holder = null;
        if (selectedTab == 1) {
            if (!isPaymentEnabled) {
                holder = createTabHolder(2);
            } else {
                holder = createTabHolder(1);
            }
        } else if (selectedTab == 0) {
            if (isRequirementsEnabled) {
                holder = createTabHolder(0);
            } else if (isPaymentEnabled) {
                holder = createTabHolder(1);
            }
        } else if (selectedTab == 2 && isPreOrderTimeEnabled) {
            holder = createTabHolder(2);
        }

        // A null holder means no enabled tab matched, and the current look is left as it is.
        if (holder != null) {
            applyTabSelection(holder, true);
        }
    }

    /**
     * Builds a holder with the chosen tab's views in the primary slots. Index 1 puts payment
     * first, 2 puts pre-order first, and every other value, including 0, puts requirements first.
     * When pre-order is disabled, every pre-order view is replaced with null so the null checks in
     * applyTabSelection skip it. That is why index 2 with pre-order off yields null primary slots.
     */
    private TabViewHolder createTabHolder(int selectedTab) {
        boolean isPreOrderTimeEnabled = OrderProvider.getInstance().isPreOrderEnabled();

        TabViewHolder holder = null;
        if (selectedTab == 1) {
            holder = new TabViewHolder(paymentTypeTab, requirementsTab, isPreOrderTimeEnabled ? preOrderTimeTab : null,
                    paymentTypeName, requirementsLabel, isPreOrderTimeEnabled ? preOrderLabel : null,
                    paymentTypeIcon, requirementsIcon, isPreOrderTimeEnabled ? preOrderTimeIcon : null,
                    paymentTypeIconUnselected, requirementsIconUnselected, isPreOrderTimeEnabled ? preOrderTimeIconUnselected : null);
        } else if (selectedTab != 2) {
            holder = new TabViewHolder(requirementsTab, paymentTypeTab, isPreOrderTimeEnabled ? preOrderTimeTab : null,
                    requirementsLabel, paymentTypeName, isPreOrderTimeEnabled ? preOrderLabel : null,
                    requirementsIcon, paymentTypeIcon, isPreOrderTimeEnabled ? preOrderTimeIcon : null,
                    requirementsIconUnselected, paymentTypeIconUnselected, isPreOrderTimeEnabled ? preOrderTimeIconUnselected : null);
        } else {
            // Here the secondary background is the requirements tab while the secondary icon is
            // the payment icon. applyTabSelection treats secondary and tertiary slots the same
            // way, so which tab lands in which slot does not change the result.
            holder = new TabViewHolder(isPreOrderTimeEnabled ? preOrderTimeTab : null, requirementsTab, paymentTypeTab,
                    isPreOrderTimeEnabled ? preOrderLabel : null, requirementsLabel, paymentTypeName,
                    isPreOrderTimeEnabled ? preOrderTimeIcon : null, paymentTypeIcon, requirementsIcon,
                    isPreOrderTimeEnabled ? preOrderTimeIconUnselected : null, paymentTypeIconUnselected, requirementsIconUnselected);
        }
        return holder;
    }

    /**
     * @return true if two or more of the modules are enabled
     */
    public boolean hasMultipleOptions() {
        // The first check below is also covered by each of the pair checks, so the method returns
        // true exactly when at least two of the three flags are true.
        boolean isPaymentEnabled = PaymentController.getInstance().isNotPaymentBlocked();
        boolean isRequirementsEnabled = RequirementsRepository.getInstance().hasAnyRequirement();
        boolean isPreOrderTimeEnabled = OrderProvider.getInstance().isPreOrderEnabled();

        if (isPaymentEnabled && isRequirementsEnabled && isPreOrderTimeEnabled) {
            return true;
        }
        if (isPaymentEnabled && isRequirementsEnabled) {
            return true;
        }
        if (isRequirementsEnabled && isPreOrderTimeEnabled) {
            return true;
        }
        if (isPaymentEnabled && isPreOrderTimeEnabled) {
            return true;
        }
        return false;
    }

    /**
     * @return true if only one or no modules enabled
     */
    public boolean hasSingleOrNoOption() {
        boolean isPaymentEnabled = PaymentController.getInstance().isNotPaymentBlocked();
        boolean isRequirementsEnabled = RequirementsRepository.getInstance().hasAnyRequirement();
        boolean isPreOrderTimeEnabled = OrderProvider.getInstance().isPreOrderEnabled();

        // Counts enabled modules. For example, payment enabled with no requirements and no
        // pre-order gives 1, so the result is true. While the flags are unchanged, this is the
        // opposite of hasMultipleOptions.
        int modules = 0;
        modules += (isPaymentEnabled ? 1 : 0);
        modules += (isRequirementsEnabled ? 1 : 0);
        modules += (isPreOrderTimeEnabled ? 1 : 0);
        return modules < 2;
    }

    private void inflateLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated views become children of this view, and the
        // findViewById calls in bindViews search them.
        layoutInflater.inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);

        bindViews();
    }

    /**
     * Finds every child view once, wires the tab clicks and loads the starting icons and labels.
     * The requirements icon and label set here are later rewritten or cleared by
     * updateRequirements.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);

        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTypeTab = findViewById(R.id.payment_type_tab_view);
        paymentTypeTab.setOnClickListener(this);
        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon = findViewById(R.id.requirements_icon);
        requirementsIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_requirements));

        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));

        requirementsCounter = findViewById(R.id.requirements_counter);

        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);

        requirementsTab = findViewById(R.id.requirements_tab_view);
        requirementsTab.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);

        // The pre-order icons are loaded only here, and only if pre-order is enabled when the view
        // is built. None of the update methods sets them.
        if (OrderProvider.getInstance().isPreOrderEnabled()) {
            preOrderTimeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }

        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        dateTime = findViewById(R.id.date_time);
        flightNumber = findViewById(R.id.flight_number);

        preOrderTimeTab = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTab.setOnClickListener(this);
        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
    }

    /**
     * Recolours the counter's current background drawable in place with the accent colour. Only
     * ColorDrawable and GradientDrawable backgrounds are changed; any other background type, or
     * none, is left as it is.
     */
    private void tintCounterBackground() {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) requirementsCounter.getBackground();
            if (colorDrawable != null) {
                colorDrawable.setColor(accentColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) requirementsCounter.getBackground();
            if (gradientDrawable != null) {
                gradientDrawable.setColor(accentColor);
            }
        }
    }

    /**
     * The primary slot gets a white background, an accent-coloured label and a fully opaque icon,
     * with its tinted overlay hidden at alpha 0. The secondary and tertiary slots get the
     * transparent-layer background, the secondary-accent label, an icon at alpha 0 and their
     * overlay at alpha 1, so their tinted icon shows. With animate true, the change goes through
     * ViewAnimUtils. Otherwise it is applied at once, and only that direct path checks each view
     * for null.
     */
    private void applyTabSelection(TabViewHolder holder, boolean animate) {
        int transparent = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int primary = ContextCompat.getColor(getContext(), R.color.accent);
        int secondary = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // The overlay alpha values are set directly on both paths, so the tinted icons switch at
        // once even when the rest animates.
        if (holder.primaryOverlay != null) {
            holder.primaryOverlay.setAlpha(0.0f);
        }

        if (holder.secondaryOverlay != null) {
            holder.secondaryOverlay.setAlpha(1.0f);
        }

        if (holder.tertiaryOverlay != null) {
            holder.tertiaryOverlay.setAlpha(1.0f);
        }

        if (animate) {
            ViewAnimUtils.animateBackgroundColor(holder.primaryBackground, transparent, 0xFFFFFF);
            ViewAnimUtils.animateTextColor(holder.primaryLabel, secondary, primary);
            ViewAnimUtils.animateAlpha(holder.primaryIcon, 1.0f);
        } else {
            if (holder.primaryBackground != null) {
                holder.primaryBackground.setBackgroundColor(0xFFFFFF);
            }
            if (holder.primaryLabel != null) {
                holder.primaryLabel.setTextColor(primary);
            }
            if (holder.primaryIcon != null) {
                holder.primaryIcon.setAlpha(1f);
            }
        }

        if (animate) {
            ViewAnimUtils.animateBackgroundColor(holder.secondaryBackground, 0xFFFFFF, transparent);
            ViewAnimUtils.animateTextColor(holder.secondaryLabel, primary, secondary);
            ViewAnimUtils.animateAlpha(holder.secondaryIcon, 0.0f);
        } else {
            if (holder.secondaryBackground != null) {
                holder.secondaryBackground.setBackgroundColor(transparent);
            }
            if (holder.secondaryLabel != null) {
                holder.secondaryLabel.setTextColor(secondary);
            }
            if (holder.secondaryIcon != null) {
                holder.secondaryIcon.setAlpha(0f);
            }
        }

        if (animate) {
            ViewAnimUtils.animateBackgroundColor(holder.tertiaryBackground, 0xFFFFFF, transparent);
            ViewAnimUtils.animateTextColor(holder.tertiaryLabel, primary, secondary);
            ViewAnimUtils.animateAlpha(holder.tertiaryIcon, 0.0f);
        } else {
            if (holder.tertiaryBackground != null) {
                holder.tertiaryBackground.setBackgroundColor(transparent);
            }
            if (holder.tertiaryLabel != null) {
                holder.tertiaryLabel.setTextColor(secondary);
            }
            if (holder.tertiaryIcon != null) {
                holder.tertiaryIcon.setAlpha(0f);
            }
        }

        // The requirements counter follows the selection. It animates to the accent colour when
        // the requirements tab is selected and to the secondary colour otherwise. The tabs are
        // matched by view id, and the step is skipped when there is no primary tab, such as
        // selecting pre-order while it is disabled.
        if (holder.primaryBackground != null) {
            if (holder.primaryBackground.getId() == requirementsTab.getId()) {
                ViewAnimUtils.animateBackgroundColor(requirementsCounter, secondary, primary);
            } else {
                ViewAnimUtils.animateBackgroundColor(requirementsCounter, primary, secondary);
            }
        }
    }

    /**
     * Only enlarges the view. For example, a current height of 120 with expectedHeight 200 sets
     * the params height to 200, while 250 against 200 leaves it alone. Before the first layout,
     * getHeight is 0, so any nonzero target is applied. With no layout params, which happens when
     * no parent is set, nothing changes.
     */
    private void adjustHeight() {
        int height = getHeight();
        if (height < expectedHeight && expectedHeight != 0) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = expectedHeight;
                setLayoutParams(layoutParams);
                requestLayout();
            }
        }
    }

    /**
     * Positions the two guidelines from the three flags and sets each tab group's visibility. All
     * three flags give 0.333/0.666. Payment and requirements give 0.5/1 with pre-order INVISIBLE.
     * Requirements and pre-order give 0.5/0.5 with payment GONE. Payment and pre-order give 0/0.5
     * with requirements INVISIBLE. Any single module, or none, gives 0/0.1 with all three groups
     * GONE.
     */
    private void updateGuidelines() {
        ConstraintSet constraintSet = new ConstraintSet();
        boolean isPaymentEnabled = PaymentController.getInstance().isNotPaymentBlocked();
        boolean isRequirementsEnabled = RequirementsRepository.getInstance().hasAnyRequirement();
        boolean isPreOrderTimeEnabled = OrderProvider.getInstance().isPreOrderEnabled();

        // Cloning copies the children's current constraints, so applying the set changes only the
        // two guideline percentages and keeps the rest of the layout.
        constraintSet.clone(rootLayout);
        if (isPaymentEnabled && isRequirementsEnabled && isPreOrderTimeEnabled) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (isRequirementsEnabled && isPaymentEnabled) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        } else if (isRequirementsEnabled && isPreOrderTimeEnabled) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (isPaymentEnabled && isPreOrderTimeEnabled) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Fills the payment tab only when payment is not blocked and at least two modules are enabled.
     * Otherwise it clears the tab and makes it INVISIBLE. When the last client may pay, or QR
     * payment is available, the current payment type string picks the icon, label and subtitle. A
     * type string matching no case leaves the previous content unchanged. Otherwise the tab shows
     * the "no payments" icon and message.
     */
    private void updatePaymentType() {
        if (PaymentController.getInstance().isNotPaymentBlocked() && !hasSingleOrNoOption()) {
            ClientInfo lastClientInfo = ClientInfoManager.getInstance().getLastClientInfo();
            if (PaymentController.getInstance().isPaymentAllowed(lastClientInfo) || PaymentController.getInstance().getPaymentOptions().useQR()) {
                paymentGroup.setVisibility(View.VISIBLE);

                // This must be non-null. Switching on a null String throws NullPointerException.
                final String paymentType = PaymentController.getInstance().getPaymentOptions().getCurrentPaymentType();
                switch (paymentType) {
                    case "gPay":
                        // The wide layout fits the horizontal payment mark. CENTER_CROP below
                        // fills that enlarged box.
                        setImageLayout(true);
                        paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                        Drawable gpayDrawable = BitmapUtils.getTintedDrawableWithColor(R.drawable.ic_google_pay_mark_800_gray,
                                R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                        paymentTypeIconUnselected.setImageDrawable(gpayDrawable);

                        paymentTypeName.setText("Google Pay");
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;

                    // Both cashless types use the same branch. The icon depends on the bonus flag
                    // and on whether the client is an entity or an individual. If neither client
                    // check matches, the icons from the previous refresh stay.
                    case "cashless_n_cash":
                    case "cashless":
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            if (isEntityClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acc_business_bonus));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                            } else if (isIndividualClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_individual_bonus));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                            }
                        } else {
                            if (isEntityClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acc_business_large));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                            } else if (isIndividualClient()) {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_individual));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.secondary_accent_color));
                            }
                        }

                        // With client info, the subtitle is the client's name. An ENTITY client
                        // gets the entity label. Any other type gets the family label when it is a
                        // super-user family account with employees allowed, or a simple-user
                        // family account, and the individual label otherwise.
                        if (lastClientInfo != null) {
                            paymentTypeSubtitle.setText(lastClientInfo.getName());
                            paymentTypeSubtitle.setVisibility(View.VISIBLE);

                            switch (lastClientInfo.getClientType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    break;

                                default:
                                    if ((lastClientInfo.isFamilyAccountForSuperUser() && canUseEmployees()) ||
                                            lastClientInfo.isFamilyAccountForSimpleUser()) {
                                        paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                    } else {
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                    }
                                    break;
                            }
                        } else {
                            // Without client info, the tab falls back to the individual label and
                            // hides the subtitle.
                            paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                            paymentTypeSubtitle.setText(null);
                            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        }

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;

                    // Cash shows a fixed label and no subtitle. The bonus flag only swaps the
                    // icon.
                    case "cash":
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_cash_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_cash));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                        }

                        paymentTypeName.setText(R.string.statistics_cash_text);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;

                    // The card comes from getUsedBankCard and may be null. With a bonus, Visa,
                    // MasterCard and SberPay cards use the wide layout and a bitmap built by
                    // createIconBitmap. Any other card, or no card, uses the standard bank-card
                    // icon in the normal layout.
                    case "card":
                        CardForStorage card = getUsedBankCard();
                        if (card != null) {
                            if (hasBonusPayment()) {
                                if (card.isBrandVisa()) {
                                    setImageLayout(true);
                                    // The bitmap is built once and kept in a field, then reused on
                                    // later refreshes. Its tinted copy, however, is created on
                                    // every refresh from the cached drawable.
                                    if (bitmapCache == null) {
                                        bitmapCache = createIconBitmap(R.drawable.ic_visa_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(bitmapCache);
                                    if (drawableCache == null) {
                                        drawableCache = new BitmapDrawable(getResources(), bitmapCache);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(drawableCache, R.color.secondary_accent_color));
                                } else if (card.isBrandMasterCard()) {
                                    setImageLayout(true);
                                    if (bitmap == null) {
                                        bitmap = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(bitmap);
                                    if (drawable == null) {
                                        drawable = new BitmapDrawable(getResources(), bitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(drawable, R.color.secondary_accent_color));
                                } else if (card.isSberPayCard()) {
                                    setImageLayout(true);
                                    if (bitmap == null) {
                                        bitmap = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                                    }
                                    paymentTypeIcon.setImageBitmap(bitmap);
                                    if (drawable == null) {
                                        drawable = new BitmapDrawable(getResources(), bitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(drawable, R.color.secondary_accent_color));
                                } else {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bank_card_bonus));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                                }
                            } else {
                                // Without a bonus, every card brand uses the normal layout and
                                // draws from resources directly, with nothing cached.
                                if (card.isBrandVisa()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                                } else if (card.isBrandMasterCard()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                                } else if (card.isSberPayCard()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawableWithColor(R.drawable.ic_sberpay_logo_04,
                                            R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));
                                } else {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bank_card));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                                }
                            }
                        } else {
                            setImageLayout(false);
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }

                        // An ENTITY client gets the entity label and the truncated card number.
                        // Other clients get the "SberPay" label with an empty subtitle when a
                        // SberPay card is selected; otherwise they get the family or individual
                        // label and the truncated number. When the card is null, the subtitle is
                        // made visible but its earlier text is kept. Without client info, the
                        // label and subtitle are not touched in this case.
                        if (lastClientInfo != null) {
                            switch (lastClientInfo.getClientType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    if (card != null) {
                                        paymentTypeSubtitle.setText(card.getTruncatedNumber());
                                    }
                                    paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                    break;

                                default:
                                    if (hasSberPayCardSelected()) {
                                        paymentTypeName.setText("SberPay");
                                        paymentTypeSubtitle.setText(null);
                                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                    } else {
                                        if ((isFamilySuperUser() && canUseEmployees()) || isFamilySimpleUser()) {
                                            paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                        } else {
                                            paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                        }
                                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                        if (card != null) {
                                            paymentTypeSubtitle.setText(card.getTruncatedNumber());
                                        }
                                    }
                                    break;
                            }
                        }

                        // When destinations are enabled, the subtitle is hidden and cleared,
                        // whatever the client branch above wrote.
                        if (JaldaToService.getInstance().areDestinationsEnabled()) {
                            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                            paymentTypeSubtitle.setText(null);
                        }

                        // Card icons use CENTER_INSIDE so the mark scales down to fit either icon
                        // box size.
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;

                    // QR shows a fixed label with no subtitle. The bonus flag only chooses between
                    // the bonus and small QR icons.
                    case "qr":
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_qr_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_qr_small));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr_small, R.color.secondary_accent_color));
                        }

                        paymentTypeName.setText(R.string.select_payment_options_qr_title);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                }
            } else {
                // paymentGroup visibility is not set in this case, so it keeps whatever
                // updateGuidelines chose.
                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
                paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_no_payments));
                paymentTypeName.setText(R.string.no_payments_available_msg);
                paymentTypeSubtitle.setText(null);
            }
        } else {
            // Payment is blocked or fewer than two modules are enabled. The tab is emptied and
            // made INVISIBLE, which replaces the GONE that updateGuidelines sets when one module
            // or none is enabled.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With requirements present and at least two modules, the label, icons and group are restored,
     * because the else branch may have cleared them on an earlier refresh. The counter shows how
     * many entries getCrewRequirements returns for the selected crew type. For example, three
     * entries show "3" on an accent background, while an empty or null list hides the counter.
     * With no crew type selected, the method returns early and the counter keeps its previous
     * state.
     */
    private void updateRequirements() {
        if (RequirementsRepository.getInstance().hasAnyRequirement() && !hasSingleOrNoOption()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
            requirementsGroup.setVisibility(View.VISIBLE);

            CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
            if (crewType == null) {
                return;
            }

            List<?> hiddenReqViewConfigs = RequirementsRepository.getInstance().getCrewRequirements(
                    crewType, true, false);
            if (hiddenReqViewConfigs == null || hiddenReqViewConfigs.isEmpty()) {
                requirementsCounter.setVisibility(View.INVISIBLE);
                requirementsCounter.setText(null);
            } else {
                requirementsCounter.setText(String.valueOf(hiddenReqViewConfigs.size()));
                tintCounterBackground();
                requirementsCounter.setVisibility(View.VISIBLE);
            }
        } else {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs only when pre-order is enabled and at least two modules are enabled. A departure time
     * other than "now" is formatted through TimeProvider and shown. A departure of "now" clears
     * and hides both the date and the flight number. Otherwise the labels are cleared and the
     * group is made INVISIBLE.
     */
    private void updatePreOrderTime() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (orderProvider.isPreOrderEnabled() && !hasSingleOrNoOption()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            // getUncreatedOrder must return a non-null order here, because it is dereferenced
            // without a check.
            UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();
            if (!uncreatedOrder.isDepartureTimeNow()) {
                Date date = uncreatedOrder.getDepartureTimeInDateFormat();
                String timeTaxiMode = TimeProvider.getInstance().formatDateTime(date, false);
                dateTime.setText(timeTaxiMode);
                dateTime.setVisibility(View.VISIBLE);

                // The flight number view is made visible only when flight numbers are enabled and
                // the order has one. Its text is set to the order's flight number here.
                if (orderProvider.isFlightNumberAllowed()) {
                    if (!TextUtils.isEmpty(uncreatedOrder.getFlightNumber())) {
                        flightNumber.setText(uncreatedOrder.getFlightNumber());
                        flightNumber.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                dateTime.setText(null);
                dateTime.setVisibility(View.INVISIBLE);

                flightNumber.setText(null);
                flightNumber.setVisibility(View.INVISIBLE);
            }
        } else {
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderLabel.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null when there is no client info or no payment options. Simple-user family accounts
     * look up their card by the payment gate owner id and the client id. All other accounts use
     * the default used card.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getLastClientInfo();
        if (clientInfo != null) {
            PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                if (clientInfo.isFamilyAccountForSimpleUser()) {
                    return paymentOptions.getUsedFamilyBankCard(clientInfo
                            .getPaymentGateOwnerId(), clientInfo.getId());
                } else {
                    return paymentOptions.getUsedBankCard();
                }
            }
        }
        return null;
    }

    /**
     * Adjusts view dimensions for a given type of drawable
     */
    private void setImageLayout(boolean wide) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        final float height = getResources().getDimension(R.dimen.icon_size);
        layoutParams.height = (int) (height * (wide ? 1.4f : 1.0));
        final float width = getResources().getDimension(R.dimen.icon_size);
        layoutParams.width = (int) (width * (!wide ? 1.0 : 1.4f));
        final float topMargin = getResources().getDimension(wide ?
                R.dimen.small_margin : R.dimen.medium_margin);
        layoutParams.topMargin = (int) topMargin;
        paymentTypeIcon.setLayoutParams(layoutParams);

        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    /**
     * Groups one tab's background, label, icon and tinted overlay into the primary, secondary and
     * tertiary slots for applyTabSelection. The primary slot is the tab being selected. Any slot
     * may be null, as when pre-order views are left out.
     */
    private static class TabViewHolder {
        View primaryBackground;
        View secondaryBackground;
        View tertiaryBackground;
        TextView primaryLabel;
        TextView secondaryLabel;
        TextView tertiaryLabel;
        ImageView primaryIcon;
        ImageView secondaryIcon;
        ImageView tertiaryIcon;
        ImageView primaryOverlay;
        ImageView secondaryOverlay;
        ImageView tertiaryOverlay;

        TabViewHolder(View primaryBackground, View secondaryBackground, View tertiaryBackground,
                      TextView primaryLabel, TextView secondaryLabel, TextView tertiaryLabel,
                      ImageView primaryIcon, ImageView secondaryIcon, ImageView tertiaryIcon,
                      ImageView primaryOverlay, ImageView secondaryOverlay, ImageView tertiaryOverlay) {
            this.primaryBackground = primaryBackground;
            this.secondaryBackground = secondaryBackground;
            this.tertiaryBackground = tertiaryBackground;

            this.primaryLabel = primaryLabel;
            this.secondaryLabel = secondaryLabel;
            this.tertiaryLabel = tertiaryLabel;

            this.primaryIcon = primaryIcon;
            this.secondaryIcon = secondaryIcon;
            this.tertiaryIcon = tertiaryIcon;

            this.primaryOverlay = primaryOverlay;
            this.secondaryOverlay = secondaryOverlay;
            this.tertiaryOverlay = tertiaryOverlay;
        }
    }

    /**
     * The click callbacks fire only from onClick. onInitialized fires at the start of each refresh
     * made while the view is shown.
     */
    public interface Listener {
        void onPreOrderTimeClicked();

        void onPaymentTypeClicked();

        void onRequirementsClicked();

        void onInitialized();
    }
}
