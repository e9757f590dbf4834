/*
 * A FlowableProcessor that passes every call (subscriptions, emissions and status queries) to one
 * inner PublishProcessor. Subscribers therefore receive only texts emitted after they subscribe,
 * and nothing is replayed. emit and onNext do the same thing, and once onError or onComplete
 * reaches the inner processor, later texts go nowhere.
 */
package events;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * Stream of the texts typed into an address field: each change goes to the current subscribers.
 */
public class AddressChangeObservable extends FlowableProcessor<String> {

    /**
     * Holds all of the state: each override below delegates to it, so status queries report its
     * state.
     */
    private final PublishProcessor<String> changes = PublishProcessor.create();

    public static AddressChangeObservable create() {
        return new AddressChangeObservable();
    }

    public void emit(String text) {
        // Same as onNext. With no subscribers the text is dropped, and a subscriber that has
        // requested nothing more receives a MissingBackpressureException from the
        // PublishProcessor.
        changes.onNext(text);
    }

    @Override
    protected void subscribeActual(Subscriber<? super String> subscriber) {
        changes.subscribe(subscriber);
    }

    @Override
    public boolean hasSubscribers() {
        return changes.hasSubscribers();
    }

    @Override
    public boolean hasThrowable() {
        return changes.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return changes.hasComplete();
    }

    @Override
    public Throwable getThrowable() {
        return changes.getThrowable();
    }

    @Override
    public void onSubscribe(Subscription s) {
        changes.onSubscribe(s);
    }

    @Override
    public void onNext(String text) {
        changes.onNext(text);
    }

    @Override
    public void onError(Throwable e) {
        changes.onError(e);
    }

    @Override
    public void onComplete() {
        changes.onComplete();
    }
}
