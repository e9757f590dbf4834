package base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the app's custom views: a frame that the subclasses fill from their layouts. The
 * protected hooks are the points where a subclass redraws itself from its current data; the
 * subclass calls the ones it overrides, and refresh() runs them for callers outside the view.
 */
public class BaseView extends FrameLayout {

    /** Lists and pagers inside this view that scroll on their own. */
    private final List<View> scrollableViews = new ArrayList<>();

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether the view is set visible (screens set their views up before the window shows them). */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Whether the view is shown and no later view of its container lies over it (the one back is for). */
    public boolean isOnTop() {
        return isShown() && getParent() instanceof ViewGroup
                && ((ViewGroup) getParent()).getChildAt(((ViewGroup) getParent()).getChildCount() - 1) == this;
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

    /**
     * Redraws the view from its current data through resetContent and the redraw hooks below that
     * the subclass overrides. Callers outside the view use this; a subclass with its own refresh replaces it.
     */
    public void refresh() {
        resetContent();
        updateView();
        updateViews();
        updateContent();
        refreshContent();
        refreshState();
        updateState();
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

    protected void clearState() {
    }

    /** Shows the view's value as text; runs as the view is put in a window (after its value is set). */
    protected void updateValueText() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateValueText();
    }

    /**
     * A list or pager inside this view: while it can still scroll, this view reports that it can,
     * so a parent that drags this view (a sliding panel) leaves the gesture to the list.
     */
    protected void registerScrollableView(View view) {
        if (!scrollableViews.contains(view)) {
            scrollableViews.add(view);
        }
    }

    protected void bindRecyclerView(RecyclerView recyclerView) {
        registerScrollableView(recyclerView);
    }

    /** The list no longer counts for this view's scrolling, and stops any fling it has left. */
    protected void unbindRecyclerView(RecyclerView recyclerView) {
        recyclerView.stopScroll();
        scrollableViews.remove(recyclerView);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        for (View view : scrollableViews) {
            if (view.isShown() && view.canScrollVertically(direction)) {
                return true;
            }
        }
        return super.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        for (View view : scrollableViews) {
            if (view.isShown() && view.canScrollHorizontally(direction)) {
                return true;
            }
        }
        return super.canScrollHorizontally(direction);
    }

    /** Whether the view is a child of the container with the given id inside this view. */
    protected boolean isViewInContainer(int containerId, View view) {
        return view != null && view.getParent() != null && view.getParent() == findViewById(containerId);
    }

    /** Adds the view to the container with the given id, taking it out of the container it was in. */
    protected void addViewToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }

    /** Makes the view the only child of the container with the given id. */
    protected void replaceContent(int containerId, View view) {
        clearContainer(containerId);
        addViewToContainer(containerId, view);
    }

    protected void clearContainer(int containerId) {
        ViewGroup container = findViewById(containerId);
        container.removeAllViews();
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
