/*
 * Shows one of three outcomes of an invoice request as an alert and maps each button to a pair of
 * flags for the Listener. The result type is fixed at construction and picks the message and
 * buttons in onCreateDialog. The extra show overload skips showing when the activity is gone or
 * closing, or when the manager has saved its state.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;

/**
 * Result of an invoice request: no email to send it to (the profile can be opened), sent, or
 * failed (it can be requested again). The listener hears which way the dialog was closed.
 */
public class OrderListener extends DialogFragment {

    public enum ResultType {
        NO_MAIL_ERROR, REQUEST_SUCCESS, REQUEST_ERROR
    }

    public interface Listener {
        /**
         * confirmed is true only for the retry button after a failed request, and authRequired
         * only for the profile button when no email is set; every other button sends both as
         * false.
         */
        void onDialogResult(boolean confirmed, boolean authRequired);
    }

    private final ResultType resultType;
    private Listener listener;

    public OrderListener(ResultType resultType) {
        this.resultType = resultType;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows nothing when the activity is already closing.
     */
    public void show(FragmentManager manager, String tag, Activity activity) {
        // Showing after the manager has saved its state would throw IllegalStateException on
        // commit, so the call returns quietly instead.
        if (activity == null || activity.isFinishing() || manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title);
        switch (resultType) {
            case NO_MAIL_ERROR:
                builder.setMessage(R.string.order_dialog_no_mail_error)
                        .setPositiveButton(R.string.order_dialog_profile, (dialog, which) -> notifyResult(false, true))
                        .setNegativeButton(R.string.app_cancel, (dialog, which) -> notifyResult(false, false));
                break;
            case REQUEST_ERROR:
                builder.setMessage(R.string.order_dialog_request_error)
                        .setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> notifyResult(true, false))
                        .setNegativeButton(R.string.app_cancel, (dialog, which) -> notifyResult(false, false));
                break;
            // REQUEST_SUCCESS lands here and gets a single OK button.
            default:
                builder.setMessage(R.string.order_dialog_request_success)
                        .setPositiveButton(R.string.app_ok, (dialog, which) -> notifyResult(false, false));
                break;
        }
        return builder.create();
    }

    /**
     * Only button presses reach the listener; with no listener set, a press just closes the
     * dialog.
     */
    private void notifyResult(boolean confirmed, boolean authRequired) {
        if (listener != null) {
            listener.onDialogResult(confirmed, authRequired);
        }
    }
}
