/*
 * Shows and edits how much of a client's bonus balance pays for an order. The block has an on/off
 * switch, a choice between spending the maximum and typing a custom sum, the balance, and hints
 * for the rounding step, the cap and the minimum limit. DisplayMode decides where the sum lives:
 * PaymentController's bonus sum for an uncreated order, its corrected bonus for a created order,
 * or the PaymentOptionsForEdit held here for an edit. refresh rebuilds the views from client info
 * and payment options, and the switch, radio items and text watcher write changes back through
 * setBonusCurrent, which notifies the MenuBonusListener. Edit mode needs setPaymentOptions first,
 * because isEditOrder stays false while that field is null.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import app.order.OrderProvider;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsManager;

import clientinfo.ClientInfoManager;

import app.tracking.CrewTypesCache;

import app.format.HtmlUtils;
import app.format.LocaleUtils;
import app.format.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.language2.LanguageManager;
import app.logging.Logger2;
import app.orders2.PaymentController;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;


import base.BaseView;

public class MenuBonusView extends BaseView {
    /**
     * Read once when the class is initialised, so this keeps whatever separator NumberUtils
     * reported at that moment.
     */
    private static final String decimalSeparator = NumberUtils.getDecimalSeparator();
    /**
     * Matches text that has a further dot after a dotted number, and group 1 keeps the part before
     * the last dot, e.g. "12.5.3" gives "12.5".
     */
    private static final Pattern truncatedDecimalPattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Matches text made only of two or more zeros, such as "00" or "000", which the watcher
     * collapses to "0".
     */
    private static final Pattern leadingZerosPattern = Pattern.compile("^0{2,}$");

    /**
     * Starts as UNCREATED_ORDER, and every mode check compares against this field.
     */
    @Nullable
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;

    private ConstraintLayout rootView;
    private TextView titleView;
    private ImageView iconView;
    private TextView bonusTitleView;
    private TextView countView;
    private SwitchCompat bonusSwitch;
    private EditText selectedValueEdit;
    private TextView stepHintView;
    private TextView maxHintView;
    private TextView minLimitMsgView;
    private TextView minLimitValueView;
    private CustomRadioButtonItemView maxUsageItem;
    private CustomRadioButtonItemView customUsageItem;
    /**
     * One instance is created in initTextWatcher. It is removed and re-added around programmatic
     * setText calls so those writes do not re-enter the watcher.
     */
    private TextWatcher valueTextWatcher;

    @Nullable
    private MenuBonusListener listener;

    @Nullable
    private Disposable subscription;

    /**
     * Starts true and is cleared by the first focused input, so the input analytics event is sent
     * at most once per view instance.
     */
    private boolean pendingInputEvent = true;

    /**
     * Used only in EDIT_ORDER mode, where getWorkPaymentOptions returns it and isEditOrder
     * requires it to be non-null.
     */
    private PaymentOptionsForEdit paymentOptions;

    /**
     * Both constructors inflate and wire the layout at once, while mode, listener and edit options
     * arrive later through the setters.
     */
    public MenuBonusView(Context context) {
        super(context);
        initView();
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Hides the heading when the context is PaymentOptionsActivity or FinishOrderActivity, and
     * shows it in any other host.
     */
    private void updateTitle() {
        titleView.setText(R.string.select_payment_options_bonus);
        titleView.setVisibility(getContext() instanceof PaymentOptionsActivity || getContext() instanceof FinishOrderActivity
                ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Rebuilds every view for the current mode. If bonus access exists but there are no working
     * options, it returns early and also skips the balance count at the end.
     */
    private void refreshView() {
        // Icon and count colours are reset to the normal ones here because updateMinLimitHint may
        // have switched them to muted colours.
        final Drawable bitmap = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(bitmap);

        bonusTitleView.setText(R.string.main_menu_bonus_title);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));


        if (hasBonusAccess()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) {
                return;
            }

            // Counts the bonus as on when the flag is set or a positive sum is stored, e.g. an
            // edit with bonusSum 150 and useBonus false still shows the switch on.
            boolean isOn = paymentOptions.useBonus()
                    || paymentOptions.getBonusSum() > 0;
            bonusSwitch.setVisibility(View.VISIBLE);
            // Both listeners are detached before the checked state and the text are set, so these
            // programmatic updates do not run onBonusSwitchChanged or the watcher; they are
            // reattached below.
            bonusSwitch.setOnCheckedChangeListener(null);
            selectedValueEdit.removeTextChangedListener(valueTextWatcher);
            bonusSwitch.setChecked(isOn);
            bonusTitleView.setVisibility(View.VISIBLE);
            selectedValueEdit.setEnabled(isOn);
            maxUsageItem.setEnabled(isOn);
            customUsageItem.setEnabled(isOn);
            updateSelectedValueText();
            if (isOn) {
                updateStepHint();
            }
            bonusSwitch.setOnCheckedChangeListener(getOnCheckedChangeListener());
            selectedValueEdit.addTextChangedListener(valueTextWatcher);

            updateValueVisibility();
            // The minimum-limit lines belong only to the no-access branch, so they are hidden
            // whenever access exists.
            hideMinLimit();

            if (isCreatedOrder()) {
                // In a created order, max is chosen only when the order flag is set and one more
                // holds: the order is paid, the bonus equals the total, or the total or bonus
                // equals the cap. E.g. flag set, total 300, bonus 300 selects max; anything else
                // falls to custom.
                if (PaymentController.getInstance().isOrderFlagSet() && (
                        PaymentController.getInstance().hasOrderPaid()
                                || paymentOptions.getTotalSum() == paymentOptions.getBonusSum()
                                || paymentOptions.getTotalSum() == getBonusMaxValue()
                                || paymentOptions.getBonusSum() == getBonusMaxValue())) {
                    maxUsageItem.setChecked(true);

                    selectMaxUsage();
                } else {
                    customUsageItem.setChecked(true);
                    selectCustomUsage();
                }
            } else if (isUncreatedOrder()) {
                // selectMaxUsage stores 0 as the sum for an uncreated order, so an on switch with
                // sum 0 is read back as "max" and a non-zero sum as custom. With the switch off
                // neither branch runs and the radio state is left as it was.
                if (OrderProvider.getInstance().isPreliminaryCostEnabled() && hasBonusAccess()) {
                    if (isOn && paymentOptions.getBonusSum() == 0d) {
                        maxUsageItem.setChecked(true);
                        customUsageItem.setChecked(false);
                        selectedValueEdit.setVisibility(View.GONE);
                    } else if (isOn && paymentOptions.getBonusSum() != 0d) {
                        customUsageItem.setChecked(true);
                        maxUsageItem.setChecked(false);
                        selectedValueEdit.setVisibility(View.VISIBLE);
                    }
                }
            } else if (isEditOrder()) {
                if (hasBonusAccess()) {
                    // In edit mode the max choice is read from the useBonusMax flag, because
                    // selectMaxUsage stores the computed cap as the sum there, not zero.
                    if (isOn && paymentOptions.isUseBonusMax()) {
                        maxUsageItem.setChecked(true);
                        customUsageItem.setChecked(false);
                        selectedValueEdit.setVisibility(View.GONE);
                    } else if (isOn && paymentOptions.getBonusSum() != 0d) {
                        customUsageItem.setChecked(true);
                        maxUsageItem.setChecked(false);
                        selectedValueEdit.setVisibility(View.VISIBLE);
                    }
                }
            }

            // updateView redraws the radio items after setChecked, and only runs while the bonus
            // is on.
            if (isOn) {
                maxUsageItem.updateView();
                customUsageItem.updateView();
            }
        } else {
            // Without bonus access every control is hidden and only the minimum-limit information
            // may be shown.
            bonusTitleView.setVisibility(View.GONE);
            bonusSwitch.setVisibility(View.GONE);
            customUsageItem.setVisibility(View.GONE);
            maxUsageItem.setVisibility(View.GONE);
            selectedValueEdit.setVisibility(View.GONE);
            maxHintView.setVisibility(View.GONE);
            stepHintView.setVisibility(View.GONE);
            updateMinLimitHint();
        }

        // The balance appears only when the client may view it; otherwise the text is cleared as
        // well, so a stale amount is not kept.
        if (isBalanceVisible()) {
            updateBonusCount();
            countView.setVisibility(VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(GONE);
        }
    }

    /**
     * When the balance is visible but preliminary cost is off, it returns without touching any
     * view, so earlier visibilities remain. The field is shown only for custom usage and is not
     * hidden by this branch.
     */
    private void updateUsageVisibility() {
        final int visibility;
        if (isBalanceVisible()) {
            if (!OrderProvider.getInstance().isPreliminaryCostEnabled()) {
                return;
            }

            visibility = View.VISIBLE;
            if (customUsageItem.isChecked()) {
                selectedValueEdit.setVisibility(View.VISIBLE);
            }
        } else {
            selectedValueEdit.setVisibility(View.GONE);
            visibility = View.GONE;
        }
        maxUsageItem.setVisibility(visibility);
        customUsageItem.setVisibility(visibility);
        stepHintView.setVisibility(visibility);
    }

    /**
     * Does nothing when there is no client info. It is disabled when the limit value is zero or
     * the balance is not positive, and then shows no_bonus_str instead.
     */
    private void updateMinLimitHint() {
        final ClientInfo clientInfo = getClientInfo();
        PaymentController paymentController = PaymentController.getInstance();
        if (clientInfo != null) {
            final double minLimit = clientInfo.getBonusLeftValue();
            final double bonus = clientInfo.getBonusValue();

            final boolean disabled = (minLimit == 0.0d) || bonus <= 0.0d;
            if (!disabled) {
                minLimitMsgView.setText(R.string.bonus_min_limit_msg);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

                // The displayed value is the gap between balance and limit: balance 700 with limit
                // 500 shows 200, and balance 300 with limit 500 also shows 200 through the else
                // branch, which also fills the max hint with the limit 500.
                if (bonus > minLimit) {
                    final String currencyFormat = paymentController.getGatewayKey();
                    // getGatewayKey is used as a format string here, and formatting goes through
                    // the JVM default locale, unlike formatBonus.
                    final String stringBonus = String.format(currencyFormat, bonus-minLimit);
                    final String valueFormat = getResources().getString(R.string.bonus_min_limit_value);
                    final String pattern = String.format(valueFormat, stringBonus);
                    minLimitValueView.setText(pattern);
                } else {
                    final String currencyFormat = paymentController.getGatewayKey();
                    final String stringBonus = String.format(currencyFormat, minLimit-bonus);
                    final String valueFormat = getResources().getString(R.string.bonus_min_limit_value);
                    final String pattern = String.format(valueFormat, stringBonus);
                    minLimitValueView.setText(pattern);

                    final String stringNewBonus = String.format(paymentController.getGatewayKey(), minLimit);
                    final String maxLimitMsgFormat = getResources().getString(R.string.bonus_left_msg);
                    final String stringMaxLimitMsg = String.format(maxLimitMsgFormat, stringNewBonus);
                    // Finds the formatted number inside the message so that only that range is
                    // coloured.
                    int start = stringMaxLimitMsg.indexOf(stringNewBonus);
                    int end = start + stringNewBonus.length();
                    int numColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                    final CharSequence spanned = HtmlUtils.highlightRange(stringMaxLimitMsg, start, end, numColor);
                    maxHintView.setText(spanned);
                    maxHintView.setVisibility(View.VISIBLE);

                    // Re-anchors the top of the max hint to the bottom of the min-limit value (3
                    // and 4 are ConstraintSet.TOP and BOTTOM). Cloning first keeps the other
                    // constraints of rootView when applyTo runs.
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.connect(R.id.bonus_max_hint, 3, R.id.bonus_min_limit_value, 4, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                    constraintSet.applyTo(rootView);
                }

                minLimitMsgView.setVisibility(View.VISIBLE);
                minLimitValueView.setVisibility(View.VISIBLE);

                // Muted icon and count colours mark the limit state, and refreshView restores the
                // normal colours on the next pass.
                Drawable bitmap = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
                iconView.setImageDrawable(bitmap);

                countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
            } else {
                minLimitValueView.setText(R.string.no_bonus_str);
                minLimitValueView.setVisibility(View.VISIBLE);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));

                minLimitMsgView.setVisibility(View.INVISIBLE);
                // Hidden with INVISIBLE rather than GONE, so the message keeps its space in the
                // layout.
                minLimitMsgView.setVisibility(View.INVISIBLE);
                maxHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The balance is rounded to two places before formatting, e.g. 123.456 becomes 123.46.
     */
    private void updateBonusCount() {
        final double newCount = NumberUtils.round(getBonusTotalCount(), 2);
        String currencyFormat2 = PaymentController.getInstance().getGatewayKey();
        final String countString = String.format(currencyFormat2, newCount);
        countView.setText(countString);
    }

    /**
     * Usage views appear only when hasBonusInUse says the current mode has the bonus on; otherwise
     * every usage view is hidden.
     */
    private void updateValueVisibility() {
        if (hasBonusInUse()) {
            updateUsageVisibility();
        } else {
            hideUsageViews();
        }
    }

    /**
     * An uncreated order counts only the flag, while created and edit orders also count a positive
     * stored sum. Without working options the answer is false.
     */
    private boolean hasBonusInUse() {
        PaymentOptions options = getWorkPaymentOptions();
        if (options == null) {
            return false;
        }

        if (isUncreatedOrder()) {
            return options.useBonus();
        } else if (isCreatedOrder()) {
            return (options.useBonus() || options.getBonusSum() > 0d);
        } else if (isEditOrder()) {
            // In edit mode the field paymentOptions is the same object getWorkPaymentOptions
            // returned.
            return (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0d);
        }

        return false;
    }

    /**
     * A missing client gives false, which hides the count and the usage views.
     */
    private boolean isBalanceVisible() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isTaxophoneCanViewBalance();
    }

    /**
     * Uses the app's current locale, so the decimal separator matches what the watcher writes
     * back. The two-argument String.format calls elsewhere use the JVM default locale.
     */
    private String formatBonus(double bonus) {
        return String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentController.getInstance().getGatewayKey(), bonus);
    }

    private void hideUsageViews() {
        selectedValueEdit.setVisibility(View.GONE);
        maxUsageItem.setVisibility(View.GONE);
        customUsageItem.setVisibility(View.GONE);
        stepHintView.setVisibility(View.GONE);
        maxHintView.setVisibility(View.GONE);
        stepHintView.setVisibility(View.GONE);
    }

    private void hideMinLimit() {
        minLimitMsgView.setVisibility(View.GONE);
        minLimitValueView.setVisibility(View.GONE);
    }

    /**
     * Inflation and bindViews must come before the setup calls, because those calls use the bound
     * fields.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);

        bindViews();
        initTextWatcher();
        setupTitleClick();
        setupMaxUsage();
        setupCustomUsage();
        setupValueInput();
    }

    /**
     * Starts unchecked and disabled, and refreshView enables it once the bonus is on. Clicking it
     * runs selectCustomUsage.
     */
    private void setupCustomUsage() {
        customUsageItem.setTitle(R.string.bonus_custom_usage_title);
        customUsageItem.setChecked(false);

        customUsageItem.setEnabled(false);
        customUsageItem.setListener(this::selectCustomUsage);
    }

    /**
     * Mirrors setupCustomUsage for the max item, whose click runs selectMaxUsage.
     */
    private void setupMaxUsage() {
        maxUsageItem.setTitle(R.string.bonus_max_usage_title);
        maxUsageItem.setChecked(false);

        maxUsageItem.setEnabled(false);
        maxUsageItem.setListener(this::selectMaxUsage);
    }

    private void setupTitleClick() {
        bonusTitleView.setOnClickListener(v -> onTitleClick(v));
    }

    /**
     * Long-click is turned off so the long-press text menu does not open on the field.
     */
    private void setupValueInput() {
        selectedValueEdit.setLongClickable(false);
        // Comma-decimal locales accept digits plus their own separator, while other locales accept
        // both dot and comma and leave it to the watcher to normalise them.
        selectedValueEdit.setKeyListener(DigitsKeyListener.getInstance(
                LocaleUtils.usesCommaDecimal()
                        ? "0123456789" + decimalSeparator
                        : "0123456789.,"));
        selectedValueEdit.setOnEditorActionListener(getKeActionListener());

        // The field stays hidden until custom usage is selected.
        selectedValueEdit.setVisibility(View.GONE);
    }

    private void initTextWatcher() {
        // Reusing one instance keeps every removeTextChangedListener call paired with the watcher
        // that was added.
        if (valueTextWatcher == null) {
            valueTextWatcher = getCurrentValueTextWatcher();
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.bonus_root_view);
        titleView = findViewById(R.id.view_title);
        iconView = findViewById(R.id.bonus_icon);
        bonusTitleView = findViewById(R.id.bonus_title);
        countView = findViewById(R.id.bonus_count);
        bonusSwitch = findViewById(R.id.bonus_switch);
        selectedValueEdit = findViewById(R.id.bonus_selected_value);
        stepHintView = findViewById(R.id.bonus_step_hint);
        maxHintView = findViewById(R.id.bonus_max_hint);
        minLimitMsgView = findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = findViewById(R.id.bonus_min_limit_value);
        maxUsageItem = findViewById(R.id.bonus_view_max_usage);
        customUsageItem = findViewById(R.id.bonus_view_custom_usage);
    }

    private boolean hasBonusAccess() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.canWorkWithBonuses();
    }

    /**
     * The cap is the lower of balance and the client's maximum, e.g. balance 800 and max 500 give
     * 500. With no client it is 0.
     */
    private double getBonusMaxValue() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusValue(), clientInfo.getBonusMaxValue());
        }
        return 0d;
    }

    /**
     * Falls back to a step of 1 when there is no client.
     */
    private double getBonusSumRounding() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null
                ? clientInfo.getBonusSumRounding()
                : 1d;
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null
                ? clientInfo.getBonusValue()
                : 0d;
    }

    /**
     * An uncreated order uses the current client. Other modes use the client of the active order,
     * but only for a positive id, and return null otherwise.
     */
    private ClientInfo getClientInfo() {
        if (isUncreatedOrder()) {
            return ClientInfoManager.getInstance().getCurrentClient();
        } else {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            if (order != null) {
                final int clientId = order.getClientId();
                if (clientId > 0) {
                    return ClientInfoManager.getInstance().getClientById(clientId);
                }
            }
        }
        return null;
    }

    @NonNull
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged only collapses a run of zeros, e.g. "000" becomes "0", with the
                // watcher detached so the rewrite does not loop.
                final String text = s.toString();

                final Matcher matcher = leadingZerosPattern.matcher(text);
                if (matcher.matches()) {
                    selectedValueEdit.removeTextChangedListener(valueTextWatcher);
                    selectedValueEdit.setText("0");
                    selectedValueEdit.addTextChangedListener(valueTextWatcher);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();

                // Empty text stores nothing, except in edit mode, where the sum is reset to 0.
                if (!value.isEmpty()) {
                    final double bonusMaxValue = getComputedBonusMaxValue();
                    final int numDigitsAfterDot = PaymentController.getInstance().getBonusCalcState();

                    // Stays detached for every setText below until it is re-added after the parse,
                    // so rewriting the field does not recurse.
                    selectedValueEdit.removeTextChangedListener(valueTextWatcher);

                    // When the separator is not a dot, comma-decimal locales turn their separator
                    // into a dot, e.g. "12,5" becomes "12.5". Other locales turn every character
                    // that is neither digit nor dot into a dot.
                    if (!decimalSeparator.equals(".")) {
                        value = value.replaceAll(LocaleUtils.usesCommaDecimal() ? decimalSeparator : "[^\\d.]", ".");
                    }

                    if (value.contains(".")) {
                        try {
                            // Each non-overlapping pair of dots becomes one, e.g. "1..5" becomes
                            // "1.5".
                            if (value.contains("..")) {
                                value = value.replace("..", ".");
                            }

                            // With zero allowed decimals a trailing dot is dropped, e.g. "12."
                            // becomes "12".
                            if (numDigitsAfterDot == 0) {
                                if (value.endsWith(".")) {
                                    value = value.substring(0, value.length() - 1);
                                }
                            }

                            // If the part after the first dot exceeds the allowed count, the last
                            // character is removed, e.g. two allowed, "12.345" becomes "12.34".
                            // Only one character goes per change.
                            if (numDigitsAfterDot > 0) {
                                final String after = value.substring(value.indexOf(".") + 1);

                                if (after.length() >= numDigitsAfterDot + 1) {
                                    value = value.substring(0, value.length() - 1);
                                }
                            }

                            // Cuts text from a further dot, e.g. "12.5." becomes "12.5".
                            final Matcher matcher = truncatedDecimalPattern.matcher(value);
                            if (matcher.find() && matcher.groupCount() == 1) {
                                value = matcher.group(1);
                            }

                            if (value == null) {
                                value = "";
                            }

                            // Any parse failure lands in the catch below, which logs it and
                            // empties the field.
                            final double newValue = NumberUtils.round(
                                    Double.parseDouble(NumberUtils.normalizeNumber(value)), 2);

                            // A value above the cap is replaced by the formatted cap, and the cap
                            // is stored, e.g. cap 250 and "300.5" store 250.
                            if (newValue > bonusMaxValue) {
                                selectedValueEdit.setText(String.format(
                                        LanguageManager.getInstance().getCurrentLocale(),
                                        PaymentController.getInstance().getGatewayKey(),
                                        bonusMaxValue));

                                setBonusCurrent(bonusMaxValue);
                            } else if (newValue < 0d) {
                                selectedValueEdit.setText(String.format(
                                        LanguageManager.getInstance().getCurrentLocale(),
                                        PaymentController.getInstance().getGatewayKey(),
                                        0d));

                                setBonusCurrent(0d);
                            } else {
                                setBonusCurrent(newValue);

                                // The typed text, not the rounded number, is written back, using
                                // grouping or the locale separator when the locale needs them.
                                if (LocaleUtils.usesGroupingSeparator()) {
                                    String text = NumberUtils.formatWithGrouping(value);
                                    text = text.replaceAll("\\.", decimalSeparator);
                                    selectedValueEdit.setText(text);
                                } else if (!decimalSeparator.equals(".")) {
                                    value = value.replaceAll("\\.", decimalSeparator);
                                    selectedValueEdit.setText(value);
                                } else {
                                    selectedValueEdit.setText(value);
                                }
                            }
                        } catch (Exception ex) {
                            Logger2.getInstance().logException(ex);
                            selectedValueEdit.setText("");
                        }
                    } else {
                        // Without a dot the text must parse as an int; letters or values beyond
                        // int range raise NumberFormatException and empty the field.
                        try {
                            final int newValue = Integer.parseInt(value);

                            // The int is compared with the double cap, e.g. cap 250 and "300"
                            // store 250, while "120" is rewritten as "120" and stored as 120.0.
                            if (newValue > bonusMaxValue) {
                                selectedValueEdit.setText(String.format(
                                        LanguageManager.getInstance().getCurrentLocale(),
                                        PaymentController.getInstance().getGatewayKey(),
                                        bonusMaxValue));

                                setBonusCurrent(bonusMaxValue);
                            } else if (newValue < 0) {
                                selectedValueEdit.setText(String.format(
                                        LanguageManager.getInstance().getCurrentLocale(),
                                        PaymentController.getInstance().getGatewayKey(),
                                        0d));

                                setBonusCurrent(0d);
                            } else {
                                final String text = String.format(
                                        LanguageManager.getInstance().getCurrentLocale(),
                                        "%d",
                                        newValue);
                                selectedValueEdit.setText(text);
                                setBonusCurrent((double) newValue);
                            }

                            // Moves the cursor to the end because the rewrite would otherwise
                            // leave it elsewhere.
                            selectedValueEdit.setSelection(selectedValueEdit.getText().length());
                        } catch (NumberFormatException ex) {
                            selectedValueEdit.setText("");
                        }
                    }

                    selectedValueEdit.addTextChangedListener(valueTextWatcher);

                    // Only focused input counts as a user change, so values that other methods
                    // write while the field is unfocused send no event.
                    if (selectedValueEdit.hasFocus()) {
                        notifyBonusInput();
                    }
                } else {
                    if (isEditOrder()) {
                        setBonusCurrent(0d);
                    }
                }

                // Puts the cursor at the end after every path, including the empty and cleared
                // ones.
                if (selectedValueEdit.getText() != null && selectedValueEdit.getText().length() > 0) {
                    selectedValueEdit.setSelection(selectedValueEdit.getText().length());
                }
            }
        };
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return (buttonView, isChecked) -> onBonusSwitchChanged(buttonView, isChecked);
    }

    /**
     * Returns the preliminary cost of the selected crew type, or 0 when preliminary cost is off or
     * either piece is missing.
     */
    private double getPreCost() {
        if (OrderProvider.getInstance().isPreliminaryCostEnabled()) {
            OrderPreliminaryInfo preOrderResult = OrderProvider.getInstance().getPreliminaryInfo();
            CrewType typeGroup = CrewTypesCache.getInstance().getSelectedCrewType();

            if (preOrderResult != null && typeGroup != null) {
                return preOrderResult.getCostForCrewGroup(typeGroup).getCost();
            }
        }

        return 0d;
    }

    /**
     * Snaps the stored sum to a multiple of the client's rounding step that fits the computed cap,
     * e.g. step 50 and cap 400: 130 gives 150, 120 gives 100, 100 stays 100, and 20 gives 50,
     * because at least one step is used. A zero result may switch useBonus off while max is not
     * checked.
     */
    private double getRoundedBonusValue() {
        ClientInfo clientInfo = getClientInfo();
        PaymentOptions options = getWorkPaymentOptions();
        if (clientInfo == null || options == null) {
            return 0d;
        }

        // No flag and no positive sum means nothing to round, so it returns 0 without side
        // effects.
        if (!options.useBonus() && options.getBonusSum() <= 0) {
            return 0d;
        }

        double retVal;
        final BigDecimal enteredValue = BigDecimal.valueOf(getCurrentBonusValue());
        final BigDecimal roundingValue = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
        if (roundingValue.doubleValue() > 0d) {
            final BigDecimal bonusValue = BigDecimal.valueOf(getComputedBonusMaxValue());

            final int iMod = enteredValue.divide(roundingValue, RoundingMode.HALF_UP).intValue();
            final BigDecimal modulo = enteredValue.remainder(roundingValue);

            if (modulo.doubleValue() != 0d) {
                // Half a step decides the direction: a remainder of at least half moves up one
                // step, and a smaller one moves down.
                final BigDecimal halfValue = roundingValue.divide(BigDecimal.valueOf(2L), RoundingMode.HALF_UP);
                if (modulo.doubleValue() >= halfValue.doubleValue()) {
                    final BigDecimal newValue = roundingValue.multiply(BigDecimal.valueOf(iMod + 1));
                    if (newValue.doubleValue() <= bonusValue.doubleValue()) {
                        retVal = newValue.doubleValue();
                    } else {
                        // If the step above exceeds the cap, it tries one step below the quotient
                        // (at least one step) and gives 0 when even that does not fit.
                        final BigDecimal xValue = roundingValue.multiply(BigDecimal.valueOf(Math.max(iMod - 1, 1)));
                        if (xValue.doubleValue() <= bonusValue.doubleValue()) {
                            retVal = xValue.doubleValue();
                        } else {
                            if (!maxUsageItem.isChecked()) {
                                options.setUseBonus(false);
                            }
                            retVal = 0d;
                        }
                    }
                } else {
                    final BigDecimal newValue = roundingValue.multiply(BigDecimal.valueOf(Math.max(iMod, 1)));
                    if (newValue.doubleValue() <= bonusValue.doubleValue()) {
                        retVal = newValue.doubleValue();
                    } else {
                        if (!maxUsageItem.isChecked()) {
                            options.setUseBonus(false);
                        }
                        retVal = 0d;
                    }
                }
            } else {
                // An exact multiple keeps the entered value, while an entered 0 gives 0.
                if (iMod == 0) {
                    if (!maxUsageItem.isChecked()) {
                        options.setUseBonus(false);
                    }
                    retVal = 0d;
                } else if (iMod > 0 && modulo.doubleValue() == 0d) {
                    retVal = enteredValue.doubleValue();
                } else {
                    retVal = 0d;
                }
            }
        } else {
            // A step of zero or less skips snapping, and the entered value is only limited to the
            // computed cap.
            if (enteredValue.doubleValue() != 0d) {
                retVal = Math.min(enteredValue.doubleValue(), getComputedBonusMaxValue());
            } else {
                if (!maxUsageItem.isChecked()) {
                    options.setUseBonus(false);
                }
                retVal = 0d;
            }
        }

        return retVal;
    }

    /**
     * Returns null in edit mode when no edit options are set.
     */
    private PaymentOptions getWorkPaymentOptions() {
        if (isUncreatedOrder() || isCreatedOrder()) {
            return PaymentController.getInstance().getPaymentOptions();
        } else {
            if (isEditOrder()) {
                return paymentOptions;
            }
        }
        return null;
    }

    private boolean isCreatedOrder() {
        return displayMode == DisplayMode.CREATED_ORDER;
    }

    private boolean isEditOrder() {
        return paymentOptions != null && displayMode == DisplayMode.EDIT_ORDER;
    }

    private boolean isUncreatedOrder() {
        return displayMode == DisplayMode.UNCREATED_ORDER;
    }

    /**
     * Обработчики нажатий
     */

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done commits the typed value and consumes the action, while other actions return false
        // and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitTypedValue();
            return true;
        }
        return false;
    }

    /**
     * Runs on a user toggle of the switch, including toggles from a title click.
     */
    private void onBonusSwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) {
            return;
        }

        paymentOptions.setUseBonus(isChecked);
        if (isUncreatedOrder()) {
            // Records where the bonus was turned on: 0 when off, otherwise the constant for the
            // payments activity or for the main screen.
            PaymentController.getInstance().setBonusActivatedFrom(!isChecked ? 0
                    : getContext() instanceof PaymentOptionsActivity ? PaymentController.BONUS_FROM_PAYMENTS
                    : PaymentController.BONUS_FROM_MAIN);
        }

        if (isChecked) {
            PaymentController.getInstance().setPayWithCard(true);

            // Stores the cap first. selectMaxUsage runs last, so its writes (0 for an uncreated
            // order) are the ones that remain.
            setBonusCurrent(getComputedBonusMaxValue());

            if (isBalanceVisible()) {
                updateBonusForBalance();
                updateUsageVisibility();
                updateStepHint();
            }

            notifyBonusChecked();

            selectMaxUsage();
        } else {
            PaymentController.getInstance().setPayWithCard(false);
            PaymentController.getInstance().setCardChanged(false);

            // The watcher is attached here, so clearing the text runs its empty branch, which
            // resets the sum in edit mode.
            selectedValueEdit.setText(null);

            setBonusCurrent(0d);

            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0d);

            hideUsageViews();
        }


        // The usage controls follow the switch only when the balance is visible.
        if (isBalanceVisible()) {
            selectedValueEdit.setEnabled(isChecked);
            maxUsageItem.setEnabled(isChecked);
            customUsageItem.setEnabled(isChecked);
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    private void hideKeyboard() {
        hideKeyboard(selectedValueEdit);
    }

    private void onTitleClick(View v) {
        // Toggling the switch runs onBonusSwitchChanged through its listener, so a title click has
        // the same effect as a tap on the switch.
        if (bonusSwitch.getVisibility() == View.VISIBLE && bonusSwitch.isEnabled()) {
            bonusSwitch.setChecked(!bonusSwitch.isChecked());
        }
    }

    private void focusValueInput() {
        // The keyboard is requested before focus, both on the main thread after the delay set in
        // selectCustomUsage.
        showKeyboard();
        selectedValueEdit.requestFocus();
    }

    private void notifyBonusInput() {
        if (pendingInputEvent) {
            pendingInputEvent = false;
            AnalyticsManager.getInstance().trackCustomEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    private void notifyBonusChecked() {
        AnalyticsManager.getInstance().trackCustomEvent("on_bonus_checked", new Bundle());
    }

    /**
     * Fills the count and the field from the cap when the balance is available and visible;
     * otherwise it clears both and stores 0.
     */
    private void updateBonusForBalance() {
        final PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (ClientInfoManager.getInstance().isBalanceAvailable() && isBalanceVisible()) {
            updateBonusCount();
            countView.setVisibility(VISIBLE);

            if (paymentOptions != null) {
                // Edit mode stores the cap as it is, and the other modes store the cap times 100.
                // The field is set to the unscaled cap, and that setText runs the attached
                // watcher, which may store the parsed field value again.
                final double percent = isEditOrder() ? 1d : 100d;
                setBonusCurrent(getComputedBonusMaxValue() * percent);
                selectedValueEdit.setText(formatBonus(getComputedBonusMaxValue()));
            }
        } else {
            countView.setText(null);
            countView.setVisibility(INVISIBLE);
            selectedValueEdit.setText(null);

            if (paymentOptions != null) {
                setBonusCurrent(0d);
            }
        }
    }

    /**
     * Checks custom usage and pre-fills the field with the cap. Created and edit modes use
     * getCorrectedBonus instead when it returns more than -1.
     */
    private void selectCustomUsage() {
        customUsageItem.setChecked(true);

        maxUsageItem.setChecked(false);
        maxUsageItem.updateView();
        customUsageItem.updateView();

        selectedValueEdit.setVisibility(isBalanceVisible() ? VISIBLE : GONE);
        selectedValueEdit.setEnabled(true);

        double newValue = getComputedBonusMaxValue();
        if (isUncreatedOrder()) {
            selectedValueEdit.setText(formatBonus(newValue));

            if (listener != null) {
                listener.onChanged();
            }
        } else if (isCreatedOrder()) {
            double newBonus = PaymentController.getInstance().getCorrectedBonus();
            if (newBonus > -1) {
                selectedValueEdit.setText(formatBonus(newBonus));
            } else {
                selectedValueEdit.setText(formatBonus(newValue));
            }
        } else if (isEditOrder()) {
            // Edit mode clears both flags but stores the cap as the sum, so hasBonusInUse still
            // sees the bonus in use through the positive sum.
            paymentOptions.setUseBonus(false);
            paymentOptions.setBonusSum(newValue);
            paymentOptions.setUseBonusMax(false);

            markPaymentChanged();

            double newBonus = PaymentController.getInstance().getCorrectedBonus();
            if (newBonus > -1) {
                selectedValueEdit.setText(formatBonus(newBonus));
            } else {
                selectedValueEdit.setText(formatBonus(newValue));
            }

            if (listener != null) {
                listener.onChanged();
            }
        }

        // Focus and keyboard come 500 ms later through a Handler on the current thread's looper.
        new Handler().postDelayed(() -> focusValueInput(), 500);

        // Created orders clear the order-bonus and card flags here, the reverse of selectMaxUsage,
        // which sets them.
        if (isCreatedOrder()) {
            PaymentController.getInstance().setOrderBonusFlag(false);
            PaymentController.getInstance().setCardFlag(false);
        }
    }

    /**
     * Acts only when the balance is available, and shows the current sum rounded to two places
     * when the bonus is on, or in edit mode with a positive sum.
     */
    private void updateSelectedValueText() {
        if (ClientInfoManager.getInstance().isBalanceAvailable()) {
            PaymentOptions options = getWorkPaymentOptions();
            if (options == null) {
                return;
            }

            if (options.useBonus() || (isEditOrder() && options.getBonusSum() > 0d)) {
                final double bonusCount = NumberUtils.round(getCurrentBonusValue(), 2);
                selectedValueEdit.setText(formatBonus(bonusCount));
            } else {
                selectedValueEdit.setText(null);
            }
        }
    }

    /**
     * Marks the changes on PaymentController's options, not on the edit copy: the bonus sum plus
     * the cashless or cash sum, depending on the edit options' cashless flag.
     */
    private void markPaymentChanged() {
        if (paymentOptions != null) {
            PaymentController.getInstance().getPaymentOptions().setBonusSumChanged();

            if (paymentOptions.useCashless()) {
                PaymentController.getInstance().getPaymentOptions().setCashlessSumChanged();
            } else {
                PaymentController.getInstance().getPaymentOptions().setCashSumChanged();
            }
        }
    }

    /**
     * The step hint needs a positive step with rounding enabled, and the max hint needs a positive
     * getBonusMax with useBonusMax. Without client info or a visible balance both are cleared.
     */
    private void updateStepHint() {
        final ClientInfo clientInfo = getClientInfo();
        final PaymentController paymentController = PaymentController.getInstance();

        if (clientInfo != null && isBalanceVisible()) {
            final double roundingSum = clientInfo.getBonusSumRounding();

            final String currencyFormat2 = paymentController.getGatewayKey();
            final String stringRounding = String.format(currencyFormat2, roundingSum);

            final String valueFormat = getResources().getString(R.string.bonus_slider_step_hint);
            final String pattern = String.format(valueFormat, stringRounding);

            if (roundingSum > 0d && clientInfo.isUseBonusSumRounding()) {
                int start = pattern.indexOf(stringRounding);
                int end = start + stringRounding.length();
                int numColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                final CharSequence spanned = HtmlUtils.highlightRange(pattern, start, end, numColor);
                stepHintView.setText(spanned);
                stepHintView.setVisibility(View.VISIBLE);
            } else {
                stepHintView.setText(null);
                stepHintView.setVisibility(View.GONE);
            }

            final double maxBonusSum = clientInfo.getBonusMax();

            if (maxBonusSum > 0d && clientInfo.useBonusMax()) {
                final String currencyFormat = paymentController.getGatewayKey();
                final String stringBonus = String.format(currencyFormat, maxBonusSum);
                final String maxValueFormat = getResources().getString(R.string.activity_balance_bonus_max);
                final String maxPattern = String.format(maxValueFormat, stringBonus);

                int start = maxPattern.indexOf(stringBonus);
                int end = start + stringBonus.length();
                int numColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                final CharSequence spanned = HtmlUtils.highlightRange(maxPattern, start, end, numColor);
                maxHintView.setText(spanned);
                maxHintView.setVisibility(View.VISIBLE);

                // Anchors the max hint below the edit field, while updateMinLimitHint anchors the
                // same view below the min-limit value.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootView);
                constraintSet.connect(R.id.bonus_max_hint, 3, R.id.bonus_selected_value, 4,
                        (int)getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootView);
            } else {
                maxHintView.setText(null);
                maxHintView.setVisibility(View.GONE);
            }
        } else {
            maxHintView.setText(null);
            maxHintView.setVisibility(View.GONE);

            stepHintView.setText(null);
            stepHintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // Hidden views are skipped, so a view made visible later needs another refresh call.
        if (getVisibility() == View.VISIBLE) {
            refreshView();
            updateTitle();
        }
    }

    public void scheduleHideKeyboard() {
        // Posted on the edit field with a 500 ms delay rather than run at once.
        selectedValueEdit.postDelayed(() -> hideKeyboard(), 500);
    }


    /**
     * onChanged follows changes to the sum or mode, and onCommit is sent from handleBack.
     */
    public interface MenuBonusListener {
        void onChanged();
        void onCommit();
    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        EDIT_ORDER,
    }

    /**
     * Вычисляет максимально возможный размер бонуса
     * для данного режима определения стоимости заказа
     *
     * @return возвращает размер бонуса
     */
    public double getComputedBonusMaxValue() {
        // An uncreated order takes the preliminary or auction cost, limits it by the cap and
        // rounds down to the step, e.g. cost 430, cap 500, step 50 give 400.
        if (isUncreatedOrder()) {
            final boolean isAuction = PaymentController.getInstance().isAuctionOrder();
            final double auctionCost = PaymentController.getInstance().getAuctionCost();

            final BigDecimal cost = BigDecimal.valueOf(!isAuction
                    ? getPreCost()
                    : auctionCost);
            final BigDecimal maxBonus = BigDecimal.valueOf(Math.min(cost.doubleValue(), getBonusMaxValue()));

            final BigDecimal roundingValue = BigDecimal.valueOf(getBonusSumRounding());
            if (roundingValue.doubleValue() > 0d) {
                final BigDecimal modulo = maxBonus.remainder(roundingValue);
                final BigDecimal maxRoundValue = maxBonus.subtract(modulo);

                return maxRoundValue.doubleValue();
            } else {
                // Without a positive step, the limited value is returned unrounded.
                return BigDecimal.valueOf(maxBonus.doubleValue()).doubleValue();
            }
        } else if (isCreatedOrder() || isEditOrder()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) {
                return 0d;
            }

            // The step comes from the current client here, while the cap comes from
            // getBonusMaxValue through getClientInfo. With no current client the method falls
            // through to 0.
            final ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (clientInfo != null) {
                final BigDecimal rounding = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
                final BigDecimal totalCost = BigDecimal.valueOf(paymentOptions.getTotalSum());
                final BigDecimal bonusMax = BigDecimal.valueOf(Math.min(
                        getBonusMaxValue(),
                        paymentOptions.getTotalSum()));

                // Rounds the limited cap down to the step, then limits it by the total again, e.g.
                // total 280, cap 500, step 50 give 250.
                if (rounding.doubleValue() > 0d) {
                    final BigDecimal modulo = bonusMax.remainder(rounding);
                    final BigDecimal roundedBonusMax = bonusMax.subtract(modulo);
                    return Math.min(totalCost.doubleValue(), roundedBonusMax.doubleValue());
                } else {
                    return BigDecimal.valueOf(Math.min(totalCost.doubleValue(), bonusMax.doubleValue())).doubleValue();
                }
            }
        }
        return 0d;
    }

    /**
     * Reads from the same store that setBonusCurrent writes in each mode.
     */
    public double getCurrentBonusValue() {
        if (isUncreatedOrder()) {
            return PaymentController.getInstance().getBonusSum();
        } else if (isCreatedOrder()) {
            return PaymentController.getInstance().getCorrectedBonus();
        } else if (isEditOrder()) {
            return paymentOptions.getBonusSum();
        } else {
            return 0d;
        }
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptions;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Snaps the stored sum to the step before the view leaves, which can also switch useBonus
        // off through getRoundedBonusValue.
        hideKeyboard();
        setBonusCurrent(getRoundedBonusValue());

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Returns true and commits when a listener is set and the sum has focus or the page is on
     * top, so back leaves the page as its done does.
     */
    public boolean handleBack() {
        boolean enabled = false;
        if (listener != null) {
            enabled = selectedValueEdit.hasFocus() || isOnTop();

            if (enabled) {
                listener.onCommit();
            }
        }
        return enabled;
    }

    public void commitTypedValue() {
        // An edit with the switch off keeps its payment split untouched.
        if (isEditOrder() && !bonusSwitch.isChecked()) {
            return;
        }

        // Detached so the formatted rounded value is not parsed and clamped again by the watcher.
        selectedValueEdit.removeTextChangedListener(valueTextWatcher);

        final double roundedBonus = getRoundedBonusValue();
        final String format = PaymentController.getInstance().getGatewayKey();

        // Shows the snapped value, e.g. step 50 and typed 130 show 150 formatted.
        selectedValueEdit.setText(String.format(format, roundedBonus));

        setBonusCurrent(roundedBonus);

        hideKeyboard();
        selectedValueEdit.clearFocus();

        selectedValueEdit.addTextChangedListener(valueTextWatcher);
    }

    /**
     * Recomputes the stored sum when the bonus is on: the computed cap for max usage, or the
     * snapped typed value for custom usage.
     */
    public void refreshCurrentBonus() {
        if (isEditOrder() && !bonusSwitch.isChecked()) {
            return;
        }

        PaymentOptions options = getWorkPaymentOptions();
        if (options == null) {
            return;
        }

        if (options.useBonus()) {
            setBonusCurrent(maxUsageItem.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue());
        }
    }

    /**
     * Writes the sum to the store of the current mode. Uncreated and edit modes notify the
     * listener, and a created order only updates the corrected bonus.
     */
    public void setBonusCurrent(double value) {
        if (isUncreatedOrder()) {
            PaymentController.getInstance().setBonusSum(value);

            if (listener != null) {
                listener.onChanged();
            }
        } else if (isCreatedOrder()) {
            PaymentController.getInstance().setCorrectedBonus(value);
        } else if (isEditOrder()) {
            paymentOptions.setBonusSum(value);

            markPaymentChanged();

            // Choosing max turns the bonus flag on, even when the stored value is 0.
            if (maxUsageItem.isChecked()) {
                paymentOptions.setUseBonus(true);
            }

            // The listener is told before the fix-ups below, so it sees the split before they run.
            if (listener != null) {
                listener.onChanged();
            }

            // If nothing pays at all, the total goes to cashless or cash, depending on the
            // client's cashless flag.
            if (!paymentOptions.useBonus() && paymentOptions.getBonusSum() == 0d
                    && paymentOptions.getCashSum() == 0d
                    && paymentOptions.getCashlessSum() == 0d
                    && paymentOptions.getCardSum() == 0d) {
                if (paymentOptions.isClientUseCashless()) {
                    paymentOptions.setCashlessSum(paymentOptions.getTotalSum());
                } else {
                    paymentOptions.setCashSum(paymentOptions.getTotalSum());
                }
            }

            // A bonus equal to the total zeroes the cash, cashless and card sums, e.g. total 300
            // and value 300 leave the bonus paying everything.
            if (value == paymentOptions.getTotalSum()) {
                paymentOptions.setCashSum(0);
                paymentOptions.setCashlessSum(0);
                paymentOptions.setCardSum(0);
            }
        }
    }

    /**
     * Changes only the field; call refresh afterwards to redraw for the new mode.
     */
    public void setDisplayMode(@NonNull DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(@Nullable MenuBonusListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(@NonNull PaymentOptionsForEdit paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    /**
     * Checks max usage and hides the field. It stores 0 with the flag for an uncreated order, the
     * cap plus the order and card flags for a created one, and the cap with useBonusMax for an
     * edit.
     */
    public void selectMaxUsage() {
        maxUsageItem.setChecked(true);
        customUsageItem.setChecked(false);
        customUsageItem.updateView();
        maxUsageItem.updateView();

        selectedValueEdit.setVisibility(GONE);
        selectedValueEdit.setEnabled(false);

        hideKeyboard();

        if (isUncreatedOrder()){
            PaymentController.getInstance().setUseBonus(true);
            PaymentController.getInstance().setBonusSum(0.0d);

            if (listener != null) listener.onChanged();
        } else if (isCreatedOrder()) {
            PaymentController.getInstance().setUseBonus(true);
            PaymentController.getInstance().setCorrectedBonus(getComputedBonusMaxValue());
            PaymentController.getInstance().setOrderBonusFlag(true);
            PaymentController.getInstance().setCardFlag(true);
        } else if (isEditOrder()) {
            paymentOptions.setUseBonus(true);
            paymentOptions.setBonusSum(getComputedBonusMaxValue());
            paymentOptions.setUseBonusMax(true);

            if (listener != null) listener.onChanged();
        }
    }

}
