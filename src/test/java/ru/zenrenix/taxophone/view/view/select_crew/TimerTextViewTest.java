/*
 * The auction countdown is tested with RxJava's computation scheduler swapped for a TestScheduler,
 * so time moves only when the test advances it, while main-thread work runs inline. With a
 * duration of 3, the text steps from 2 to 0 and holds at 0 after the end. The returned
 * subscription ends disposed. A second start is refused while counting and accepted once the count
 * is over.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

/** The auction offer's countdown: one step a second from the set duration, ending past zero. */
@RunWith(RobolectricTestRunner.class)
public class TimerTextViewTest {

    /**
     * The same instance is handed to the plugin hook and advanced by the test, which is how the
     * test drives the timer's ticks.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Trampoline runs work on the calling thread at once, so any hop to the main thread
        // completes inside advanceTimeBy.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Resetting both plugins keeps the swapped schedulers from leaking into other tests in the
        // same process.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void countsDownOnceASecondAndStopsPastZero() {
        TimerTextView timer = new TimerTextView(RuntimeEnvironment.getApplication(), null);
        timer.setActualDuration(3);

        Disposable running = timer.startTimer();
        assertNotNull(running);
        // a second start while counting is refused
        assertNull(timer.startTimer());

        // Advancing by zero runs only the work that is due now, and the first tick already shows
        // 2, one below the duration of 3.
        clock.advanceTimeBy(0, TimeUnit.SECONDS);
        assertEquals("2", timer.getText().toString());
        // Two more seconds take the text from 2 to 1 to 0.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        assertEquals("0", timer.getText().toString());

        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals("0", timer.getText().toString());
        assertTrue(running.isDisposed());
        // once over, the timer can start again
        timer.setActualDuration(1);
        assertNotNull(timer.startTimer());
    }
}
