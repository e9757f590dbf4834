/*
 * Inflates a custom layout with two choices and reports them through the Callbacks given at
 * construction. Each button first dismisses the dialog, so the host hears onDismiss as well as
 * onConfirm or onChangePhone; a back press yields onDismiss alone.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks whether SberPay is to be paid from the signed-in phone number, or from another one.
 */
public class SberConfirmationDialog extends DialogFragment {

    public interface Callbacks {
        void onConfirm();

        void onChangePhone();

        void onDismiss();
    }

    private final Callbacks callbacks;

    public SberConfirmationDialog(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sber_confirmation, container, false);
        Dialog d = getDialog();
        if (d != null) {
            // Removes the platform title bar so only the layout shows.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        v.findViewById(R.id.sber_confirm).setOnClickListener(view -> {
            dismiss();
            callbacks.onConfirm();
        });
        v.findViewById(R.id.sber_other_number).setOnClickListener(view -> {
            dismiss();
            callbacks.onChangePhone();
        });
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every close, from a button or a back press, so on its own it does not mean the
        // user refused.
        callbacks.onDismiss();
    }
}
