/*
 * Drives GestureHandler with synthetic one-finger MotionEvents and records which listener
 * callbacks fire, and in what order. The tests check that a single tap reports nothing and a
 * second quick tap reports a double tap. They also check that a double tap held and dragged
 * becomes a run of zoom events closed by one zoom end.
 */
package gestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GestureHandlerTest {
    /**
     * Callback names are recorded in arrival order, so the asserts check the sequence as well as
     * the count.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The span of each zoom event, kept so the test can compare consecutive zooms.
     */
    private final List<Float> spans = new ArrayList<>();
    private final GestureHandler handler = new GestureHandler();

    @Before
    public void setUp() {
        handler.setListener(new GestureHandler.Listener() {
            @Override
            public void onZoom(PinchDetector.PinchEvent event) {
                calls.add("zoom");
                spans.add(event.getSpan());
            }

            @Override
            public void onZoomEnd() {
                calls.add("zoomEnd");
            }

            @Override
            public void onDoubleTap() {
                calls.add("doubleTap");
            }
        });
    }

    /**
     * Every event uses down time 0 and x 100, so only the event time, the action and y vary
     * between calls.
     */
    private void send(long time, int action, float y) {
        handler.onTouchEvent(MotionEvent.obtain(0, time, action, 100f, y, 0));
    }

    @Test
    public void twoQuickTapsAreADoubleTapAndASingleTapIsNothing() {
        send(1000, MotionEvent.ACTION_DOWN, 100f);
        send(1050, MotionEvent.ACTION_UP, 100f);
        // After one complete tap nothing has fired, so a lone tap is not reported.
        assertTrue(calls.isEmpty());
        // The second down comes 100 ms after the first up and only 2 px lower, and the pair is
        // expected to count as a double tap.
        send(1150, MotionEvent.ACTION_DOWN, 102f);
        send(1200, MotionEvent.ACTION_UP, 102f);
        assertEquals(List.of("doubleTap"), calls);
    }

    @Test
    public void aDoubleTapHeldAndDraggedDownZoomsIn() {
        send(1000, MotionEvent.ACTION_DOWN, 100f);
        send(1050, MotionEvent.ACTION_UP, 100f);
        send(1150, MotionEvent.ACTION_DOWN, 100f);
        send(1200, MotionEvent.ACTION_MOVE, 150f);
        send(1250, MotionEvent.ACTION_MOVE, 200f);
        send(1300, MotionEvent.ACTION_UP, 200f);
        // The moves after the second down replace the double tap: each move gives a zoom, the up
        // gives a zoom end, and no doubleTap is recorded.
        assertEquals(List.of("zoom", "zoom", "zoomEnd"), calls);
        // Dragging down from y 150 to y 200 makes the second span larger than the first, which is
        // what zooming in means here.
        assertTrue(spans.get(1) > spans.get(0));
    }
}
