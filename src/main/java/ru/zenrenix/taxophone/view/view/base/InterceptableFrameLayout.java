/*
 * A FrameLayout whose onInterceptTouchEvent returns its interceptable flag, so touches stay with
 * the layout by default and reach its children after setInterceptable(false).
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptableFrameLayout extends FrameLayout {

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read on each intercept check, so a change applies from the next touch event.
     */
    private boolean interceptable = true;

    public void setInterceptable(boolean state) {
        interceptable = state;
    }

    /*Если этот метод вернёт true, события не будут переданы дочерним вью*/
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable;
    }
}
