/*
 * Shows a notice in its own layout with a title, a message and a single close button, and runs a
 * close action each time the dialog goes away. Subclasses change the wording by overriding
 * getTitleRes and getMessage, while the layout, sizing and close behaviour stay shared.
 */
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

import fragments.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the order was aborted, and why; closing it runs the close action.
 */
public class OrderAbortedDialog extends BaseDialogFragment {

    private Runnable onCloseAction;
    private String reason;

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setOnCloseAction(Runnable onCloseAction) {
        this.onCloseAction = onCloseAction;
    }

    /** The dialog's title; a dialog that tells of another outcome shows its own. */
    protected int getTitleRes() {
        return R.string.finish_order_cancelled_warning_title;
    }

    /** The text under the title: the reason the order was aborted. */
    protected CharSequence getMessage() {
        return reason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_order_aborted, container, false);
        Dialog d = getDialog();
        if (d != null) {
            // Drops the platform title bar so only the layout's own title shows; the window
            // feature has to be requested before the dialog's content is set, and that happens
            // after this method returns.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        ((TextView) v.findViewById(R.id.order_aborted_title)).setText(getTitleRes());
        ((TextView) v.findViewById(R.id.order_aborted_msg)).setText(getMessage());
        // The layout's second button is hidden; the remaining one is relabelled and closes the
        // dialog.
        v.findViewById(R.id.order_positive_btn).setVisibility(View.GONE);
        TextView closeButton = v.findViewById(R.id.order_negative_btn);
        closeButton.setText(R.string.app_error_dialog_btn);
        closeButton.setOnClickListener(view -> dismiss());
        return v;
    }

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on any dismissal, whether from the button or a back press, so the close action is
        // not tied to the button alone.
        if (onCloseAction != null) {
            onCloseAction.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The width is 90% of the screen, so 1080 px gives 972. The transparent background
            // lets the layout's own shape show instead of the default window frame.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
