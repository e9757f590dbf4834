/*
 * Dialog that asks about acceleration and sends the user's choice to a listener. The
 * AccelerationState given to the constructor picks the message and the button labels when the view
 * is created. Button taps go to the listener set with setListener. Each time the dialog resumes,
 * its window is sized to 90 percent of the screen width and given a transparent background.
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

import ru.zenrenix.taxophone.R;

import fragments.BaseDialogFragment;

public class AccelerationDialog extends BaseDialogFragment {
private AccelerationDialogListener listener;

private TextView titleView;

private TextView messageView;

private TextView positiveButton;

private TextView negativeButton;

/**
 * Chosen once in the constructor, so a dialog cannot switch state; a new instance is needed for
 * another state.
 */
private final AccelerationState state;

public AccelerationDialog(AccelerationState state) {
        this.state = state;
        }

/**
 * ACCELERATION_UNKNOWN, or a null state, matches neither branch and yields an empty message.
 */
private String getMessageText() {
        String string;
        if (state == AccelerationDialog.AccelerationState.ACCELERATION_USED) {
        string = getString(R.string.acceleration_dialog_used_msg);
        } else if (state == AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED) {
        string = getString(R.string.acceleration_dialog_not_used_msg);
        } else {
        string = "";
        }

        return string;
        }

private final void bindViews(View v) {
        titleView = v.findViewById(R.id.order_aborted_title);
        messageView = v.findViewById(R.id.order_aborted_msg);
        negativeButton = v.findViewById(R.id.order_negative_btn);
        positiveButton = v.findViewById(R.id.order_positive_btn);
        }

/**
 * dismiss sits inside the null check, so with no listener a tap is ignored and the dialog stays
 * open; the same holds for the positive button.
 */
private final void onNegativeClicked(View v) {
        if (listener != null) {
        listener.onNegativeAction();
        dismiss();
        }
        }

private final void onPositiveClicked(View v) {
        if (listener != null) {
        listener.onPositiveAction();
        dismiss();
        }
        }

private final void setupButtons() {
        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(getMessageText());
        // In both known states the negative button shows acceleration_dialog_used_positive and
        // only the positive label differs. For ACCELERATION_UNKNOWN neither branch runs, and both
        // buttons keep the text the layout gives them.
        if (state == AccelerationDialog.AccelerationState.ACCELERATION_USED) {
        negativeButton.setText(R.string.acceleration_dialog_used_positive);
        positiveButton.setText(R.string.acceleration_dialog_used_negative);
        } else if (state == AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED) {
        negativeButton.setText(R.string.acceleration_dialog_used_positive);
        positiveButton.setText(R.string.acceleration_dialog_not_used_positive);
        }

        // Click handlers are attached in every state, ACCELERATION_UNKNOWN included.
        negativeButton.setOnClickListener(v -> onNegativeClicked(v));
        positiveButton.setOnClickListener(v -> onPositiveClicked(v));
        }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acceleration, container, true);
        Dialog d = getDialog();
        if (d != null) {
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // bindViews must come first, because setupButtons writes to the fields it fills; in the
        // reverse order setText would throw a NullPointerException.
        bindViews(v);
        setupButtons();
        return v;
        }

@Override
public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The cast truncates, so a screen 1080 pixels wide gives a width of 972. Setting it in
        // onResume applies it again on every resume.
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        }

public void setListener(AccelerationDialog.AccelerationDialogListener listener) {
        this.listener = listener;
        }

public enum AccelerationState {
        ACCELERATION_USED,
        ACCELERATION_NOT_USED,
        ACCELERATION_UNKNOWN
}

public interface AccelerationDialogListener {
    void onNegativeAction();

    void onPositiveAction();
}
}
