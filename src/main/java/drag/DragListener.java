package drag;

import android.view.MotionEvent;

/**
 * Callbacks of a drag gesture on a panel. Each step has an empty default, so a listener overrides
 * only the steps it follows.
 */
public interface DragListener {

    default void onDragStarted() {
    }

    /** The panel came to rest open. */
    default void onOpened() {
    }

    /** The panel came to rest closed. */
    default void onDismissed() {
    }

    default void onDragCollapse() {
    }

    default void onDragClosed() {
    }

    /** The panel went back to where the drag began. */
    default void onDragReturned() {
    }

    default void onDraggableTouch(MotionEvent event) {
    }

    default void onDragTouch(MotionEvent event) {
    }

    default void onMiddleOpening() {
    }

    default void onMiddleShown() {
    }

    default void onMiddleHidden() {
    }

    default void onResetState() {
    }
}
