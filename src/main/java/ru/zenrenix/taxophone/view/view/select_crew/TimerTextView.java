/*
 * Shows a once-per-second countdown of whole numbers. setActualDuration sets the starting value,
 * startTimer begins ticking, and each tick decrements the shared counter and shows it on the main
 * thread until it drops below zero. Example: duration 3 shows 2, 1, 0 and stops when -1 arrives.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import io.reactivex.disposables.Disposable;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import app.logging.Logger2;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.reactivestreams.Publisher;

public class TimerTextView extends AppCompatTextView {

    private long duration;

    @Nullable
    private Disposable timerSubscription;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Synchronized because ticks read the counter on the interval's background thread while
     * setActualDuration may run on another thread.
     */
    private synchronized long getCounter() {
        return --duration;
    }

    private void setValue(long tickValue) {
        // A negative value ends the countdown and leaves the last shown number in place.
        if (tickValue < 0) {
            cancelTimer();
        } else {
            setText(String.valueOf(tickValue));
        }
    }

    private void cancelTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private Flowable<Long> createTick(long tick) {
        // Each tick reads the counter afresh through defer, so the shown value follows duration,
        // not the tick index.
        return Flowable.defer(() -> createCounter());
    }

    private Publisher<Long> createCounter() {
        return Flowable.fromCallable(() -> getCounter());
    }

    public synchronized void setActualDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Starts the countdown; returns null if a countdown is already running.
     */
    @Nullable
    public Disposable startTimer() {
        if (timerSubscription == null || timerSubscription.isDisposed()) {
            // Ticks that arrive while downstream cannot take them are dropped before flatMap, so
            // those ticks do not decrement the counter.
            return timerSubscription = Flowable
                    .interval(0L, 1000L, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .flatMap(tick -> createTick(tick))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> setValue(tick), Logger2.getInstance()::logException);
        }

        return null;
    }
}
