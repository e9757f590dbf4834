/*
 * A text field with a clear button and helper text, used for entrance or apartment numbers when a
 * display type is set. refresh fills the field from the order's departure address and sets the
 * hint. It then updates the clear button and appends an input filter for the chosen input type.
 * While the view is attached, a text watcher reformats the text in Russian locale and keeps the
 * clear button and helper message in step with it. The editor listener forwards the IME Done
 * action to ActionListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.order.OrderProvider;

import app.format.HtmlUtils;
import app.format.LocaleUtils;
import app.format.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import base.BaseView;
import views.CommentInputFilter;
import views.NumbersInputFilter;

public class CompoundNumericTextView extends BaseView {
    private TextInputEditText editText;
    private ImageView clearButton;
    /**
     * Defaults to NONE, which makes refresh skip prefilling and the watcher skip helper and
     * clear-button updates.
     */
    private DisplayType displayType = DisplayType.NONE;
    private TextInputLayout inputLayout;

    /**
     * Null until setNumericInput; while null, updateFilters changes neither the input type nor the
     * filters.
     */
    private InputType inputType;

    private boolean ignoreChange;
    private TextWatcher textWatcher;
    private ActionListener actionListener;
    private TextView.OnEditorActionListener editorActionListener;

    public CompoundNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void addWatcher() {
        editText.addTextChangedListener(textWatcher);
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(this::onClearClicked);
    }

    private void setupFocusListener() {
        editText.setOnFocusChangeListener(this::onFocusChanged);
    }

    private void removeWatcher() {
        editText.removeTextChangedListener(textWatcher);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);
        bindViews();
        setupClearButton();
        setupFocusListener();

        // The same instances are kept so onDetachedFromWindow removes exactly the objects added on
        // attach.
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void bindViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void onClearClicked(View view) {
        editText.setText(null);
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the system still performs its default
     * handling for the action.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (actionListener != null) {
                actionListener.onDoneAction();
            }
        }

        return false;
    }

    private void clearEditorListener() {
        editText.setOnEditorActionListener(null);
    }

    private void applyApartmentHint() {
        AddressBeforeCreating departureAddress = OrderProvider.getInstance().getDepartureAddress();

        if (departureAddress != null) {
            editText.setText(departureAddress.getApartmentNumber());
        }

        inputLayout.setHint(HtmlUtils.format(getResources().getString(R.string.apartment_label)));
    }

    private void setEditorListener() {
        editText.setOnEditorActionListener(editorActionListener);
    }

    /**
     * The text is set before the helper, so when the watcher is attached its afterTextChanged
     * message is overwritten by the one computed here. The required hint appears only when
     * entrance field type two is on and a departure address exists with an empty entrance;
     * otherwise null hides the helper.
     */
    private void applyEntranceHint() {
        AddressBeforeCreating departureAddress = OrderProvider.getInstance().getDepartureAddress();

        if (departureAddress != null) {
            editText.setText(departureAddress.getEntranceNumber());
        }

        inputLayout.setHint(R.string.address_editable_entrance);

        String requiredDepartureHint = (app.orders.AppSettings.isEntranceFieldTypeTwo() && departureAddress != null && TextUtils.isEmpty(departureAddress.getEntranceNumber()))
                ? getResources().getString(R.string.address_editable_entrance_required_hint)
                : null;
        setHelperMessage(requiredDepartureHint, true);
    }

    /**
     * Filters already on the field are kept and the type's filter is appended after them.
     */
    private void updateFilters() {
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));

        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            filters.add(new CommentInputFilter());
        } else if (inputType == InputType.NUMBERS) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            filters.add(new NumbersInputFilter());
        }

        InputFilter[] filtersArray = new InputFilter[filters.size()];
        filters.toArray(filtersArray);
        editText.setFilters(filtersArray);
    }

    private void updateClearVisibility() {
        String content = editText.getText() != null
                ? editText.getText().toString()
                : null;

        clearButton.setVisibility(content != null && !content.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (view, actionId, keyEvent) -> {
            return onEditorAction(view, actionId, keyEvent);
        };
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Outside the Russian locale the text is left unformatted.
                if (!LocaleUtils.isRussianLocale()) {
                    return;
                }

                // setText below fires this watcher again synchronously; the flag makes that nested
                // call reset it and return. Example: typing a digit formats the text, setText
                // re-enters here with ignoreChange true, it flips back to false, and the next user
                // edit is formatted again.
                if (ignoreChange) {
                    ignoreChange = false;
                    return;
                }

                ignoreChange = true;
                String content = charSequence.toString();
                String formatted = NumberUtils.formatNumber(content);
                editText.setText(formatted);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (displayType != DisplayType.ENTRANCE && displayType != DisplayType.APARTMENT) {
                    return;
                }

                // A single space rather than null keeps the helper enabled, since setHelperMessage
                // disables it only on null; it is shown in the error colour.
                String message = " ";

                if (editable == null || editable.toString().isEmpty()) {
                    clearButton.setVisibility(GONE);

                    if (displayType == DisplayType.ENTRANCE && app.orders.AppSettings.isEntranceFieldTypeTwo()) {
                        message = getResources().getString(R.string.address_editable_entrance_required_hint);
                    }
                } else {
                    clearButton.setVisibility(VISIBLE);
                }

                setHelperMessage(message, true);

                // Moves the cursor to the end after each change, including the formatted text
                // written by onTextChanged.
                if (editText.getText() != null) {
                    editText.setSelection(editText.getText().length());
                }
            }
        };
    }

    /**
     * Prefill runs first so updateClearVisibility sees the text it just set.
     */
    @Override
    public void refresh() {
        if (displayType == DisplayType.ENTRANCE) {
            applyEntranceHint();
        } else if (displayType == DisplayType.APARTMENT) {
            applyApartmentHint();
        }

        updateClearVisibility();
        updateFilters();
    }

    public void setNumericInput() {
        inputType = InputType.NUMBERS;
    }

    /**
     * Null hides and clears the helper; any other text enables it, red when isError and
     * order_history_text_color otherwise.
     */
    public void setHelperMessage(String message, boolean isError) {
        if (message == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(message);

            int colorResId = isError
                    ? android.R.color.holo_red_dark
                    : R.color.order_history_text_color;

            ColorStateList listColor = AppCompatResources.getColorStateList(getContext(), colorResId);
            inputLayout.setHelperTextColor(listColor);
        }
    }

    public String getContent() {
        return editText.getText() != null
                ? editText.getText().toString().trim()
                : "";
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    /**
     * The listeners exist only while attached, so a detached view neither formats text nor reports
     * Done.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addWatcher();
        setEditorListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeWatcher();
        clearEditorListener();
        super.onDetachedFromWindow();
    }

    /**
     * Takes EditorInfo IME action constants; only IME_ACTION_DONE reaches the listener.
     */
    public void setAction(int action) {
        editText.setImeOptions(action);
    }

    /**
     * Null is ignored and the previous type stays; a new type takes effect at the next refresh or
     * text change.
     */
    public void setDisplayType(DisplayType displayType) {
        if (displayType != null) {
            this.displayType = displayType;
        }
    }

    public void setListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public enum DisplayType {
        ENTRANCE,
        APARTMENT,
        NONE
    }

    public enum InputType {
        NUMBERS,
        TEXT
    }

    public interface ActionListener {
        void onDoneAction();
    }
}
