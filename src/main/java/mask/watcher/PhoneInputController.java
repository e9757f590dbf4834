/*
 * Attached to an EditText as its TextWatcher. attachTo also formats any text already present.
 * beforeTextChanged saves the old text; afterTextChanged lets the callback keep the new text as it
 * is, or else extracts the typed digits, applies the erase rule, rebuilds the text through a fresh
 * mask, writes it back and reports the fill state.
 */
package mask.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.maskedtext.MaskedText;

import mask.api.PhoneInputCallback;
import mask.api.PhoneSlotFactory;

/**
 * Keeps the text of a phone field in its mask: the digits typed (and a leading '+') are put into
 * a fresh mask on every change, less the mask's own fixed start ("+7" of "+7 (___)"). Erasing a
 * fixed character at the end of the mask erases the digit before it.
 */
public class PhoneInputController implements TextWatcher {

    private final PhoneSlotFactory slotFactory;
    private PhoneInputCallback callback;
    private EditText editText;
    private String previousText = "";
    /**
     * Set while writing formatted text back, so the watcher's own nested calls neither overwrite
     * previousText nor reformat.
     */
    private boolean formatting;

    public PhoneInputController(PhoneSlotFactory slotFactory) {
        this.slotFactory = slotFactory;
    }

    public void setCallback(PhoneInputCallback callback) {
        this.callback = callback;
    }

    public void attachTo(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(this);
        if (editText.getText() != null && editText.getText().length() > 0) {
            afterTextChanged(editText.getText());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting) {
            previousText = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting) {
            return;
        }
        String actual = editable.toString();
        String text = actual;
        if (callback == null || !callback.onValidate(previousText, actual)) {
            String input = typedOf(actual);
            // A shrink that leaves the typed digits unchanged removed only a fixed character: "+7
            // (912) " becoming "+7 (912)" still yields typed "912", so it is cut to "91".
            if (actual.length() < previousText.length() && previousText.startsWith(actual)
                    && input.equals(typedOf(previousText)) && !input.isEmpty()) {
                input = input.substring(0, input.length() - 1);
            }
            text = format(input);
        }
        if (!text.equals(actual)) {
            formatting = true;
            // Replacing the editable fires this watcher again; the flag makes those nested calls
            // return early.
            editable.replace(0, editable.length(), text);
            formatting = false;
            editText.setSelection(editable.length());
        }
        if (callback != null) {
            callback.onPhoneChanged(stateOf(text), text);
        }
    }

    private String format(String input) {
        // Empty input gives an empty field rather than the mask's fixed start alone.
        if (input.isEmpty()) {
            return "";
        }
        MaskedText mask = slotFactory.newMask();
        mask.appendText(input);
        return mask.toString();
    }

    private PhoneInputState stateOf(String text) {
        if (text.isEmpty()) {
            return PhoneInputState.EMPTY;
        }
        // The text is FILLED when formatting its digits plus one extra '0' gives back the same
        // text, meaning the extra digit was not shown.
        return format(typedOf(text) + "0").equals(text) ? PhoneInputState.FILLED : PhoneInputState.PARTIAL;
    }

    /** What the user typed: the digits of the text without those of the mask's fixed start */
    private String typedOf(String text) {
        String input = inputOf(text);
        String probe = format("0");
        // The digits before the probe's '0' are the mask's fixed start, e.g. "+7" from "+7 (0".
        String fixedStart = inputOf(probe.substring(0, probe.lastIndexOf('0')));
        return !fixedStart.isEmpty() && input.startsWith(fixedStart) ? input.substring(fixedStart.length()) : input;
    }

    private static String inputOf(String text) {
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only a leading '+' is kept, so "+7 (9+1)" gives "+791".
            if (Character.isDigit(c) || (c == '+' && input.length() == 0)) {
                input.append(c);
            }
        }
        return input.toString();
    }
}
