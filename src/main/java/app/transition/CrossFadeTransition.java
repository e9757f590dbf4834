/*
 * Swaps a view's drawable for a TransitionDrawable that fades from what the view showed to the new
 * drawable over durationMillis, then reports true because the view was updated.
 */
package app.transition;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements Transition {
    private final boolean crossFadeEnabled;
    private final int durationMillis;

    public CrossFadeTransition(int durationMillis, boolean crossFadeEnabled) {
        this.durationMillis = durationMillis;
        this.crossFadeEnabled = crossFadeEnabled;
    }

    @Override
    public boolean transition(Object resource, ViewAdapter viewAdapter) {
        // The resource must be a Drawable; anything else fails the cast with a ClassCastException.
        return crossFade((Drawable) resource, viewAdapter);
    }

    public boolean crossFade(Drawable drawable, ViewAdapter viewAdapter) {
        Drawable currentDrawable = viewAdapter.getCurrentDrawable();
        if (currentDrawable == null) {
            // Colour 0 is fully transparent, so an empty view fades in from nothing.
            currentDrawable = new ColorDrawable(0);
        }
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{currentDrawable, drawable});
        // When this is false, the old layer stays drawn underneath while the new one fades in.
        transitionDrawable.setCrossFadeEnabled(this.crossFadeEnabled);
        transitionDrawable.startTransition(this.durationMillis);
        viewAdapter.setDrawable(transitionDrawable);
        return true;
    }
}
