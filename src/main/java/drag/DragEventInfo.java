package drag;

import android.view.MotionEvent;
import android.view.View;

/**
 * One touch event of a menu drag, with the views it moves and fades: the first view is the
 * dragged content, the second the menu itself, the third and fourth the overlay and the field
 * that fade with the panel's height.
 */
public class DragEventInfo {

    public MotionEvent motionEvent;
    public View firstView;
    public View secondView;
    public View thirdView;
    public View fourthView;
    public boolean fadeFirstView;
    public boolean fadeAdditionalGroup;
    public boolean withoutButtons;
}
