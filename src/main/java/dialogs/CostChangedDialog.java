package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import fragments.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the order's cost changed to the new cost and asks whether to order at it. The
 * screen counts the seconds left to answer down through setRemainingSeconds.
 */
public class CostChangedDialog extends BaseDialogFragment {

    /** Answers of a screen that resubmits the order. */
    public interface Callback {
        void onPreCostError();

        void onCostChangeDeclined();
    }

    public interface Listener {
        void onCancelled();

        void onConfirmed();
    }

    private final double cost;
    private final Runnable onConfirm;
    private final Runnable onDecline;
    private int remainingSeconds = -1;

    public CostChangedDialog(double cost, Callback callback) {
        this(cost, callback::onPreCostError, callback::onCostChangeDeclined);
    }

    public CostChangedDialog(double cost, Listener listener) {
        this(cost, listener::onConfirmed, listener::onCancelled);
    }

    private CostChangedDialog(double cost, Runnable onConfirm, Runnable onDecline) {
        this.cost = cost;
        this.onConfirm = onConfirm;
        this.onDecline = onDecline;
    }

    private String message() {
        String text = getString(R.string.order_cost_changed_dialog_msg) + ": "
                + app.format.DecimalFormats.getAmountFormat().format(cost);
        return remainingSeconds >= 0 ? text + " (" + remainingSeconds + ")" : text;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(message())
                .setPositiveButton(R.string.app_yes, (dialog, which) -> onConfirm.run())
                .setNegativeButton(R.string.app_no, (dialog, which) -> onDecline.run())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onDecline.run();
    }

    /** Shows the seconds left to answer; -1 when the time is up. */
    public void setRemainingSeconds(int seconds) {
        remainingSeconds = seconds;
        if (getDialog() instanceof AlertDialog && isAdded()) {
            ((AlertDialog) getDialog()).setMessage(message());
        }
    }
}
