/*
 * A listener records each callback's name in a shared list, and each test sends synthetic motion
 * events straight to onTouchEvent, then compares that list. With user interaction on, both the
 * down and the up reach onMapTouch. With it off, a quick down and up count as a single tap. A
 * press held past the long-press timeout asks for a road event only after setLongPressable(true),
 * and handleTouch's answer follows the same switch.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapViewTouchableLayerTest {
    /**
     * Assertions compare whole lists, so the order of the calls and any repeats matter.
     */
    private final List<String> calls = new ArrayList<>();
    private MapViewTouchableLayer layer;

    @Before
    public void setUp() {
        layer = new MapViewTouchableLayer(RuntimeEnvironment.getApplication());
        layer.setListener(new MapViewTouchableLayer.TouchListener() {
            @Override
            public void onMapTouch(MotionEvent event) {
                calls.add("touch");
            }

            @Override
            public void onMapTap(MotionEvent event) {
                calls.add("tap");
            }

            @Override
            public void onRoadEventRequested(MotionEvent event) {
                calls.add("roadEvent");
            }
        });
    }

    /**
     * The position is fixed at 10,10 with no meta state. downTime and eventTime are passed
     * separately so that an up event can share its down's start. For example, a down at t and an
     * up at t+50 form one 50 ms press.
     */
    private static MotionEvent event(long downTime, long time, int action) {
        return MotionEvent.obtain(downTime, time, action, 10f, 10f, 0);
    }

    @Test
    public void touchesGoToTheMapOnlyWhileInteractionIsOn() {
        long t = SystemClock.uptimeMillis();
        layer.setMapUserInteractionEnabled(true);
        layer.onTouchEvent(event(t, t, MotionEvent.ACTION_DOWN));
        layer.onTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP));
        assertEquals(List.of("touch", "touch"), calls);

        calls.clear();
        layer.setMapUserInteractionEnabled(false);
        // This gesture starts 1000 ms later with its own downTime, so it is not read as part of
        // the first one.
        layer.onTouchEvent(event(t + 1000, t + 1000, MotionEvent.ACTION_DOWN));
        layer.onTouchEvent(event(t + 1000, t + 1050, MotionEvent.ACTION_UP));
        assertEquals(List.of("tap"), calls);
    }

    @Test
    public void longPressAsksForARoadEventOnlyWhenAllowed() {
        long t = SystemClock.uptimeMillis();
        layer.onTouchEvent(event(t, t, MotionEvent.ACTION_DOWN));
        // Idling the main looper past the system long-press timeout lets any delayed long-press
        // callback run; the extra 100 ms gives margin.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(calls.contains("roadEvent"));
        // The test expects handleTouch to answer false while long press is not allowed and true
        // once it is.
        assertFalse(layer.handleTouch(null));

        layer.setLongPressable(true);
        // A fresh uptime is read because idling moved the clock forward, and reusing t would date
        // the new down in the past.
        long t2 = SystemClock.uptimeMillis();
        layer.onTouchEvent(event(t2, t2, MotionEvent.ACTION_DOWN));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(calls.contains("roadEvent"));
        assertTrue(layer.handleTouch(null));
    }
}
