/*
 * Accepts a result through resumeWith and exposes its CoroutineContext.
 */
package coroutines.core;

import kotlin.coroutines.CoroutineContext;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
