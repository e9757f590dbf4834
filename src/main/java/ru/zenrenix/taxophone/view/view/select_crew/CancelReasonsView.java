/*
 * Shows the list of order cancel reasons plus a free-text field, and lets the user pick a row or
 * type a reason before confirming cancellation. updateState asks the listener for reasons, and on
 * success loadReasons pulls them from CancelReasonsRepository into a fresh adapter. Each row tap,
 * field touch or text change recomputes whether the submit button is enabled. On submit, the
 * chosen or typed reason is written onto the active order, and then the listener is asked to
 * confirm. Its success or error callback either closes the view through CloseListener or shows an
 * error dialog. Selection is held as the isSelected flag on each object in the reasons list.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cancel.CancelReasonsRepository;
import app.logging.Logger2;
import app.map.model.OrderState;
import app.order.OrderProvider;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity;
import ru.zenrenix.taxophone.view.adapters.OrderCancelReasonAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;

import dialogs.ConfirmDialog;

import base.BaseView;

public class CancelReasonsView extends BaseView {
    private RecyclerView recyclerView;
    private EditText customReasonField;
    private FooterButtonView closeButton;
    /**
     * Null until loadReasons runs. At most one entry is selected, because
     * setSelectedOrderCancelReason rewrites every flag each time.
     */
    private List<OrderCancelReason> reasons;
    private OrderCancelReasonAdapter adapter;
    private CancelReasonListener listener;
    private CloseListener closeListener;
    /**
     * Only stored for the owner and read back through getCancelState. It is nulled on a successful
     * cancel.
     */
    private OrderState cancelState;
    /**
     * Starts as HIDDEN. The view only stores this value and hands it back; it never acts on it.
     */
    private OrderAccelerationsView.DisplayState displayState = OrderAccelerationsView.DisplayState.HIDDEN;
    private TextView titleView;

    public CancelReasonsView(Context context) {
        super(context);
        initView();
    }

    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Direction 1 checks downward and -1 upward. For example, a list at its top with
                // more rows below gives setPanelState(true, false).
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // true when the list can still scroll down or cannot scroll at all
                    listener.setPanelState(canScrollDown || !canScrollUp, canScrollUp);
                }
            }
        });
    }

    private void submitCancel() {
        if (listener != null) {
            // Method references route the listener's result back to onCancelSuccess or
            // onCancelError.
            listener.onCrewConfirmRequested(this::onCancelSuccess, this::onCancelError);
        }
    }

    public OrderState getCancelState() {
        return cancelState;
    }

    public OrderAccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * FooterButtonView.setEnabled sets both the disabled look and the real enabled flag.
     */
    private void updateSubmitButton() {
        boolean canSubmit = canSubmit();
        closeButton.setEnabled(canSubmit);
    }

    private void setupAdapter() {
        // A new adapter is built on every load. Row clicks pass the row index straight to
        // setSelectedOrderCancelReason.
        adapter = new OrderCancelReasonAdapter();
        adapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        adapter.setReasons(reasons);
    }

    private void setupCustomReasonField() {
        customReasonField.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        // Touching the field clears any selected row, so a typed reason can take over from a list
        // choice.
        customReasonField.setOnTouchListener(this::onReasonsTouch);

        customReasonField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
    }

    private void setupCloseButton() {
        closeButton.setText(R.string.fragment_referral_code_checked_button);
        // This runs in initView before reasons exist. If the repository allows cancelling and the
        // field is empty, the button starts disabled.
        updateSubmitButton();
        closeButton.setClickListener(this::onSubmitClick);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void onCancelError(Throwable throwable) {
        // Progress is cleared so the user can retry; cancelState is left as it was.
        closeButton.setInProgress(false);
        Logger2.getInstance().logException(throwable);
        showCancelError();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_cancel_reason_list, this, true);
        // findViews must run before the setup steps, which all use the found fields. Reasons are
        // not loaded here; they arrive through updateState.
        findViews();

        setupCustomReasonField();
        setupCloseButton();
        attachScrollListener();
        setupTitle();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        recyclerView = findViewById(R.id.cancel_reasons_recycler);
        customReasonField = findViewById(R.id.custom_cancel_reason);
        closeButton = findViewById(R.id.cancel_reasons_close_button);
    }

    /**
     * The text is trimmed as in attachCustomReason, so whitespace-only text does not count as
     * filled.
     */
    private boolean isCustomReasonFilled() {
        String customReason = customReasonField.getText().toString().trim();
        return !TextUtils.isEmpty(customReason);
    }

    private boolean hasSelectedReason() {
        // A null or empty list counts as no selection, and null entries are skipped.
        if (reasons == null || reasons.isEmpty()) {
            return false;
        }

        for (OrderCancelReason reason : reasons) {
            if (reason != null && reason.isSelected()) {
                return true;
            }
        }

        return false;
    }

    private boolean canSubmit() {
        CancelReasonsRepository repository = CancelReasonsRepository.getInstance();

        // When the repository reports canCancel() false, the button is enabled with nothing
        // chosen. Otherwise it needs a selected row or non-blank text. For example, canCancel
        // true, no row selected and the text "  " gives false.
        boolean allowSelect = repository.canCancel();
        if (!allowSelect) {
            return true;
        }

        return hasSelectedReason() || isCustomReasonFilled();
    }

    private boolean onReasonsTouch(final View view, final MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Index -1 matches no row, so every flag is cleared and the grey-out branch is
            // skipped. The text colour is then restored here.
            setSelectedOrderCancelReason(-1);
            customReasonField.setTextColor(getResources().getColor(R.color.secondary_text_color));
            view.performClick();
        }

        // Returning false lets the EditText handle the touch itself, focusing and placing the
        // cursor.
        return false;
    }

    private void onSubmitClick(final View view) {
        closeButton.setInProgress(true);
        // The reason must be on the order before submitCancel, so the listener's confirm step sees
        // it.
        attachCustomReason();
        submitCancel();
        hideKeyboard(customReasonField);
    }

    private void loadReasons() {
        // This is the success callback of onRequestReasons, and it replaces both the list and the
        // adapter.
        reasons = CancelReasonsRepository.getInstance().getCancelReasons();
        setupAdapter();
        setupRecycler();
        updateSubmitButton();
    }

    private OrderCancelReason getSelectedReason() {
        if (reasons == null) {
            return null;
        }

        // Returns the first selected entry. There is at most one, because
        // setSelectedOrderCancelReason keeps a single selection.
        for (final OrderCancelReason reason : reasons) {
            if (reason.isSelected()) {
                return reason;
            }
        }

        return null;
    }

    private void requestReasons() {
        if (listener != null) {
            // On failure the error is only logged, and the previously loaded list stays shown.
            listener.onRequestReasons(this::loadReasons, CancelReasonsView::logError);
        }
    }

    private void setupTitle() {
        titleView.setText(R.string.order_cancel_reasons_title);
        titleView.setVisibility(VISIBLE);
    }

    private void showCancelError() {
        // The cast requires the view to have been created with a DialogsActivity context.
        new ConfirmDialog.AlertDialogBuilder((DialogsActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.defaultStyle());
    }

    private void onCancelSuccess() {
        closeButton.setInProgress(false);
        cancelState = null; // cancelled: the screen's hide callback has no cancel left to send
        if (closeListener != null) {
            closeListener.onViewClosed(true);
        }
    }

    private static void logError(Throwable errorMessage) {
        Logger2.getInstance().logException(errorMessage);
    }

    private void attachCustomReason() {
        OrderProvider session = OrderProvider.getInstance();
        CreatedOrder order = session.getActiveOrder();
        // With no active order, nothing is attached and the cancel request still goes ahead.
        if (order == null) {
            return;
        }

        OrderCancelReason selectedReason = getSelectedReason();
        boolean isReasonSelected = selectedReason != null && selectedReason.isSelected();

        // A selected row wins over typed text. If neither is present, the order's existing reason
        // is left untouched.
        if (isReasonSelected) {
            order.setOrderCancelReason(selectedReason);
        } else {
            String customReason = customReasonField.getText().toString().trim();

            if (!TextUtils.isEmpty(customReason)) {
                OrderCancelReason reason = new OrderCancelReason();
                reason.setCustomReason(customReason);
                order.setOrderCancelReason(reason);
            }
        }
    }

    public void setListener(CancelReasonListener listener) {
        this.listener = listener;
    }

    public void setMargin(int margin) {
        View rootView = findViewById(R.id.root_view);
        // This sets bottom padding on root_view rather than a margin, and resets the other three
        // sides to 0.
        rootView.setPadding(0, 0, 0, margin);
    }

    public void setViewCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    private void setSelectedOrderCancelReason(int index) {
        if (reasons == null) {
            return;
        }

        int reasonSize = reasons.size();

        // For example, index 2 in a list of four selects only the third row and clears the rest.
        for (int i = 0; i < reasonSize; i++) {
            OrderCancelReason reason = reasons.get(i);
            reason.setSelected(i == index);
        }

        // The typed text is greyed out to show it will be ignored while a row is selected.
        if (index != -1) {
            customReasonField.clearFocus();
            customReasonField.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }

        adapter.setReasons(reasons);
        adapter.notifyDataSetChanged();
        hideKeyboard(customReasonField);
        updateSubmitButton();
    }

    @Override
    protected void updateState() {
        // Every state refresh requests the reasons again from the listener.
        requestReasons();
    }

    public void resetSelection() {
        // Does nothing until reasons have been loaded once.
        if (reasons == null || adapter == null) {
            return;
        }

        int reasonSize = reasons.size();

        // Flags are cleared on the current objects before reloading, so if the repository returns
        // those same objects they come back unselected.
        for (int i = 0; i < reasonSize; i++) {
            OrderCancelReason reason = reasons.get(i);
            reason.setSelected(false);
        }

        reasons = CancelReasonsRepository.getInstance().getCancelReasons();
        adapter.setReasons(reasons);
        adapter.notifyDataSetChanged();
        updateSubmitButton();
    }

    public void setCancelState(OrderState cancelState) {
        this.cancelState = cancelState;
    }

    public void setDisplayState(OrderAccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides any open keyboard before the view leaves the window.
        hideKeyboard(customReasonField);
        super.onDetachedFromWindow();
    }

    /**
     * setPanelState receives locked true when the list can still scroll down or cannot scroll at
     * all.
     */
    public interface CancelReasonListener {
        void onCrewConfirmRequested(OrderStatusView.VoidCallback onSuccess, OrderStatusView.ErrorCallback onError);

        void onRequestReasons(OrderStatusView.VoidCallback onSuccess, OrderStatusView.ErrorCallback onError);

        void setPanelState(boolean locked, boolean canScrollUp);
    }

    public interface CloseListener {
        /**
         * Within this class, onViewClosed is only called from onCancelSuccess, and always with
         * true.
         */
        void onViewClosed(boolean cancelReasonSet);
    }
}
