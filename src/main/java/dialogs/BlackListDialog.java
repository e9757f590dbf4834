/*
 * Two-button AlertDialog. The positive button calls listener.callSupport() and the negative one
 * calls listener.closeScreen(); an AlertDialog button closes the dialog on its own after its
 * handler runs. The listener is optional.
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
 * Tells a client whom the service has blocked that no order can be made, and offers to call the
 * service or to close the screen.
 */
public class BlackListDialog extends DialogFragment {

    public interface Listener {
        void callSupport();

        void closeScreen();
    }

    /**
     * Held only in this field, not in the fragment's arguments. When it is null, both buttons just
     * close the dialog.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.black_list_dialog_msg)
                .setPositiveButton(R.string.call_and_exit_dialog_call_btn, (dialog, which) -> {
                    if (listener != null) {
                        listener.callSupport();
                    }
                })
                .setNegativeButton(R.string.app_ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.closeScreen();
                    }
                })
                .create();
    }
}
