package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import disposables.Disposable;

import flowable.FlowableSource;

import java.util.concurrent.TimeUnit;

import app.logging.Logger2;

import schedulers.MainScheduler;

import rx.Publisher;

/**
 * Text view that counts down once a second from a set duration and stops itself past zero.
 */
public class TimerTextView extends AppCompatTextView {

    private long duration;

    @Nullable
    private Disposable timerSubscription;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private long getCounter() {
        // Pre-decrement, so a duration of 3 shows 2, 1, 0, then -1 ends the timer.
        return --duration;
    }

    private void setValue(long tickValue) {
        // A negative tick means the countdown is over, so the subscription is dropped instead of
        // shown.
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

    private FlowableSource createTick(long tick) {
        return FlowableSource.defer(() -> createCounter());
    }

    private Publisher createCounter() {
        return FlowableSource.fromCallable(() -> getCounter());
    }

    /**
     * Takes effect on the next tick, even mid-countdown.
     */
    public void setActualDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Starts the countdown; returns null if a countdown is already running.
     */
    @Nullable
    public Disposable startTimer() {
        if (timerSubscription == null) {
            // Tick values are ignored; each emission reads the counter, and the text is set on the
            // main thread.
            return timerSubscription = FlowableSource
                    .interval(0L, 1000L, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .flatMap(tick -> createTick(tick))
                    .observeOn(MainScheduler.mainThread())
                    .subscribe(tick -> setValue(tick), Logger2.getInstance()::logException);
        }

        return null;
    }
}
