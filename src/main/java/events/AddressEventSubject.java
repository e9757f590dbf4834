/*
 * A Subject that forwards everything to one inner PublishSubject, so observers see only events
 * emitted after they subscribe. emit is the same as onNext. After onError or onComplete the inner
 * subject is terminated: later events are dropped and late observers receive only that terminal
 * signal.
 */
package events;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Event bus of an address field (submit, clear ...): what is emitted goes to the current
 * subscribers only.
 */
public class AddressEventSubject<T> extends Subject<T> {

    /**
     * The only state. Every override delegates here, so hasObservers and the terminal-state
     * queries describe this subject.
     */
    private final PublishSubject<T> events = PublishSubject.create();

    public static <T> AddressEventSubject<T> create() {
        return new AddressEventSubject<>();
    }

    public void emit(T event) {
        // Dropped when no observer is subscribed at that moment.
        events.onNext(event);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        events.subscribe(observer);
    }

    @Override
    public boolean hasObservers() {
        return events.hasObservers();
    }

    @Override
    public boolean hasThrowable() {
        return events.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return events.hasComplete();
    }

    @Override
    public Throwable getThrowable() {
        return events.getThrowable();
    }

    @Override
    public void onSubscribe(Disposable d) {
        events.onSubscribe(d);
    }

    @Override
    public void onNext(T t) {
        events.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        events.onError(e);
    }

    @Override
    public void onComplete() {
        events.onComplete();
    }
}
