/*
 * Applies a loaded resource to a view through ViewAdapter; the result tells whether the view was
 * updated.
 */
package app.transition;

import android.graphics.drawable.Drawable;

public interface Transition {
    boolean transition(Object resource, ViewAdapter viewAdapter);

    interface ViewAdapter {
        Drawable getCurrentDrawable();

        void setDrawable(Drawable drawable);
    }
}
