/*
 * A ConstraintLayout that takes every touch event from its children while its interceptable flag
 * is set, which is the default, because onInterceptTouchEvent returns the flag;
 * setInterceptable(false) lets touches reach the children.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InterceptableConstraintLayoutLayout extends ConstraintLayout {
    public InterceptableConstraintLayoutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean interceptable = true;

    public void setInterceptable(boolean state) {
        interceptable = state;
    }

    /**
     * The text shows which part gets touches: the layout itself while intercepting, its content
     * otherwise.
     */
    @Override
    public String toString() {
        if (interceptable) {
            return "layout scrollable";
        } else {
            return "content scrollable";
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable;
    }
}
