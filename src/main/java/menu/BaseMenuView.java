package menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.Guideline;

import base.BaseView;

/**
 * Base of the menu panels that place their child views into containers looked up by id. A view
 * is moved out of its old parent before it is put into a container.
 */
public abstract class BaseMenuView extends BaseView {

    public BaseMenuView(Context context) {
        super(context);
    }

    public BaseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True when the view is a direct child of the container. */
    protected boolean isViewInContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        return container != null && view != null && view.getParent() == container;
    }

    /** Adds the view at the end of the container, unless it is there already. */
    protected void addViewToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null || view == null || view.getParent() == container) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }

    /** Makes the view the container's only child. */
    protected void setViewInContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null) {
            return;
        }
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) != view) {
                container.removeViewAt(i);
            }
        }
        addViewToContainer(containerId, view);
    }

    protected void clearContainer(int containerId) {
        ViewGroup container = findViewById(containerId);
        if (container != null) {
            container.removeAllViews();
        }
    }

    protected void showContainer(int containerId) {
        setContainerVisibility(containerId, View.VISIBLE);
    }

    protected void hideContainer(int containerId) {
        setContainerVisibility(containerId, View.GONE);
    }

    private void setContainerVisibility(int containerId, int visibility) {
        View container = findViewById(containerId);
        if (container != null) {
            container.setVisibility(visibility);
        }
    }

    /** A negative percent leaves the guideline to its begin or end offset. */
    protected void setGuidelinePercent(int guidelineId, float percent) {
        View guideline = findViewById(guidelineId);
        if (guideline instanceof Guideline) {
            ((Guideline) guideline).setGuidelinePercent(percent);
        }
    }
}
