/*
 * Builds an alert that the balance does not cover the order, optionally followed by the client's
 * name, and reports the client's choice to a Listener set before showing. The setters fill plain
 * fields that are read once in onCreateDialog, so changing them after the dialog is built does not
 * alter it. Cancel, a back press and an outside tap all end in onDismissed; the top-up button
 * sends onFillFunds only.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the client that the balance does not cover the order, and offers to top it up when the
 * account allows it.
 */
public class InsufficientFundsDialog extends DialogFragment {

    public interface Listener {
        void onFillFunds();

        void onDismissed();
    }

    private boolean topUpAvailable;
    private boolean cardAvailable;
    private boolean showBalance;
    private String clientName;
    private Listener listener;

    public void setTopUpAvailable(boolean topUpAvailable) {
        this.topUpAvailable = topUpAvailable;
    }

    public void setCardAvailable(boolean cardAvailable) {
        this.cardAvailable = cardAvailable;
    }

    public void setShowBalance(boolean showBalance) {
        this.showBalance = showBalance;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The name line is added only when the balance flag is on and a name was given; a null
        // name drops it even with showBalance set.
        StringBuilder message = new StringBuilder(getString(R.string.funds_transfer_error_message));
        if (showBalance && clientName != null) {
            message.append("\n").append(clientName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(message)
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> dismissed());
        // With neither top-up nor card available there is no positive button, which leaves Cancel
        // as the only way out.
        if (topUpAvailable || cardAvailable) {
            builder.setPositiveButton(R.string.add_funds_bnt_title, (dialog, which) -> {
                if (listener != null) {
                    listener.onFillFunds();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        dismissed();
    }

    private void dismissed() {
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
