package dragparams;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The views of a special transport panel that one touch event drags (the draggable container with
 * its top, middle and bottom parts, the dim background behind it) and the event itself.
 */
public class RouteTransportStore {
    public ViewGroup rootView;
    public ViewGroup draggableContainer;
    public ViewGroup topContainer;
    public ViewGroup middleContainer;
    public ViewGroup bottomContainer;
    public View backgroundView;
    public MotionEvent event;

    public static RouteTransportStore create() {
        return new RouteTransportStore();
    }
}
