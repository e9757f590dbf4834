package dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;

import fragments.BaseDialogFragment;

/**
 * Confirmation dialog for deleting a card, built on the dialog_order_cost layout and its
 * order_aborted and order button ids. The id given to setCardId goes back to the listener on
 * confirmation; if setCardId was never called, the id is 0. Either tap dismisses the dialog and
 * then calls releaseTag with the same tag string.
 */
public class CardDeleteDialog extends BaseDialogFragment {
    private CardDeleteDialogListener listener;
    private int cardId;

    private void setupViews(final View v) {
        ((TextView) v.findViewById(R.id.order_aborted_title)).setText(R.string.dialog_confirmation_title);
        ((TextView) v.findViewById(R.id.order_aborted_msg)).setText(R.string.dialog_arrival_address_delete_msg);
        // The negative-id button is labelled yes and confirms the delete; the positive-id button
        // is labelled no and cancels.
        TextView negativeBtn = v.findViewById(R.id.order_negative_btn);
        negativeBtn.setText(R.string.app_yes);
        negativeBtn.setOnClickListener(view -> onDeleteClicked(view));
        TextView positiveBtn = v.findViewById(R.id.order_positive_btn);
        positiveBtn.setText(R.string.app_no);
        positiveBtn.setOnClickListener(view -> onCancelClicked(view));
    }

    /**
     * Dismissal and tag release happen even with no listener set; only the callback is skipped.
     */
    private void onDeleteClicked(View v) {
        if (listener != null) {
            listener.onCardDeleteConfirmed(this.cardId);
        }

        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }

        // releaseTag runs after dismiss with the same literal as in onCancelClicked, so both exits
        // free one tag.
        releaseTag("CARD_DELETE_DIALOG_TAG");
    }

    /**
     * Cancel tells the listener nothing, since its interface has only a confirm method.
     */
    private void onCancelClicked(View v) {
        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }

        releaseTag("CARD_DELETE_DIALOG_TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);
        Dialog d = getDialog();
        if (d != null) {
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setupViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The cast truncates, so a screen 1000 pixels wide gives a width of 900.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setListener(CardDeleteDialogListener listener) {
        this.listener = listener;
    }

    public interface CardDeleteDialogListener {
        void onCardDeleteConfirmed(int cardId);
    }
}
