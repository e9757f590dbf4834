package api.server;

import io.reactivex.FlowableSubscriber;

/**
 * Adds tryOnNext(Object) to the contract of FlowableSubscriber, returning a boolean result.
 */
public interface ConditionalSubscriber extends FlowableSubscriber {
    boolean tryOnNext(Object t);
}
