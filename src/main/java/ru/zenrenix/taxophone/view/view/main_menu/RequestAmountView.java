/*
 * Lets the user type the amount for a payment request and reports it according to the display mode
 * that the caller sets. On MAIN_SCREEN each text change is passed to the AmountListener as a
 * parsed double; on PAYMENT_SCREEN a Done button is shown and enabled only for a positive amount,
 * and bindDoneButton routes its clicks to the listener. Parsing and the optional formatting use
 * the separators from NumberUtils, and the number of fraction digits comes from the payment
 * gateway code. When the field is empty, refreshState fills it with the absolute value of a
 * negative cashless balance from the client info.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import app.format.AmountFormatter;
import app.format.DecimalFormats;
import app.format.LocaleUtils;
import app.format.NumberUtils;

import app.logging.Logger2;

import app.orders2.PaymentController;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import clientinfo.ClientInfoManager;

import widgets.AmountTextWatcher;
import base.BaseView;

public class RequestAmountView extends BaseView {
    private static final DecimalFormat amountFormat = DecimalFormats.getDecimalFormat();
    /**
     * Because the leading .* is greedy, group 1 holds only the single digit right before the last
     * "f" that follows a digit; e.g. "%.3f" yields "3".
     */
    private static final Pattern fractionPattern = Pattern.compile(".*(\\d+)f.*");

    private TextView titleView;
    private TextInputEditText amountInput;
    private TextView hintView;
    private Button doneButton;
    private ImageButton clearButton;
    private AmountListener listener;
    /**
     * Re-entrancy flag for the reformatting watcher: true while its own setText call is being
     * echoed back into onTextChanged.
     */
    private boolean updatingText;

    /**
     * Stays UNKNOWN until setDisplayMode is called; in that state the done button is hidden, and
     * text changes only update its enabled state.
     */
    private RequestAmountView.DisplayMode displayMode = RequestAmountView.DisplayMode.UNKNOWN;

    /**
     * onAmountChanged fires only in MAIN_SCREEN mode and passes 0 for empty or non-positive input;
     * onDone fires from the done button, which bindDoneButton wires up only in PAYMENT_SCREEN
     * mode.
     */
    public interface AmountListener {
        void onAmountChanged(double amount);
        void onDone();
    }

    public enum DisplayMode {
        MAIN_SCREEN,
        PAYMENT_SCREEN,
        UNKNOWN
    }

    public RequestAmountView(Context context) {
        super(context);

        initViews();
    }

    @Override
    protected void refreshState() {
        titleView.setText(R.string.request_invoice_title_text);
        hintView.setText(R.string.request_invoice_desc_text);
        doneButton.setText(R.string.request_invoice_btn_text);

        // The done button exists only on the payment screen, where it is enabled for a positive
        // amount.
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setVisibility(VISIBLE);
        } else {
            doneButton.setVisibility(GONE);
        }

        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setEnabled(getValue() > 0);
        }

        // Fills only an empty field: getDefaultRequestAmount returns either a negative balance or
        // 0, so 0 leaves the field empty, while e.g. -150.5 is written as 150.5 through
        // AmountFormatter with the gateway's fraction count; the setText fires the text watchers
        // like any edit.
        if (amountInput.getText() != null && amountInput.getText().toString().isEmpty()) {
            double cashlessAmount = getDefaultRequestAmount();
            if (cashlessAmount < 0) {
                AmountFormatter amountFormatter = new AmountFormatter(amountFormat, getFractionsCount());
                double absAmount = Math.abs(cashlessAmount);
                String amountText = String.valueOf(absAmount);
                amountFormatter.format(amountText, absAmount);
                amountInput.setText(amountFormatter.format(amountText, absAmount));
            }
        }
    }

    public void clearAmount() {
        amountInput.setText(null);
    }

    public void resetFocus() {
        // Hides the keyboard for the input and then drops its focus.
        hideKeyboard(amountInput);
        amountInput.clearFocus();
    }

    /**
     * Back while the panel is shown closes the keyboard and is consumed; the caller then leaves
     * the amount screen.
     */
    public boolean onBackPressed() {
        // Returns false while hidden, so Back is not consumed here.
        if (!isShown()) {
            return false;
        }
        resetFocus();
        return true;
    }

    public boolean hasPositiveValue() {
        return getValue() > 0;
    }

    public boolean isSubmittable() {
        return true;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_amnt_view, this, true);

        titleView = findViewById(R.id.view_title);
        amountInput = findViewById(R.id.request_view_amnt);
        // The hint is wrapped in two small tags so Html.fromHtml renders it smaller than the typed
        // amount.
        String hintText =
                "<small><small>" + getContext().getString(R.string.request_invoice_hint_text) + "</small></small>";
        amountInput.setHint(Html.fromHtml(hintText));
        hintView = findViewById(R.id.request_view_hint);
        doneButton = findViewById(R.id.request_view_done);
        clearButton = findViewById(R.id.request_view_amnt_clear);

        setupListeners();
        setupClearButton();
    }

    private void onDoneClick(View view) {
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Always returns true, so every editor action is consumed; only Done also clears focus and
     * hides the keyboard.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountInput.clearFocus();
            hideKeyboard(v);
        }

        return true;
    }

    private void onClearClick(View view) {
        amountInput.setText(null);
    }

    public void bindDoneButton() {
        // Attaches the click handler only in PAYMENT_SCREEN mode, so setDisplayMode must be called
        // first; in any other mode no click handler is set.
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setOnClickListener(this::onDoneClick);
        }
    }

    private void setupListeners() {
        String groupingSeparator = NumberUtils.getGroupingSeparator();
        String decimalSeparator = NumberUtils.getDecimalSeparator();
        // The separators are read once and passed to AmountTextWatcher, which is added only when
        // amount formatting is enabled and is registered before the watcher below.
        if (LocaleUtils.isAmountFormattingEnabled()) {
            amountInput.addTextChangedListener(new AmountTextWatcher(amountInput, groupingSeparator, decimalSeparator,
                getFractionsCount(), Long.MAX_VALUE, 0));
        }

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText inside onTextChanged re-enters this method: the outer call sets
                // updatingText and writes the formatted text, and the nested call sees the flag,
                // clears it and returns early, so formatting runs once per edit and only the outer
                // call reaches the notification below.
                if (LocaleUtils.isTextReformattingEnabled()) {
                    if (updatingText) {
                        updatingText = false;
                        return;
                    } else {
                        updatingText = true;
                    }

                    String formatted = NumberUtils.formatAmount(s.toString());
                    amountInput.setText(formatted);
                }

                // MAIN_SCREEN reports every change to the listener; any other mode only toggles
                // the done button, which is enabled for values above 0.
                if (displayMode == DisplayMode.MAIN_SCREEN) {
                    if (listener != null) {
                        listener.onAmountChanged(getValue());
                    }
                } else {
                    doneButton.setEnabled(getValue() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.toString().length();

                // устанавливаем курсор в конец текста
                amountInput.setSelection(length);

                // уменьшаем текст для длинных сумм
                int textSize = length > 16 ? (int) getResources().getDimension(R.dimen.extra_medium_large_text_size) :
                    (int) getResources().getDimension(R.dimen.attr_number_text_size_acc);
                // The threshold is more than 16 characters, separators included; the size is
                // applied in pixels because getDimension returns pixels.
                amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        amountInput.setOnEditorActionListener((view, actionId, keyEvent) -> onEditorAction(view, actionId, keyEvent));
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(view -> onClearClick(view));
    }

    private double getDefaultRequestAmount() {
        // Returns the client's cashless value only when it is negative; a missing client or a
        // value of 0 or more gives 0.
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client != null) {
            double cashlessAmount = client.getCashlessValue();
            if (cashlessAmount < 0) {
                return cashlessAmount;
            }
        }

        return 0;
    }

    // количество знаков дробной части берётся из строки формата (цифры перед 'f'), по умолчанию 2
    private int getFractionsCount() {
        String paymentGateway = PaymentController.getInstance().getGatewayCode();
        Matcher matcher = fractionPattern.matcher(paymentGateway);
        // A digit of 0, as in "%.0f", also falls back to 2 rather than 0; a parse failure is
        // logged before the fallback.
        if (matcher.find() && matcher.groupCount() > 0) {
            String fractionStr = matcher.group(1);
            if (fractionStr != null) {
                try {
                    int fractionCount = Integer.parseInt(fractionStr);
                    if (fractionCount > 0) {
                        return fractionCount;
                    }
                } catch (NumberFormatException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        return 2;
    }

    public double getValue() {
        // Parses with the first character of the locale's grouping and decimal separators; e.g. "1
        // 234,50" with ' ' and ',' gives 1234.5, while empty text, non-positive results and parse
        // failures (logged) all give 0.
        if (amountInput.getText() != null) {
            String textValue = amountInput.getText().toString();
            if (!textValue.isEmpty()) {
                char groupSeparator = NumberUtils.getGroupingSeparator().charAt(0);
                char decimalSeparator = NumberUtils.getDecimalSeparator().charAt(0);
                try {
                    Number number = NumberUtils.parseAmount(textValue, decimalSeparator, groupSeparator);
                    if (number != null) {
                        double value = number.doubleValue();
                        if (value > 0) {
                            return value;
                        }
                    }
                } catch (ParseException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }

        return 0;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        // refreshState, bindDoneButton and the text watcher read this field each time they run, so
        // a change takes effect at their next run.
        this.displayMode = displayMode;
    }

    public void setListener(AmountListener listener) {
        this.listener = listener;
    }
}
