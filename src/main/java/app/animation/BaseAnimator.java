package app.animation;

import android.content.res.Resources;
import android.view.View;

import java.util.List;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

/**
 * Base of the builders of animation queues: the app's resources and the heights the animated
 * blocks are laid out against, read once when the instance is built.
 */
public abstract class BaseAnimator {

    protected final Resources resources = TaxophoneApplication.instance().getResources();

    /** The screen height less the status bar, then the root view's height once attached. */
    protected int containerHeight = ScreenUtils.getAvailableHeight();

    /** The status bar and the small header above the content. */
    protected final int headerHeight = ScreenUtils.getStatusBarHeight()
            + (int) resources.getDimension(R.dimen.header_view_height_small);

    /**
     * Lays the animations out against the root view they play in; a root not yet laid out keeps
     * the screen's height.
     */
    public void attachTo(View root) {
        if (root.getHeight() > 0) {
            containerHeight = root.getHeight();
        }
    }

    /**
     * The end listener of the step at the index, or null when the list holds none for it.
     */
    protected PropertyAnimation.EndListener getEndListener(List listeners, int index) {
        if (listeners == null || index < 0 || index >= listeners.size()) {
            return null;
        }
        return (PropertyAnimation.EndListener) listeners.get(index);
    }
}
