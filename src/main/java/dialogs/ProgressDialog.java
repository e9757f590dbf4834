package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

/**
 * A spinner with a message while the app waits for the server.
 */
public class ProgressDialog extends DialogFragment {
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setView(new ProgressBar(requireContext()))
                .create();
    }

    /** Shows the dialog unless the owner has already saved its state. */
    public void show(FragmentManager fragmentManager, String tag, LifecycleOwner owner) {
        if (!fragmentManager.isStateSaved() && owner.getLifecycle().getCurrentState().isAtLeast(
                androidx.lifecycle.Lifecycle.State.CREATED)) {
            show(fragmentManager, tag);
        }
    }
}
