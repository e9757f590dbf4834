/*
 * Dialog offering to repeat or cancel after an order cost error, reporting the choice to a
 * listener fixed in the constructor. It reuses the dialog_order_cost layout and its ids. Each tap
 * calls its listener method when the listener is not null, then dismisses the dialog and calls
 * releaseTag with one shared tag. onResume sets the window to 90 percent of the screen width.
 */
package dialogs;

import android.app.Dialog;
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

public class OrderCostChangedDialog extends BaseDialogFragment {
    /**
     * Final and set only by the constructor; it may be null, and both uses check for that.
     */
    private final OrderCostChangedDialogListener listener;

    public OrderCostChangedDialog(OrderCostChangedDialog.OrderCostChangedDialogListener listener) {
        this.listener = listener;
    }

    private final void setupViews(View v) {
        ((TextView)v.findViewById(R.id.order_aborted_title)).setText(R.string.order_cost_error_dialog_title);
        ((TextView)v.findViewById(R.id.order_aborted_msg)).setText(R.string.order_cost_error_dialog_msg);

        // The negative button carries the error dialog button text and leads to onCancelRequested;
        // the positive button carries the repeat text and leads to onRepeatRequested.
        TextView negativeBtn = v.findViewById(R.id.order_negative_btn);
        negativeBtn.setText(R.string.app_error_dialog_btn);
        negativeBtn.setOnClickListener(view -> onNegativeClicked(view));

        TextView positiveBtn = v.findViewById(R.id.order_positive_btn);
        positiveBtn.setText(R.string.chat_msg_send_error_repeat);
        positiveBtn.setOnClickListener(view -> onPositiveClicked(view));
    }

    private final void onNegativeClicked(View v) {
        if (listener != null) {
            listener.onCancelRequested();
        }

        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }

        releaseTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private final void onPositiveClicked(View v) {
        if (listener != null) {
            listener.onRepeatRequested();
        }

        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
        }

        releaseTag("ORDER_COST_CHANGED_DIALOG_TAG");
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
            // The cast truncates, so a screen 1080 pixels wide gives a width of 972.
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9D);
            // -2 equals WindowManager.LayoutParams.WRAP_CONTENT, so the height follows the
            // content.
            params.height = -2;
            getDialog().getWindow().setAttributes(params);
            // A color of 0 is fully transparent, the same as Color.TRANSPARENT in the other
            // dialogs.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

    }

    public interface OrderCostChangedDialogListener {
        void onRepeatRequested();

        void onCancelRequested();
    }
}
