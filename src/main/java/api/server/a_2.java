package api.server;

import io.reactivex.FlowableSubscriber;

/**
 * Adds j(Object) to the contract of FlowableSubscriber, returning a boolean result.
 */
public interface a_2 extends FlowableSubscriber {
    boolean j(Object obj);
}
