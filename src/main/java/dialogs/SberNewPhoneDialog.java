/*
 * A dialog fragment that asks for a phone number. The field starts with the value given to
 * setPhone. OK trims the text and, when something is left, dismisses the dialog and passes the
 * text to Callbacks.onPhoneEntered, while Cancel only dismisses. Every dismissal ends in
 * Callbacks.onDismiss, so an accepted number produces both callbacks.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Takes the phone number that SberPay is to be paid from; an empty number is not taken.
 */
public class SberNewPhoneDialog extends DialogFragment {

    public interface Callbacks {
        void onPhoneEntered(String phone);

        void onDismiss();
    }

    private final Callbacks callbacks;
    /**
     * Read only while the view is built, so setPhone has to come before the dialog is shown for
     * the number to appear in the field.
     */
    private String phone;

    public SberNewPhoneDialog(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** The number the field starts with. */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sber_new_number, container, false);
        Dialog d = getDialog();
        if (d != null) {
            // Window features have to be requested before the dialog's content is set, which is
            // why this happens while the view is still being inflated.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        EditText phoneEdit = v.findViewById(R.id.sber_new_phone);
        phoneEdit.setText(phone);
        v.findViewById(R.id.sber_new_phone_ok).setOnClickListener(view -> {
            // Trimmed so that a field holding only spaces counts as empty and the dialog stays
            // open.
            String entered = phoneEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(entered)) {
                dismiss();
                callbacks.onPhoneEntered(entered);
            }
        });
        v.findViewById(R.id.sber_new_phone_cancel).setOnClickListener(view -> dismiss());
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal: after Cancel, after an accepted number and when the dialog is
        // closed any other way.
        callbacks.onDismiss();
    }
}
