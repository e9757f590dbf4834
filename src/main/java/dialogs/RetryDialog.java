/*
 * Shows a network error alert whose only button runs the action passed to the constructor.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the service cannot be reached; its one button runs the given action.
 */
public class RetryDialog extends DialogFragment {
    /**
     * The tag under which callers can add this dialog to a fragment manager and find it there
     * later.
     */
    public static final String TAG = "RETRY_DIALOG_TAG";

    private final Runnable action;

    public RetryDialog(Runnable action) {
        this.action = action;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A back press closes the alert without running the action, since no cancel handling is
        // set.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_network_error_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> action.run())
                .create();
    }
}
