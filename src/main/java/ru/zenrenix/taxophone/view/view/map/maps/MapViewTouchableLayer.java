package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A transparent layer over the map that takes its touches first: while map interaction is on, every
 * event goes to the listener, which hands it on to the map; while it is off, a tap is reported on
 * its own. A long press asks for a road event where that is allowed.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public interface TouchListener {
        default void onTouchIntercepted(MotionEvent event) {}

        default void onMapTouch(MotionEvent event) {}

        default void onTouchFinished(MotionEvent event) {}

        default void onMapTap(MotionEvent event) {}

        default void onRoadEventRequested(MotionEvent event) {}
    }

    private TouchListener listener;
    private boolean mapUserInteractionEnabled;
    private boolean longPressable;
    private boolean longPressed;
    private boolean multiTouchDown;
    private boolean multiTouchUp;
    private final GestureDetector gestureDetector;

    public MapViewTouchableLayer(Context context) {
        this(context, null);
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mapUserInteractionEnabled && listener != null) listener.onMapTap(MotionEvent.obtain(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressable && !multiTouchDown && listener != null) {
                    longPressed = true;
                    listener.onRoadEventRequested(e);
                }
            }
        });
    }

    public TouchListener getListener() {
        return listener;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public boolean getMapUserInteractionEnabled() {
        return mapUserInteractionEnabled;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        this.mapUserInteractionEnabled = enabled;
    }

    public boolean getLongPressable() {
        return longPressable;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return listener != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return false;
        trackPointers(event);
        listener.onTouchIntercepted(event);
        gestureDetector.onTouchEvent(event);
        if (mapUserInteractionEnabled) listener.onMapTouch(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) listener.onTouchFinished(event);
        return true;
    }

    private void trackPointers(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                multiTouchDown = false;
                multiTouchUp = false;
                longPressed = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouchDown = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                multiTouchUp = true;
                break;
            default:
                break;
        }
    }

    /** True once a long press has taken the current gesture, so the map gets none of it. */
    public boolean handleTouch(MotionEvent event) {
        return longPressed;
    }

    /** A touch with a mouse's or stylus's back button works as the back key. */
    public boolean isBackTouch(MotionEvent event) {
        return (event.getButtonState() & MotionEvent.BUTTON_BACK) != 0;
    }

    /** A second finger went down in the current gesture. */
    public boolean isMultiTouchDown() {
        return multiTouchDown;
    }

    /** The current gesture lifted a finger while another stayed down. */
    public boolean isMultiTouchUp() {
        return multiTouchUp;
    }
}
