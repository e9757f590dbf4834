package phone.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.maskedtext.MaskedText;

/**
 * Keeps an edit field formatted by a mask: after each change the field's text is typed into a
 * fresh copy of the mask and replaced by the result ("9001" gives "+7 (900) 1").
 */
public class InputFormatter implements TextWatcher {
    private final MaskedText mask;
    private boolean formatting;

    public InputFormatter(MaskedText mask) {
        this.mask = mask;
    }

    public void installOn(EditText editText) {
        editText.addTextChangedListener(this);
        afterTextChanged(editText.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || s == null) {
            return;
        }
        MaskedText masked = new MaskedText(mask);
        masked.appendText(s);
        String formatted = masked.toString();
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
