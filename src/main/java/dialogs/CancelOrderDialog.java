package dialogs;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the order can no longer be cancelled; closing it runs the listener.
 */
public class CancelOrderDialog extends OrderAbortedDialog {

    public void setListener(Runnable listener) {
        setOnCloseAction(listener);
    }

    @Override
    protected int getTitleRes() {
        return R.string.dialog_about_unable_to_cancel_order_title;
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.dialog_about_unable_to_cancel_order_msg);
    }
}
