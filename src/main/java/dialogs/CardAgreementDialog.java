/*
 * Dialog fragment with its own layout. OK stays disabled until the checkbox is ticked. OK sends
 * the stored value to onAgreed and Cancel calls onCancel, and each then dismisses the dialog. The
 * link starts AgreementActivity and turns a failure into onError or onMessage. Every dismissal,
 * whatever causes it, ends with onDismiss, so after OK the listener gets onAgreed and then
 * onDismiss.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

/**
 * Asks the client to accept the card agreement before a card is bound. The agreement itself opens
 * from the link; OK is enabled once the box is ticked and hands the dialog's value (the card's
 * authorization path, or the value it was given) to the listener.
 */
public class CardAgreementDialog extends DialogFragment {

    /** A listener takes the events it needs. */
    public interface Listener {
        /**
         * Every event has an empty default, so an implementation overrides only the events it
         * uses.
         */
        default void onCancel() {
        }

        default void onAgreed(String value) {
        }

        default void onError(String message) {
        }

        default void onMessage(@StringRes int message) {
        }

        default void onDismiss() {
        }
    }

    private Listener listener;
    /**
     * Null until setAuthorizationPath runs; onAgreed then receives null.
     */
    private String value;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The authorization path that OK hands on. */
    public void setAuthorizationPath(String path) {
        this.value = path;
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_card_agreement, container, false);
        Dialog d = getDialog();
        if (d != null) {
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        CheckBox check = v.findViewById(R.id.card_agreement_check);
        TextView ok = v.findViewById(R.id.card_agreement_ok);
        TextView cancel = v.findViewById(R.id.card_agreement_cancel);
        TextView link = v.findViewById(R.id.card_agreement_link);
        // Starts disabled. The checkbox listener enables it when ticked and disables it again when
        // the box is unticked.
        ok.setEnabled(false);
        check.setOnCheckedChangeListener((button, checked) -> ok.setEnabled(checked));
        // The listener runs before dismiss, so onAgreed always comes before onDismiss.
        ok.setOnClickListener(view -> {
            if (listener != null) {
                listener.onAgreed(value);
            }
            dismiss();
        });
        // Cancel follows the same order: onCancel first, then dismissal and onDismiss.
        cancel.setOnClickListener(view -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
        link.setOnClickListener(view -> openAgreement());
        return v;
    }

    private void openAgreement() {
        // Only a RuntimeException from starting the activity is caught and reported; the dialog
        // stays open.
        try {
            AgreementActivity.start(requireContext());
        } catch (RuntimeException e) {
            // The exception's own message is preferred. When it has none, the listener gets the
            // string resource instead. With no listener, the failure is dropped.
            if (listener != null && e.getMessage() != null) {
                listener.onError(e.getMessage());
            } else if (listener != null) {
                listener.onMessage(R.string.activity_agreement_error);
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including back or an outside tap, not only after OK or Cancel.
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
