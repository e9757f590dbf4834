/*
 * Plain container of view groups, an overlay view and a touch event; createLayoutHolder returns
 * one with every field null.
 */
package order.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class LayoutHolder {
    public ViewGroup headerGroup;
    public ViewGroup leftGroup;
    public ViewGroup footerGroup;
    public ViewGroup bodyGroup;
    public ViewGroup rightGroup;
    public View overlayView;
    public MotionEvent touchEvent;
}
