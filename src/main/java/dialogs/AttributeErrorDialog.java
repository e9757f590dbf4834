/*
 * Dialog fragment with its own layout: a fixed title, the message from setValue and up to two
 * buttons. The setters must be called before the view is built, because onCreateView reads them
 * only once. Confirm and retry both close the dialog first and then tell the listener. onResume
 * then widens the window to most of the screen and clears its background.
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
 * Tells that an order attribute has a value the service does not accept. The user confirms, which
 * gives up the order, or, where the order can be corrected, goes back to correct it.
 */
public class AttributeErrorDialog extends BaseDialogFragment {

    public interface Listener {
        void onConfirm();

        void onRetry();

        void onError(int errorRes);
    }

    /**
     * May be null, in which case the buttons only close the dialog.
     */
    private Listener listener;
    /**
     * Shown as the message; null leaves the message empty.
     */
    private String value;
    /**
     * Takes precedence over canCancel when both are true.
     */
    private boolean canRetry;
    private boolean canCancel;

    public void setValue(String value) {
        this.value = value;
    }

    public void setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_attr_error, container, false);
        Dialog d = getDialog();
        if (d != null) {
            // A window feature only takes effect before the dialog's content is set, so the title
            // bar is removed while the view is still being built.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        ((TextView) v.findViewById(R.id.order_aborted_title)).setText(R.string.dialog_alert_title);
        ((TextView) v.findViewById(R.id.order_aborted_msg)).setText(value);

        TextView confirmButton = v.findViewById(R.id.order_negative_btn);
        confirmButton.setText(R.string.app_error_dialog_btn);
        confirmButton.setOnClickListener(view -> onConfirmClicked());

        // Retry is offered only where the order can be corrected; a cancel just closes the dialog
        TextView retryButton = v.findViewById(R.id.order_positive_btn);
        // canRetry gives a retry button. Otherwise canCancel gives a plain cancel that tells the
        // listener nothing, and with neither flag set only the confirm button remains.
        if (canRetry) {
            retryButton.setText(R.string.chat_msg_send_error_repeat);
            retryButton.setOnClickListener(view -> onRetryClicked());
        } else if (canCancel) {
            retryButton.setText(android.R.string.cancel);
            retryButton.setOnClickListener(view -> dismiss());
        } else {
            retryButton.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * The dialog closes first, then onConfirm runs. With no listener, clicking only closes the
     * dialog.
     */
    private void onConfirmClicked() {
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * Same order as confirm: close, then onRetry.
     */
    private void onRetryClicked() {
        dismiss();
        if (listener != null) {
            listener.onRetry();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is resized while the dialog or its window does not exist, for example when the
        // fragment is not shown as a dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Ninety percent of the screen width, with the fraction cut off by the cast: a 1080 px
            // wide screen gives 972 px.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // Clears the window's own background so that only the layout's background is visible
            // around the content.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
