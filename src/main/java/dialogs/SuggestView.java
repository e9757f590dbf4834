/*
 * A dialog fragment that shows one crew's car and driver in an AlertDialog and hands that crew to
 * the listener when OK is pressed, while Cancel only closes it. setCrewInfo has to come before the
 * dialog is created, because onCreateDialog reads the crew with no null check.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * A crew picked on the main screen's map: its car and driver, offered for the order. The listener
 * hears when the crew is taken.
 */
public class SuggestView extends DialogFragment {

    public interface Listener {
        void onCrewSelected(CrewInfo crewInfo);
    }

    private Listener listener;
    private CrewInfo crewInfo;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    /**
     * False before the dialog exists and after it is torn down, since getDialog returns null then.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(crewInfo.getMarkModelNumber())
                .setMessage(crewInfo.getDriverInfo())
                .setPositiveButton(R.string.app_ok, (dialog, which) -> onCrewTaken())
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    /**
     * Passes the same crew that built the dialog. With no listener set, OK only closes the dialog.
     */
    private void onCrewTaken() {
        if (listener != null) {
            listener.onCrewSelected(crewInfo);
        }
    }
}
