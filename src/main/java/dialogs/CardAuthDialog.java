/*
 * Dialog that collects a code from a text field and hands it to a listener on OK, or reports
 * cancellation. Each button notifies the listener first and only then dismisses the dialog.
 * onResume sizes the window to 90 percent of the screen width with a transparent background.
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
import android.widget.EditText;
import android.widget.TextView;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;

import fragments.BaseDialogFragment;

public class CardAuthDialog extends BaseDialogFragment {
private CardAuthDialogListener listener;

private EditText codeInput;

private TextView okButton;

private TextView cancelButton;

public void setListener(CardAuthDialog.CardAuthDialogListener listener) {
        this.listener = listener;
        }

/**
 * setListener must be called before any tap, because the listener is used without a null check.
 * The text is sent as typed, without trimming or validation, so an empty field sends an empty
 * string.
 */
private final void onOkClicked(View v) {
        listener.onCardAuthConfirmed(codeInput.getText().toString());

        Dialog d = getDialog();
        if (d != null) {
        d.dismiss();
        }
        }

private final void onCancelClicked(View v) {
        // Same precondition as OK; if the listener throws, the dismiss below never runs.
        listener.onCardAuthCancelled();

        Dialog d = getDialog();
        if (d != null) {
        d.dismiss();
        }
        }

private final void bindButtons() {
        okButton.setOnClickListener(v -> onOkClicked(v));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, true);
        Dialog d = getDialog();
        if (d != null) {
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        codeInput = v.findViewById(R.id.card_auth_code);
        okButton = v.findViewById(R.id.card_auth_ok);
        cancelButton = v.findViewById(R.id.card_auth_cancel);
        // The views are looked up before bindButtons, which reads okButton and cancelButton.
        bindButtons();
        return v;
        }

@Override
public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The cast truncates, so a screen 720 pixels wide gives a width of 648.
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        }

public interface CardAuthDialogListener {
    void onCardAuthConfirmed(String code);

    void onCardAuthCancelled();
}
}
