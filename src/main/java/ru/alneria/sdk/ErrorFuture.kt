/*
 * A Future that has already failed with a fixed exception; onComplete only ever runs
 * errorCallback, on the given executor. close sets a flag that is checked both before scheduling
 * and inside the scheduled task, so a callback already queued still does nothing after close.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ErrorFuture<T> : Future<T> {
    private val error: Exception
    private var canceled: AtomicBoolean = AtomicBoolean(false)

    override fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        if (canceled.get()) {
            return
        }
        executor.execute {
            if (canceled.get()) {
                return@execute
            }
            errorCallback.invoke(this.error)
        }
    }

    constructor(error: Exception) {
        this.error = error
    }

    private constructor(msg: String) : this(NativeException(msg)) {}

    override fun close() {
        canceled.set(true)
    }
}
