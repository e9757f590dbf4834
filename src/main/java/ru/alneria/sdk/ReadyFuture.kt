/*
 * A future that already holds its value. onComplete posts that value to the result callback
 * through the executor and never calls the error callback. close cancels any delivery that has not
 * yet run.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ReadyFuture<T> internal constructor(private val value: T) : Future<T> {

    private val canceled = AtomicBoolean(false)

    override fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        if (canceled.get()) return

        executor.execute {
            // Checked again inside the task, so a close between posting and running still
            // suppresses the callback.
            if (canceled.get()) return@execute
            resultCallback(value)
        }
    }

    override fun close() {
        canceled.set(true)
    }

}
