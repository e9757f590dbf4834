@file:JvmName("FutureKt")

package ru.alneria.sdk

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the [Future] completes and returns its result or throws its error.
 *
 * Cancelling the coroutine closes the future.
 */
suspend fun <T> Future<T>.await(): T = suspendCancellableCoroutine { cont ->
    onComplete(DirectExecutor, { d -> cont.resume(d) }, { e -> cont.resumeWithException(e) })

    // Coroutine cancellation closes the future, so pending callbacks are suppressed and native
    // work is released.
    cont.invokeOnCancellation {
        close()
    }
}
