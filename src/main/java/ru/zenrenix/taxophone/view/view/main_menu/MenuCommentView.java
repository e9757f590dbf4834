/*
 * Edits an order comment in a panel. In UNCREATED_ORDER mode the text comes from OrderProvider,
 * and in CREATED_ORDER mode it comes from the given UpdatedOrder. refresh loads the text, sets the
 * window's soft input mode to adjust nothing, focuses the field and calls showKeyboard when the
 * view is shown, and sets the title. Both the IME Done action and a back press call the listener's
 * onCommentDone. The view never writes the text back, so callers read it with getOrderComment. On
 * detach the window switches back to adjust-pan mode.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.order.OrderProvider;
import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import base.BaseView;

/**
 * Element {@code MenuCommentView} is designed to work with order comments in panels.
 */
public class MenuCommentView
        extends BaseView
{

    private EditText commentField;

    private CommentListener listener;

    private UpdatedOrder updatedOrder;

    /**
     * The default mode reads the comment from OrderProvider.
     */
    private CommentMode workMode = CommentMode.UNCREATED_ORDER;

    private TextView titleView;

    /**
     * Done is consumed even without a listener; any other action returns false so the default
     * handling runs.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onCommentDone();
            }

            return true;
        }

        return false;
    }

    public MenuCommentView(Context context)
    {
        super(context);

        initView();
    }

    public MenuCommentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);

        titleView = findViewById(R.id.view_title);

        commentField = findViewById(R.id.menu_comment);
        // The Done action set here is what onEditorAction reacts to.
        commentField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Visibility is computed once, at construction; refresh does not recompute it.
        updateCommentVisibility();

        setupListeners();
    }

    private void loadComment()
    {
        if (workMode == CommentMode.UNCREATED_ORDER) {
            commentField.setText(OrderProvider.getInstance().getComment());
            // The cursor is placed after the loaded text.
            commentField.setSelection(OrderProvider.getInstance().getComment().length());
        } else if (workMode == CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                String comment = updatedOrder.getComment();
                // A missing order or a null comment leaves the field empty.
                if (comment != null) {
                    commentField.setText(comment);
                    commentField.setSelection(comment.length());
                    return;
                }
            }

            // Clears any text left from a previous order.
            commentField.setText(null);
        }
    }

    /**
     * Shows the comment field only if comments are allowed or destinations are enabled.
     */
    private void updateCommentVisibility()
    {
        // The field is shown if either OrderProvider allows comments or destinations are enabled.
        boolean isAllowed = OrderProvider.getInstance().isCommentAllowed()
            || JaldaToService.getInstance().areDestinationsEnabled();

        // INVISIBLE keeps the field's space in the layout when comments are not allowed.
        commentField.setVisibility(isAllowed ? View.VISIBLE : View.INVISIBLE);
        commentField.setHint(R.string.finish_order_comment_hint);
    }

    private void keepLayoutUnderKeyboard()
    {
        Context context = getContext();

        // The soft input mode is changed only when hosted by MainActivity; in any other context
        // nothing happens.
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Switches the window to SOFT_INPUT_ADJUST_PAN, replacing the mode set by
     * keepLayoutUnderKeyboard.
     */
    private void hideKeyboard()
    {
        Context context = getContext();

        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void setupListeners()
    {
        commentField.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Loads the comment, sets the soft input mode, focuses the field when shown and updates the title.
     */
    @Override
    public void refresh()
    {
        loadComment();
        keepLayoutUnderKeyboard();

        // isShown is true only if this view and all its ancestors are visible, so a hidden panel
        // does not take focus.
        if (isShown()) {
            showKeyboard();

            commentField.requestFocus();
        }

        updateTitle();
    }

    /**
     * Getter, that returns current UpdatedOrder object.
     */
    public UpdatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }

    /**
     * Clears the comment field.
     */
    public void clearComment()
    {
        commentField.setText(null);
    }

    /**
     * Handles the 'Back' button; returns true if it was consumed.
     */
    public boolean handleBackPress()
    {
        // The press is consumed only when a listener exists and the view is shown.
        if (listener != null && isShown()) {
            listener.onCommentDone();

            return true;
        }

        return false;
    }

    public void updateTitle()
    {
        String commentValue = getResources().getString(R.string.finish_order_comment_hint);
        String newCommentValue;

        // the ellipsis is removed from the title
        if (commentValue.contains("\u2026")) {
            // The ellipsis is not a regex metacharacter, so replaceAll removes it literally; for
            // example, "Comment…" becomes "Comment".
            newCommentValue = commentValue.replaceAll("\u2026", "");
        } else {
            newCommentValue = commentValue;
        }

        titleView.setText(newCommentValue);
    }

    /**
     * Getter, that returns the entered comment (commentField view element), trimmed.
     */
    public String getOrderComment()
    {
        // Surrounding whitespace is dropped; for example, "  late  " becomes "late".
        return commentField.getText().toString().trim();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The window mode is reset before the view is detached.
        hideKeyboard();

        super.onDetachedFromWindow();
    }

    public void setListener(CommentListener listener)
    {
        this.listener = listener;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Does not reload the field; call refresh afterwards.
     */
    public void setWorkMode(CommentMode workMode)
    {
        this.workMode = workMode;
    }

    public interface CommentListener
    {
        /**
         * Called when the comment input is done.
         */
        void onCommentDone();
    }

    public enum CommentMode
    {
        UNCREATED_ORDER, CREATED_ORDER
    }

}
