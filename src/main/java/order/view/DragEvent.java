/*
 * Mutable bag of touch-state fields. TouchStateFactory sets active, editable, focusable,
 * showDialog and addressState; it leaves the views, touchEvent and secondaryFlag at their Java
 * defaults.
 */
package order.view;

import android.view.MotionEvent;
import android.view.View;

import app.map.model.OrderScreen;

public class DragEvent {
    public MotionEvent touchEvent;

    public View primaryView;
    public View secondaryView;
    public View tertiaryView;

    public boolean active;
    public boolean editable;
    public boolean focusable;
    public boolean secondaryFlag;
    public boolean showDialog;

    public OrderScreen addressState;
}
