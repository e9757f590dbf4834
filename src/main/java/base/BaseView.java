package base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Base class of the app's custom views: a frame that the subclasses fill from their layouts. The
 * protected hooks are the points where a subclass redraws itself from its current data; each
 * subclass calls the ones it overrides.
 */
public class BaseView extends FrameLayout {

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether the view is on screen: attached, and visible with all its parents. */
    public boolean isShowing() {
        return isShown();
    }

    protected void onInflated() {
    }

    protected void onInitContent() {
    }

    protected void setupViews() {
    }

    protected void loadContent() {
    }

    protected void onShowContent() {
    }

    protected void resetContent() {
    }

    protected void refresh() {
    }

    protected void refreshContent() {
    }

    protected void refreshState() {
    }

    protected void updateView() {
    }

    protected void updateViews() {
    }

    protected void updateContent() {
    }

    protected void updateState() {
    }

    /** Opens the soft keyboard for the view that has the focus in this view, or for this view. */
    protected void showKeyboard() {
        View focused = findFocus();
        View target = focused != null ? focused : this;
        target.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closes the soft keyboard opened for the window of the given view and drops its focus. */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }
}
